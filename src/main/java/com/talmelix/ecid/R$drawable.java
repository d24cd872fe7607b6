/*
 * Holds integer IDs for three drawable resources, all under type byte 0x08.
 */
package com.talmelix.ecid;

public final class R$drawable {

    public static int talmelix_progress = 0x7f080066;
    public static int rounded_rect = 0x7f0800b8;
    public static int splash_background = 0x7f0800b9;

    private R$drawable() {
    }
}

/*
 * Holds two XML resource IDs under type byte 0x11, entries 0 and 1.
 */
package com.talmelix.ecid;

public final class R$xml {

    public static int certificates = 0x7f110000;
    public static int file_provider_paths = 0x7f110001;

    private R$xml() {
    }
}

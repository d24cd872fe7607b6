/*
 * Maps three spinner color names to resource IDs in the app's 0x7f package table, under type byte
 * 0x06.
 */
package com.talmelix.ecid;

public final class R$color {

    public static int spinner_color_center = 0x7f0600bb;
    public static int spinner_color_end = 0x7f0600bc;
    public static int spinner_color_start = 0x7f0600bd;

    private R$color() {
    }
}

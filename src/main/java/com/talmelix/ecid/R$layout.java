/*
 * Holds layout resource IDs under type byte 0x0c.
 */
package com.talmelix.ecid;

public final class R$layout {

    public static int main = 0x7f0c0032;
    /**
     * The name matches R$id.popup, but the value differs, 0x7f0c0044 against 0x7f0900eb.
     */
    public static int popup = 0x7f0c0044;


    private R$layout() {
    }
}

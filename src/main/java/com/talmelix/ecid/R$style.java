/*
 * Holds the single style ID Theme_Transparent, type byte 0x0f, entry 0x016b.
 */
package com.talmelix.ecid;

public final class R$style {

    public static int Theme_Transparent = 0x7f0f016b;

    private R$style() {
    }
}

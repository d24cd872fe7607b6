/*
 * Holds four view ID constants, each packing package 0x7f, type byte 0x09 and an entry index.
 */
package com.talmelix.ecid;

public final class R$id {

    public static int browser = 0x7f090046;
    public static int popup = 0x7f0900eb;
    public static int shield = 0x7f090107;
    public static int spinner = 0x7f090113;


    private R$id() {
    }
}

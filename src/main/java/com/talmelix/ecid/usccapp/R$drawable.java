/*
 * Maps notification and overlay image names to drawable IDs. The entries here run from 0x83 to
 * 0xa0 and stay clear of 0x66, 0xb8 and 0xb9, which the sibling class uses.
 */
package com.talmelix.ecid.usccapp;

/**
 * Drawable IDs share type byte 0x08 with com.talmelix.ecid.R$drawable, because both classes index
 * one resource table.
 */
public final class R$drawable {

    public static int ic_launcher = 0x7f080083;
    /**
     * The notify avatar IDs rise with name order, from block at 0x93 to small_icon at 0x9b.
     */
    public static int ics_notify_avatar_block = 0x7f080093;
    public static int ics_notify_avatar_identifiable = 0x7f080096;
    public static int ics_notify_avatar_identifiable_multi = 0x7f080097;
    public static int ics_notify_avatar_normal = 0x7f080098;
    public static int ics_notify_avatar_normal_multi = 0x7f080099;
    public static int ics_notify_avatar_spam = 0x7f08009a;
    public static int ics_notify_small_icon = 0x7f08009b;


    public static int ics_overlay_avatar_normal = 0x7f08009d;
    public static int ics_overlay_avatar_spam = 0x7f08009e;

    public static int ics_overlay_powered_by_icon = 0x7f0800a0;


    private R$drawable() {
    }
}

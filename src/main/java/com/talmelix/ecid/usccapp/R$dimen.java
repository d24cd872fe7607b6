/*
 * Maps overlay size and padding names to dimension resource IDs under type byte 0x07. Entries run
 * contiguously from 0x92 to 0xa1, sixteen in all, in ascending name order. Each int is only a
 * table key, and the actual pixel or text size comes from the resource table.
 */
package com.talmelix.ecid.usccapp;

public final class R$dimen {

    public static int ics_branded_caller_b1_textsize = 0x7f070092;
    public static int ics_branded_caller_b2_textsize = 0x7f070093;
    public static int ics_branded_caller_content_container_padding_bottom = 0x7f070094;
    public static int ics_branded_caller_content_container_padding_top = 0x7f070095;
    public static int ics_branded_caller_reason_container_margin_left = 0x7f070096;
    public static int ics_close_padding_right = 0x7f070097;
    public static int ics_close_padding_top = 0x7f070098;
    public static int ics_footer_icon_padding_right = 0x7f070099;

    public static int ics_footer_icon_padding_top = 0x7f07009a;
    public static int ics_footer_padding_left = 0x7f07009b;
    public static int ics_footer_padding_right = 0x7f07009c;
    public static int ics_header_line_space = 0x7f07009d;
    /**
     * Avatar height and width are separate entries, 0x9e and 0x9f, so each axis is looked up on
     * its own.
     */
    public static int ics_overlay_avatar_height = 0x7f07009e;
    public static int ics_overlay_avatar_width = 0x7f07009f;
    public static int ics_overlay_elevation = 0x7f0700a0;
    public static int ics_overlay_radius = 0x7f0700a1;

    private R$dimen() {
    }
}

/*
 * Maps color names for the caller screens to resource IDs under type byte 0x06, the same type as
 * com.talmelix.ecid.R$color. The IDs run contiguously from entry 0x54 to 0x83, forty-eight in all.
 * The other class uses 0xbb to 0xbd, so no ID is claimed by both. Each int is a key into the
 * resource table, not an ARGB color value.
 */
package com.talmelix.ecid.usccapp;

public final class R$color {

    /**
     * Names group by screen prefix and then by part, and entry indices rise in the same order, so
     * branded_caller fills 0x54 to 0x60.
     */
    public static int ics_branded_caller_avatar_outline_color = 0x7f060054;
    public static int ics_branded_caller_avatar_outline_color1 = 0x7f060055;
    public static int ics_branded_caller_bottom_container = 0x7f060056;
    public static int ics_branded_caller_footer_divider = 0x7f060057;
    public static int ics_branded_caller_footer_drag = 0x7f060058;
    public static int ics_branded_caller_footer_text = 0x7f060059;
    public static int ics_branded_caller_i2 = 0x7f06005a;
    public static int ics_branded_caller_text_b1 = 0x7f06005b;
    public static int ics_branded_caller_text_b2 = 0x7f06005c;
    public static int ics_branded_caller_text_t1 = 0x7f06005d;
    public static int ics_branded_caller_text_t2 = 0x7f06005e;
    public static int ics_branded_caller_text_t3 = 0x7f06005f;
    public static int ics_branded_caller_top_container = 0x7f060060;
    /**
     * cannot_block spans 0x61 to 0x6b and adds a text_b3 color that the branded_caller group does
     * not have.
     */
    public static int ics_cannot_block_bottom_container = 0x7f060061;
    public static int ics_cannot_block_footer_divider = 0x7f060062;
    public static int ics_cannot_block_footer_drag = 0x7f060063;
    public static int ics_cannot_block_footer_text = 0x7f060064;
    public static int ics_cannot_block_text_b1 = 0x7f060065;
    public static int ics_cannot_block_text_b2 = 0x7f060066;
    public static int ics_cannot_block_text_b3 = 0x7f060067;
    public static int ics_cannot_block_text_t1 = 0x7f060068;
    public static int ics_cannot_block_text_t2 = 0x7f060069;
    public static int ics_cannot_block_text_t3 = 0x7f06006a;
    public static int ics_cannot_block_top_container = 0x7f06006b;
    /**
     * The name group spans 0x6c to 0x75 and, like branded_caller, has only text_b1 and text_b2
     * among its b-colors.
     */
    public static int ics_name_bottom_container = 0x7f06006c;
    public static int ics_name_footer_divider = 0x7f06006d;
    public static int ics_name_footer_drag = 0x7f06006e;
    public static int ics_name_footer_text = 0x7f06006f;
    public static int ics_name_text_b1 = 0x7f060070;
    public static int ics_name_text_b2 = 0x7f060071;
    public static int ics_name_text_t1 = 0x7f060072;
    public static int ics_name_text_t2 = 0x7f060073;
    public static int ics_name_text_t3 = 0x7f060074;
    public static int ics_name_top_container = 0x7f060075;
    /**
     * robo spans 0x76 to 0x80 with the same eleven slots as cannot_block.
     */
    public static int ics_robo_bottom_container = 0x7f060076;
    public static int ics_robo_footer_divider = 0x7f060077;
    public static int ics_robo_footer_drag = 0x7f060078;
    public static int ics_robo_footer_text = 0x7f060079;
    public static int ics_robo_text_b1 = 0x7f06007a;
    public static int ics_robo_text_b2 = 0x7f06007b;
    public static int ics_robo_text_b3 = 0x7f06007c;
    public static int ics_robo_text_t1 = 0x7f06007d;
    public static int ics_robo_text_t2 = 0x7f06007e;
    public static int ics_robo_text_t3 = 0x7f06007f;
    public static int ics_robo_top_container = 0x7f060080;
    /**
     * The last three entries, 0x81 to 0x83, carry no screen prefix and close the contiguous run.
     */
    public static int ics_small_icon_background_color = 0x7f060081;
    public static int ics_tool_tip_container = 0x7f060082;
    public static int ics_tool_tip_text = 0x7f060083;

    private R$color() {
    }
}

/*
 * Maps string resource names to IDs under type byte 0x0e; here the entry index in the low 16 bits
 * rises with name order, so alert_name at 0x3a comes before app_name at 0x3d and
 * system_channel_name ends at 0x107.
 */
package com.talmelix.ecid;

public final class R$string {

    public static int alert_name = 0x7f0e003a;
    public static int app_name = 0x7f0e003d;
    public static int bad_photo_picker = 0x7f0e003f;
    public static int bad_photo_picker_title = 0x7f0e0040;
    public static int desc_SCP = 0x7f0e0059;
    public static int marketing_channel_description = 0x7f0e00f8;
    public static int marketing_channel_id = 0x7f0e00f9;
    public static int marketing_channel_name = 0x7f0e00fa;

    public static int perm_SCP = 0x7f0e0101;
    public static int system_channel_description = 0x7f0e0105;
    public static int system_channel_id = 0x7f0e0106;
    public static int system_channel_name = 0x7f0e0107;


    private R$string() {
    }
}

/*
 * Maps integer setting names, such as sync intervals, counts and limits, to IDs under type byte
 * 0x0a. Each constant is a key, and the number it names is stored in the resource table. Changing
 * a limit therefore means editing the resource, not this int.
 */
package com.talmelix.ecid.usccapp;

public final class R$integer {

    public static int ics_branded_caller_avatar_outline_pixel_width = 0x7f0a000a;
    /**
     * From this field on, entries are consecutive in name order, running from 0x0d to 0x20.
     */
    public static int ics_fcm_update_interval = 0x7f0a000d;
    public static int ics_firebase_settings_sync_interval = 0x7f0a000e;
    public static int ics_firebase_spam_list_sync_interval = 0x7f0a000f;
    public static int ics_firebase_spoof_list_sync_interval = 0x7f0a0010;
    public static int ics_firebase_stored_list_sync_interval = 0x7f0a0011;
    public static int ics_frequency_app_rating_prompt = 0x7f0a0012;
    /**
     * Freemium and premium starting counts are paired entries from 0x13 to 0x16, so each tier is
     * read by its own ID.
     */
    public static int ics_init_freemium_identified_count = 0x7f0a0013;
    public static int ics_init_freemium_spam_count = 0x7f0a0014;
    public static int ics_init_premium_identified_count = 0x7f0a0015;
    public static int ics_init_premium_spam_count = 0x7f0a0016;
    public static int ics_max_app_rating_prompt = 0x7f0a0017;
    public static int ics_max_call_log_lookup = 0x7f0a0018;
    public static int ics_max_thread_wait_seconds = 0x7f0a0019;
    public static int ics_max_upgrade_notifications = 0x7f0a001a;
    public static int ics_rating_recents_count = 0x7f0a001b;
    public static int ics_show_freemium_block_count = 0x7f0a001c;
    public static int ics_show_freemium_identified_count = 0x7f0a001d;
    public static int ics_show_freemium_spam_count = 0x7f0a001e;
    public static int ics_show_history_count = 0x7f0a001f;
    public static int ics_show_recents_count = 0x7f0a0020;

    private R$integer() {
    }
}

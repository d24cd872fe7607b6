/*
 * Maps string names to IDs under type byte 0x0e, the same table as com.talmelix.ecid.R$string.
 * Uppercase ICS_ keys fill entries 0x00 to 0x1e, with one group per environment: DEV, QA, STAGE
 * and PROD. They sit ahead of the lowercase names, matching ASCII order, where uppercase sorts
 * first. Each int is only a key, and the URLs, identifiers and texts live in string resources.
 */
package com.talmelix.ecid.usccapp;

public final class R$string {

    /**
     * As the first name in sort order, this key takes entry 0x00, ahead of the DEV group.
     */
    public static int ICS_DEFAULT_COUNTRY_CALLING_CODE = 0x7f0e0000;
    public static int ICS_DEV_FIREBASE_APPLICATION_ID = 0x7f0e0001;

    public static int ICS_DEV_FIREBASE_DATABASE_URL = 0x7f0e0002;
    public static int ICS_DEV_FIREBASE_GCM_SENDER_ID = 0x7f0e0003;
    public static int ICS_DEV_FIREBASE_STORAGE_URL = 0x7f0e0004;
    public static int ICS_DEV_FIREBASE_TOKEN_URL = 0x7f0e0005;
    /**
     * The DEV_QA keys at 0x06 to 0x08 hold storedlist settings under a combined prefix, and the QA
     * group at 0x12 to 0x16 holds no STOREDLIST key.
     */
    public static int ICS_DEV_QA_FIREBASE_STOREDLIST_APP_ID = 0x7f0e0006;
    public static int ICS_DEV_QA_FIREBASE_STOREDLIST_PROJECT_ID = 0x7f0e0007;
    public static int ICS_DEV_QA_FIREBASE_STOREDLIST_TOKEN_URL = 0x7f0e0008;
    public static int ICS_GOOGLE_SIGN_IN_CLIENT_ID = 0x7f0e0009;
    /**
     * PROD runs from 0x0a to 0x11, and STAGE from 0x17 to 0x1e. Each carries its own three
     * STOREDLIST keys.
     */
    public static int ICS_PROD_FIREBASE_APPLICATION_ID = 0x7f0e000a;
    public static int ICS_PROD_FIREBASE_DATABASE_URL = 0x7f0e000b;
    public static int ICS_PROD_FIREBASE_GCM_SENDER_ID = 0x7f0e000c;
    public static int ICS_PROD_FIREBASE_STORAGE_URL = 0x7f0e000d;
    public static int ICS_PROD_FIREBASE_STOREDLIST_APP_ID = 0x7f0e000e;
    public static int ICS_PROD_FIREBASE_STOREDLIST_PROJECT_ID = 0x7f0e000f;
    public static int ICS_PROD_FIREBASE_STOREDLIST_TOKEN_URL = 0x7f0e0010;
    public static int ICS_PROD_FIREBASE_TOKEN_URL = 0x7f0e0011;
    public static int ICS_QA_FIREBASE_APPLICATION_ID = 0x7f0e0012;
    public static int ICS_QA_FIREBASE_DATABASE_URL = 0x7f0e0013;
    public static int ICS_QA_FIREBASE_GCM_SENDER_ID = 0x7f0e0014;
    public static int ICS_QA_FIREBASE_STORAGE_URL = 0x7f0e0015;
    public static int ICS_QA_FIREBASE_TOKEN_URL = 0x7f0e0016;
    public static int ICS_STAGE_FIREBASE_APPLICATION_ID = 0x7f0e0017;
    public static int ICS_STAGE_FIREBASE_DATABASE_URL = 0x7f0e0018;
    public static int ICS_STAGE_FIREBASE_GCM_SENDER_ID = 0x7f0e0019;
    public static int ICS_STAGE_FIREBASE_STORAGE_URL = 0x7f0e001a;
    public static int ICS_STAGE_FIREBASE_STOREDLIST_APP_ID = 0x7f0e001b;
    public static int ICS_STAGE_FIREBASE_STOREDLIST_PROJECT_ID = 0x7f0e001c;
    public static int ICS_STAGE_FIREBASE_STOREDLIST_TOKEN_URL = 0x7f0e001d;
    public static int ICS_STAGE_FIREBASE_TOKEN_URL = 0x7f0e001e;
    /**
     * app_name and the marketing and system channel fields carry the same IDs as
     * com.talmelix.ecid.R$string, so both refer to one entry.
     */
    public static int app_name = 0x7f0e003d;
    /**
     * Lowercase names resume here at 0x44, after app_name, and rise in name order through
     * system_channel_name at 0x107.
     */
    public static int com_crashlytics_android_build_id = 0x7f0e0044;
    public static int default_web_client_id = 0x7f0e0058;
    public static int firebase_database_url = 0x7f0e0060;
    public static int gcm_defaultSenderId = 0x7f0e0061;

    public static int google_api_key = 0x7f0e0062;
    public static int google_app_id = 0x7f0e0063;
    public static int google_crash_reporting_api_key = 0x7f0e0064;
    public static int google_storage_bucket = 0x7f0e0065;
    /**
     * ics_app_name at 0x67 is a separate entry from app_name at 0x3d, so the two can hold
     * different text.
     */
    public static int ics_app_name = 0x7f0e0067;


    public static int ics_cityid_update_check_interval = 0x7f0e007d;

    /**
     * This value is stored as a string resource, not a dimension or integer, so any numeric use
     * must parse it from text.
     */
    public static int ics_overlay_dim_amount = 0x7f0e00cb;

    public static int ics_overlay_powered_by_text = 0x7f0e00cc;

    public static int ics_premium_app_name = 0x7f0e00d3;

    public static int ics_toolbar_title = 0x7f0e00f2;
    public static int ics_upgrade_required_activity = 0x7f0e00f3;

    public static int marketing_channel_description = 0x7f0e00f8;
    public static int marketing_channel_id = 0x7f0e00f9;
    public static int marketing_channel_name = 0x7f0e00fa;

    /**
     * project_id at 0x102 falls between the marketing entries, which end at 0xfa, and the system
     * entries, which start at 0x105, in keeping with name order.
     */
    public static int project_id = 0x7f0e0102;

    public static int system_channel_description = 0x7f0e0105;
    public static int system_channel_id = 0x7f0e0106;
    public static int system_channel_name = 0x7f0e0107;

    private R$string() {
    }
}

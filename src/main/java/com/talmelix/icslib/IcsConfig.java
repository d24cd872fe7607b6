/*
 * Holds one process-wide set of typed configuration values, each read at construction from the
 * private "ics_prefs" SharedPreferences with a bundled Android resource or a literal as the
 * fallback. populateResourceIds builds the key-to-resource map, and loadPreferences then fills
 * per-type caches (string, int, long, float, boolean, int array) that the getters read. Setters
 * write to both the cache and the preferences file, so a change survives the next load.
 * selectFirebaseEnvironment and applyTracingForEnvironment look for environment markers in a URL
 * and rewrite the related settings through those setters.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Singleton cache of configuration values. Getters read only the in-memory maps, so values
 * persisted by another process are not seen until loadPreferences runs again.
 */
public class IcsConfig {

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static IcsConfig instance;
    /**
     * Holds the application context that getInstance passes in, so the singleton does not keep an
     * Activity alive.
     */
    private Context context;
    /**
     * Second source for restoreIntDefault and restoreStringDefault, used only when resourceIds has
     * no entry for the key.
     */
    private final HashMap fallbackValues = new HashMap();
    /**
     * Maps a config key to an Integer resource id, or for two API-key entries to a literal String.
     * Each reader casts to the type it expects, so an entry's type must match how it is read.
     */
    private final HashMap resourceIds = new HashMap();
    private final HashMap overrideValues = new HashMap();
    /**
     * Per-type caches keyed by the same preference keys. A key is looked up only in the map for
     * its type, so the same key in two maps gives two independent values.
     */
    private final HashMap intArrayValues = new HashMap();
    private final HashMap stringValues = new HashMap();
    private final HashMap boolValues = new HashMap();
    private final HashMap intValues = new HashMap();
    private final HashMap longValues = new HashMap();
    private final HashMap floatValues = new HashMap();
    /**
     * Held only by loadPreferences. The getters and setters do not take it.
     */
    private final Object lock = new Object();

    /**
     * Loads every value eagerly, so getters return real values as soon as getInstance returns.
     */
    private IcsConfig(Context context) {
        this.context = context;
        loadPreferences();
    }

    /**
     * Synchronized so two threads cannot each build an instance. Only the first caller's context
     * matters, and the context argument of later calls is ignored.
     */
    public static synchronized IcsConfig getInstance(Context context){
        if(instance == null)
            instance = new IcsConfig(context.getApplicationContext());
        return instance;
    }

    private void prepare(){

    }

    /**
     * Must run before the lookups in loadPreferences, which unbox resourceIds.get(key) to int. A
     * missing entry yields null and fails while unboxing.
     */
    private void populateResourceIds(){
        resourceIds.put("ics_default_country_calling_code", R.string.ICS_DEFAULT_COUNTRY_CALLING_CODE);
        // A literal String, not a resource id. loadPreferences reads it with a (String) cast
        // instead of r.getString.
        resourceIds.put("ics_firebase_api_key", "YOUR_PROD_FIREBASE_API_KEY");
        resourceIds.put("ics_firebase_application_id", R.string.ICS_PROD_FIREBASE_APPLICATION_ID);
        resourceIds.put("ics_firebase_database_url", R.string.ICS_PROD_FIREBASE_DATABASE_URL);
        resourceIds.put("ics_firebase_gcm_sender_id", R.string.ICS_PROD_FIREBASE_GCM_SENDER_ID);
        resourceIds.put("ics_firebase_storage_url", R.string.ICS_PROD_FIREBASE_STORAGE_URL);
        resourceIds.put("ics_firebase_token_url", R.string.ICS_PROD_FIREBASE_TOKEN_URL);
        resourceIds.put("ics_firebase_storedlist_token_url", R.string.ICS_PROD_FIREBASE_STOREDLIST_TOKEN_URL);
        resourceIds.put("ics_firebase_storedlist_api_key", "YOUR_PROD_STOREDLIST_API_KEY");
        resourceIds.put("ics_firebase_storedlist_project_id", R.string.ICS_PROD_FIREBASE_STOREDLIST_PROJECT_ID);
        resourceIds.put("ics_firebase_storedlist_app_id", R.string.ICS_PROD_FIREBASE_STOREDLIST_APP_ID);
        resourceIds.put("ics_tracing_enabled", R.bool.ICS_PROD_TRACING_ENABLED);
        // Points to a string resource, not an integer, because the interval is parsed from text
        // into milliseconds.
        resourceIds.put("ics_city_id_update_check_interval", R.string.ics_cityid_update_check_interval);
        resourceIds.put("ics_delay_caller_id_seconds", R.integer.ics_delay_caller_id_seconds);
        resourceIds.put("ics_fcm_update_interval", R.integer.ics_fcm_update_interval);
        resourceIds.put("ics_firebase_settings_sync_interval", R.integer.ics_firebase_settings_sync_interval);
        resourceIds.put("ics_firebase_spam_list_sync_interval", R.integer.ics_firebase_spam_list_sync_interval);
        resourceIds.put("ics_firebase_spoof_list_sync_interval", R.integer.ics_firebase_spoof_list_sync_interval);
        resourceIds.put("ics_firebase_stored_list_sync_interval", R.integer.ics_firebase_stored_list_sync_interval);
        resourceIds.put("ics_frequency_app_rating_prompt", R.integer.ics_frequency_app_rating_prompt);
        resourceIds.put("ics_identify_service_api", R.string.ics_identify_service_api);
        resourceIds.put("ics_identify_service_batch_api", R.string.ics_identify_service_batch_api);
        resourceIds.put("ics_identify_service_rep_only_api", R.string.ics_identify_service_rep_only_api);
        resourceIds.put("ics_identify_service_headers", R.string.ics_identify_service_headers);
        resourceIds.put("ics_identify_service_url", R.string.ics_identify_service_url);
        resourceIds.put("ics_init_freemium_identified_count", R.integer.ics_init_freemium_identified_count);
        resourceIds.put("ics_init_freemium_spam_count", R.integer.ics_init_freemium_spam_count);
        resourceIds.put("ics_init_premium_identified_count", R.integer.ics_init_premium_identified_count);
        resourceIds.put("ics_init_premium_spam_count", R.integer.ics_init_premium_spam_count);
        resourceIds.put("ics_max_app_rating_prompt", R.integer.ics_max_app_rating_prompt);
        resourceIds.put("ics_max_call_log_lookup", R.integer.ics_max_call_log_lookup);
        resourceIds.put("ics_max_thread_wait_seconds", R.integer.ics_max_thread_wait_seconds);
        resourceIds.put("ics_max_upgrade_notifications", R.integer.ics_max_upgrade_notifications);
        resourceIds.put("ics_name_service_batch_api", R.string.ics_name_service_batch_api);
        resourceIds.put("ics_name_service_combined_api", R.string.ics_name_service_combined_api);
        resourceIds.put("ics_name_service_combined_batch_api", R.string.ics_name_service_combined_batch_api);
        resourceIds.put("ics_name_service_headers", R.string.ics_name_service_headers);
        resourceIds.put("ics_name_service_url", R.string.ics_name_service_url);
        resourceIds.put("ics_notification_call_activity_channel_description", R.string.ics_call_activity_channel_description);
        resourceIds.put("ics_notification_call_activity_channel_id", R.string.ics_call_activity_channel_id);
        resourceIds.put("ics_notification_call_activity_channel_name", R.string.ics_call_activity_channel_name);
        resourceIds.put("ics_notification_product_channel_description", R.string.ics_product_channel_description);
        resourceIds.put("ics_notification_product_channel_id", R.string.ics_product_channel_id);
        resourceIds.put("ics_notification_product_channel_name", R.string.ics_product_channel_name);
        resourceIds.put("ics_notification_system_channel_description", R.string.ics_system_channel_description);
        resourceIds.put("ics_notification_system_channel_id", R.string.ics_system_channel_id);
        resourceIds.put("ics_notification_system_channel_name", R.string.ics_system_channel_name);
        // Stored as a string resource and turned into a float by Float.valueOf in loadPreferences.
        resourceIds.put("ics_overlay_dim_amount", R.string.ics_overlay_dim_amount);
        resourceIds.put("ics_permission_auto_reset_activity", R.string.ics_permission_auto_reset_activity);
        // Array id registered for lookups by key. loadPreferences itself reads the array through
        // R.array directly.
        resourceIds.put("ics_permission_auto_reset_times", R.array.permission_auto_reset_notification_times);
        resourceIds.put("ics_show_freemium_block_count", R.integer.ics_show_freemium_block_count);
        resourceIds.put("ics_show_freemium_identified_count", R.integer.ics_show_freemium_identified_count);
        resourceIds.put("ics_show_freemium_spam_count", R.integer.ics_show_freemium_spam_count);
        resourceIds.put("ics_show_history_count", R.integer.ics_show_history_count);
        resourceIds.put("ics_show_recents_count", R.integer.ics_show_recents_count);
        // Fetched here but not read anywhere in this method.
        Resources r = context.getResources();
    }

    public String describe(){
        // Reads every value back through the typed getters, so a key missing from its map shows as
        // the getter's sentinel: -1 for numbers, "" for strings, false for flags, and "null" for
        // the int array. The unit labels are descriptive text only and do not convert anything.
        String text =  "Config Values" +
                "\n  ICS_CITY_ID_UPDATE_CHECK_INTERVAL=" + getLong("ics_city_id_update_check_interval") + " (milliseconds)" +
                "\n  ICS_DEFAULT_COUNTRY_CALLING_CODE=" + getString("ics_default_country_calling_code") +
                "\n  ICS_DELAY_CALLER_ID_SECONDS=" + getInt("ics_delay_caller_id_seconds") +
                "\n  ICS_FEATURE_BLOCK_NUISANCE=" + getBoolean("block_nuisance") +
                "\n  ICS_FEATURE_BRANDED_CALLER=" + getBoolean("branded_caller") +
                "\n  ICS_FEATURE_CALLER_ID=" + getBoolean("caller_id") +
                "\n  ICS_FEATURE_CITY_ID=" + getBoolean("city_id") +
                "\n  ICS_FEATURE_NOT_BILLED=" + getBoolean("not_billed") +
                "\n  ICS_FEATURE_PERSONAL_BLOCK_LISTS=" + getBoolean("personal_block_lists") +
                "\n  ICS_FEATURE_PERSONAL_SPAM_LISTS=" + getBoolean("personal_spam_lists") +
                "\n  ICS_FEATURE_SPAM_DETECTION=" + getBoolean("spam_detection") +
                "\n  ICS_FEATURE_TN_FEEDBACK=" + getBoolean("tn_feedback") +
                "\n  ICS_FEATURE_CLOUD_BACKUP=" + getBoolean("cloud_backup") +
                "\n  ICS_FEATURE_BLOCK_NEIGHBOR_SPOOF=" + getBoolean("block_neighbor_spoof") +
                "\n  ICS_FIREBASE_API_KEY=" + getString("ics_firebase_api_key") +
                "\n  ICS_FIREBASE_APPLICATION_ID=" + getString("ics_firebase_application_id") +
                "\n  ICS_FIREBASE_DATABASE_URL=" + getString("ics_firebase_database_url") +
                "\n  ICS_FIREBASE_GCM_SENDER_ID=" + getString("ics_firebase_gcm_sender_id") +
                "\n  ICS_FIREBASE_STORAGE_URL=" + getString("ics_firebase_storage_url") +
                "\n  ICS_FCM_UPDATE_INTERVAL=" + getInt("ics_fcm_update_interval") + " (minutes)" +
                "\n  ICS_FIREBASE_SETTINGS_SYNC_INTERVAL=" + getInt("ics_firebase_settings_sync_interval") + " (minutes)" +
                "\n  ICS_FIREBASE_SPAM_LIST_SYNC_INTERVAL=" + getInt("ics_firebase_spam_list_sync_interval") + " (minutes)" +
                "\n  ICS_FIREBASE_SPOOF_LIST_SYNC_INTERVAL=" + getInt("ics_firebase_spoof_list_sync_interval") + " (minutes)" +
                "\n  ICS_FIREBASE_STORED_LIST_SYNC_INTERVAL=" + getInt("ics_firebase_stored_list_sync_interval") + " (minutes)" +
                "\n  ICS_FIREBASE_TOKEN_URL=" + getString("ics_firebase_token_url") +
                "\n  ICS_FIREBASE_STOREDLIST_TOKEN_URL=" + getString("ics_firebase_storedlist_token_url") +
                "\n  ICS_FIREBASE_STOREDLIST_API_KEY=" + getString("ics_firebase_storedlist_api_key") +
                "\n  ICS_FIREBASE_STOREDLIST_PROJECT_ID=" + getString("ics_firebase_storedlist_project_id") +
                "\n  ICS_FIREBASE_STOREDLIST_APP_ID=" + getString("ics_firebase_storedlist_app_id") +
                "\n  ICS_FREQUENCY_APP_RATING_PROMPT=" + getInt("ics_frequency_app_rating_prompt") + " (hours)" +
                "\n  ICS_IDENTIFY_SERVICE_API=" + getString("ics_identify_service_api") +
                "\n  ICS_IDENTIFY_SERVICE_BATCH_API=" + getString("ics_identify_service_batch_api") +
                "\n  ICS_IDENTIFY_SERVICE_REP_ONLY_API=" + getString("ics_identify_service_rep_only_api") +
                "\n  ICS_IDENTIFY_SERVICE_HEADERS=" + getString("ics_identify_service_headers") +
                "\n  ICS_IDENTIFY_SERVICE_URL=" + getString("ics_identify_service_url") +
                "\n  ICS_INIT_FREEMIUM_IDENTIFIED_COUNT=" + getInt("ics_init_freemium_identified_count") +
                "\n  ICS_INIT_FREEMIUM_SPAM_COUNT=" + getInt("ics_init_freemium_spam_count") +
                "\n  ICS_INIT_PREMIUM_IDENTIFIED_COUNT=" + getInt("ics_init_premium_identified_count") +
                "\n  ICS_INIT_PREMIUM_SPAM_COUNT=" + getInt("ics_init_premium_spam_count") +
                "\n  ICS_MAX_APP_RATING_PROMPT=" + getInt("ics_max_app_rating_prompt") +
                "\n  ICS_MAX_CALL_LOG_LOOKUP=" + getInt("ics_max_call_log_lookup") +
                "\n  ICS_MAX_THREAD_WAIT_SECONDS=" + getInt("ics_max_thread_wait_seconds") + " (seconds)" +
                "\n  ICS_MAX_UPGRADE_NOTIFICATIONS=" + getInt("ics_max_upgrade_notifications") +
                "\n  ICS_NAME_SERVICE_BATCH_API=" + getString("ics_name_service_batch_api") +
                "\n  ICS_NAME_SERVICE_COMBINED_API=" + getString("ics_name_service_combined_api") +
                "\n  ICS_NAME_SERVICE_COMBINED_BATCH_API=" + getString("ics_name_service_combined_batch_api") +
                "\n  ICS_NAME_SERVICE_HEADERS=" + getString("ics_name_service_headers") +
                "\n  ICS_NAME_SERVICE_URL=" + getString("ics_name_service_url") +
                "\n  ICS_NOTIFICATION_CALL_ACTIVITY_CHANNEL_DESCRIPTION=" + getString("ics_notification_call_activity_channel_description") +
                "\n  ICS_NOTIFICATION_CALL_ACTIVITY_CHANNEL_ID=" + getString("ics_notification_call_activity_channel_id") +
                "\n  ICS_NOTIFICATION_CALL_ACTIVITY_CHANNEL_NAME=" + getString("ics_notification_call_activity_channel_name") +
                "\n  ICS_NOTIFICATION_PRODUCT_CHANNEL_DESCRIPTION=" + getString("ics_notification_product_channel_description") +
                "\n  ICS_NOTIFICATION_PRODUCT_CHANNEL_ID=" + getString("ics_notification_product_channel_id") +
                "\n  ICS_NOTIFICATION_PRODUCT_CHANNEL_NAME=" + getString("ics_notification_product_channel_name") +
                "\n  ICS_NOTIFICATION_SYSTEM_CHANNEL_DESCRIPTION=" + getString("ics_notification_system_channel_description") +
                "\n  ICS_NOTIFICATION_SYSTEM_CHANNEL_ID=" + getString("ics_notification_system_channel_id") +
                "\n  ICS_NOTIFICATION_SYSTEM_CHANNEL_NAME=" + getString("ics_notification_system_channel_name") +
                "\n  ICS_OVERLAY_DIM_AMOUNT=" + getFloat("ics_overlay_dim_amount", 0.0f) +
                "\n  ICS_PERMISSION_AUTO_RESET_ACTIVITY=" + getString("ics_permission_auto_reset_activity") +
                "\n  ICS_PERMISSION_AUTO_RESET_TIMES=" + Arrays.toString(getIntArray("ics_permission_auto_reset_times")) +
                "\n  ICS_SHOW_FREEMIUM_BLOCK_COUNT=" + getInt("ics_show_freemium_block_count") +
                "\n  ICS_SHOW_FREEMIUM_IDENTIFIED_COUNT=" + getInt("ics_show_freemium_identified_count") +
                "\n  ICS_SHOW_FREEMIUM_SPAM_COUNT=" + getInt("ics_show_freemium_spam_count") +
                "\n  ICS_SHOW_HISTORY_COUNT=" + getInt("ics_show_history_count") +
                "\n  ICS_SHOW_RECENTS_COUNT=" + getInt("ics_show_recents_count") +
                "\n  ICS_TRACING_ENABLED=" + getBoolean("ics_tracing_enabled") ;
        // The same text is rebuilt on each call from the current cache contents.
        return text;
    }

    /**
     * Returns -1 for an absent key, which cannot be told apart from a stored -1.
     */
    public long getLong(String key) {
        if(longValues.containsKey(key)) return (long) longValues.get(key);
        return -1;
    }

    /**
     * Returns "" for an absent key, so callers cannot tell an unset key from an empty stored
     * value.
     */
    public String getString(String key) {
        if(stringValues.containsKey(key)) return (String) stringValues.get(key);
        return "";
    }

    /**
     * Refills every cache from preferences and resources under lock. Calling it again re-reads
     * stored values but replaces each cached entry with a new read, so keys written only to the
     * caches are kept.
     */
    void loadPreferences(){
        synchronized (lock) {
            // Uses the same file name and mode as every setter, which is how setter writes are
            // picked up here on the next load.
            SharedPreferences sharedPref = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            Resources r = context.getResources();


            // Called before populateResourceIds in the same locked block.
            prepare();
            // Each call puts the same keys again, so repeated loads overwrite entries rather than
            // add to the map.
            populateResourceIds();

            // A stored preference always wins; the resource string is only the fallback. That
            // string goes through ICSUtils.parseIntervalOrDefault with 1209600000 ms as its own
            // fallback, which is 14 days (14 × 24 × 60 × 60 × 1000). The value is kept as a long
            // in milliseconds, not in the int map.
            longValues.put("ics_city_id_update_check_interval", sharedPref.getLong("ics_city_id_update_check_interval", ICSUtils.parseIntervalOrDefault("ics_city_id_update_check_interval", r.getString((int) resourceIds.get("ics_city_id_update_check_interval")), 1209600000L)));
            // Java evaluates the fallback argument before getString runs, so the resource lookup
            // happens even when a stored value exists, and a missing resource fails even then.
            stringValues.put("ics_default_country_calling_code", sharedPref.getString("ics_default_country_calling_code", r.getString((int) resourceIds.get("ics_default_country_calling_code"))));
            intValues.put("ics_delay_caller_id_seconds", sharedPref.getInt("ics_delay_caller_id_seconds", r.getInteger((int) resourceIds.get("ics_delay_caller_id_seconds"))));
            // Feature flags have no resource default. Each one is false unless a stored
            // preference, for example one written by setBoolean("caller_id", true), says
            // otherwise.
            boolValues.put("block_nuisance", sharedPref.getBoolean("block_nuisance", false));
            boolValues.put("branded_caller", sharedPref.getBoolean("branded_caller", false));
            boolValues.put("caller_id", sharedPref.getBoolean("caller_id", false));
            boolValues.put("city_id", sharedPref.getBoolean("city_id", false));
            boolValues.put("personal_block_lists", sharedPref.getBoolean("personal_block_lists", false));
            boolValues.put("personal_spam_lists", sharedPref.getBoolean("personal_spam_lists", false));
            boolValues.put("spam_detection", sharedPref.getBoolean("spam_detection", false));
            boolValues.put("not_billed", sharedPref.getBoolean("not_billed", false));
            boolValues.put("tn_feedback", sharedPref.getBoolean("tn_feedback", false));
            boolValues.put("cloud_backup", sharedPref.getBoolean("cloud_backup", false));
            boolValues.put("block_neighbor_spoof", sharedPref.getBoolean("block_neighbor_spoof", false));
            // The fallback comes straight from resourceIds as a String. Passing that entry to
            // r.getString would not work, because the entry is not an int id.
            stringValues.put("ics_firebase_api_key", sharedPref.getString("ics_firebase_api_key", (String) resourceIds.get("ics_firebase_api_key")));
            stringValues.put("ics_firebase_application_id", sharedPref.getString("ics_firebase_application_id", r.getString((int) resourceIds.get("ics_firebase_application_id"))));
            stringValues.put("ics_firebase_database_url", sharedPref.getString("ics_firebase_database_url", r.getString((int) resourceIds.get("ics_firebase_database_url"))));
            stringValues.put("ics_firebase_gcm_sender_id", sharedPref.getString("ics_firebase_gcm_sender_id", r.getString((int) resourceIds.get("ics_firebase_gcm_sender_id"))));
            stringValues.put("ics_firebase_storage_url", sharedPref.getString("ics_firebase_storage_url", r.getString((int) resourceIds.get("ics_firebase_storage_url"))));
            // Sync intervals are kept as plain ints, and describe labels them as minutes. The
            // value is passed through unchanged from the preference or the integer resource.
            intValues.put("ics_fcm_update_interval", sharedPref.getInt("ics_fcm_update_interval", r.getInteger((int) resourceIds.get("ics_fcm_update_interval"))));
            intValues.put("ics_firebase_settings_sync_interval", sharedPref.getInt("ics_firebase_settings_sync_interval", r.getInteger((int) resourceIds.get("ics_firebase_settings_sync_interval"))));
            intValues.put("ics_firebase_spam_list_sync_interval", sharedPref.getInt("ics_firebase_spam_list_sync_interval", r.getInteger((int) resourceIds.get("ics_firebase_spam_list_sync_interval"))));
            intValues.put("ics_firebase_spoof_list_sync_interval", sharedPref.getInt("ics_firebase_spoof_list_sync_interval", r.getInteger((int) resourceIds.get("ics_firebase_spoof_list_sync_interval"))));
            intValues.put("ics_firebase_stored_list_sync_interval", sharedPref.getInt("ics_firebase_stored_list_sync_interval", r.getInteger((int) resourceIds.get("ics_firebase_stored_list_sync_interval"))));
            stringValues.put("ics_firebase_token_url", sharedPref.getString("ics_firebase_token_url", r.getString((int) resourceIds.get("ics_firebase_token_url"))));
            stringValues.put("ics_firebase_storedlist_token_url", sharedPref.getString("ics_firebase_storedlist_token_url", r.getString((int) resourceIds.get("ics_firebase_storedlist_token_url"))));
            // Read the same way as the API key above: a stored value wins, and the literal String
            // from resourceIds is the fallback.
            stringValues.put("ics_firebase_storedlist_api_key", sharedPref.getString("ics_firebase_storedlist_api_key", (String) resourceIds.get("ics_firebase_storedlist_api_key")));
            stringValues.put("ics_firebase_storedlist_project_id", sharedPref.getString("ics_firebase_storedlist_project_id", r.getString((int) resourceIds.get("ics_firebase_storedlist_project_id"))));
            stringValues.put("ics_firebase_storedlist_app_id", sharedPref.getString("ics_firebase_storedlist_app_id", r.getString((int) resourceIds.get("ics_firebase_storedlist_app_id"))));
            intValues.put("ics_frequency_app_rating_prompt", sharedPref.getInt("ics_frequency_app_rating_prompt", r.getInteger((int) resourceIds.get("ics_frequency_app_rating_prompt"))));
            stringValues.put("ics_identify_service_api", sharedPref.getString("ics_identify_service_api", r.getString((int) resourceIds.get("ics_identify_service_api"))));
            stringValues.put("ics_identify_service_batch_api", sharedPref.getString("ics_identify_service_batch_api", r.getString((int) resourceIds.get("ics_identify_service_batch_api"))));
            stringValues.put("ics_identify_service_rep_only_api", sharedPref.getString("ics_identify_service_rep_only_api", r.getString((int) resourceIds.get("ics_identify_service_rep_only_api"))));
            stringValues.put("ics_identify_service_headers", sharedPref.getString("ics_identify_service_headers", r.getString((int) resourceIds.get("ics_identify_service_headers"))));
            stringValues.put("ics_identify_service_url", sharedPref.getString("ics_identify_service_url", r.getString((int) resourceIds.get("ics_identify_service_url"))));
            intValues.put("ics_init_freemium_identified_count", sharedPref.getInt("ics_init_freemium_identified_count", r.getInteger((int) resourceIds.get("ics_init_freemium_identified_count"))));
            intValues.put("ics_init_freemium_spam_count", sharedPref.getInt("ics_init_freemium_spam_count", r.getInteger((int) resourceIds.get("ics_init_freemium_spam_count"))));
            intValues.put("ics_init_premium_identified_count", sharedPref.getInt("ics_init_premium_identified_count", r.getInteger((int) resourceIds.get("ics_init_premium_identified_count"))));
            intValues.put("ics_init_premium_spam_count", sharedPref.getInt("ics_init_premium_spam_count", r.getInteger((int) resourceIds.get("ics_init_premium_spam_count"))));
            intValues.put("ics_max_app_rating_prompt", sharedPref.getInt("ics_max_app_rating_prompt", r.getInteger((int) resourceIds.get("ics_max_app_rating_prompt"))));
            intValues.put("ics_max_call_log_lookup", sharedPref.getInt("ics_max_call_log_lookup", r.getInteger((int) resourceIds.get("ics_max_call_log_lookup"))));
            intValues.put("ics_max_thread_wait_seconds", sharedPref.getInt("ics_max_thread_wait_seconds", r.getInteger((int) resourceIds.get("ics_max_thread_wait_seconds"))));
            intValues.put("ics_max_upgrade_notifications", sharedPref.getInt("ics_max_upgrade_notifications", r.getInteger((int) resourceIds.get("ics_max_upgrade_notifications"))));
            stringValues.put("ics_name_service_batch_api", sharedPref.getString("ics_name_service_batch_api", r.getString((int) resourceIds.get("ics_name_service_batch_api"))));
            stringValues.put("ics_name_service_combined_api", sharedPref.getString("ics_name_service_combined_api", r.getString((int) resourceIds.get("ics_name_service_combined_api"))));
            stringValues.put("ics_name_service_combined_batch_api", sharedPref.getString("ics_name_service_combined_batch_api", r.getString((int) resourceIds.get("ics_name_service_combined_batch_api"))));
            stringValues.put("ics_name_service_headers", sharedPref.getString("ics_name_service_headers", r.getString((int) resourceIds.get("ics_name_service_headers"))));
            stringValues.put("ics_name_service_url", sharedPref.getString("ics_name_service_url", r.getString((int) resourceIds.get("ics_name_service_url"))));
            stringValues.put("ics_notification_call_activity_channel_description", sharedPref.getString("ics_notification_call_activity_channel_description", r.getString((int) resourceIds.get("ics_notification_call_activity_channel_description"))));
            stringValues.put("ics_notification_call_activity_channel_id", sharedPref.getString("ics_notification_call_activity_channel_id", r.getString((int) resourceIds.get("ics_notification_call_activity_channel_id"))));
            stringValues.put("ics_notification_call_activity_channel_name", sharedPref.getString("ics_notification_call_activity_channel_name", r.getString((int) resourceIds.get("ics_notification_call_activity_channel_name"))));
            stringValues.put("ics_notification_product_channel_description", sharedPref.getString("ics_notification_product_channel_description", r.getString((int) resourceIds.get("ics_notification_product_channel_description"))));
            stringValues.put("ics_notification_product_channel_id", sharedPref.getString("ics_notification_product_channel_id", r.getString((int) resourceIds.get("ics_notification_product_channel_id"))));
            stringValues.put("ics_notification_product_channel_name", sharedPref.getString("ics_notification_product_channel_name", r.getString((int) resourceIds.get("ics_notification_product_channel_name"))));
            stringValues.put("ics_notification_system_channel_description", sharedPref.getString("ics_notification_system_channel_description", r.getString((int) resourceIds.get("ics_notification_system_channel_description"))));
            stringValues.put("ics_notification_system_channel_id", sharedPref.getString("ics_notification_system_channel_id", r.getString((int) resourceIds.get("ics_notification_system_channel_id"))));
            stringValues.put("ics_notification_system_channel_name", sharedPref.getString("ics_notification_system_channel_name", r.getString((int) resourceIds.get("ics_notification_system_channel_name"))));
            // The resource text is parsed on every load, even when a stored float exists.
            // Float.valueOf throws NumberFormatException if the text is not a number, for example
            // "0.6" parses to 0.6f and "dim" fails.
            floatValues.put("ics_overlay_dim_amount", sharedPref.getFloat("ics_overlay_dim_amount",  Float.valueOf(r.getString((int) resourceIds.get("ics_overlay_dim_amount")) ) ));
            // Default is the string resource that populateResourceIds mapped to this key.
            stringValues.put("ics_permission_auto_reset_activity", sharedPref.getString("ics_permission_auto_reset_activity", r.getString((int) resourceIds.get("ics_permission_auto_reset_activity"))));
            intValues.put("ics_show_freemium_block_count", sharedPref.getInt("ics_show_freemium_block_count", r.getInteger((int) resourceIds.get("ics_show_freemium_block_count"))));
            intValues.put("ics_show_freemium_identified_count", sharedPref.getInt("ics_show_freemium_identified_count", r.getInteger((int) resourceIds.get("ics_show_freemium_identified_count"))));
            intValues.put("ics_show_freemium_spam_count", sharedPref.getInt("ics_show_freemium_spam_count", r.getInteger((int) resourceIds.get("ics_show_freemium_spam_count"))));
            intValues.put("ics_show_history_count", sharedPref.getInt("ics_show_history_count", r.getInteger((int) resourceIds.get("ics_show_history_count"))));
            intValues.put("ics_show_recents_count", sharedPref.getInt("ics_show_recents_count", r.getInteger((int) resourceIds.get("ics_show_recents_count"))));
            // Unlike the feature flags, this flag falls back to a bool resource instead of false.
            boolValues.put("ics_tracing_enabled", sharedPref.getBoolean("ics_tracing_enabled", r.getBoolean((int) resourceIds.get("ics_tracing_enabled"))));
            // Never taken from SharedPreferences, and no setter writes int arrays, so this value
            // is always the bundled resource array.
            intArrayValues.put("ics_permission_auto_reset_times", r.getIntArray( R.array.permission_auto_reset_notification_times));
            // Mirrors the loaded tracing flag into the static ICS.debugLogging. Later changes
            // through setBoolean do not update that field, but applyTracingForEnvironment sets it
            // alongside.
            ICS.debugLogging = getBoolean("ics_tracing_enabled");
            // Leaves the locked block after every cache has been filled.
            return;
        }
    }

    /**
     * Returns false for an absent key, the same as every feature flag's load-time default.
     */
    public boolean getBoolean(String key) {
        if(boolValues.containsKey(key)) return (boolean) boolValues.get(key);
        return false;
    }

    /**
     * Returns -1 for an absent key. Use the two-argument overload when -1 is a meaningful value.
     */
    public int getInt(String key) {
        if(intValues.containsKey(key)) return (int) intValues.get(key);
        return -1;
    }

    /**
     * Returns null for an absent key. Only "ics_permission_auto_reset_times" is ever stored here.
     */
    public int[] getIntArray(String key) {
        if(intArrayValues.containsKey(key)) return (int[]) intArrayValues.get(key);
        return null;
    }

    // Picks the Firebase settings that belong to the environment of the name service URL
    public void selectFirebaseEnvironment(){
        // Reads the name service URL from the cache, so the outcome depends on the value loaded or
        // last set through setString.
        SharedPreferences sharedPref = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        String nameUrl = getString("ics_name_service_url");
        // An empty or missing URL leaves all Firebase settings as they are, because getString
        // returns "" for a missing key.
        if(!TextUtils.isEmpty(nameUrl)) {
            Resources r = context.getResources();

            // Markers are checked in a fixed order, and the first match wins. A URL containing
            // "eras-qa" goes to the second branch, while one containing both "erasdev" and
            // "erasqa" goes to the dev branch.
            if (nameUrl.contains("erasdev") || nameUrl.contains("eras-dev")) {
                // Each assignment goes through setString, so the chosen values are written to
                // preferences. On the next loadPreferences they beat the resource defaults.
                setString("ics_firebase_storedlist_api_key", "YOUR_DEV_QA_STOREDLIST_API_KEY");
                setString("ics_firebase_storedlist_project_id", r.getString(R.string.ICS_DEV_QA_FIREBASE_STOREDLIST_PROJECT_ID));
                setString("ics_firebase_storedlist_app_id", r.getString(R.string.ICS_DEV_QA_FIREBASE_STOREDLIST_APP_ID));
                setString("ics_firebase_storedlist_token_url", r.getString(R.string.ICS_DEV_QA_FIREBASE_STOREDLIST_TOKEN_URL));
                setString("ics_firebase_api_key", "YOUR_DEV_FIREBASE_API_KEY");
                setString("ics_firebase_application_id", r.getString(R.string.ICS_DEV_FIREBASE_APPLICATION_ID));
                setString("ics_firebase_database_url", r.getString(R.string.ICS_DEV_FIREBASE_DATABASE_URL));
                setString("ics_firebase_gcm_sender_id", r.getString(R.string.ICS_DEV_FIREBASE_GCM_SENDER_ID));
                setString("ics_firebase_storage_url", r.getString(R.string.ICS_DEV_FIREBASE_STORAGE_URL));
                setString("ics_firebase_token_url", r.getString(R.string.ICS_DEV_FIREBASE_TOKEN_URL));
            } else if (nameUrl.contains("erasqa") || nameUrl.contains("eras-qa")) {
                // QA reuses the same stored-list settings as dev (the DEV_QA resources) but has
                // its own main Firebase settings.
                setString("ics_firebase_storedlist_api_key", "YOUR_DEV_QA_STOREDLIST_API_KEY");
                setString("ics_firebase_storedlist_project_id", r.getString(R.string.ICS_DEV_QA_FIREBASE_STOREDLIST_PROJECT_ID));
                setString("ics_firebase_storedlist_app_id", r.getString(R.string.ICS_DEV_QA_FIREBASE_STOREDLIST_APP_ID));
                setString("ics_firebase_storedlist_token_url", r.getString(R.string.ICS_DEV_QA_FIREBASE_STOREDLIST_TOKEN_URL));
                setString("ics_firebase_api_key", "YOUR_QA_FIREBASE_API_KEY");
                setString("ics_firebase_application_id", r.getString(R.string.ICS_QA_FIREBASE_APPLICATION_ID));
                setString("ics_firebase_database_url", r.getString(R.string.ICS_QA_FIREBASE_DATABASE_URL));
                setString("ics_firebase_gcm_sender_id", r.getString(R.string.ICS_QA_FIREBASE_GCM_SENDER_ID));
                setString("ics_firebase_storage_url", r.getString(R.string.ICS_QA_FIREBASE_STORAGE_URL));
                setString("ics_firebase_token_url", r.getString(R.string.ICS_QA_FIREBASE_TOKEN_URL));
            } else if (nameUrl.contains("erasstage") || nameUrl.contains("eras-stg")) {
                // Stage has its own resources for both the stored-list and main settings.
                setString("ics_firebase_storedlist_api_key", "YOUR_STAGE_STOREDLIST_API_KEY");
                setString("ics_firebase_storedlist_project_id", r.getString(R.string.ICS_STAGE_FIREBASE_STOREDLIST_PROJECT_ID));
                setString("ics_firebase_storedlist_app_id", r.getString(R.string.ICS_STAGE_FIREBASE_STOREDLIST_APP_ID));
                setString("ics_firebase_storedlist_token_url", r.getString(R.string.ICS_STAGE_FIREBASE_STOREDLIST_TOKEN_URL));
                setString("ics_firebase_api_key", "YOUR_STAGE_FIREBASE_API_KEY");
                setString("ics_firebase_application_id", r.getString(R.string.ICS_STAGE_FIREBASE_APPLICATION_ID));
                setString("ics_firebase_database_url", r.getString(R.string.ICS_STAGE_FIREBASE_DATABASE_URL));
                setString("ics_firebase_gcm_sender_id", r.getString(R.string.ICS_STAGE_FIREBASE_GCM_SENDER_ID));
                setString("ics_firebase_storage_url", r.getString(R.string.ICS_STAGE_FIREBASE_STORAGE_URL));
                setString("ics_firebase_token_url", r.getString(R.string.ICS_STAGE_FIREBASE_TOKEN_URL));
            } else {
                // Any non-empty URL with no known marker is treated as production. This writes the
                // same resources that populateResourceIds uses as defaults, but as stored
                // preferences.
                setString("ics_firebase_storedlist_api_key", "YOUR_PROD_STOREDLIST_API_KEY");
                setString("ics_firebase_storedlist_project_id", r.getString(R.string.ICS_PROD_FIREBASE_STOREDLIST_PROJECT_ID));
                setString("ics_firebase_storedlist_app_id", r.getString(R.string.ICS_PROD_FIREBASE_STOREDLIST_APP_ID));
                setString("ics_firebase_storedlist_token_url", r.getString(R.string.ICS_PROD_FIREBASE_STOREDLIST_TOKEN_URL));
                setString("ics_firebase_api_key", "YOUR_PROD_FIREBASE_API_KEY");
                setString("ics_firebase_application_id", r.getString(R.string.ICS_PROD_FIREBASE_APPLICATION_ID));
                setString("ics_firebase_database_url", r.getString(R.string.ICS_PROD_FIREBASE_DATABASE_URL));
                setString("ics_firebase_gcm_sender_id", r.getString(R.string.ICS_PROD_FIREBASE_GCM_SENDER_ID));
                setString("ics_firebase_storage_url", r.getString(R.string.ICS_PROD_FIREBASE_STORAGE_URL));
                setString("ics_firebase_token_url", r.getString(R.string.ICS_PROD_FIREBASE_TOKEN_URL));
            }
        }
    }

    /**
     * The default is a boxed Boolean that is unboxed on return, so it must be non-null whenever
     * the key is absent.
     */
    public boolean getBoolean(String key, Boolean defaultValue) {
        if(boolValues.containsKey(key)) return (boolean) boolValues.get(key);
        return defaultValue;
    }

    /**
     * Updates the cache first and then writes with commit, which blocks until the preference file
     * is written. This puts the key in the same file that loadPreferences reads.
     */
    public void setBoolean(String key, Boolean value){
        boolValues.put(key, value);
        context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key, value)
            .commit();
    }

    /**
     * Only "ics_overlay_dim_amount" is stored here, and nothing in this class writes floats after
     * load.
     */
    public float getFloat(String key, float defaultValue) {
        if(floatValues.containsKey(key)) return (float) floatValues.get(key);
        return defaultValue;
    }

    /**
     * Same write-through pattern as setBoolean: cache first, then a blocking commit to
     * "ics_prefs".
     */
    public void setInt(String key, int value){
        intValues.put(key, value);
        context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt(key, value)
                .commit();
    }
    /**
     * Write-through for strings. selectFirebaseEnvironment relies on this so that its choice
     * persists.
     */
    public void setString(String key, String value){
        stringValues.put(key, value);
        context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .commit();
    }

    /**
     * Returns defaultValue for an absent key, which avoids the -1 sentinel of the one-argument
     * version.
     */
    public int getInt(String key, int defaultValue) {
        if(intValues.containsKey(key)) return (int) intValues.get(key);
        return defaultValue;
    }

    /**
     * Returns defaultValue only when the key is absent. A stored "" is returned as is.
     */
    public String getString(String key, String defaultValue) {
        if(stringValues.containsKey(key)) return (String) stringValues.get(key);
        return defaultValue;
    }

    /**
     * The only long setter. A stored value here overrides the parsed resource interval on the next
     * load.
     */
    public void setLong(String key, long value){
        longValues.put(key, value);
        context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE)
                .edit()
                .putLong(key, value)
                .commit();
    }


    /**
     * Replaces the current value with the default and persists it. The resource is tried first,
     * then fallbackValues. If neither has the key, nothing is written, and the local -1 is
     * discarded.
     */
    public void restoreIntDefault(String key){
        int value = -1;
        if(resourceIds.containsKey(key)) {
            Resources r = context.getResources();
            // Assumes the key maps to an integer resource. For example, "ics_max_call_log_lookup"
            // reads its integer resource and writes it through setInt, overwriting any stored
            // override.
            value = r.getInteger((int) resourceIds.get(key));;
            this.setInt(key, value);
        } else if(fallbackValues.containsKey(key)) {
            value = (int) fallbackValues.get(key);
            this.setInt(key, value);
        }
    }

    /**
     * String version of restoreIntDefault, with the same order: resource, then fallbackValues,
     * otherwise no change.
     */
    public void restoreStringDefault(String key){
        String value = "";
        if(resourceIds.containsKey(key)) {
            Resources r = context.getResources();
            // Assumes an int resource id. The entries that hold literal Strings cannot go through
            // this path.
            value = r.getString((int) resourceIds.get(key));
            this.setString(key, value);
        } else if(fallbackValues.containsKey(key)) {
            value = (String) fallbackValues.get(key);
            this.setString(key, value);
        }
    }


    /**
     * Uses the same marker order as selectFirebaseEnvironment but takes the URL as an argument
     * instead of reading the cache. It chooses the tracing default for dev, QA, stage or
     * production.
     */
    public void applyTracingForEnvironment(String nameUrl){
        SharedPreferences sharedPref = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        if(!TextUtils.isEmpty(nameUrl)) {
            Resources r = context.getResources();
            if (nameUrl.contains("erasdev") || nameUrl.contains("eras-dev")) {
                // Checks only whether the "debug_tracing_set" key exists, not its value. Once any
                // value is stored under it, this method leaves tracing unchanged in every branch.
                if(!sharedPref.contains("debug_tracing_set")) {
                    // Persisting through setBoolean means the next loadPreferences reads this
                    // value instead of the production bool resource.
                    this.setBoolean("ics_tracing_enabled", r.getBoolean(R.bool.ICS_DEV_TRACING_ENABLED));
                    // Sets the static flag directly, because setBoolean does not touch it and
                    // loadPreferences only sets it while loading.
                    ICS.debugLogging = r.getBoolean(R.bool.ICS_DEV_TRACING_ENABLED);
                }
            } else if (nameUrl.contains("erasqa") || nameUrl.contains("eras-qa")) {
                if(!sharedPref.contains("debug_tracing_set")) {
                    // QA counterpart: the QA bool resource is persisted and mirrored into
                    // ICS.debugLogging.
                    this.setBoolean("ics_tracing_enabled", r.getBoolean(R.bool.ICS_QA_TRACING_ENABLED));
                    ICS.debugLogging = r.getBoolean(R.bool.ICS_QA_TRACING_ENABLED);
                }
            } else if (nameUrl.contains("erasstage") || nameUrl.contains("eras-stg")) {
                if(!sharedPref.contains("debug_tracing_set")) {
                    // Stage counterpart of the dev branch, using the stage bool resource.
                    this.setBoolean("ics_tracing_enabled", r.getBoolean(R.bool.ICS_STAGE_TRACING_ENABLED));
                    ICS.debugLogging = r.getBoolean(R.bool.ICS_STAGE_TRACING_ENABLED);
                }
            } else {
                if(!sharedPref.contains("debug_tracing_set")) {
                    // Fallback for any non-empty URL with no known marker. It uses the same
                    // production resource that loadPreferences falls back to.
                    this.setBoolean("ics_tracing_enabled", r.getBoolean(R.bool.ICS_PROD_TRACING_ENABLED));
                    ICS.debugLogging = r.getBoolean(R.bool.ICS_PROD_TRACING_ENABLED);
                }
            }
        }
    }

}

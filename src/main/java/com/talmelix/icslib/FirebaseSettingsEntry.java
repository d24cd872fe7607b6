package com.talmelix.icslib;

/**
 * The settings node that FirebaseService.updateSettings reads. Fields carry the node's own
 * (snake_case) key names so the database maps each child onto its field.
 */
public class FirebaseSettingsEntry {
    public String sync_interval;
    public String max_thread_wait;
    public String cityid_update_check_interval;
    public int max_call_log_lookup;
    public int show_history_count;
    public int show_recents_count;
    public int show_freemium_identified_count;
    public int show_freemium_block_count;
    public int show_freemium_spam_count;
    public int spam_list_sync_interval;
    public int init_freemium_identified_count;
    public int init_freemium_spam_count;
    public int init_premium_identified_count;
    public int init_premium_spam_count;
    public int max_app_rating_prompt;
    public int max_upgrade_notifications;
    public int frequency_app_rating_prompt;

    public FirebaseSettingsEntry() {
    }

    public String getSyncInterval() { return sync_interval; }
    public String getMaxThreadWait() { return max_thread_wait; }
    public String getCityidUpdateCheckInterval() { return cityid_update_check_interval; }
    public int getMaxCallLogLookup() { return max_call_log_lookup; }
    public int getShowHistoryCount() { return show_history_count; }
    public int getShowRecentsCount() { return show_recents_count; }
    public int getShowFreemiumIdentifiedCount() { return show_freemium_identified_count; }
    public int getShowFreemiumBlockCount() { return show_freemium_block_count; }
    public int getShowFreemiumSpamCount() { return show_freemium_spam_count; }
    public int getSpamListSyncInterval() { return spam_list_sync_interval; }
    public int getInitFreemiumIdentifiedCount() { return init_freemium_identified_count; }
    public int getInitFreemiumSpamCount() { return init_freemium_spam_count; }
    public int getInitPremiumIdentifiedCount() { return init_premium_identified_count; }
    public int getInitPremiumSpamCount() { return init_premium_spam_count; }
    public int getMaxAppRatingPrompt() { return max_app_rating_prompt; }
    public int getMaxUpgradeNotifications() { return max_upgrade_notifications; }
    public int getFrequencyAppRatingPrompt() { return frequency_app_rating_prompt; }
}

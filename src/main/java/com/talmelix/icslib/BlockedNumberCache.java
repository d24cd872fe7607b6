package com.talmelix.icslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's own lists, in the format FirebaseService restores them: the spam list
 * ("ics_spam_prefs", numbers the user reported, blocked on the next call without a server lookup)
 * and the not-spam list ("ics_not_spam_prefs"). Each key is a number and each value a JSON entry
 * {phone_number, formatted_phone_number, label, added}. A number stands on at most one of these
 * lists and the block list.
 */
public abstract class BlockedNumberCache {
    private static final String TAG = "com.talmelix.icslib.BlockedNumberCache";

    private static SharedPreferences spamPrefs(Context context) {
        return context.getSharedPreferences("ics_spam_prefs", Context.MODE_PRIVATE);
    }

    private static SharedPreferences notSpamPrefs(Context context) {
        return context.getSharedPreferences("ics_not_spam_prefs", Context.MODE_PRIVATE);
    }

    private static String entry(String mdn, String formatted, String label, long added) throws JSONException {
        return new JSONObject().put("phone_number", mdn).put("formatted_phone_number", formatted)
                .put("label", label).put("added", added).toString();
    }

    public static boolean contains(Context context, String mdn) {
        return spamPrefs(context).contains(mdn);
    }

    public static boolean isAllowed(Context context, String mdn) {
        return notSpamPrefs(context).contains(mdn);
    }

    /**
     * The spam list entry of the number, or null when it is not on the list.
     */
    public static JSONObject findEntry(Context context, String mdn) {
        try {
            if (contains(context, mdn)) return new JSONObject(spamPrefs(context).getString(mdn, ""));
        } catch (JSONException e) {
            if (ICS.debugLogging) Log.e(TAG, "exception in findEntry()::: " + e);
        }
        return null;
    }

    /**
     * The spam list, newest first.
     */
    public static JSONArray getSpamList(Context context) {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (Object value : spamPrefs(context).getAll().values()) {
            try {
                list.add(new JSONObject((String) value));
            } catch (JSONException e) {
                if (ICS.debugLogging) Log.e(TAG, "exception in getSpamList()::: " + e);
            }
        }
        Collections.sort(list, new RecentsComparator("added"));
        return new JSONArray(list);
    }

    public static void store(Context context, String mdn, String formatted, String label, long added) {
        try {
            notSpamPrefs(context).edit().remove(mdn).commit();
            spamPrefs(context).edit().putString(mdn, entry(mdn, formatted, label, added)).commit();
        } catch (JSONException e) {
            if (ICS.debugLogging) Log.e(TAG, "exception in store()::: " + e);
        }
    }

    /**
     * Puts a reported number on the spam list and marks its recent as spam with the same time.
     */
    public static void storeLabel(Context context, String mdn, String label) {
        long now = System.currentTimeMillis();
        store(context, mdn, ICSUtils.formatPhoneNumberAuto(mdn), label, now);
        RecentsManager.markRecentAsSpam2(context, mdn, label, now);
    }

    /**
     * The number was just put on the block list, which replaces a spam or not-spam entry.
     */
    public static void updateCache(Context context, String mdn) {
        spamPrefs(context).edit().remove(mdn).commit();
        notSpamPrefs(context).edit().remove(mdn).commit();
    }

    public static void markNotSpam(Context context, String mdn, String source) {
        try {
            JSONObject spam = findEntry(context, mdn);
            String label = spam != null ? spam.optString("label", "") : "";
            spamPrefs(context).edit().remove(mdn).commit();
            context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE).edit().remove(mdn).commit();
            notSpamPrefs(context).edit().putString(mdn, entry(mdn, ICSUtils.formatPhoneNumberAuto(mdn), label, System.currentTimeMillis())).commit();
            RecentsManager.markAsNotSpam2(context, mdn);
            ICS.reportMdnNotSpam2(mdn, RecentsManager.getCallTime2(context, mdn), source);
        } catch (JSONException e) {
            if (ICS.debugLogging) Log.e(TAG, "exception in markNotSpam()::: " + e);
        }
    }

    public static void undoMarkNotSpam(Context context, String mdn, String source) {
        notSpamPrefs(context).edit().remove(mdn).commit();
        RecentsManager.removeRecentField2(context, mdn, "not_spam_set_time");
        String ownMdn = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getString("mdn", "");
        ICS.reportMdnUndoNotSpam2(mdn, RecentsManager.getCallTime2(context, mdn), ownMdn, source);
    }

    /**
     * Takes the number off the spam list; its recent no longer counts as marked by the user.
     */
    public static void removeSpam(Context context, String mdn) {
        spamPrefs(context).edit().remove(mdn).commit();
        RecentsManager.removeRecentField2(context, mdn, "spam_set_time");
        RecentsManager.removeRecentField2(context, mdn, "spam_label");
    }

    public static void clear(Context context) {
        spamPrefs(context).edit().clear().commit();
        notSpamPrefs(context).edit().clear().commit();
    }

    /**
     * Rekeys entries stored with the default calling code: with code "1", "15551234567" becomes
     * "5551234567".
     */
    public static void removeCountryCodeFromPrefs(Context context) {
        String code = IcsConfig.getInstance(context).getString("ics_default_country_calling_code");
        for (SharedPreferences prefs : new SharedPreferences[] {spamPrefs(context), notSpamPrefs(context)}) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, ?> item : prefs.getAll().entrySet()) {
                String key = item.getKey().trim();
                if (!key.startsWith(code)) continue;
                String mdn = key.substring(code.length());
                try {
                    JSONObject old = new JSONObject((String) item.getValue());
                    editor.putString(mdn, entry(mdn, ICSUtils.formatPhoneNumberAuto(mdn), old.optString("label", ""), old.optLong("added", 0)));
                    editor.remove(item.getKey());
                } catch (JSONException e) {
                    if (ICS.debugLogging) Log.e(TAG, "exception in removeCountryCodeFromPrefs()::: " + e);
                }
            }
            editor.commit();
        }
    }
}

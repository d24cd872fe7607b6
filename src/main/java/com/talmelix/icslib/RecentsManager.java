/*
 * Keeps per-number call records as JSON strings in the ics_recents_prefs SharedPreferences file,
 * keyed by number, and provides the operations that create, merge, flag, prune, clear and list
 * them. Writers parse an entry, change the JSONObject and commit it back, so each change is a
 * read–modify–write on the shared file; the blocking and spam flows chain several such
 * single-field commits. The page, spam and block listings count only entries that carry
 * time_received, while entries without it stay stored for their block or spam state. Per-type
 * limits come from IcsConfig and depend on ICS.currentMode. CallLogLoader seeds the file in the
 * background from the device call log plus a server lookup, then reports back through a local
 * broadcast.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recents Manager.  Stores and manages recent call entries.
 *
 */
public abstract class RecentsManager {
	/**
	 * Set true by loadInitialRecents just before CallLogLoader starts, and reset to false at the
	 * end of onPostExecute, so other code can tell whether the initial load is still running. It
	 * is a plain static field with no synchronization.
	 */
	public static boolean recentsLoading = false;
	
	/**
	 * create and update individual recents records
	 */
	
	static public void addBlockedCallTime2(Context context, JSONObject blockJson, long blockedCallTime) {
		// Builds the new block_call_times array with the new time first, followed by the earliest
		// stored entries, keeping at most ics_show_history_count times in all. For example, with a
		// limit of 3 and stored [t9, t8, t7], a call at t10 yields [t10, t9, t8]. A limit of 0 or
		// 1 keeps only the new time. Only blockJson is changed, so the caller must persist it.
		try {
			Deque<Long> queue = new ArrayDeque<Long>();
			queue.add(blockedCallTime);
			if (!blockJson.isNull("block_call_times")){
				JSONArray prevTimes = blockJson.getJSONArray("block_call_times");
				int maxDisplayCount = IcsConfig.getInstance(context).getInt("ics_show_history_count");
				// The bound of maxDisplayCount - 1 leaves room for the time already queued at the
				// head.
				for (int i = 0; i < prevTimes.length() && i < maxDisplayCount - 1; i++) {
					queue.add(prevTimes.getLong(i));
				}
			}
			blockJson.put("block_call_times", new JSONArray(queue.toArray()));
		} catch (JSONException e1) {
			// A non-numeric element or a field of the wrong type ends up here before the put, so
			// blockJson keeps its previous array.
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in addBlockedCallTime()::: " + e1.toString());
		}
	}
	
	/**
	 * Clear a recent, saving a copy so it can be restored.
	 * @param context
	 * @param mdn
	 */
	public static void clearRecent2(Context context, String mdn) {
		// There is only one undo slot. Each clear overwrites recent_to_restore in ics_prefs, so
		// restoreRecent2 can bring back only the latest clear. The copy is committed before the
		// entry is touched, so it exists even if the later edit fails.
		try {
			SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
			if (recentsSettings.contains(mdn)) {
				String recentEntry = recentsSettings.getString(mdn, "");
				
				// save a copy of the recent for undo purposes
				SharedPreferences prefSettings = context.getSharedPreferences("ics_prefs", 0);
				prefSettings.edit().putString("recent_to_restore", recentEntry).commit();
				// remove the recent or remove the time recieved if blocked
				SharedPreferences.Editor e;
				// Numbers still in BlockedNumberCache or BlockManager keep their entry without
				// time_received. Their block or spam state survives, while the listings stop
				// showing them.
				if (BlockedNumberCache.contains(context, mdn) || BlockManager.hasBlock(context, mdn)){
					JSONObject recentEntryJson = new JSONObject(recentEntry);
					// for block/spam numbers remove the recieved time
					recentEntryJson.remove("time_received");
					e = recentsSettings.edit().putString(mdn, recentEntryJson.toString());
				} else {
					// remove the entry
					e = recentsSettings.edit().remove(mdn);
				}
				e.commit();
			}
		} catch (Exception e) {
			// Catches Exception rather than only JSONException, so any failure, including a
			// malformed stored string, leaves storage as it was last committed.
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in clearRecent()::: " + e.toString());
		}
	}
	
	/**
	 * Restore a recently cleared recent
	 * @param context
	 * @param phoneNumber
	 */
	public static void restoreRecent2(Context context, String phoneNumber) {
		// Writes the saved copy under the phoneNumber passed in, not under the key it was cleared
		// from, so the caller must pass the same number to put it back. The copy is removed after
		// restoring, so a second call does nothing. For a blocked number the full copy,
		// time_received included, replaces the stripped entry.
		try {
			SharedPreferences prefSettings = context.getSharedPreferences("ics_prefs", 0);
			//copy recent_to_restore into recents
			if (prefSettings.contains("recent_to_restore")) {
				String recentEntry = prefSettings.getString("recent_to_restore", "");
				SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
				//copy recent to _recents
				recentsSettings.edit().putString(phoneNumber, recentEntry).commit();
				//remove recent to restores
				prefSettings.edit().remove("recent_to_restore").commit();
			}
		} catch (Exception e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in restoreRecent()::: " + e.toString());
		}
	}
	
	/**
	 * Targets only entries flagged is_blocked that still have time_received. Those whose number
	 * BlockManager still holds keep their entry with time_received stripped; the rest are deleted.
	 * The scan runs first and the edits after, so the map returned by getAll is not changed while
	 * it is iterated.
	 */
	static public void clearAllBlockedRecents2(Context context) {
		SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
		ArrayList<String> clearList = new ArrayList<String>();  // used for iterating list of blocked numbers
		ArrayList<String> blockList = new ArrayList<String>();  // used for iterating list of numbers still in blocked list
		try {
			//loop thru current recents
			Map<String, ?> recentList = recentsSettings.getAll();
			if (!recentList.isEmpty()){
				for (Map.Entry<String, ?> entry : recentList.entrySet()) {
					// Each stored value is expected to be a JSON string. A malformed one throws
					// and ends the whole scan, but numbers collected before it are still handled
					// below.
					JSONObject recentJson = new JSONObject((String) entry.getValue());
					if (!recentJson.isNull("is_blocked") && recentJson.getBoolean("is_blocked")) {
						if (!recentJson.isNull("time_received")){
							String mdn = entry.getKey();
							if (BlockManager.hasBlock(context, mdn)){
								blockList.add(mdn);
							} else {
								clearList.add(mdn);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in clearAllBlockedRecents()::: " + e.toString());
		}
		// remove from recents
		SharedPreferences.Editor e = recentsSettings.edit();
		for (String mdn : clearList) {
			e.remove(mdn);
		}
		// The editor is reused after this commit for a second batch. The strip step re-reads each
		// entry from storage, which works because the deleted and kept numbers are in separate
		// lists.
		e.commit();
		// remove the recieved time from recents as it is still in the blocked list
		JSONObject recentEntryJson;
		for (String mdn : blockList) {
			try {
				recentEntryJson = new JSONObject(recentsSettings.getString(mdn, ""));
				recentEntryJson.remove("time_received");
				e.putString(mdn, recentEntryJson.toString());
			} catch (JSONException ex) {
				if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in clearAllBlockedRecents()::: " + ex.toString());
			}
		}
		e.commit();
	}
	
	/**
	 * Deletes every entry that has time_received and is neither blocked nor spam, which leaves
	 * blocked entries, spam entries and hidden entries without time_received in place. A missing
	 * flag counts as false. A parse error skips all deletions after the scan stops.
	 */
	static public void clearAllRecents2(Context context) {
		SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
		ArrayList<String> clearList = new ArrayList<String>();
		try {
			//loop thru current recents
			Map<String, ?> recentList = recentsSettings.getAll();
			if (!recentList.isEmpty()){
				for (Map.Entry<String, ?> entry : recentList.entrySet()) {
					JSONObject recentJson = new JSONObject((String) entry.getValue());
					if ((recentJson.isNull("is_blocked") || !recentJson.getBoolean("is_blocked")) &&
							(recentJson.isNull("is_spam") || !recentJson.getBoolean("is_spam")) &&
							!recentJson.isNull("time_received")) {
						clearList.add(entry.getKey());
					}
				}
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in clearAllRecents()::: " + e.toString());
		}
		SharedPreferences.Editor e = recentsSettings.edit();
		for (String mdn : clearList) {
			e.remove(mdn);
		}
		e.commit();
	}
	
	/**
	 * Works like clearAllBlockedRecents2, but for spam. Only entries that are not blocked, are
	 * flagged is_spam and carry time_received are touched. Numbers still in BlockedNumberCache
	 * keep their entry with time_received removed; the others are deleted.
	 */
	static public void clearAllSpamRecents2(Context context) {
		SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
		ArrayList<String> clearList = new ArrayList<String>();
		ArrayList<String> spamList = new ArrayList<String>();
		try {
			//loop thru current recents
			Map<String, ?> recentList = recentsSettings.getAll();
			if (!recentList.isEmpty()){
				for (Map.Entry<String, ?> entry : recentList.entrySet()) {
					JSONObject recentJson = new JSONObject((String) entry.getValue());
					// A recent that is both blocked and spam is excluded here;
					// clearAllBlockedRecents2 owns it.
					if (recentJson.isNull("is_blocked") || !recentJson.getBoolean("is_blocked")) {
						String mdn = entry.getKey();
						if (!recentJson.isNull("is_spam") && recentJson.getBoolean("is_spam")) {
							if (!recentJson.isNull("time_received")){
								if (BlockedNumberCache.contains(context, mdn)){
									spamList.add(mdn);
								} else {
									clearList.add(mdn);
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in clearAllSpamRecents()::: " + e.toString());
		}
		// remove from recents
		SharedPreferences.Editor e = recentsSettings.edit();
		for (String mdn : clearList) {
			e.remove(mdn);
		}
		e.commit();
		// remove the recieved time from spam as it is still in the blocked list
		JSONObject recentEntryJson;
		for (String mdn : spamList) {
			try {
				recentEntryJson = new JSONObject(recentsSettings.getString(mdn, ""));
				recentEntryJson.remove("time_received");
				e.putString(mdn, recentEntryJson.toString());
			} catch (JSONException ex) {
				if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in clearAllSpamRecents()::: " + ex.toString());
			}
		}
		e.commit();
	}
	
	/**
	 * Get a list of all the non branded business recent phone numbers.
	 * @param context
	 * @return list of phone numbers
	 */
	static public ArrayList<String> getAllNonBusinessRecentMdns2(Context context) {
		// Collects the storage keys, not the phone_number field, of every entry whose
		// is_branded_caller is missing or false, hidden entries included. The order follows the
		// map from getAll and is not defined. A malformed entry stops the scan, and the keys found
		// so far are returned.
		ArrayList<String> nonBusinessMdns = new ArrayList<String>();
		try {
			SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
			Map<String, ?> allRecents = recentsSettings.getAll();
			if (!allRecents.isEmpty()){
				for (Map.Entry<String, ?> entry : allRecents.entrySet()) {
					JSONObject recentJson = new JSONObject((String) entry.getValue());
					if (recentJson.isNull("is_branded_caller") || !recentJson.getBoolean("is_branded_caller")) {
						nonBusinessMdns.add((String) entry.getKey());
					}
				}
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in getAllNonBusinessRecentMdns()::: " + e.toString());
		}
		return nonBusinessMdns;
	}
	
	/**
	 * Get a list of all the recents that are keyed as branded business.
	 * @param context
	 * @return ArrayList of JSONObjects
	 */
	static public ArrayList<JSONObject> getAllBrandedCallerRecents2(Context context) {
		// Returns the parsed objects of entries with is_branded_caller true, hidden or not, in no
		// defined order. On a parse error the list holds what was found before it.
		ArrayList<JSONObject> brandedList = new ArrayList<JSONObject>();
		try {
			SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
			Map<String, ?> allRecents = recentsSettings.getAll();
			if (!allRecents.isEmpty()){
				for (Map.Entry<String, ?> entry : allRecents.entrySet()) {
					JSONObject recentJson = new JSONObject((String) entry.getValue());
					if (!recentJson.isNull("is_branded_caller") && recentJson.getBoolean("is_branded_caller")) {
						brandedList.add(recentJson);
					}
				}
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in getAllBrandedCallerRecents()::: " + e.toString());
		}
		return brandedList;
	}
	
	// checks whether notifications are turned off for the number
	static public boolean isDoNotNotify(Context context, String mdn) {
		// Only the presence of the do_not_notify-<number> key matters, not its stored value.
		// setDoNotNotify removes the key to turn notifications back on.
		boolean is_dnn = false;
		SharedPreferences prefSettings = context.getSharedPreferences("ics_prefs", 0);
		String key = "do_not_notify-" + mdn;
		if (prefSettings.contains(key)){
			is_dnn = true;
		}
		return is_dnn;
	}
	
	static public boolean hasRecent(Context context, String mdn) {
		// Any stored key counts, including an entry hidden by a missing time_received.
		return context.getSharedPreferences("ics_recents_prefs", 0).contains(mdn);
	}
	
	static public long getCallTime2(Context context, String mdn) {
		// Defaults to the current time. A number with no recent, or whose recent lacks
		// time_received, is reported as if the call happened now.
		long callTime = System.currentTimeMillis();
		try {
			// getRecent2 returns an empty object rather than null for a missing or unparsable
			// entry, so no null check is needed.
			JSONObject recentJson = getRecent2(context, mdn);
			if (recentJson.has("time_received")){
				callTime = recentJson.getLong("time_received");
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in getCallTime()::: " + e.toString());
		}
		return callTime;
	}
	
	/**
	 * Retrieve the recent object if it exists, otherwise return an empty object
	 * @param context
	 * @param mdn
	 * @return JSONObject containing the recent values
	 */
	static public JSONObject getRecent2(Context context, String mdn) {
		// Starts as an empty object so callers never get null. A missing key and an unparsable
		// stored string both yield an empty object.
		JSONObject recentJson = new JSONObject();
		try {
			SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
			if (recentsSettings.contains(mdn)){
				recentJson = new JSONObject(recentsSettings.getString(mdn, ""));
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in getRecent()::: " + e.toString());
		}
		return recentJson;
	}

    /**
     * Checks to see if the recent has been previously reported.
     * @param context
     * @param mdn
     * @return reported boolean true=previously reported as spam or false=not previously reported
     */
    static public boolean isReported2(Context context, String mdn) {
        // Returns false when the number has no entry, has no reported field, or its stored string
        // does not parse.
        boolean reported = false;
        try {
            SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
            if (recentsSettings.contains(mdn)){
                JSONObject recentJson = new JSONObject(recentsSettings.getString(mdn, ""));
                if (!recentJson.isNull("reported")) {
                    reported = recentJson.getBoolean("reported");
                }
            }
        } catch (JSONException e) {
            if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in isReported()::: mdn=" + mdn + e.toString());
        }
        return reported;
    }
	
	/**
   * @param context
   * @param mdn
   * @param isNotify
   */
  static public void setDoNotNotify(Context context, String mdn, String isNotify) {
    // Boolean.valueOf accepts only "true" in any case; null or any other string gives false, which
    // stores the do-not-notify key. For example, "TRUE" removes the key and writes notify=true
    // into the recent, while "no" writes the key and notify=false.
    boolean notify = Boolean.valueOf(isNotify);
    SharedPreferences.Editor e;
    SharedPreferences prefSettings = context.getSharedPreferences("ics_prefs", 0);
    if (notify){
      e = prefSettings.edit().remove("do_not_notify-" + mdn);
    } else {
      e = prefSettings.edit().putBoolean("do_not_notify-" + mdn, notify);
    }
    e.commit();

    // update recents
    updateRecentBooleanField(context, mdn, "notify", notify);
  }

	
	/**
	 * Shared read–modify–write helper: it parses the stored entry, sets one field and commits at
	 * once. It does nothing for a number with no entry, so it never creates recents. Each call is
	 * its own commit, so a sequence of calls is not atomic.
	 */
	static private void updateRecentBooleanField(Context context, String mdn, String key, boolean value) {
		SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
		try {
			if (recentsSettings.contains(mdn)){
				JSONObject recentJson = new JSONObject(recentsSettings.getString(mdn, ""));
				recentJson.put(key, value );
				recentsSettings.edit().putString(mdn, recentJson.toString()).commit();
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in updateRecentField()::: mdn=" + mdn + "  field="+ key + " reason="+ e.toString());
		}
	}
	
	/**
	 * Same pattern as the update helpers, but it drops the key. An absent number writes nothing.
	 * An absent key only rewrites the same entry re-serialized.
	 */
	static public void removeRecentField2(Context context, String mdn, String key) {
		SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
		try {
			if (recentsSettings.contains(mdn)){
				JSONObject recentJson = new JSONObject(recentsSettings.getString(mdn, ""));
				recentJson.remove(key);
				recentsSettings.edit().putString(mdn, recentJson.toString()).commit();
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in removeRecentField()::: mdn=" + mdn + "  field="+ key + " reason="+ e.toString());
		}
	}

	/**
	 * For a known number it flags spam, stores the label and time, and drops not_spam_set_time so
	 * the spam and not-spam states are not held at once. For a new number it builds a hidden
	 * recent (displayable false and no time_received), so the spam state is stored without the
	 * number appearing in any listing.
	 */
	static public void markRecentAsSpam2(Context context, String mdn, String label, long markedAsSpamTime) {
		if (hasRecent(context, mdn)){
			try {
				SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
				if (recentsSettings.contains(mdn)){
					JSONObject recentJson = new JSONObject(recentsSettings.getString(mdn, ""));
					recentJson.put("is_spam", true);
					recentJson.put("spam_label", label);
					recentJson.put("spam_set_time", markedAsSpamTime);
					recentJson.put("time_updated", markedAsSpamTime);
					// make sure not marked as not spam
					if (!recentJson.isNull("not_spam_set_time")){
						recentJson.remove("not_spam_set_time");
					}
					recentsSettings.edit().putString(mdn, recentJson.toString()).commit();
				}
			} catch (JSONException e) {
				if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in markRecentAsSpam()::: mdn=" + mdn + " reason="+ e.toString());
			}
		} else {
			// create unblocked/unresolved recent
			try {
				SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
				// One validity result drives both the formatted number and the valid_phone_number
				// flag.
				boolean isValid = ICSUtils.isValidNumber2(mdn);
				JSONObject recentJson = new JSONObject();
				recentJson.put("is_blocked", false);
				recentJson.put("is_spam", true);
				recentJson.put("notify", true);
				recentJson.put("reported", false);
				recentJson.put("displayable", false);
				recentJson.put("spam_label", label);
				recentJson.put("spam_set_time", markedAsSpamTime);
				recentJson.put("time_updated", markedAsSpamTime);
				recentJson.put("formatted_phone_number", ICSUtils.formatPhoneNumber(isValid, mdn));
				recentJson.put("method", "call");
				recentJson.put("phone_number", mdn);
				recentJson.put("valid_phone_number", isValid);
				
				// The location lookup can return null. Fields are written only when their value is
				// non-empty, so a failed lookup leaves city and state absent.
				PhoneNumberKey phoneNumberKey = ICSUtils.getLocation2(context, mdn);
				if (phoneNumberKey != null){
					if (!TextUtils.isEmpty(phoneNumberKey.getNormalizedNumber())){
						recentJson.put("city", phoneNumberKey.getNormalizedNumber());
					}
					if (!TextUtils.isEmpty(phoneNumberKey.getCountryCode())) {
						recentJson.put("state", phoneNumberKey.getCountryCode());
					}
				}
				recentsSettings.edit().putString(mdn, recentJson.toString()).commit();
			} catch (Exception e1) {
				if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in markRecentAsSpam()::: " + e1.toString());
			}
		}
	}
	
	/**
	 * Mark recent as not spam.
	 * @param context
	 * @param mdn
	 */
	static public void markAsNotSpam2(Context context, String mdn){
		// Clears every block and spam flag, records not_spam_set_time and time_updated, then
		// removes spam_set_time and spam_label so fields set by the spam marking do not linger.
		// Numbers without a recent are ignored. BlockedNumberCache and BlockManager are not
		// touched here.
		try {
			SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
			if (recentsSettings.contains(mdn)){
				JSONObject recentJson = new JSONObject(recentsSettings.getString(mdn, ""));
				recentJson.put("is_blocked", false);
				recentJson.put("block_by_filter", false);
				recentJson.put("block_by_spoof_filter", false);
				recentJson.put("reported", false);
				recentJson.put("is_spam", false);
				recentJson.put("not_spam_set_time", System.currentTimeMillis());
				recentJson.put("time_updated", System.currentTimeMillis());
				if (!recentJson.isNull("spam_set_time")){
					recentJson.remove("spam_set_time");
				}
				if (!recentJson.isNull("spam_label")){
					recentJson.remove("spam_label");
				}
				recentsSettings.edit().putString(mdn, recentJson.toString()).commit();
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in markAsNotSpam()::: mdn=" + mdn + " reason="+ e.toString());
		}
	}
	
	/**
	 * Mark recent as spam with the given label and report it.
	 * @param context
	 * @param mdn
	 * @param source
	 * @param label
	 */
	static public void markAsSpam(Context context, String mdn, String source, String label){
		// Acts only on numbers that already have a recent. toSpamCategory expects the stored label
		// forms, such as Spammer or Spoofed Number, and gives an empty category for others. The
		// report is sent after the commit, so getCallTime2 reads the updated entry: its
		// time_received if present, otherwise the current time.
		try {
			SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
			if (recentsSettings.contains(mdn)){
				String spamCategory = toSpamCategory(label);
				JSONObject recentJson = new JSONObject(recentsSettings.getString(mdn, ""));
				recentJson.put("is_blocked", false);
				recentJson.put("block_by_filter", false);
				recentJson.put("block_by_spoof_filter", false);
				recentJson.put("reported", true);
				recentJson.put("is_spam", true);
				recentJson.put("spam_label", label);
				recentJson.put("spam_set_time", System.currentTimeMillis());
				recentJson.put("time_updated", System.currentTimeMillis());
				if (!recentJson.isNull("not_spam_set_time")){
					recentJson.remove("not_spam_set_time");
				}
				recentsSettings.edit().putString(mdn, recentJson.toString()).commit();
				ICS.reportMdn3(mdn, getCallTime2(context, mdn), source, spamCategory, "");
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in markAsNotSpam()::: mdn=" + mdn + " reason="+ e.toString());
		}
	}
	
	/**
	 * Unblock the recents that were blocked by a filter, optionally only those with the given risk level.
	 * @param context
	 * @param riskLevel
	 */
	static public void unblockRecentsBlockedByFilter2(Context context, String riskLevel){
		// An empty or null riskLevel selects every recent with block_by_filter true; otherwise
		// nidb_risk_level must match, ignoring case. Matching entries lose their block flags and
		// block names and are written back after the scan, one commit each.
		try {
			SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
			ArrayList<JSONObject> unblockList = new ArrayList<JSONObject>();
			Map<String, ?> recentList = recentsSettings.getAll();
			if (!recentList.isEmpty()){
				for (Map.Entry<String, ?> entry : recentList.entrySet()) {
					JSONObject recentJson = new JSONObject((String) entry.getValue());
					if (recentJson.optBoolean("block_by_filter", false) &&
							(TextUtils.isEmpty(riskLevel) || recentJson.optString("nidb_risk_level", "").equalsIgnoreCase(riskLevel))){
						unblockList.add(recentJson);
					}
				}
			}
			for (JSONObject recentJson : unblockList) {
				// The entry is written under its phone_number field. getString throws if that
				// field is missing, which stops the remaining unblocks, while earlier ones stay
				// committed.
				String mdn = recentJson.getString("phone_number");
				recentJson.put("block_by_filter", false);
				recentJson.put("is_blocked", false);
				recentJson.put("block_name", "");
				recentJson.put("block_label", "");
				recentsSettings.edit().putString(mdn, recentJson.toString()).commit();
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in unblockRecentsBlockedByFilter()::: " + e.toString());
		}
	}
	
	/**
	 * Merge the given details into the stored recent and prune the recents.
	 * @param context
	 * @param detailsJson
	 */
	static public void updateRecents2(Context context, JSONObject detailsJson){
		// detailsJson must carry phone_number, which becomes the storage key. The merged entry is
		// committed before pruning, so the new record takes part in the trim and may itself be
		// dropped or hidden if it falls past its type's limit.
		SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
		try {
			String mdn = detailsJson.getString("phone_number");
			JSONObject recentJson = null;
			if (recentsSettings.contains(mdn)){
				recentJson = new JSONObject(recentsSettings.getString(mdn, ""));
			} else {
				recentJson = new JSONObject();
			}

			// merge current json values
			mergeRecentFields(context, recentJson, detailsJson);

			// save the recent to recents
			recentsSettings.edit().putString(mdn, recentJson.toString()).commit();
			pruneRecents2(context, recentsSettings);
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in updateRecents()::: " + e.toString());
		}
	}

	/**
	 * Copies only fields that are present and non-null in the input, so a merge can set but never
	 * clear a value, and fields not named below are ignored. Defaults are written only when the
	 * existing object has no phone_number yet, which marks a new recent. A type mismatch throws:
	 * fields already copied stay and later ones are skipped.
	 */
	private static void mergeRecentFields(Context context, JSONObject existingJson, JSONObject inputJson) {
		try {
			if (existingJson.isNull("phone_number")){
				// json object does not contain anything yet, initialize
				// set defaults for fields
				existingJson.put("is_blocked", false);
				existingJson.put("block_by_filter", false);
				existingJson.put("block_by_spoof_filter", false);
				existingJson.put("is_spam", false);
				existingJson.put("is_branded_caller", false);
				existingJson.put("notify", true);
				existingJson.put("reported", false);
				existingJson.put("call_log_entry", false);
			}
			// Every merge makes the entry displayable again, even one hidden earlier by
			// markRecentAsSpam2 or updateRecentBlock2.
			existingJson.put("displayable", true);

			if (!inputJson.isNull("could_not_block")) {
        existingJson.put("could_not_block", inputJson.getBoolean("could_not_block"));
      }
			if (!inputJson.isNull("block_by_filter")) {
        existingJson.put("block_by_filter", inputJson.getBoolean("block_by_filter"));
      }
			if (!inputJson.isNull("block_by_spoof_filter")) {
        existingJson.put("block_by_spoof_filter", inputJson.getBoolean("block_by_spoof_filter"));
      }
			if (!inputJson.isNull("block_label")) {
        existingJson.put("block_label", inputJson.getString("block_label"));
      }
			if (!inputJson.isNull("block_name")) {
        existingJson.put("block_name", inputJson.getString("block_name"));
      }
			if (!inputJson.isNull("carrier")) {
        existingJson.put("carrier", inputJson.getString("carrier"));
      }
			if (!inputJson.isNull("city")) {
        existingJson.put("city", inputJson.getString("city"));
      }
			if (!inputJson.isNull("formatted_phone_number")) {
        existingJson.put("formatted_phone_number", inputJson.getString("formatted_phone_number"));
      }
			if (!inputJson.isNull("image")) {
        existingJson.put("image", inputJson.getString("image"));
      }
			if (!inputJson.isNull("is_blocked")) {
        existingJson.put("is_blocked", inputJson.getBoolean("is_blocked"));
        // A blocked input must also carry time_received, which is added to block_call_times here.
        // Without it getLong throws and the merge stops at this point.
        if (inputJson.getBoolean("is_blocked")){
          addBlockedCallTime2(context, existingJson, inputJson.getLong("time_received"));
        }
      }
			if (!inputJson.isNull("is_spam")) {
        existingJson.put("is_spam", inputJson.getBoolean("is_spam"));
      }
			if (!inputJson.isNull("line_type")) {
        existingJson.put("line_type", inputJson.getString("line_type"));
      }
			if (!inputJson.isNull("method")) {
        existingJson.put("method", inputJson.getString("method"));
      }
			if (!inputJson.isNull("name")) {
        existingJson.put("name", inputJson.getString("name"));
      }
			if (!inputJson.isNull("nidb_risk_level")) {
        existingJson.put("nidb_risk_level", inputJson.getString("nidb_risk_level"));
      }
			if (!inputJson.isNull("not_spam_set_time")) {
        existingJson.put("not_spam_set_time", inputJson.getLong("not_spam_set_time"));
      }
			if (!inputJson.isNull("notify")) {
        existingJson.put("notify", inputJson.getBoolean("notify"));
      }
			if (!inputJson.isNull("phone_number")) {
        existingJson.put("phone_number", inputJson.getString("phone_number"));
      }
			if (!inputJson.isNull("reported")) {
        existingJson.put("reported", inputJson.getBoolean("reported"));
      }
			if (!inputJson.isNull("spam_category")) {
        existingJson.put("spam_category", inputJson.getString("spam_category"));
      }
			if (!inputJson.isNull("spam_label")) {
        existingJson.put("spam_label", inputJson.getString("spam_label"));
      }
			if (!inputJson.isNull("spam_set_time")) {
        existingJson.put("spam_set_time", inputJson.getLong("spam_set_time"));
      }
			if (!inputJson.isNull("state")) {
        existingJson.put("state", inputJson.getString("state"));
      }
			if (!inputJson.isNull("time_received")) {
        // getLong also accepts a numeric string, which is how CallLogLoader passes call log dates.
        existingJson.put("time_received", inputJson.getLong("time_received"));
      }
			if (!inputJson.isNull("time_updated")) {
        existingJson.put("time_updated", inputJson.getLong("time_updated"));
      }
			if (!inputJson.isNull("valid_phone_number")) {
        existingJson.put("valid_phone_number", inputJson.getBoolean("valid_phone_number"));
      }
			if (!inputJson.isNull("call_log_entry")) {
        existingJson.put("call_log_entry", inputJson.getBoolean("call_log_entry"));
      }

			// branded recent fields
			if (!inputJson.isNull("is_branded_caller")) {
        existingJson.put("is_branded_caller", inputJson.getBoolean("is_branded_caller"));
      }
			if (!inputJson.isNull("branded_caller_name")) {
        existingJson.put("branded_caller_name", inputJson.getString("branded_caller_name"));
      }
			if (!inputJson.isNull("branded_caller_type")) {
        existingJson.put("branded_caller_type", inputJson.getString("branded_caller_type"));
      }
			if (!inputJson.isNull("branded_caller_tagline")) {
        existingJson.put("branded_caller_tagline", inputJson.getString("branded_caller_tagline"));
      }
			if (!inputJson.isNull("branded_caller_email")) {
        existingJson.put("branded_caller_email", inputJson.getString("branded_caller_email"));
      }
			if (!inputJson.isNull("branded_caller_url")) {
        existingJson.put("branded_caller_url", inputJson.getString("branded_caller_url"));
      }
			if (!inputJson.isNull("branded_caller_logo_url")) {
        existingJson.put("branded_caller_logo_url", inputJson.getString("branded_caller_logo_url"));
      }
			if (!inputJson.isNull("branded_caller_logo_path")) {
        existingJson.put("branded_caller_logo_path", inputJson.getString("branded_caller_logo_path"));
      }
			if (!inputJson.isNull("branded_caller_city")) {
        existingJson.put("branded_caller_city", inputJson.getString("branded_caller_city"));
      }
			if (!inputJson.isNull("branded_caller_state")) {
        existingJson.put("branded_caller_state", inputJson.getString("branded_caller_state"));
      }
			if (!inputJson.isNull("branded_enterprise_name")) {
        existingJson.put("branded_enterprise_name", inputJson.getString("branded_enterprise_name"));
      }
			if (!inputJson.isNull("branded_enterprise_id")) {
        existingJson.put("branded_enterprise_id", inputJson.getString("branded_enterprise_id"));
      }
			if (!inputJson.isNull("branded_provider_id")) {
        existingJson.put("branded_provider_id", inputJson.getString("branded_provider_id"));
      }
			if (!inputJson.isNull("call_event_id")) {
        existingJson.put("call_event_id", inputJson.getString("call_event_id"));
      }
			if (!inputJson.isNull("contact_name")) {
        existingJson.put("contact_name", inputJson.getString("contact_name"));
      }
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in update()::: " + e.toString());
		}
	}

	/**
	 * Update the recents file based on the results of a lookup call.
	 * 
	 * @param context
	 * @param mdn
	 * @param callerDetails
	 */
	static public void updateRecent2(Context context, String mdn, CallerDetails callerDetails) {
		// Applies a lookup result to an existing recent only; numbers with no entry are skipped.
		// Empty strings in callerDetails never overwrite stored values, but is_spam is always
		// rewritten from userSpam, so a lookup can clear a spam flag.
		try {
			SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
			JSONObject recentJson;
			if (recentsSettings.contains(mdn)){
				recentJson = new JSONObject(recentsSettings.getString(mdn, ""));

				String name = null;
				// for branded business callers use the branded name
				if (IcsConfig.getInstance(context).getBoolean("branded_caller") && callerDetails.isResolved()){
					name = callerDetails.website;
				} else {
					name = callerDetails.lookupId;
				}
				if (!TextUtils.isEmpty(name)){
          recentJson.put("name", name);
        }
				if (callerDetails.userSpam){
          recentJson.put("is_spam", true);
        } else {
          recentJson.put("is_spam", false);
        }
				if (!TextUtils.isEmpty(callerDetails.companyName)){
          recentJson.put("carrier", callerDetails.companyName);
        }
				if (!TextUtils.isEmpty(callerDetails.label)){
          recentJson.put("line_type", callerDetails.label);
        }
				if (!TextUtils.isEmpty(callerDetails.photoRef)) {
          recentJson.put("nidb_risk_level", callerDetails.photoRef);
        }
				if (!TextUtils.isEmpty(callerDetails.localName)) {
          recentJson.put("state", callerDetails.localName);
        }
				if (!TextUtils.isEmpty(callerDetails.cachedName)){
          recentJson.put("city", callerDetails.cachedName);
        }
				// spam_category is only ever set here, never removed, so an earlier category stays
				// after a later non-spam lookup.
				if (callerDetails.userSpam) {
					String spamCategory = NidbManager.getSpamCategoryLabel(context, callerDetails.spamCategory);
          recentJson.put("spam_category", spamCategory);
        }

				// store the branded business caller fields
				if (IcsConfig.getInstance(context).getBoolean("branded_caller") && callerDetails.isResolved()){
					recentJson.put("is_branded_caller", true);
					if (!TextUtils.isEmpty(callerDetails.website)){
            recentJson.put("name", callerDetails.website);
            recentJson.put("branded_caller_name", callerDetails.website);
          }
					if (!TextUtils.isEmpty(callerDetails.zipCode)){
            recentJson.put("branded_caller_type", callerDetails.zipCode);
          }
					if (!TextUtils.isEmpty(callerDetails.address)){
            recentJson.put("branded_caller_tagline", callerDetails.address);
          }
					if (!TextUtils.isEmpty(callerDetails.secondaryName)){
            recentJson.put("branded_caller_email", callerDetails.secondaryName);
          }
					if (!TextUtils.isEmpty(callerDetails.pictureCategory)){
            recentJson.put("branded_caller_url", callerDetails.pictureCategory);
          }
					if (!TextUtils.isEmpty(callerDetails.email)){
            recentJson.put("branded_caller_logo_url", callerDetails.email);
          }
					if (!TextUtils.isEmpty(callerDetails.photoUrl)){
            recentJson.put("branded_caller_logo_path", callerDetails.photoUrl);
          }
					if (!TextUtils.isEmpty(callerDetails.displayName)){
            recentJson.put("branded_caller_city", callerDetails.displayName);
          }
					if (!TextUtils.isEmpty(callerDetails.alternateName)){
            recentJson.put("branded_caller_state", callerDetails.alternateName);
          }
					if (!TextUtils.isEmpty(callerDetails.state)){
            recentJson.put("branded_enterprise_name", callerDetails.state);
          }
					if (!TextUtils.isEmpty(callerDetails.city)){
            recentJson.put("branded_enterprise_id", callerDetails.city);
          }
					if (!TextUtils.isEmpty(callerDetails.country)){
            recentJson.put("branded_provider_id", callerDetails.country);
          }
				}


				recentsSettings.edit().putString(mdn, recentJson.toString()).commit();
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in updateRecent()::: " + e.toString());
		}
	}
	
	/**
	 * Called when a block or unblock of a number is made.
	 * @param context
	 * @param mdn
	 * @param isBlocked
	 * @param template
	 * @param datastore
	 * @param label
	 * @param date
	 * @param source
	 */
	static public void updateRecentBlock2(Context context, String mdn, boolean isBlocked, String template, String datastore, String label, long date, String source) {
		// Three paths: block an existing recent, unblock an existing recent, or create a hidden
		// blocked recent for an unknown number. On an existing recent each field change is a
		// separate commit through the helper methods, so the stored entry passes through
		// intermediate states.
		if (hasRecent(context, mdn)){
			updateRecentBooleanField(context, mdn, "is_blocked", isBlocked);
			
			if (isBlocked){
				// blocking a number
				if (!TextUtils.isEmpty(template)){
					updateRecentStringField(context, mdn, "block_name", template);
				} else {
					updateRecentStringField(context, mdn, "block_name", "");
				}
				if (!TextUtils.isEmpty(datastore)){
					updateRecentStringField(context, mdn, "block_label", datastore);
				} else {
					updateRecentStringField(context, mdn, "block_label", "");
				}
				updateRecentLongField(context, mdn, "block_set_time", date);
				
				updateRecentLongField(context, mdn, "time_updated", date);
				
        // Any label other than empty or "blocked" counts as a spam report. toSpamCategoryLenient
        // maps user-facing forms such as Spam or Potential Fraud to a category, and an unknown
        // label is reported with an empty category.
        if (TextUtils.isEmpty(label) || label.equalsIgnoreCase("blocked")){
					// a plain block is not counted as a report
					updateRecentBooleanField(context, mdn, "reported", false);
				} else {
					// blocked with a spam label, report it
					updateRecentBooleanField(context, mdn, "reported", true);
					// get the time received of the recent
          long blockCallTime = getCallTime2(context, mdn);
          ICS.reportMdn3(mdn, blockCallTime, source, toSpamCategoryLenient(label), "");
        }
			} else {
				// unblocking
				try {
					// The snapshot is taken before the helper writes below. None of those writes
					// touch the spam fields it reads, so the spam check sees the state as it was
					// on entry.
					JSONObject recentJson = getRecent2(context, mdn);
					updateRecentBooleanField(context, mdn, "reported", false);
					updateRecentLongField(context, mdn, "time_updated", System.currentTimeMillis());
					
					// A recent still flagged spam with a spam_set_time goes back into
					// BlockedNumberCache, so unblocking does not also drop its spam handling.
					// getString throws if formatted_phone_number or spam_label is missing, which
					// skips the remaining resets.
					if (!recentJson.isNull("is_spam") && recentJson.getBoolean("is_spam") && 
							!recentJson.isNull("spam_set_time")){
						// if still spam add back to the blocked cache
						BlockedNumberCache.store(context, mdn, recentJson.getString("formatted_phone_number"), recentJson.getString("spam_label"), recentJson.getLong("spam_set_time"));
						updateRecentStringField(context, mdn, "block_name", "");
					} else {
						// A non-spam recent with neither time_received nor contact_name has
						// nothing left to show. It is deleted outright, and the method returns
						// before the block_label and block_set_time resets.
						if (recentJson.isNull("time_received") && recentJson.isNull("contact_name")){
							SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
							recentsSettings.edit().remove(mdn).commit();
							return;
						} else {
							updateRecentStringField(context, mdn, "block_name", "");
						}
					}
					updateRecentStringField(context, mdn, "block_label", "");
					// block_set_time is reset to 0 rather than removed.
					updateRecentLongField(context, mdn, "block_set_time", 0);
				} catch (JSONException e) {
					if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in updateRecentBlock()::: " + e.toString());
				}
			}
		} else {
			// create blocked recent
			try {
				SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
				boolean isValid = ICSUtils.isValidNumber2(mdn);
				
				// report recent to server if blocked with a spam label
				boolean reported = false;
				// The report happens before the recent exists, so getCallTime2 finds no entry and
				// passes the current time. For example, label "Scammer" reports category
				// scam-fraud and sets reported true, while "Blocked" or an empty label reports
				// nothing.
				if (!TextUtils.isEmpty(label) && !label.equalsIgnoreCase("blocked")){
					// get the time received of the recent
          long blockCallTime = getCallTime2(context, mdn);
          ICS.reportMdn3(mdn, blockCallTime, source, toSpamCategoryLenient(label), "");
					reported = true;
        }
				JSONObject recentJson = new JSONObject();
				recentJson.put("is_blocked", true);
				recentJson.put("is_spam", false);
				recentJson.put("notify", true);
				recentJson.put("reported", reported);
				// The recent is created hidden and without time_received, so it holds the block
				// state but stays out of every listing until a merge sets displayable and
				// time_received.
				recentJson.put("displayable", false);
				// Unlike the existing-recent path, a null datastore or template is not turned into
				// an empty string; org.json's put with a null value leaves the key out.
				recentJson.put("block_label", datastore);
				recentJson.put("block_name", template);
				recentJson.put("block_set_time", date);
				recentJson.put("time_updated", date);
				recentJson.put("formatted_phone_number", ICSUtils.formatPhoneNumber(isValid, mdn));
				recentJson.put("method", "call");
				recentJson.put("phone_number", mdn);
				recentJson.put("valid_phone_number", isValid);
				recentJson.put("call_log_entry", false);
				
				PhoneNumberKey phoneNumberKey = ICSUtils.getLocation2(context, mdn);
				if (phoneNumberKey != null){
					if (!TextUtils.isEmpty(phoneNumberKey.getNormalizedNumber())){
						recentJson.put("city", phoneNumberKey.getNormalizedNumber());
					}
					if (!TextUtils.isEmpty(phoneNumberKey.getCountryCode())) {
						recentJson.put("state", phoneNumberKey.getCountryCode());
					}
				}
				recentsSettings.edit().putString(mdn, recentJson.toString()).commit();
			} catch (Exception e1) {
				if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in updateRecentBlock()::: " + e1.toString());
			}
		}
	}
	
	/**
	 * Update the recent after it has been reported.
	 * @param context
	 * @param mdn
	 * @param source
	 * @param label
	 * @param contactName
	 * @param addBlock
	 */
	static public void updateRecentSpamReported2(Context context, String mdn, String source, String label, String contactName, String addBlock) {
		try {
			// Stores the label in BlockedNumberCache first, then optionally adds a block, marks
			// the recent reported and finally sends the report. The report uses the lenient
			// category while the cache gets toStoredLabel's form; for example, "Spoofer" becomes
			// Spoofed Number in the cache and spam in the report.
			String spamCategory = toSpamCategoryLenient(label);
				
			// add to the blocked cache for immediate blocking without server lookup
			BlockedNumberCache.storeLabel(context, mdn, toStoredLabel(label));

			// addBlock is a string flag compared ignoring case, and any value other than "true"
			// skips the block. A null label or addBlock throws, which the catch-all below logs,
			// and steps already done stay done.
			if (addBlock.equalsIgnoreCase("true")){
				// mark as blocked to store the label assigned
				BlockManager.addBlock2(context, mdn, "", label, source, contactName);
			}
			// update the recent to mark as reported if it is in the recents list
			updateRecentBooleanField(context, mdn, "reported", true);

			// report the spam mdn
			long reportTime = RecentsManager.getCallTime2(context, mdn);
			ICS.reportMdn3(mdn, reportTime, source, spamCategory, contactName);
		} catch (Throwable t) {
            // catch all errors in case something goes wrong in logging the error
            if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in updateRecentSpamReported()::: some other error happened! " + t, t);
		}
	}
	
	/**
	 * Same single-field read–modify–write as updateRecentBooleanField, for strings. A null value
	 * removes the key, since org.json's put treats null as removal.
	 */
	static private void updateRecentStringField(Context context, String mdn, String key, String value) {
		SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
		try {
			if (recentsSettings.contains(mdn)){
				JSONObject recentJson = new JSONObject(recentsSettings.getString(mdn, ""));
				recentJson.put(key, value);
				recentsSettings.edit().putString(mdn, recentJson.toString()).commit();
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in updateRecentField()::: mdn=" + mdn + "  field="+ key + " reason="+ e.toString());
		}
	}
	
	/**
	 * Same single-field read–modify–write, for long values such as block_set_time and
	 * time_updated.
	 */
	static private void updateRecentLongField(Context context, String mdn, String key, long value) {
		SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
		try {
			if (recentsSettings.contains(mdn)){
				JSONObject recentJson = new JSONObject(recentsSettings.getString(mdn, ""));
				recentJson.put(key, value);
				recentsSettings.edit().putString(mdn, recentJson.toString()).commit();
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in updateRecentField()::: mdn=" + mdn + "  field="+ key + " reason="+ e.toString());
		}
	}
	
	/**
	 * Apply the given operating mode to the stored recents and blocks.
	 */
	static public void applyMode(Context context, ICS.OperatingMode newOperatingMode){
		// DISABLED wipes the recents file, the block list and the block cache. PARTIAL_FEATURE
		// keeps recents but removes all blocks, and deletes blocked recents plus any spam or
		// identified recents past the freemium limits. Other modes change nothing.
		if (newOperatingMode == ICS.OperatingMode.DISABLED){
			// clear the recents
			context.getSharedPreferences("ics_recents_prefs", 0).edit().clear().commit();
			// clear the block list
			BlockManager.clearBlocks(context);
			// clear the block_cache
			BlockedNumberCache.clear(context);
		} else if (newOperatingMode == ICS.OperatingMode.PARTIAL_FEATURE){
			/* 
			 * clear blocked list and reduce recents size if too large
			 * must count of spam, identified and blocked independently
			 */
			try {
				SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
				
				ArrayList<JSONObject> identifiedList = new ArrayList<JSONObject>();
				
				ArrayList<JSONObject> spamRecentList = new ArrayList<JSONObject>();
					
				ArrayList<String> clearList = new ArrayList<String>(); // used for iterating list of blocked numbers
				
				Map<String, ?> recentList = recentsSettings.getAll();
				if (!recentList.isEmpty()){
					for (Map.Entry<String, ?> entry : recentList.entrySet()) {
						JSONObject recentJson = new JSONObject((String) entry.getValue());
						// Keys come from the phone_number field. An entry without it throws and
						// ends the whole partial-mode pass before any block or recent is removed.
						String mdn = recentJson.getString("phone_number");
						// if recent is blocked, clear it
						if ((!recentJson.isNull("is_blocked") && recentJson.getBoolean("is_blocked")) || 
								BlockManager.hasBlock(context, mdn)){
							// An entry counts as blocked if its flag says so or BlockManager holds
							// the number. It is deleted because all blocks are cleared below.
							clearList.add(mdn);
						} else if (BlockedNumberCache.contains(context, mdn)){
							// do not display these numbers
						} else {
							// Numbers in BlockedNumberCache fall into the empty branch above, so
							// they are neither deleted nor counted toward either limit. Unlike in
							// pruneRecents2, entries without time_received are counted here.
							if (!recentJson.isNull("is_spam") && recentJson.getBoolean("is_spam")){
								spamRecentList.add(recentJson);
							} else {
								identifiedList.add(recentJson);
							}
						}
					}
				}
				
	  		// These read ICS.currentMode, so the freemium limits apply only if the current mode is
	  		// already PARTIAL_FEATURE when this runs; otherwise the shared ics_show_recents_count
	  		// is used.
	  		int spamDisplayCount = spamDisplayCount(context);
	  		int identifiedDisplayCount = identifiedDisplayCount(context);
				ArrayList<String> deleteRecentList = new ArrayList<String>();
				if (spamRecentList.size() > 1){
					// sort the recent spam list by time recieved
					Collections.sort(spamRecentList, new RecentsComparator("time_received"));
				}
				// Every index at or past the limit is deleted. For example, with a spam limit of 2
				// and five spam recents, the entries at sorted positions 2, 3 and 4 are removed.
				if (spamRecentList.size() > spamDisplayCount){
					// need to remove items over the limit so not displayed
					for (int i = 0; i < spamRecentList.size(); i++) {
						if (i >= spamDisplayCount){
							// add all entries equal to and over the limit
							deleteRecentList.add(spamRecentList.get(i).getString("phone_number"));
						}
					}
				}
				if (identifiedList.size() > 1){
					// sort the identified list by time recieved
					Collections.sort(identifiedList, new RecentsComparator("time_received"));
				}
				if (identifiedList.size() > identifiedDisplayCount){
					for (int i = 0; i < identifiedList.size(); i++) {
						if (i >= identifiedDisplayCount){
							// add all entries equal to and over the limit
							deleteRecentList.add(identifiedList.get(i).getString("phone_number"));
						}
					}
				}
				
				// remove all blocks
				BlockManager.clearBlocks(context);
				
				// remove recents
				SharedPreferences.Editor recentEdit = recentsSettings.edit();
				for (String mdn : deleteRecentList) {
					recentEdit.remove(mdn);
				}
				// remove recents that are blocked
				for (String mdn : clearList) {
					recentEdit.remove(mdn);
				}
				recentEdit.commit();
			} catch (JSONException e) {
				if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in deleteRecentsToMaximum()::: " + e.toString());
			}
		}
	}
	
	/**
	 * Trim each recents type (block, spam, identified) to its display count.
	 * @param context
	 * @param recentsSettings
	 */
	private static void pruneRecents2(Context context, SharedPreferences recentsSettings){
		try {
  			// Splits entries with time_received into three buckets by precedence: blocked first,
  			// then spam, then the rest. A recent that is both blocked and spam counts as blocked
  			// only, and entries without time_received are never pruned. Each bucket is sorted with
  			// RecentsComparator and trimmed by pruneBucket. All removals and rewrites go through
  			// one editor with a single commit.
  			ArrayList<JSONObject> blockRecentList = new ArrayList<JSONObject>();
  			ArrayList<JSONObject> spamRecentList = new ArrayList<JSONObject>();
  			ArrayList<JSONObject> identifiedRecentList = new ArrayList<JSONObject>();
  			
  			Map<String, ?> recentList = recentsSettings.getAll();
				if (!recentList.isEmpty()){
					for (Map.Entry<String, ?> entry : recentList.entrySet()) {
						JSONObject recentJson = new JSONObject((String) entry.getValue());
						if (!recentJson.isNull("is_blocked") && recentJson.getBoolean("is_blocked")){
							if (!recentJson.isNull("time_received")){
								blockRecentList.add(recentJson);
							}
						} else if (!recentJson.isNull("is_spam") && recentJson.getBoolean("is_spam")){
							if (!recentJson.isNull("time_received")){
								spamRecentList.add(recentJson);
							}
						} else {
							if (!recentJson.isNull("time_received")){
								identifiedRecentList.add(recentJson);
							}
						}
					}
				}
				
				if (blockRecentList.size() > 1){
					// sort the block recent list by time recieved
					Collections.sort(blockRecentList, new RecentsComparator("time_received"));
				}
				if (spamRecentList.size() > 1){
					// sort the recent spam list by time recieved
					Collections.sort(spamRecentList, new RecentsComparator("time_received"));
				}
				if (identifiedRecentList.size() > 1){
					// sort the identified list by time recieved
					Collections.sort(identifiedRecentList, new RecentsComparator("time_received"));
				}

  			// The limits come from blockDisplayCount, spamDisplayCount and identifiedDisplayCount,
  			// which depend on ICS.currentMode.
  			SharedPreferences.Editor recentEdit = recentsSettings.edit();
				
				// remove dead block recents
				pruneBucket(context, recentEdit, "block", blockRecentList, blockDisplayCount(context));
				// calc the cutoff spam list
				pruneBucket(context, recentEdit, "spam", spamRecentList, spamDisplayCount(context));
				// calc the cutoff identified list
				pruneBucket(context, recentEdit, "normal", identifiedRecentList, identifiedDisplayCount(context));
				// save all the changes back to the recents file
				recentEdit.commit();
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in pruneRecents()::: " + e.toString());
		}
	}
	
	/**
	 * helper method for pruneRecents2
	 * @param context
	 * @param recentEdit
	 * @param type
	 * @param recentList
	 * @param cutoffCount
	 * @throws JSONException
	 */
	private static void pruneBucket(Context context, SharedPreferences.Editor recentEdit, String type, ArrayList<JSONObject> recentList, int cutoffCount) throws JSONException {
		String mdn;
		// Keeps the first cutoffCount entries in the comparator's order; currentCount rises with i
		// until the cutoff, so every later index is handled. For example, a cutoff of 3 with five
		// entries handles positions 3 and 4, and a cutoff of 0 handles all of them. A spam entry
		// still in BlockedNumberCache, or a block entry still in BlockManager, is kept without
		// time_received, which hides it and keeps it out of later prunes. Any other entry past the
		// cutoff is deleted.
		int currentCount = 0;
		for (int i = 0; i < recentList.size(); i++) {
			JSONObject recentJson = recentList.get(i);
			if (currentCount < cutoffCount){
				// do not remove from recents list
				currentCount++;
			} else {
				// remove from recents list
				if (type.equalsIgnoreCase("spam")){
					// check for immediate block cache
					mdn = recentJson.getString("phone_number");
					if (BlockedNumberCache.contains(context, mdn)){
						// remove the time_received so not visible but is still in the recent list
						recentJson.remove("time_received");
						recentEdit.putString(mdn, recentJson.toString());
						// continue skips the removal at the bottom, which would otherwise undo
						// this rewrite in the same editor.
						continue;
					}
				} else if (type.equalsIgnoreCase("block")){
					// check for block manager cache
					mdn = recentJson.getString("phone_number");
					if (BlockManager.hasBlock(context, mdn)){
						// remove the time_received so not visible but is still in the recent list
						recentJson.remove("time_received");
						recentEdit.putString(mdn, recentJson.toString());
						continue;
					}
				}
				// The removed key is the phone_number field, which is also the storage key for
				// entries written by updateRecents2.
				recentEdit.remove(recentJson.getString("phone_number"));
			}
		}
	}
	
	static private String toSpamCategory(String label) {
		// Maps the stored label forms, exactly the eight values toStoredLabel returns, to report
		// categories, ignoring case. Anything else, including the user-facing form "Spam", gives
		// an empty string.
		if (label.equalsIgnoreCase("Spammer")){
			return "spam";
		} else if (label.equalsIgnoreCase("Robocaller")){
			return "spam";
		} else if (label.equalsIgnoreCase("Scammer")){
			return "scam-fraud";
		} else if (label.equalsIgnoreCase("Telemarketer")){
			return "telemarketer-sales";
		} else if (label.equalsIgnoreCase("Spoofed Number")){
			return "spam";
		} else if (label.equalsIgnoreCase("Charity")){
			return "fundraiser-charity";
		} else if (label.equalsIgnoreCase("Survey")){
			return "survey";
		} else if (label.equalsIgnoreCase("Other")){
			return "other";
		}
		return "";
	}
	
	static private String toSpamCategoryLenient(String label) {
		// Accepts the user-facing labels, including aliases such as Potential Spam, Robo Caller
		// and Potential Fraud, and maps them to the same category strings. Unknown labels give an
		// empty string.
		if (label.equalsIgnoreCase("Spam")){
			return "spam";
		} else if (label.equalsIgnoreCase("Potential Spam")){
			return "spam";
		} else if (label.equalsIgnoreCase("Robocaller")){
			return "spam";
		} else if (label.equalsIgnoreCase("Robo Caller")){
			return "spam";
		} else if (label.equalsIgnoreCase("Scammer")){
			return "scam-fraud";
		} else if (label.equalsIgnoreCase("Potential Fraud")){
			return "scam-fraud";
		} else if (label.equalsIgnoreCase("Telemarketer")){
			return "telemarketer-sales";
		} else if (label.equalsIgnoreCase("Spoofer")){
			return "spam";
		} else if (label.equalsIgnoreCase("Charity")){
			return "fundraiser-charity";
		} else if (label.equalsIgnoreCase("Survey")){
			return "survey";
		} else if (label.equalsIgnoreCase("Other")){
			return "other";
		}
		return "";
	}
	
	static public String toStoredLabel(String label) {
		// Converts a user-facing label to the form kept in BlockedNumberCache, which is also the
		// input toSpamCategory expects. Only Spam and Spoofer change wording. Aliases such as
		// Potential Spam or Robo Caller are not listed and give an empty string.
		if (label.equalsIgnoreCase("Spam")){
			return "Spammer";
		} else if (label.equalsIgnoreCase("Robocaller")){
			return "Robocaller";
		} else if (label.equalsIgnoreCase("Scammer")){
			return "Scammer";
		} else if (label.equalsIgnoreCase("Telemarketer")){
			return "Telemarketer";
		} else if (label.equalsIgnoreCase("Spoofer")){
			return "Spoofed Number";
		} else if (label.equalsIgnoreCase("Charity")){
			return "Charity";
		} else if (label.equalsIgnoreCase("Survey")){
			return "Survey";
		} else if (label.equalsIgnoreCase("Other")){
			return "Other";
		}
		return "";
	}
	
	/**
	 * get the maximum number to display for block
	 * @param context
	 * @return int block display count
	 */
	static private int blockDisplayCount(Context context){
		int displayCount = 0;
		// In PARTIAL_FEATURE mode each recent type has its own freemium limit; in every other mode
		// the block, spam and identified types share ics_show_recents_count.
		if (ICS.currentMode == ICS.OperatingMode.PARTIAL_FEATURE){
			displayCount = IcsConfig.getInstance(context).getInt("ics_show_freemium_block_count");
		} else {
			displayCount = IcsConfig.getInstance(context).getInt("ics_show_recents_count");
		}
		return displayCount;
	}
	
	/**
	 * get the maximum number to display for identified
	 * @param context
	 * @return int identified display count
	 */
	static private int identifiedDisplayCount(Context context){
		int displayCount = 0;
		// Same mode rule as blockDisplayCount, using the freemium identified limit.
		if (ICS.currentMode == ICS.OperatingMode.PARTIAL_FEATURE){
			displayCount = IcsConfig.getInstance(context).getInt("ics_show_freemium_identified_count");
		} else {
			displayCount = IcsConfig.getInstance(context).getInt("ics_show_recents_count");
		}
		return displayCount;
	}
	
	/**
	 * get the maximum number to display for spam
	 * @param context
	 * @return int spam display count
	 */
	static private int spamDisplayCount(Context context){
		int displayCount = 0;
		// Same mode rule as blockDisplayCount, using the freemium spam limit.
		if (ICS.currentMode == ICS.OperatingMode.PARTIAL_FEATURE){
			displayCount = IcsConfig.getInstance(context).getInt("ics_show_freemium_spam_count");
		} else {
			displayCount = IcsConfig.getInstance(context).getInt("ics_show_recents_count");
		}
		return displayCount;
	}

	/**
	 * Build the recents page: block, spam and branded counts and the list of identified recents.
	 * @param context
	 * @return recents page json
	 */
	static public JSONObject getRecentsPage2(Context context){
		// Builds an object with block_count, spam_count, branded_count and recents_list. Blocked
		// and spam entries only add to counts capped at their limits. Identified entries with
		// time_received are sorted, and the first maxRecentCount are returned in full. A parse
		// error during the scan returns an empty object, because the fields are added only after
		// it.
		JSONObject recentsPageJson = new JSONObject();
		JSONArray recentList = new JSONArray();
		JSONObject recentJson = null;
		
		// get the max number of each type to display
	  int maxBlockCount = blockDisplayCount(context);
	  int maxSpamCount = spamDisplayCount(context);
	  int maxRecentCount = identifiedDisplayCount(context);
		
		try {
			SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
  			ArrayList<JSONObject> identifiedRecentList = new ArrayList<JSONObject>();

  			int blockedCount = 0;
  			int spamCount = 0;
  			Map<String, ?> recentLookupMap = recentsSettings.getAll();
				if (!recentLookupMap.isEmpty()){
					for (Map.Entry<String, ?> entry : recentLookupMap.entrySet()) {
						recentJson = new JSONObject((String) entry.getValue());
						
						if (!recentJson.isNull("is_blocked") && recentJson.getBoolean("is_blocked")){
							// Counting stops at the limit. With a block limit of 3 and five
							// visible blocked entries, block_count is 3, the same number
							// getAllBlockedRecents2 would list.
							if (!recentJson.isNull("time_received") && blockedCount < maxBlockCount){
								blockedCount++;
							}
						} else if (!recentJson.isNull("is_spam") && recentJson.getBoolean("is_spam")){
							if (!recentJson.isNull("time_received") && spamCount < maxSpamCount){
								spamCount++;
							}
						} else {
							if (!recentJson.isNull("time_received")){
  							identifiedRecentList.add(recentJson);
              }
						}
					}
				}
				
				if (identifiedRecentList.size() > 1){
					// sort the identified list by time recieved
					Collections.sort(identifiedRecentList, new RecentsComparator("time_received"));
				}
				
				// walk recents into a list
				int brandedCount = 0;
				for (int i = 0; i < identifiedRecentList.size(); i++) {
					recentJson = identifiedRecentList.get(i);
					
					// branded_count counts branded entries only among those returned, not among
					// all identified entries.
					if (i < maxRecentCount){
						if (!recentJson.isNull("is_branded_caller") && recentJson.getBoolean("is_branded_caller")){
							brandedCount++;
						}
						recentList.put(identifiedRecentList.get(i));
					}
				}
				
				recentsPageJson.put("block_count", blockedCount);
				recentsPageJson.put("spam_count", spamCount);
				recentsPageJson.put("branded_count", brandedCount);
				recentsPageJson.put("recents_list", recentList);

				return recentsPageJson;
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in getRecentsPage()::: " + e.toString());
		}
		return recentsPageJson;
	}

	static public JSONArray getAllSpamRecents2(Context context) {
		// Returns visible spam entries that are not blocked, sorted and cut to spamDisplayCount,
		// matching the spam count on the recents page. A parse error during the scan returns an
		// empty array, since nothing is added until after it.
		JSONArray recentList = new JSONArray();
		try {
			SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
			ArrayList<JSONObject> spamRecentList = new ArrayList<JSONObject>();
			
			Map<String, ?> recentLookupMap = recentsSettings.getAll();
			if (!recentLookupMap.isEmpty()){
				for (Map.Entry<String, ?> entry : recentLookupMap.entrySet()) {
					JSONObject recentJson = new JSONObject((String) entry.getValue());

					if ((recentJson.isNull("is_blocked") || !recentJson.getBoolean("is_blocked")) && !recentJson.isNull("is_spam") && recentJson.getBoolean("is_spam") && !recentJson.isNull("time_received")){
						spamRecentList.add(recentJson);
					}
				}
			}
			if (spamRecentList.size() > 1){
				// sort the recent spam list by time recieved
				Collections.sort(spamRecentList, new RecentsComparator("time_received"));
			}
			
    	int maxSpamCount = spamDisplayCount(context);
			for (int i = 0; i < spamRecentList.size(); i++) {
				if (i < maxSpamCount){
  				recentList.put(spamRecentList.get(i));
        }
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in getAllSpamRecents()::: " + e.toString());
		}
		return recentList;
	}
	
	static public JSONArray getAllBlockedRecents2(Context context) {
		// Same as getAllSpamRecents2, for entries flagged is_blocked with time_received, cut to
		// blockDisplayCount.
		JSONArray recentList = new JSONArray();
		try {
			SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
			ArrayList<JSONObject> blockRecentList = new ArrayList<JSONObject>();
			
			Map<String, ?> recentLookupMap = recentsSettings.getAll();
			if (!recentLookupMap.isEmpty()){
				for (Map.Entry<String, ?> entry : recentLookupMap.entrySet()) {
					JSONObject recentJson = new JSONObject((String) entry.getValue());

					if ((!recentJson.isNull("is_blocked") && recentJson.getBoolean("is_blocked")) && !recentJson.isNull("time_received")){
						blockRecentList.add(recentJson);
					}
				}
			}
			if (blockRecentList.size() > 1){
				// sort the block recent list by time recieved
				Collections.sort(blockRecentList, new RecentsComparator("time_received"));
			}

			int maxBlockCount = blockDisplayCount(context);
			for (int i = 0; i < blockRecentList.size(); i++) {
				if (i < maxBlockCount){
					recentList.put(blockRecentList.get(i));
				}
			}
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in getAllBlockedRecents()::: " + e.toString());
		}
		return recentList;
	}

	
	static public boolean hasRecents2(Context context) {
		// True when the file holds any entry, including hidden ones without time_received.
		SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
		Map<String, ?> recentList = recentsSettings.getAll();
		if (ICS.debugLogging) Log.d("com.talmelix.icslib.RecentsManager", "hasRecents()="+!recentList.isEmpty());
		return !recentList.isEmpty();
	}
	
	static public boolean hasServerError(Context context) {
		// Reads the flag CallLogLoader sets when a lookup returned nothing for a non-empty call
		// log. A later successful load removes it.
		SharedPreferences prefsSettings = context.getSharedPreferences("ics_prefs", 0);
		return prefsSettings.getBoolean("recents_server_error_state", false);
	}

	static public boolean isRecentsInitialized(Context context) {
		// Set by CallLogLoader after a lookup that returned results or had no numbers to look up.
		// Nothing in this class clears it.
		SharedPreferences prefsSettings = context.getSharedPreferences("ics_prefs", 0);
		return prefsSettings.getBoolean("recents_initialized", false);
	}

	static public void loadInitialRecents(Context context) {
		// Skipped while an update or authorization is required, and then recentsLoading keeps its
		// previous value. AsyncTask.execute must be called on the main thread.
		if (!ICS.updateRequired && !ICS.authorizationRequired){
			recentsLoading = true;
			new CallLogLoader(context).execute();
		}
	}

	public static void deleteNonDisplayable2(Context context){
		// Acts only on entries whose displayable flag is present and false. Visible ones, with
		// time_received, lose time_received if the number is still cached or blocked and are
		// deleted otherwise. Hidden ones are deleted unless cached or blocked. Each entry is
		// parsed in its own try, so a malformed value skips only that entry.
		SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
		ArrayList<String> clearList = new ArrayList<String>();  // used for iterating list of nondisplayable numbers
		ArrayList<String> blockList = new ArrayList<String>();  // used for iterating list of numbers still in blocked list
		Map<String, ?> recentList = recentsSettings.getAll();
		if (!recentList.isEmpty()){
			for (Map.Entry<String, ?> entry : recentList.entrySet()) {
				try {
					JSONObject recentJson = new JSONObject((String) entry.getValue());
					if ((!recentJson.isNull("displayable") && !recentJson.getBoolean("displayable"))){
						String mdn = entry.getKey();
						if (!recentJson.isNull("time_received")){
							if (BlockedNumberCache.contains(context, mdn) ||
									BlockManager.hasBlock(context, mdn)){
								blockList.add(mdn);
							} else {
								clearList.add(mdn);
							}
						} else {
							// keep entries that are still blocked or cached as spam
							if (!BlockedNumberCache.contains(context, mdn) &&
									!BlockManager.hasBlock(context, mdn)){
								clearList.add(mdn);
							}
						}
					}
		  	} catch (JSONException e) {
		  		if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in deleteNonDisplayable()::: " + e.toString());
		  	}
			}
		}
		// remove from recents
		SharedPreferences.Editor edit = recentsSettings.edit();
		for (String mdn : clearList) {
			edit.remove(mdn);
		}
		// The same editor is reused for the second batch, which re-reads each kept entry from
		// storage.
		edit.commit();
		// remove the recieved time from recents as it is still in the blocked or spam list
		JSONObject recentEntryJson;
		for (String mdn : blockList) {
			try {
				recentEntryJson = new JSONObject(recentsSettings.getString(mdn, ""));
				recentEntryJson.remove("time_received");
				edit.putString(mdn, recentEntryJson.toString());
			} catch (JSONException ex) {
				if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in deleteNonDisplayable()::: " + ex.toString());
			}
		}
		edit.commit();
	}
	
	// remove all call log entries
	public static void deleteCallLogEntries2(Context context){
		// Deletes every entry with call_log_entry true, whatever its block or spam state, using
		// the phone_number field as key. An entry without phone_number throws and stops the scan,
		// so nothing is removed.
		try {
			SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
			ArrayList<String> clearList = new ArrayList<String>();
			Map<String, ?> recentList = recentsSettings.getAll();
			if (!recentList.isEmpty()){
				for (Map.Entry<String, ?> entry : recentList.entrySet()) {
					JSONObject recentJson = new JSONObject((String) entry.getValue());
					String mdn = recentJson.getString("phone_number");
					if (!recentJson.isNull("call_log_entry") && recentJson.getBoolean("call_log_entry")){
						// if entry is a call log entry, delete it
						clearList.add(mdn);
					}
				}
			}
			SharedPreferences.Editor e = recentsSettings.edit();
			for (String mdn : clearList) {
				e.remove(mdn);
			}
			e.commit();
		} catch (JSONException e1) {
			if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in deleteCallLogEntries()::: " + e1.toString());
		}
	}

	public static void removeCountryCodeFromPrefs2(Context context){
		// Rekeys recents whose trimmed key begins with the ics_default_country_calling_code
		// prefix, stripping that prefix from the key and rewriting phone_number and
		// formatted_phone_number. For example, with prefix "44" a key "44123" becomes "123". An
		// existing entry under the new key is overwritten. All puts and removes share one editor
		// and one commit.
		ArrayList<String> removeList = new ArrayList<String>();
		SharedPreferences recentsSettings = context.getSharedPreferences("ics_recents_prefs", 0);
		
		String countryCode = IcsConfig.getInstance(context).getString("ics_default_country_calling_code");
		Map<String, ?> recentList = recentsSettings.getAll();
		if (!recentList.isEmpty()){
			for (Map.Entry<String, ?> entry : recentList.entrySet()) {
				if ((entry.getKey()).trim().startsWith(countryCode)){
					removeList.add(entry.getKey());
				}
			}
			SharedPreferences.Editor e = recentsSettings.edit();
			JSONObject recentLookupJson;
			for (String key : removeList) {
				try {
					// get the new mdn
					String newMdn = key.trim().substring(countryCode.length());
					// get the old value
					String value = recentsSettings.getString(key, "");
					if (ICS.debugLogging) Log.d("com.talmelix.icslib.RecentsManager", "new_key="+newMdn+" key="+key+"  prev_recent_entry="+value);
					// An empty stored value is carried over as an empty string, without parsing.
					if (TextUtils.isEmpty(value)){
						e.putString(newMdn, "");
					} else {
						// update the value with the new mdn
						recentLookupJson = new JSONObject(value);
						recentLookupJson.put("phone_number", newMdn);
				  	recentLookupJson.put("formatted_phone_number", ICSUtils.formatPhoneNumberAuto(newMdn));
				  	// save with the new key and updated recent entry
						e.putString(newMdn, recentLookupJson.toString());
					}
					// remove the old key
					e.remove(key);
				} catch (JSONException e1) {
					if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in removeCountryCodeFromPrefs()::: " + e1.toString());
				}
			}
			e.commit();
		}
	}
	
	/**
	 * Load call logs, identified callers and spam in background
	 *
	 */
	public static class CallLogLoader extends AsyncTask<String, Void, String>{
		/**
		 * Holds the application context taken in the constructor, so the task keeps no reference
		 * to the caller's Context while it runs.
		 */
		Context context;

		/**
		 * Maps each call log number to its date string. loadCallLogEntries fills it, and it is
		 * read when each recent's time_received is built. A number with no entry yields null, and
		 * org.json then leaves time_received out, which keeps that recent out of the listings.
		 */
		HashMap<String, String> dateByNumber = new HashMap<String, String>();
		
	  /**
	   * Status passed to onPostExecute and then to the page script. It is empty when the task
	   * stops early or fails before a status is set; otherwise it is no_server, initialized or
	   * no_connection.
	   */
	  private String lookupStatus = "";
	  
	  /**
	   * Polls ics_prefs every 500 ms for up to 5000 ms, about ten tries, until
	   * firebase_settings_retrieved exists, then goes on whether or not it appeared. Because it
	   * sleeps, it is only called from doInBackground. It asks the helper for unique numbers of
	   * the listed call types, limited by ics_max_call_log_lookup. An entry missing its number or
	   * date is logged and left out of dateByNumber but stays in the returned list.
	   */
	  private ArrayList<JSONObject> loadCallLogEntries(){
	  	SharedPreferences prefsSettings = context.getSharedPreferences("ics_prefs", 0);
	  	
	  	// wait up to 5 seconds for the firebase settings to be retrieved
	  	long waitTimeOut = System.currentTimeMillis() + 5000;
	  	while (!prefsSettings.contains("firebase_settings_retrieved") && System.currentTimeMillis() < waitTimeOut) {
		  	try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
	  	
	  	CallLogHelper callLogHelper = new CallLogHelper(context);
	  	int[] call_log_types = {
	  			CallLog.Calls.REJECTED_TYPE,
	  			CallLog.Calls.INCOMING_TYPE,
	  			CallLog.Calls.MISSED_TYPE,
	  			CallLog.Calls.OUTGOING_TYPE,
		  		CallLog.Calls.BLOCKED_TYPE,
	  			CallLog.Calls.ANSWERED_EXTERNALLY_TYPE,
	  			CallLog.Calls.VOICEMAIL_TYPE
	  	};
	  	if (ICS.debugLogging) Log.d("com.talmelix.icslib.RecentsManager", "CallLogRecents.getCallLogEntries()::: start call log query time = "+ICSUtils.formatReadableTime(System.currentTimeMillis()));
	  	// Each returned entry is read below for its number and date fields.
	  	ArrayList<JSONObject> callLogEntries = callLogHelper.getUniqueCallLogNumbers2(call_log_types, IcsConfig.getInstance(context).getInt("ics_max_call_log_lookup"));
	  	if (ICS.debugLogging) Log.d("com.talmelix.icslib.RecentsManager", "CallLogRecents.getCallLogEntries()::: end call log query time = "+ICSUtils.formatReadableTime(System.currentTimeMillis()));
	  	if (callLogEntries.size() > 0){
		  	if (ICS.debugLogging) Log.d("com.talmelix.icslib.RecentsManager", "CallLogRecents.getCallLogEntries()::: number of unique call log numbers returned = "+callLogEntries.size());
		  	
		  	ArrayList<JSONObject> unnknownCallLogEntries = new ArrayList<JSONObject>();
	
	  		// get the call times for the unique numbers before the lookup
	  		JSONObject callLogEntry;
		  	for (int i = 0; i < callLogEntries.size(); i++) {
			  	try {
			  		callLogEntry = callLogEntries.get(i);
			  		String mdn = callLogEntry.getString("number");
				  	dateByNumber.put(mdn, callLogEntry.getString("date"));
			  	} catch (JSONException e) {
			  		if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in CallLogRecents.getCallLogEntries()::: " + e.toString());
			  	}
	  		}
	
	  		for (JSONObject contactCallLogEntry : unnknownCallLogEntries) {
	  			callLogEntries.remove(contactCallLogEntry);
			  }
		  	if (ICS.debugLogging){
			  	Log.d("com.talmelix.icslib.RecentsManager", "CallLogRecents.getCallLogEntries()::: number of unique call log numbers not in contacts = "+callLogEntries.size());
			  	for (int i = 0; i < callLogEntries.size(); i++) {
			  		callLogEntry = callLogEntries.get(i);
			  		Log.d("com.talmelix.icslib.RecentsManager", "    "+callLogEntry.toString());
				  }
	  		}
	  	}
	  	return callLogEntries;
	  }
	  

	  
		public CallLogLoader(Context context) {
			this.context = context.getApplicationContext();
		}
		
	  @Override
		protected String doInBackground(String... params) {
	  	// Runs on the AsyncTask worker thread. With a network, numbers are looked up through
	  	// CallerIdService when the caller_id config is on and through NidbManager otherwise, and
	  	// method records which one for CallerLookupEntry. Offline, it sets
	  	// recents_no_connection_state and stores the raw call log entries.
	  	try {
	      ArrayList<JSONObject> callLogEntries = loadCallLogEntries();
	      SharedPreferences prefsSettings = context.getSharedPreferences("ics_prefs", 0);
	      SharedPreferences.Editor e = prefsSettings.edit();
	  	  if (ICSUtils.isNetworkConnected(context)){
		      if (ICS.debugLogging) Log.d("com.talmelix.icslib.RecentsManager", "CallLogRecents.doInBackground()::: start lookupMdnList query time = "+ICSUtils.formatReadableTime(System.currentTimeMillis()));
		      JSONObject lookupListJson = null;
		      String method = null;
		      if (IcsConfig.getInstance(context).getBoolean("caller_id", Boolean.FALSE)){
		      	method = "caller";
		        lookupListJson = CallerIdService.lookupMdnList2(context, callLogEntries);
		      } else {
		      	method = "nidb";
		        lookupListJson = new NidbManager().lookupMdnList3(context, callLogEntries);
		      }
		      if (ICS.debugLogging) Log.d("com.talmelix.icslib.RecentsManager", "CallLogRecents.doInBackground()::: end lookupMdnList query time = "+ICSUtils.formatReadableTime(System.currentTimeMillis()));
		      // stop if the app was disabled while the lookup was made
		      if (ICS.updateRequired || ICS.authorizationRequired){
		      	// Returns early with lookupStatus still empty, so nothing is written.
		      	// onPostExecute then sees the same flags and closes the page.
		      	return lookupStatus;
		      }
		      
		      // A null result with numbers to look up means the server gave nothing back. An empty
		      // call log with a null result still counts as initialized and loads nothing.
		      if (callLogEntries.size() > 0 && lookupListJson == null){
		      	// show no server connection
		      	e.putBoolean("recents_server_error_state", true).commit();
		      	lookupStatus = "no_server";
	      		// show the call log entries without lookup results
		      	addFreemiumEntries(callLogEntries);
		      } else {
			      // Success clears both error flags and sets recents_initialized in one commit.
			      e.putBoolean("recents_initialized", true).
			      		remove("recents_server_error_state").
			      		remove("recents_no_connection_state").commit();
	
			      lookupStatus = "initialized";
			      
			      loadResponseLists(method, lookupListJson);
		      }
	  	  } else {
	      	e.putBoolean("recents_no_connection_state", true).commit();
		      // set the lookup status before loading freemium page
	      	lookupStatus = "no_connection";
	      	// show the call log entries without lookup results
	      	addFreemiumEntries(callLogEntries);
		      
	      }
	  	} catch (RuntimeException t) {
	            // catch all errors in case something goes wrong
	            if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "runtime exception in CallLogRecents.doInBackground()::: " + t.toString());
	  	} catch (Exception e1) {
	            // catch all errors in case something goes wrong
	            if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in CallLogRecents.doInBackground()::: " + e1.toString());
	  	}
			return lookupStatus;
		}
	
		/**
		 * Stores at most ics_show_freemium_identified_count entries, in the order the helper
		 * returned them, as plain identified recents with no lookup data. Each one goes through
		 * updateRecents2, so the recents are pruned after every entry. Any exception stops the
		 * remaining entries.
		 */
		private void addFreemiumEntries(ArrayList<JSONObject> callLogEntries) {
			JSONObject recentEntry;
			PhoneNumberKey phoneNumberKey;
			int freemiumResultsCount = IcsConfig.getInstance(context).getInt("ics_show_freemium_identified_count");

			try {
				for (int i = 0; i < callLogEntries.size() && i < freemiumResultsCount; i++) {
					JSONObject callLogEntryJson = callLogEntries.get(i);
					String mdn = callLogEntryJson.getString("number");
					String formattedPhoneNumber = ICSUtils.formatPhoneNumber(true, mdn);

					phoneNumberKey = ICSUtils.getLocation2(context, mdn);
					String city = "";
					String state = "";
					if (phoneNumberKey != null){
						if (!TextUtils.isEmpty(phoneNumberKey.getNormalizedNumber())){
							city = phoneNumberKey.getNormalizedNumber();
						}
						if (!TextUtils.isEmpty(phoneNumberKey.getCountryCode())) {
							state = phoneNumberKey.getCountryCode();
						}
					}
					
					recentEntry = new JSONObject();
					recentEntry.put("phone_number", mdn);
					recentEntry.put("time_received", dateByNumber.get(mdn));
					recentEntry.put("valid_phone_number", true);
					recentEntry.put("city", city);
					recentEntry.put("state", state);
					recentEntry.put("line_type", "");
					recentEntry.put("carrier", "");
					recentEntry.put("method", "call");
					recentEntry.put("formatted_phone_number", formattedPhoneNumber);
					recentEntry.put("is_spam", false);
					recentEntry.put("name", "");
					recentEntry.put("call_log_entry", true);
					
					Log.d("com.talmelix.icslib.RecentsManager", "CallLogRecents.loadInitialRecents():::  adding, "+mdn+", call_log_entry to recents");
					
					// save call log entry with no lookup results
					updateRecents2(context, recentEntry);
				}
			} catch (Exception e) {
				if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in CallLogRecents.loadInitialRecents()::: " + e.toString());
			}
		}

		/**
		 * Spam results from negativeResponseList are stored first as is_spam recents, then callers
		 * from positiveResponseList as non-spam, so a number in both lists ends up merged with the
		 * caller values and is_spam false. Results without refTelNo are skipped. A JSONException
		 * anywhere stops the rest, but recents already saved stay. A null lookupListJson does
		 * nothing.
		 */
		private void loadResponseLists(String method, JSONObject lookupListJson) {
			JSONObject lookupJson;
			JSONObject recentEntry;
			PhoneNumberKey phoneNumberKey;
			/*
			 * load the results into the recents file
			 */
			try {
				if (lookupListJson != null){
					String mdn;
					/* 
					 * load identified spam
					 */
					if (!lookupListJson.isNull("negativeResponseList")){
						JSONArray identifiedSpamList = lookupListJson.getJSONArray("negativeResponseList");
						LookupEntry lookupEntry;
						String formattedPhoneNumber;
						String spamCategory;
						for (int i = 0; i < identifiedSpamList.length(); i++) {
							lookupJson = identifiedSpamList.getJSONObject(i);
							
							if (!lookupJson.isNull("refTelNo")){
								mdn = lookupJson.getString("refTelNo");
								
								lookupEntry = new NidbLookupEntry(context, mdn, lookupJson);
								
								formattedPhoneNumber = ICSUtils.formatPhoneNumber(true, mdn);
								spamCategory = NidbManager.getSpamCategoryLabel(context, lookupEntry.getCategory());
								
								Log.d("com.talmelix.icslib.RecentsManager", "CallLogRecents.loadInitialRecents():::  adding identified spam to recents with mdn = "+mdn);
	
								phoneNumberKey = ICSUtils.getLocation2(context, mdn);
								String city = "";
								String state = "";
								if (phoneNumberKey != null){
									if (!TextUtils.isEmpty(phoneNumberKey.getNormalizedNumber())){
										city = phoneNumberKey.getNormalizedNumber();
									}
									if (!TextUtils.isEmpty(phoneNumberKey.getCountryCode())) {
										state = phoneNumberKey.getCountryCode();
									}
								}
								
								recentEntry = new JSONObject();
								recentEntry.put("phone_number", mdn);
								// add the call time from the call log
								recentEntry.put("time_received", dateByNumber.get(mdn));
								recentEntry.put("valid_phone_number", true);
								recentEntry.put("city", city);
								recentEntry.put("state", state);
								
								recentEntry.put("line_type", lookupEntry.getLineType());
								recentEntry.put("carrier", lookupEntry.getCarrier());
								recentEntry.put("spam_category", spamCategory);
								recentEntry.put("nidb_risk_level", lookupEntry.getReputation());

								recentEntry.put("method", "call");
								recentEntry.put("formatted_phone_number", formattedPhoneNumber);
								recentEntry.put("is_spam", true);
								recentEntry.put("spam_label", "");
								recentEntry.put("is_branded_caller", false);
								recentEntry.put("call_log_entry", true);
	
								// Branded details take priority; the plain caller name is used
								// only when the entry did not parse as branded.
								if (lookupEntry.isParsed()){
									recentEntry.put("is_branded_caller", true);
									recentEntry.put("branded_caller_name", lookupEntry.getDisplayName());
									recentEntry.put("branded_caller_type", lookupEntry.getOrganizationType());
									recentEntry.put("branded_caller_tagline", lookupEntry.getTagLine());
									recentEntry.put("branded_caller_email", lookupEntry.getEmail());
									recentEntry.put("branded_caller_url", lookupEntry.getWebsiteUrl());
									recentEntry.put("branded_caller_logo_url", lookupEntry.getLogoUrl());
									recentEntry.put("branded_caller_logo_path", lookupEntry.getBrandedImage(context));
									recentEntry.put("branded_caller_city", lookupEntry.getCity());
									recentEntry.put("branded_caller_state", lookupEntry.getState());
									recentEntry.put("branded_enterprise_name", lookupEntry.getEnterprise());
									recentEntry.put("branded_enterprise_id", lookupEntry.getEnterpriseId());
									recentEntry.put("branded_provider_id", lookupEntry.getProviderId());
								} else if (!TextUtils.isEmpty(lookupEntry.getCallerName())){
									recentEntry.put("name", lookupEntry.getCallerName());
								}
	
								// save call log entry with lookup results
								updateRecents2(context, recentEntry);
							}
						}
					}
					
					/* 
					 * load identified callers
					 */
					if (!lookupListJson.isNull("positiveResponseList")){
						JSONArray identifiedCallerList = lookupListJson.getJSONArray("positiveResponseList");
						LookupEntry lookupEntry;
						String formattedPhoneNumber;
						for (int i = 0; i < identifiedCallerList.length(); i++) {
							lookupJson = identifiedCallerList.getJSONObject(i);
							
							if (!lookupJson.isNull("refTelNo")){
								mdn = lookupJson.getString("refTelNo");
								
								lookupEntry = new CallerLookupEntry(context, method, mdn, lookupJson);
								
								formattedPhoneNumber = ICSUtils.formatPhoneNumber(true, mdn);
								
								Log.d("com.talmelix.icslib.RecentsManager", "CallLogRecents.loadInitialRecents():::  adding identified caller to recents with mdn = "+mdn);
	
								phoneNumberKey = ICSUtils.getLocation2(context, mdn);
								String city = "";
								String state = "";
								if (phoneNumberKey != null){
									if (!TextUtils.isEmpty(phoneNumberKey.getNormalizedNumber())){
										city = phoneNumberKey.getNormalizedNumber();
									}
									if (!TextUtils.isEmpty(phoneNumberKey.getCountryCode())) {
										state = phoneNumberKey.getCountryCode();
									}
								}
								
								recentEntry = new JSONObject();
								recentEntry.put("phone_number", mdn);
								// add the call time from the call log
								recentEntry.put("time_received", dateByNumber.get(mdn));
								recentEntry.put("valid_phone_number", true);
								recentEntry.put("city", city);
								recentEntry.put("state", state);
								
								recentEntry.put("line_type", lookupEntry.getLineType());
								recentEntry.put("carrier", lookupEntry.getCarrier());
								recentEntry.put("method", "call");
								recentEntry.put("formatted_phone_number", formattedPhoneNumber);
								recentEntry.put("is_spam", false);
								recentEntry.put("is_branded_caller", false);
								recentEntry.put("call_log_entry", true);
	
								// Only a found caller supplies nidb_risk_level. Since merges never
								// clear fields, a caller that was not found keeps any risk level
								// already stored.
								if (lookupEntry.status == LookupEntry.STATUS_FOUND){
									recentEntry.put("nidb_risk_level", lookupEntry.getReputation());
								}
	
								if (lookupEntry.isParsed()){
									recentEntry.put("is_branded_caller", true);
									recentEntry.put("branded_caller_name", lookupEntry.getDisplayName());
									recentEntry.put("branded_caller_type", lookupEntry.getOrganizationType());
									recentEntry.put("branded_caller_tagline", lookupEntry.getTagLine());
									recentEntry.put("branded_caller_email", lookupEntry.getEmail());
									recentEntry.put("branded_caller_url", lookupEntry.getWebsiteUrl());
									recentEntry.put("branded_caller_logo_url", lookupEntry.getLogoUrl());
									recentEntry.put("branded_caller_logo_path", lookupEntry.getBrandedImage(context));
									recentEntry.put("branded_caller_city", lookupEntry.getCity());
									recentEntry.put("branded_caller_state", lookupEntry.getState());
									recentEntry.put("branded_enterprise_name", lookupEntry.getEnterprise());
									recentEntry.put("branded_enterprise_id", lookupEntry.getEnterpriseId());
									recentEntry.put("branded_provider_id", lookupEntry.getProviderId());
								} else if (!TextUtils.isEmpty(lookupEntry.getCallerName())){
									recentEntry.put("name", lookupEntry.getCallerName());
								}
	
								// save call log entry with lookup results
								updateRecents2(context, recentEntry);
							}
						}
					}
	
				}
			} catch (JSONException e1) {
				if (ICS.debugLogging) Log.e("com.talmelix.icslib.RecentsManager", "exception in CallLogRecents.loadInitialRecents()::: " + e1.toString());
			}
		}

	  @Override
		protected void onPostExecute(String result) {
	  	// Runs on the main thread. While the app is usable, it asks recents.html to run
	  	// hideRecentsLoading with the status, for example hideRecentsLoading('no_connection');
	  	// otherwise it broadcasts killActivityAction for that page. Both are local broadcasts, so
	  	// only receivers in this app get them. recentsLoading is cleared in both cases.
	  	if (!ICS.updateRequired && !ICS.authorizationRequired){
	    	if (ICS.debugLogging) Log.d("com.talmelix.icslib.RecentsManager", "CallLogRecents.onPostExecute()::: refresh recents page if showing with lookup_status="+lookupStatus);
	    	// refresh the recents page
	      String currentJavascriptCall = "hideRecentsLoading('"+lookupStatus+"')";
	      Intent javascriptIntent = new Intent(ICS.runJavascriptAction);
        javascriptIntent.putExtra("method", currentJavascriptCall).putExtra("web_page", "recents.html");
        LocalBroadcastManager.getInstance(context).sendBroadcast(javascriptIntent);
	  	} else {
	    	if (ICS.debugLogging) Log.d("com.talmelix.icslib.RecentsManager", "CallLogRecents.onPostExecute()::: update required killing recents page");
        Intent intent = new Intent(ICS.killActivityAction);
        intent.putExtra("web_page", "recents.html");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
	  	RecentsManager.recentsLoading = false;
		}
	}
	
}

/*
 * Keeps a block list in the "ics_blocked_prefs" SharedPreferences file, one JSON string per number
 * keyed by the trimmed phone number, next to two setting keys, "block_filter" and
 * "neighbor_spoof_filter", in the same file. Adding or removing a block commits the preference
 * first, then updates the recents record through RecentsManager and reports the change through
 * ICS; adding also refreshes BlockedNumberCache. The filter level ("all", "med", "high") decides
 * which spam category codes isBlockedByFilter accepts, and narrowing it unblocks recents the old
 * level had blocked. Because the settings share the file, getBlockList2 skips those two keys,
 * while clearBlocks wipes them as well.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BlockManager {

	private static final String TAG = "com.talmelix.icslib.BlockManager";

	/**
	 * The trim calls run outside the try, so a null number, name or category throws to the caller.
	 * The label comes from a non-blank spam_category via RecentsManager.toStoredLabel; otherwise
	 * from the recent's stored "spam_category"; otherwise it is "Blocked", which is also used when
	 * reading the recent fails.
	 */
	public static void addBlock2(Context context, String formatted_phone_number, String name, String spam_category, String source, String message) {

		String phone_number = formatted_phone_number.trim();
		name = name.trim();
		String label;
		if(!TextUtils.isEmpty(spam_category.trim())) {
			label = RecentsManager.toStoredLabel(spam_category.trim());
		} else {
			try	{
				JSONObject recent = RecentsManager.getRecent2(context, formatted_phone_number);
				if(recent != null && recent.has("spam_category"))
					label = recent.getString("spam_category");
				else
					label = "Blocked";
			} catch(JSONException e){
				label = "Blocked";
			}
		}

		try {
			SharedPreferences blocked_prefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);

			JSONObject block_entry = new JSONObject();
			// One timestamp goes into both the stored entry and the recent update, and
			// getBlockList2 later sorts on this "added" field.
			long added = System.currentTimeMillis();
			block_entry.put("phone_number", phone_number)
					.put("formatted_phone_number", ICSUtils.formatPhoneNumberAuto(phone_number))
					.put("added", added);
			if(TextUtils.isEmpty(name))
				block_entry.put("name", "");
			else
				block_entry.put("name", name);

			block_entry.put("label", label);
			// commit() writes synchronously, so the entry is stored before the cache, recents and
			// report steps run.
			blocked_prefs.edit().putString(phone_number, block_entry.toString()).commit();

			BlockedNumberCache.updateCache(context, phone_number);

			// The raw spam_category goes through untouched here, beside the derived label.
			RecentsManager.updateRecentBlock2(context, phone_number, true, name, label, spam_category, added, source);
			ICS.reportMdnBlocked2(phone_number, RecentsManager.getCallTime2(context, phone_number), source, message);
		} catch (JSONException e){
			if(ICS.debugLogging) Log.e(TAG, "exception in addBlock()::: " + e.toString());
		} catch (IllegalArgumentException e) {
			if (ICS.debugLogging)
				Log.e(TAG, "exception in addBlock()::: enqueueWork failed, " + e);
		}
		catch (Throwable e) {
			if (ICS.debugLogging) Log.e(TAG, "exception in addBlock()::: some other error happened! " + e, e);
		}
	}

	/**
	 * The number is used as the key exactly as given, with no trimming, so it must match the
	 * trimmed key addBlock2 stored. The recent is updated with blank name and label and an "added"
	 * time of 0.
	 */
	public static void removeBlock2(Context context, String formatted_phone_number, String source) {
		try {
			SharedPreferences blocked_prefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
			blocked_prefs.edit().remove(formatted_phone_number).commit();

			RecentsManager.updateRecentBlock2(context, formatted_phone_number, false, "", "", "", 0L, source);
			ICS.reportMdnUnBlocked2(formatted_phone_number, RecentsManager.getCallTime2(context, formatted_phone_number), source);
		} catch (IllegalArgumentException e) {
			if (ICS.debugLogging)
				Log.e(TAG, "exception in removeBlock()::: enqueueWork failed, " + e);
		}
		catch (Throwable e) {
			if (ICS.debugLogging) Log.e(TAG, "exception in removeBlock()::: some other error happened! " + e, e);
		}
	}

	/**
	 * Returns null both when no entry exists and when the stored string does not parse as JSON.
	 */
	public static JSONObject getBlock2(Context context, String formatted_phone_number) {
		try {
			SharedPreferences blocked_prefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
			if(blocked_prefs.contains(formatted_phone_number))
				return new JSONObject(blocked_prefs.getString(formatted_phone_number, ""));
		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e(TAG, "exception in getBlock()::: " + e.toString());
		}
		return null;
	}

	public static boolean hasBlock(Context context, String phone_number) {
		SharedPreferences blocked_prefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
		return blocked_prefs.contains(phone_number);
	}

	/**
	 * The JSONArray is only filled after every entry has parsed, so one unparsable entry makes the
	 * whole result empty rather than partial.
	 */
	public static JSONArray getBlockList2(Context context) {

		JSONArray blocks = new JSONArray();
		try {
			ArrayList<JSONObject> blocksArrayList = new ArrayList<>();
			SharedPreferences blockedPreference = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
			Map<String,?> blockedKeys = blockedPreference.getAll();
			if(!blockedKeys.isEmpty()) {
				for(Map.Entry<String, ?> entry: blockedKeys.entrySet()) {
					if(!entry.getKey().equalsIgnoreCase("block_filter")&&!entry.getKey().equalsIgnoreCase("neighbor_spoof_filter"))
						blocksArrayList.add(new JSONObject((String) entry.getValue()));
				}
			}

			// Lists of zero or one entries are already in order; larger ones are ordered by
			// RecentsComparator on the "added" field.
			if(blocksArrayList.size() > 1)
				Collections.sort(blocksArrayList, new RecentsComparator("added"));

			for(JSONObject blockEntry : blocksArrayList)
				blocks.put(blockEntry);

		} catch (JSONException e) {
			if (ICS.debugLogging) Log.e(TAG, "exception in getBlockList()::: " + e.toString());
		}

		return blocks;
	}

	public static void clearBlocks(Context context) {
		context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static String getBlockFilter(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
		return prefs.getString("block_filter", "");
	}

	/**
	 * Only a move from a broader to a narrower level unblocks anything. For example, "all" to
	 * "med" unblocks recents blocked for "-1" and "-2", and "med" to "high" unblocks "-3". A
	 * current "high", a repeat of the same level, or no stored level unblocks nothing. The new
	 * value is always written as given.
	 */
	public static void setBlockFilter(Context context, String blockFilter) {
		SharedPreferences prefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);

		if(prefs.contains("block_filter")) {
			String currentFilter = prefs.getString("block_filter", "");

			if(!currentFilter.equalsIgnoreCase("high") && !currentFilter.equalsIgnoreCase(blockFilter)) {
				if (currentFilter.equalsIgnoreCase("med")) {
					if (blockFilter.equalsIgnoreCase("high"))
						RecentsManager.unblockRecentsBlockedByFilter2(context, "-3");

				} else if (currentFilter.equalsIgnoreCase("all")) {
					if (blockFilter.equalsIgnoreCase("med")) {
						RecentsManager.unblockRecentsBlockedByFilter2(context, "-1");
						RecentsManager.unblockRecentsBlockedByFilter2(context, "-2");
					} else if (blockFilter.equalsIgnoreCase("high")) {
						RecentsManager.unblockRecentsBlockedByFilter2(context, "-1");
						RecentsManager.unblockRecentsBlockedByFilter2(context, "-2");
						RecentsManager.unblockRecentsBlockedByFilter2(context, "-3");
					}
				}
			}
		}
		prefs.edit().putString("block_filter", blockFilter).commit();
	}

	/**
	 * With "med" stored, category "-2" gives false and "-4" gives true. No stored filter, or an
	 * unrecognised level, gives false.
	 */
	public static boolean isBlockedByFilter(Context context, String spamCategory) {

		SharedPreferences prefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
		if(prefs.contains("block_filter")) {
			String currentFilter = prefs.getString("block_filter", "");
			if(currentFilter.equalsIgnoreCase("all")) {
				// "-1", "-2", "-3", "-4"
				return spamCategory.equalsIgnoreCase("-1") ||
						spamCategory.equalsIgnoreCase("-2") ||
						spamCategory.equalsIgnoreCase("-3") ||
						spamCategory.equalsIgnoreCase("-4");

			} else if(currentFilter.equalsIgnoreCase("med")) {
				// "-3", "-4"
				return	spamCategory.equalsIgnoreCase("-3") ||
						spamCategory.equalsIgnoreCase("-4");

			} else if(currentFilter.equalsIgnoreCase("high")) {
				// "-4"
				return spamCategory.equalsIgnoreCase("-4");
			}
		}
		return false;
	}

	public static String getNeighborSpoofFilter(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
		return prefs.getString("neighbor_spoof_filter", "");
	}

	/**
	 * Only the string "true" is ever stored; disabling removes the key, so getNeighborSpoofFilter
	 * then returns its "" default.
	 */
	public static void enableNeighborSpoofFilter(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
		ICS.enableNeighborSpoof2();
		prefs.edit().putString("neighbor_spoof_filter", "true").commit();
	}

	public static void disableNeighborSpoofFilter(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
		ICS.disableNeighborSpoof2();
		prefs.edit().remove("neighbor_spoof_filter").commit();
	}

	/**
	 * Recents are unblocked only when a filter was actually set; the key is removed either way.
	 */
	public static void clearBlockFilter(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
		if(prefs.contains("block_filter")) RecentsManager.unblockRecentsBlockedByFilter2(context, "");
		prefs.edit().remove("block_filter").commit();
	}

	/**
	 * Rekeys each entry whose trimmed key starts with the configured calling code. With code "1",
	 * key "15551234567" becomes "5551234567", and the entry's phone_number and
	 * formatted_phone_number are rewritten to match.
	 */
	public static void removeCountryCodeFromPrefs2(Context context) {

		ArrayList<String> blocksList = new ArrayList<>();
		SharedPreferences blocked_prefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
		String calling_code = IcsConfig.getInstance(context).getString("ics_default_country_calling_code");

		Map<String,?> existing_blocks = blocked_prefs.getAll();
		if(!existing_blocks.isEmpty()) {
			for (Map.Entry<String, ?> entry : existing_blocks.entrySet()) {
				if (entry.getKey().trim().startsWith(calling_code))
					blocksList.add(entry.getKey());
			}

			SharedPreferences.Editor blocked_prefs_Editor = blocked_prefs.edit();
			for(String key : blocksList) {
				try {
					// The cut is taken after trimming, matching the startsWith test above.
					String new_key = key.trim().substring(calling_code.length());

					String prev_block_entry = blocked_prefs.getString(key, "");
					if(ICS.debugLogging) Log.d(TAG, "new_key=" + new_key +
							" key=" + key +
							"  prev_block_entry=" + prev_block_entry);

					// if no block entry, save empty string ""
					if (TextUtils.isEmpty(prev_block_entry)) {
						blocked_prefs_Editor.putString(new_key, "");

					} else {
						JSONObject new_block_entry = new JSONObject(prev_block_entry);
						new_block_entry.put("phone_number", new_key)
								.put("formatted_phone_number", ICSUtils.formatPhoneNumberAuto(new_key));

						blocked_prefs_Editor.putString(new_key, new_block_entry.toString());
					}
					// Old-key removals and new-key writes share one editor, and the single commit
					// below applies them all together.
					blocked_prefs_Editor.remove(key);

				} catch (JSONException e) {
					if (ICS.debugLogging) Log.e(TAG, "exception in removeCountryCodeFromPrefs()::: " + e.toString());
				}
			}
			blocked_prefs_Editor.commit();
		}
	}

}

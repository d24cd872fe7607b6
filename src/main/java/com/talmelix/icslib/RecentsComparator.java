/*
 * Orders JSON records newest first by the long value under the given key. If either record lacks
 * the key or its value is not a number, the pair compares as equal and the failure is logged.
 */
package com.talmelix.icslib;

import android.util.Log;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentsComparator implements Comparator {
	private String sortKey;
	
	public RecentsComparator(String sortKey) {
		this.sortKey = sortKey;
	}
	
	public int compareByKey(JSONObject jsonObject1, JSONObject jsonObject2) {
		try {
			Long date1 = jsonObject1.getLong(sortKey);
			Long date2 = jsonObject2.getLong(sortKey);
			// The reversed operands give descending order: a record with 200 sorts before one with
			// 100.
			return date2.compareTo(date1);
		} catch (JSONException x) {
			if (ICS.debugLogging) {
				Log.e("com.talmelix.icslib.RecentsComparator",
					"exception in RecentsComparator.compare()::: " + x.toString());
			}
		}
		return 0;
	}
	
	@Override
	public int compare(Object object1, Object object2) {
		JSONObject jsonObject1 = (JSONObject)object1;
		JSONObject jsonObject2 = (JSONObject)object2;
		return compareByKey(jsonObject1, jsonObject2);
	}
}

/*
 * Builds a lookup entry from one of four sources: nothing at all (a no-result entry), a service
 * JSON response, explicit field values, or a FirebaseNidbEntry. The JSON constructor decides
 * between found and no result from a status field, a caller name and a branded flag, and leaves
 * field parsing to the inherited parse methods. The Firebase constructor also builds a matching
 * rawJson, so toJsonString returns real content for those entries.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NidbLookupEntry extends LookupEntry {
    private static final String m_logTag = "com.talmelix.icslib.NidbLookupEntry";

    public NidbLookupEntry() {
        status = STATUS_NO_RESULT;
    }

    /**
     * Chooses the status string by precedence: cached_nidb_status wins over status, which wins
     * over nidbStatus, because each later key overwrites the earlier one. Example: nidbStatus
     * "success" with status "failed" gives "failed". The entry becomes found through a non-empty
     * extracted caller name, a "success" status (which also parses reputation data), or branded
     * true while the branded_caller config is on. A JSONException keeps whatever status was set so
     * far and clears mdnFound.
     */
    public NidbLookupEntry(Context context, String mdn, JSONObject jsonObject) {
        try {
            rawJson = jsonObject;
            number = mdn;

            String nidbStatus = "";
            if (!jsonObject.isNull("nidbStatus")) {
                nidbStatus = jsonObject.getString("nidbStatus");
            }
            if (!jsonObject.isNull("status")) {
                nidbStatus = jsonObject.getString("status");
            }
            if (!jsonObject.isNull("cached_nidb_status")) {
                nidbStatus = jsonObject.getString("cached_nidb_status");
            }

            callerName = CallerIdService.extractName(jsonObject);
            if (!TextUtils.isEmpty(callerName)) {
                mdnFound = true;
                status = STATUS_FOUND;
            }
            if (nidbStatus.equalsIgnoreCase("success")) {
                mdnFound = true;
                status = STATUS_FOUND;

                parseNidbData2(jsonObject);
            }
            if (!jsonObject.isNull("branded") && jsonObject.getBoolean("branded")
                    && IcsConfig.getInstance(context).getBoolean("branded_caller")) {
                mdnFound = true;
                status = STATUS_FOUND;

                parseBrandedCallerData2(context, jsonObject);
            }
            // Both conditions are needed because parseNidbData2 can clear mdnFound on a
            // JSONException; a "success" status still keeps STATUS_FOUND in that case.
            if (!mdnFound && !nidbStatus.equalsIgnoreCase("success")) {
                status = STATUS_NO_RESULT;
                mdnFound = false;
            }
        } catch (JSONException x) {
            mdnFound = false;
            if (ICS.debugLogging) {
                Log.e(m_logTag, "exception in NidbLookupEntry()::: " + x.toString());
            }
        }
    }

    /**
     * Builds a found entry directly from the given values; category goes through mapCategory, so
     * "scam-likely" is stored as "scammer".
     */
    public NidbLookupEntry(String number, String category, String carrier, String lineType, String reputation) {
        this.number = number;
        mdnFound = true;
        this.reputation = reputation;
        this.category = mapCategory(category);
        this.carrier = carrier;
        this.lineType = lineType;
        status = STATUS_FOUND;
    }

    /**
     * A null Firebase entry gives a no-result entry with only the number set. Otherwise the fields
     * are copied as given, without mapCategory, and a rawJson is built with cached_nidb_status
     * "success", which the JSON constructor would read as found. Empty or null values are left out
     * of that JSON.
     */
    public NidbLookupEntry(String number, FirebaseNidbEntry firebaseEntry) {
        if (firebaseEntry == null) {
            this.number = number;
            this.status = STATUS_NO_RESULT;
        } else {
            category = firebaseEntry.getNidbSpamCategory();
            this.number = number;
            mdnFound = true;
            status = STATUS_FOUND;
            reputation = firebaseEntry.getR();
            carrier = firebaseEntry.getCr();
            lineType = firebaseEntry.getL();

            try {
                rawJson = new JSONObject();
                rawJson.put("is_valid_mdn", true);
                rawJson.put("mdn_found", mdnFound);
                rawJson.put("status", status);

                rawJson.put("cached_nidb_status", "success");
                if (!TextUtils.isEmpty(carrier)) {
                    rawJson.put("carrier", carrier);
                }
                if (!TextUtils.isEmpty(lineType)) {
                    rawJson.put("linetype", lineType);
                }
                if (!TextUtils.isEmpty(category)) {
                    rawJson.put("category", category);
                }
                if (!TextUtils.isEmpty(reputation)) {
                    rawJson.put("reputation", reputation);
                }
            } catch (JSONException x) {
                if (ICS.debugLogging) {
                    Log.e(m_logTag,
                            "exception in NidbLookupEntry(mdn, firebase_entry)::: " + x.toString());
                }
            }
        }
    }
}

/*
 * Turns one server JSON lookup result into a caller entry. The constructor decides whether the
 * number was found, then sets status, spam data and caller name. A number the server missed is
 * still marked as a found scammer when ICSUtils rejects it as invalid. merge fills the blank
 * fields of one entry from another.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CallerLookupEntry extends LookupEntry {
    private static final String TAG = "com.talmelix.icslib.CallerLookupEntry";

    /**
     * Creates an empty entry with the default status.
     */
    public CallerLookupEntry() {
        super();
        status = STATUS_DEFAULT;
    }

    /**
     * Initialize a new CallerLookupEntry with the specified result.
     *
     * @param type    lookup type ("nidb" checks only the status and branded flags)
     * @param address mdn of the entry
     */
    public CallerLookupEntry(Context context, String type, String address, JSONObject result) {
        // rawJson and number are assigned first, so they stay set even when a later read throws
        // and the catch marks the entry as no result; a null type throws a NullPointerException,
        // which this catch does not handle.
        try {
            rawJson = result;
            number = address;

            // evaluated lazily so later keys are only read when the earlier ones did not match
            boolean lineExists;
            // For "nidb" only status and branded count; any other type also accepts cnamStatus or
            // nidbStatus equal to "success" in any case, so {"cnamStatus":"SUCCESS"} is found for
            // "cnam" but not for "nidb".
            if (type.equalsIgnoreCase("nidb")) {
                lineExists = (!rawJson.isNull("status") && rawJson.getString("status").equalsIgnoreCase("success"))
                        || (!rawJson.isNull("branded") && rawJson.getBoolean("branded"));
            } else {
                lineExists = (!rawJson.isNull("status") && rawJson.getString("status").equalsIgnoreCase("success"))
                        || (!rawJson.isNull("cnamStatus") && rawJson.getString("cnamStatus").equalsIgnoreCase("success"))
                        || (!rawJson.isNull("nidbStatus") && rawJson.getString("nidbStatus").equalsIgnoreCase("success"))
                        || (!rawJson.isNull("branded") && rawJson.getBoolean("branded"));
            }
            if (lineExists) {
                mdnFound = true;
            }

            if (mdnFound) {
                status = STATUS_FOUND;

                if (IcsConfig.getInstance(context).getBoolean("spam_detection")) {
                    parseNidbData2(rawJson);
                }

                // Branded parsing needs both the branded flag in the result and the branded_caller
                // config flag; otherwise the name comes from CallerIdService.extractName.
                if (!rawJson.isNull("branded") && rawJson.getBoolean("branded") && IcsConfig.getInstance(context)
                        .getBoolean("branded_caller")) {
                    parseBrandedCallerData2(context, rawJson);
                } else {
                    callerName = CallerIdService.extractName(rawJson);
                }

            } else if (!ICSUtils.isValidNumber2(address)) {
                if (ICS.debugLogging)
                    Log.d(TAG, "CallerLookupEntry()::: mdn not found by server and is invalid");
                status = STATUS_FOUND;
                mdnFound = true;
                reputation = "-4";
                category = "scammer";
                lineType = "";
                carrier = "";
            } else {
                if (ICS.debugLogging)
                    Log.d(TAG, "CallerLookupEntry():::  mdn not found by server and is valid");
                status = STATUS_NO_RESULT;
                mdnFound = false;
            }
        } catch (JSONException exc) {
            status = STATUS_NO_RESULT;
            mdnFound = false;
            if (ICS.debugLogging) Log.e(TAG, "exception in CallerLookupEntry()::: " + exc.toString());
        }
    }

    /**
     * Fills the empty fields of the first entry from the second one and returns the first.
     */
    public static CallerLookupEntry merge(CallerLookupEntry thisOne, CallerLookupEntry other) {
        CallerLookupEntry entry = thisOne;
        if (entry.getCallerName().isEmpty() && !other.getCallerName().isEmpty())
            entry.setCallerName(other.getCallerName());
        if (entry.getReputation().equalsIgnoreCase(DEFAULT_REPUTATION) && !other.getReputation().equalsIgnoreCase(DEFAULT_REPUTATION))
            entry.setReputation(other.getReputation());
        if (entry.getCategory().isEmpty() && !other.getCategory().isEmpty())
            entry.setCategory(other.getCategory());
        if (entry.getLineType().isEmpty() && !other.getLineType().isEmpty())
            entry.setLineType(other.getLineType());
        if (entry.getCarrier().isEmpty() && !other.getCarrier().isEmpty())
            entry.setCarrier(other.getCarrier());

        return entry;
    }
}

/*
 * Stores call events in the "caller_events" preferences and sends them as one batched JSON POST to
 * the ALS call-action URL, and also posts single feedback reports about a number.
 * addCallerEventWithDetails writes a queued event plus a per-number snapshot in "recent_callers".
 * addCallerEvent2 uses that snapshot to queue a later result for the same number, then triggers
 * reportCallerEvent2. reportCallerEvent2 sends only when the logging interval has passed or the
 * queue is full. After the server accepts a batch, it empties the queue and trims
 * "recent_callers". Settings and URLs come from "pp.prefs", with UsccModule values as fallbacks.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.utils.PhoneUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records caller events and reports them, as well as user feedback on numbers, to the ALS service.
 */
abstract class CallerEventReporter {


    /**
     * Gates every Log call in this class, so with it off, failures here leave no trace beyond the
     * boolean results.
     */
    private static final boolean tracing = Constants.TRACING;

    /**
     * Queues a result only for numbers already in "recent_callers", reusing that stored snapshot
     * as the event body; unknown numbers queue nothing but still trigger a report attempt.
     */
    public static void addCallerEvent2(Context context, String callingTN, String callResult) {
        SharedPreferences callerEventPrefs = context.getSharedPreferences("caller_events", Context.MODE_PRIVATE);
        SharedPreferences recentCallersPrefs = context.getSharedPreferences("recent_callers", Context.MODE_PRIVATE);

        if(recentCallersPrefs.contains(callingTN)){
            try{
                // The snapshot still holds the caller details and call_event_received written by
                // addCallerEventWithDetails.
                JSONObject content = new JSONObject(recentCallersPrefs.getString(callingTN, ""));
                // raw offset in ms gives the offset as hours * 100 + minutes (HHMM form)
                int timeZoneOffset = TimeZone.getDefault().getRawOffset()/3600000*100 + TimeZone.getDefault().getRawOffset()/60000%60;
                // Seconds since the epoch; it is both the event timestamp and the queue key.
                long now = System.currentTimeMillis()/1000;
                // An offset of -5 hours gives -500, written as "-0500". The
                // raw offset leaves out daylight saving.
                String origEventTz = (0 > timeZoneOffset)? "-" + String.format("%04d",Math.abs(timeZoneOffset)):"+" + String.format("%04d",Math.abs(timeZoneOffset));
                // Putting null for call_event_received removes that key, so the queued event drops
                // the snapshot's receive time.
                content
                        .put("eventTs", now)
                        .put("callResult",callResult)
                        .put("origEventTz", origEventTz)
                        .put("call_event_received", null);

                if(tracing) Log.d("hs/modules/uscc/als", "addCallerEvent()::: content::: " + content);


                // Keys are whole seconds, so a second event stored in the same second replaces the
                // first.
                callerEventPrefs
                        .edit()
                        .putString(String.valueOf(now), content.toString())
                        .commit();
            } catch(JSONException jsone){
                if(tracing) Log.e("hs/modules/uscc/als", "exception in addCallerEvent()::: " + jsone.toString());
            }
        }

        // Runs even when nothing was queued, so a due interval or a full queue is still handled
        // here.
        reportCallerEvent2(context);
    }

    /**
     * Queues a full event built from callDetails, a JSON object string. It then stores a copy per
     * callingTN in "recent_callers" for addCallerEvent2 and for pruning. Malformed callDetails
     * throws before anything is written.
     */
    public static void addCallerEventWithDetails(Context context, String callingTN, String callResult, String callDetails, String callId) {
        try{
            SharedPreferences callerEventPrefs = context.getSharedPreferences("caller_events", Context.MODE_PRIVATE);
            SharedPreferences recentCallersPrefs = context.getSharedPreferences("recent_callers", Context.MODE_PRIVATE);

            JSONObject content = new JSONObject();
            // Optional fields are copied only when present and not JSON null; any other keys in
            // callDetails are ignored.
            JSONObject callDetailsJson = new JSONObject(callDetails);

            // raw offset in ms gives the offset as hours * 100 + minutes (HHMM form)
            int timeZoneOffset = TimeZone.getDefault().getRawOffset()/3600000*100 + TimeZone.getDefault().getRawOffset()/60000%60;
            // A UTC-3:30 zone gives -300 + -30 = -330, which is written as "-0330".
            long now = System.currentTimeMillis()/1000;
            String origEventTz = (0 > timeZoneOffset)? "-" + String.format("%04d",Math.abs(timeZoneOffset)):"+" + String.format("%04d",Math.abs(timeZoneOffset));

            content
                    .put("callingTN", callingTN)
                    .put("eventTs", now)
                    .put("callResult",callResult)
                    .put("callId",callId)
                    .put("origEventTz", origEventTz);

            if(!callDetailsJson.isNull("callType")) {
                String callType = callDetailsJson.getString("callType");
                content.put("callType",callType);
            }

            if(!callDetailsJson.isNull("callerName")) {
                String callerName = callDetailsJson.getString("callerName");
                content.put("callerName",callerName);
            }

            if(!callDetailsJson.isNull("urep")) {
                String urep = callDetailsJson.getString("urep");
                content.put("urep",urep);
            }

            if(!callDetailsJson.isNull("ucat")) {
                String ucat = callDetailsJson.getString("ucat");
                content.put("ucat",ucat);
            }

            if(!callDetailsJson.isNull("entName")) {
                String entName = callDetailsJson.getString("entName");
                content.put("entName",entName);
            }

            if(!callDetailsJson.isNull("enterpriseId")) {
                String enterpriseId = callDetailsJson.getString("enterpriseId");
                content.put("enterpriseId",enterpriseId);
            }

            if(!callDetailsJson.isNull("providerId")) {
                String providerId = callDetailsJson.getString("providerId");
                content.put("providerId",providerId);
            }


            if(tracing) Log.d("hs/modules/uscc/als", "addCallerEvent()::: content::: " + content);


            // The event is queued before the snapshot is altered, so the queued copy keeps
            // callResult and origEventTz.
            callerEventPrefs
                    .edit()
                    .putString(String.valueOf(now), content.toString())
                    .commit();

            // This value is in milliseconds, unlike eventTs in seconds; the pruning sort in
            // RecentsComparator orders by this field. The null puts remove callResult and
            // origEventTz from the snapshot.
            content
                    .put("call_event_received", System.currentTimeMillis())
                    .put("callResult", null)
                    .put("origEventTz", null);

            // Each number keeps a single entry, so a later call from the same number replaces its
            // snapshot.
            recentCallersPrefs
                    .edit()
                    .putString(callingTN, content.toString())
                    .commit();

        } catch(JSONException jsone){
            if(tracing) Log.e("hs/modules/uscc/als", "exception in addCallerEvent()::: " + jsone.toString());
        }
    }

    /**
     * Builds the batch body: eventCount is the queue size, and callInfo holds each stored event
     * parsed back into JSON. If any entry fails to parse, the body is returned with eventCount but
     * without callInfo.
     */
    private static String buildCallEventBody2(Context context) {
        Map<String,?> callerEvents = context.getSharedPreferences("caller_events", Context.MODE_PRIVATE).getAll();
        JSONObject content = new JSONObject();
        JSONArray callInfoJsonArray = new JSONArray();

        try{
            content.put("eventCount", callerEvents.size());

            for(Map.Entry<String,?> entry : callerEvents.entrySet()){
                JSONObject callerEventJsonEntry = new JSONObject(entry.getValue().toString());
                callInfoJsonArray.put(callerEventJsonEntry);
            }

            content.put("callInfo", callInfoJsonArray);

            if(tracing) Log.d("hs/modules/uscc/als", "buildCallEventBody()::: content::: " + content);
        } catch(JSONException e) {
            if(tracing) Log.e("hs/modules/uscc/als", "exception in buildCallEventBody()::: " + e.toString());
        }

        return content.toString();
    }

    /**
     * Builds the feedback JSON; the report category comes from reportType, while type is always
     * "Feedback" and clientVersion always 0.
     */
    private static String buildReportMdnBody2(String deviceMdn, String suspectedMdn, long timestamp, String reportType, String comments) {
        JSONObject content = new JSONObject();
        try{
            content.put("reporter", deviceMdn)
                    .put("reported", suspectedMdn)
                    .put("type", "Feedback")
                    .put("category", reportType)
                    .put("timestamp", timestamp)
                    .put("clientVersion", 0);

            // Empty or null comments leave the key out entirely.
            if(!TextUtils.isEmpty(comments))
                content.put("comments", comments);

        } catch(JSONException jsone) {
            if(tracing) Log.e("hs/modules/uscc/als", "exception in buildReportMdnBody()::: " + jsone.toString());
        }

        return content.toString();
    }

    /**
     * Keeps at most caller_event_logging_max_queue entries in "recent_callers", removing the
     * oldest by call_event_received. If any entry lacks callingTN, the JSONException stops the
     * prune before anything is removed.
     */
    private static void pruneRecentCallers2(Context context) {
        try{
            SharedPreferences recentCallersPrefs = context.getSharedPreferences("recent_callers",Context.MODE_PRIVATE);
            ArrayList<JSONObject> recentCallers = new ArrayList<>();
            Map<String,?> recids = recentCallersPrefs.getAll();

            if(!recids.isEmpty()){
                for(Map.Entry<String,?> idEntry : recids.entrySet()){
                    JSONObject nextId = new JSONObject((String) idEntry.getValue());
                    // The value is unused; the call only makes entries without callingTN throw
                    // here, before any removal.
                    nextId.getString("callingTN");
                    recentCallers.add(nextId);
                }
            }

            if(tracing) Log.d("hs/modules/uscc/als", "pruneRecentCallers()::: Recents count: " + recentCallers.size());

            int maxQueue = context
                    .getSharedPreferences("pp.prefs", Context.MODE_PRIVATE)
                    .getInt("caller_event_logging_max_queue", 1000);
            ArrayList<String> removeKeys = new ArrayList<>();

            // The sort is newest first, so the entries past index maxQueue - 1 are the oldest.
            // Entries missing call_event_received compare as equal to everything.
            if(recentCallers.size() > 1)
                Collections.sort(recentCallers, new RecentsComparator("call_event_received"));

            // With maxQueue 1000 and 1003 entries, indices 1000 to 1002 are removed, which are the
            // three oldest.
            if(recentCallers.size() > maxQueue){
                for(int i=0; i<recentCallers.size(); i++){
                    if(i >= maxQueue)
                        removeKeys.add(recentCallers.get(i).getString("callingTN"));
                }
            }

            if(tracing) Log.d("hs/modules/uscc/als", "pruneRecentCallers()::: Remove count: " + removeKeys.size());

            SharedPreferences.Editor editor = recentCallersPrefs.edit();

            for(String nextKey : removeKeys)
                editor.remove(nextKey);

            editor.commit();

        } catch(JSONException jsone) {
            if(tracing) Log.e("hs/modules/uscc/als", "exception in pruneRecentCallers()::: " + jsone.toString());
        }
    }


    /**
     * Sends the queued events in one POST and returns true only on HTTP 200 or 201. Any other
     * status or exception returns false and leaves the queue intact for a later attempt.
     */
    public static boolean reportCallerEvent2(Context context) {
        HttpURLConnection call_action_conn = null;
        boolean success = false;
        SharedPreferences callerEventPrefs = context.getSharedPreferences("caller_events", Context.MODE_PRIVATE);
        SharedPreferences ppPrefs = context.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);

        UsccModule.setupEventLogging2();

        int maxQueue = ppPrefs.getInt("caller_event_logging_max_queue", 1000);
        // The interval is in seconds; the default 86400 is one day.
        int interval = ppPrefs.getInt("caller_event_logging_interval", 86400);

        if(tracing) Log.d("hs/modules/uscc/als", "reportCallerEvent()::: Max queue = " + maxQueue +
         " and interval = " + interval);

        String call_action_url = ppPrefs.getString("als_call_action_url",
                UsccModule.alsCallActionUrl);

        if(tracing) Log.d("hs/modules/uscc/als", "reportCallerEvent()::: ALS call action url = " + call_action_url);

        // A stored value of 1 means no send time has ever been scheduled.
        long nextLogging = ppPrefs.getLong("caller_event_next_logging", 1);

        // Either condition triggers a send: the scheduled time has passed, or the queue has
        // reached maxQueue events.
        if(System.currentTimeMillis() > nextLogging || callerEventPrefs.getAll().size() >= maxQueue){

            // The next send time is moved forward before sending. A failed send is therefore not
            // retried until the next interval passes or the queue fills. An interval of 86400
            // gives now + 86,400,000 ms.
            ppPrefs
                    .edit()
                    .putLong("caller_event_next_logging", System.currentTimeMillis() + (interval * 1000L))
                    .commit();

            // On the first pass nextLogging is still 1, so that call only schedules and sends
            // nothing. An empty queue or an empty URL also skips the send.
            if(!callerEventPrefs.getAll().isEmpty() && !TextUtils.isEmpty(call_action_url) && nextLogging != 1) {
                try {
                    // service_headers is a JSON object string of header names to values; the
                    // UsccModule default is used when none is stored.
                    String service_headers = ppPrefs.getString("service_headers", "");
                    if (TextUtils.isEmpty(service_headers))
                        service_headers = UsccModule.getNameServiceHeaders();
                    URL url = new URL(call_action_url);
                    call_action_conn = (HttpURLConnection) url.openConnection();
                    // Json header
                    call_action_conn.setRequestProperty("Content-type", "application/json; charset=UTF-8");
                    call_action_conn.setDoOutput(true);
                    call_action_conn.setDoInput(true);
                    call_action_conn.setRequestMethod("POST");
                    call_action_conn.setInstanceFollowRedirects(false);

                    // A malformed header JSON throws here, and the catch below ends the attempt
                    // before anything is sent.
                    setRequestHeaders(call_action_conn, service_headers);

                    String requestBody = buildCallEventBody2(context);

                    // Dynamic Json body
                    if(tracing) Log.d("hs/modules/uscc/als", "reportCallerEvent()::: " + "request body=" + requestBody);
                    OutputStream bodyStream = call_action_conn.getOutputStream();
                    bodyStream.write(requestBody.getBytes(StandardCharsets.UTF_8));
                    bodyStream.close();

                    int responseCode = call_action_conn.getResponseCode();
                    if(tracing) Log.d("hs/modules/uscc/als", "reportCallerEvent()::: " + "returned responseCode=" + responseCode);

                    if(responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        if(tracing) Log.d("hs/modules/uscc/als", "reportCallerEvent()::: response= " + call_action_conn.getResponseMessage());
                    }

                    // Only an accepted batch clears the queue, so events added after the body was
                    // built but before this clear are lost with it.
                    if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                        success = true;
                        callerEventPrefs
                                .edit()
                                .clear()
                                .commit();

                        // Recent callers are trimmed only after a successful send.
                        pruneRecentCallers2(context);
                    }
                } catch (Exception e) {
                    if(tracing) Log.d("hs/modules/uscc/als", "exception in reportCallerEvent()::: " + e.toString());
                } finally {
                    if(call_action_conn != null)
                        call_action_conn.disconnect();
                }
            }
        }

        return success;
    }

    /**
     * Posts one feedback report about suspectedMdn and returns true only on HTTP 200 or 201.
     * Nothing is sent when this device's MDN is unavailable, and any exception yields false.
     */
    public static boolean reportMdn2(Context context, String suspectedMdn, long callTimestamp, String uiType, String feedbackType, String comments) {
        HttpURLConnection conn = null;
        boolean reported = false;
        try {
            String deviceMdn = PhoneUtils.getMDN(context);
            SharedPreferences ppPrefs = context.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);

            if(!TextUtils.isEmpty(deviceMdn)){
                // The stored or default URL is a format string that receives suspectedMdn, and the
                // UI source is added as the actnSrc query parameter.
                String mdnStr = String.format(ppPrefs.getString("als_url", UsccModule.alsUrl), suspectedMdn) + "?actnSrc=" + uiType;
                if(tracing) Log.d("hs/modules/uscc/als", "reportMdn()::: ALS url=" + mdnStr);

                String service_headers = context.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).getString("service_headers", "");
                if (TextUtils.isEmpty(service_headers))
                    service_headers = UsccModule.getNameServiceHeaders();

                conn = (HttpURLConnection) new URL(mdnStr).openConnection();
                // Json header
                conn.setRequestProperty("Content-type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setInstanceFollowRedirects(false);

                setRequestHeaders(conn, service_headers);

                String requestBody = buildReportMdnBody2(deviceMdn, suspectedMdn, callTimestamp, feedbackType, comments);

                // Dynamic Json body
                if(tracing) Log.d("hs/modules/uscc/als", "reportMdn()::: request body=" + requestBody);
                OutputStream bodyStream = conn.getOutputStream();
                bodyStream.write(requestBody.getBytes(StandardCharsets.UTF_8));
                bodyStream.close();


                int responseCode = conn.getResponseCode();
                if(tracing) Log.d("hs/modules/uscc/als", "reportMdn()::: returned responseCode=" + responseCode);
                // Only response codes 200 and 201 count as reported.
                if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    reported = true;
                }
            } else {
                if(tracing) Log.d("hs/modules/uscc/als", "reportMdn()::: don't have device mdn, skip reporting");
            }
        } catch(Exception e) {
            if(tracing) Log.d("hs/modules/uscc/als", "exception in reportMdn()::: " + e.toString());
        } finally {
            if (conn != null)
                conn.disconnect();
        }

        return reported;
    }

    /**
     * Each report method below is a thin wrapper that fixes the feedback category and comments
     * passed to reportMdn2.
     */
    public static boolean reportBlock(Context context, String suspectedMdn, long callTimestamp, String uiType, String reportComments) {
        return reportMdn2(context, suspectedMdn, callTimestamp, uiType, "block", reportComments);
    }


    public static boolean reportNotSpam(Context context, String suspectedMdn, long callTimestamp, String uiType) {
        return reportMdn2(context, suspectedMdn, callTimestamp, uiType, "not-spam","");
    }

    public static boolean reportUnblock(Context context, String suspectedMdn, long callTimestamp, String uiType) {
        return reportMdn2(context, suspectedMdn, callTimestamp, uiType, "unblock","");
    }

    /**
     * The caller's undoType becomes the category, and the comments are always "Undo".
     */
    public static boolean reportUndo(Context context, String suspectedMdn, long callTimestamp, String uiType, String undoType) {
        return reportMdn2(context, suspectedMdn, callTimestamp, uiType, undoType, "Undo");
    }


    /**
     * Copies each key of the JSON object string headerMap onto conn as a request header. A value
     * replaces any earlier header of the same name, such as the Content-type set by the callers.
     */
    private static void setRequestHeaders(HttpURLConnection conn, String headerMap) throws JSONException {
        JSONObject headerMapJson = new JSONObject(headerMap);

        Iterator<String> keys = headerMapJson.keys();
        while (keys.hasNext()) {
            String headerKey = keys.next();
            String headerVal = headerMapJson.getString(headerKey);

            if (conn != null) {

                    // Strips CR and LF so a value cannot add extra header lines.
                    headerVal = headerVal.replaceAll("[\n\r]", "");
                    if(tracing) Log.d("hs/modules/uscc/als", "setErasHeaders()::: add header " + headerKey);

                    conn.setRequestProperty(headerKey, headerVal);

            }
        }
    }
}

/*
 * Decodes push payload bundles forwarded by the messaging listener and hands their contents to
 * UsccModule. It first stores two values from the bundle: the trial-available flag and the
 * neighborhood id. Next it parses "objectList" as a JSON array. For arrays with more than one
 * element, an extra pass sets snackbar text, and then every element is sent to an ingest call
 * chosen by its type. After that a single-entity type named by the bundle's own
 * "com.talmelix.ecid.Msgtype" is handled from string values in the bundle. Any exception inside
 * the try stops the rest of the processing and is only logged under tracing.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.talmelix.hs.client.core.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles push notification payloads forwarded by the messaging listener.
 */
public class UsccNotificationService extends JobIntentService {
    /**
     * The unique job identifier for this service.
     */
    private static final int SERVICE_JOB_ID = 101002;


    /**
     * Every enqueueWork call for this class uses this one fixed job id.
     */
    private static final String TAG = "hs/uscc/notifyservice";
    private static final boolean tracing    = Constants.TRACING;

    /**
     * Convenience method for enqueueing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work)
    {
        // Delegates to JobIntentService with this class and the fixed id, which queues the intent
        // for onHandleWork.
        enqueueWork(context, UsccNotificationService.class, SERVICE_JOB_ID, work);
    }


    @Override
    public void onCreate() {
        if(tracing)
            Log.i(TAG, "entering onCreate");
        super.onCreate();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if(tracing)
            Log.i(TAG, "entering onHandleIntent - " + intent);

        Bundle pMsgBundle = intent.getExtras();

        if(tracing) {
            Log.i(TAG, "intent extras have keys:");
            for (String key : pMsgBundle.keySet()) {
                // getCharSequence reads each extra as text only so it can be logged.
                Log.i(TAG, key + "-->" + pMsgBundle.getCharSequence(key));
            }
        }
        String pushNotificationType = pMsgBundle.getString("com.talmelix.ecid.Msgtype");
        String objectList = pMsgBundle.getString("objectList");
        String operationStatus = pMsgBundle.getString("operationStatus");
        String trialAvailable = pMsgBundle.getString("trialAvailable");

        // If push notification contains data for trial available dialog status, go ahead and store it.
        if (!TextUtils.isEmpty(trialAvailable))
        {
            // This runs before the try block, so the flag is stored even when later parsing fails.
            AuthUtils.setTrialAvailable(this, trialAvailable);
        }

        // Cache the neighborhood spoof id when the push carries one.
        if(pMsgBundle.keySet().contains("neighborhoodGuid"))
        {
            // The key's presence decides this, not whether its value is empty.
            UsccModule.cacheNeighborSpoof(this, pMsgBundle.getCharSequence("neighborhoodGuid").toString());
        }

        if(tracing) {
            Log.i(TAG, String.format("Pushed notification type: %s", pushNotificationType));
            if(objectList != null)
                Log.i(TAG, String.format("  Found an object list!"));
            if(operationStatus != null)
                Log.i(TAG, String.format("   Operation Status: %s", operationStatus));
        }

        try {
            // This branch only logs and does not return; with both values null, each later branch
            // is skipped anyway.
            if ((pushNotificationType == null) &&
                    (objectList == null)) {
                // there is no push notification data available (no type nor list)
                if(tracing)
                    Log.i(TAG, "Unable to process unknown/missing push message type, discarding...");
            }

            // If opstatus is missing treat as OK.
            int opStatus = 0;
            // A missing or empty status stays 0 and "200" becomes 200; non-numeric text throws
            // NumberFormatException, which the catch below handles, skipping all further
            // processing.
            if(!TextUtils.isEmpty(operationStatus))
                opStatus = Integer.parseInt(operationStatus);

            // handle a list of objects
            if(objectList != null)
            {
                if(tracing)
                    Log.i(TAG, "Processing notification object list");
                JSONArray array = new JSONArray(objectList);

                // With more than one element, show the first snackbar message up front.
                if(array.length() > 1)
                {
                    for(int i=0;i<array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        String type = obj.optString("com.talmelix.ecid.Msgtype");

                        if(type.equals("MESSAGES"))
                        {
                            JSONObject msgInner = obj.optJSONObject("com.talmelix.usccecid.Messages");

                            if (msgInner != null)
                            {
                                JSONArray messages = msgInner.optJSONArray("messages");

                                if (messages != null)
                                {
                                    if (messages.length() > 0)
                                    {
                                        String messageType = messages.optJSONObject(0).optString("type", "");
                                        String contentString = messages.optJSONObject(0).optString("text", "");
                                        if (!TextUtils.isEmpty(messageType))
                                        {
                                            // We found text to display to the user as is.
                                            if (messageType.equalsIgnoreCase("SNACKBAR") && !TextUtils.isEmpty(contentString))
                                            {
                                                UsccModule.setSnackbarText(this, contentString);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The main pass handles elements in array order, so ingest calls happen in the
                // order the server listed them.
                for(int i=0;i<array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    if(tracing)
                        Log.i(TAG, "  processing list element("+i+") :" + obj.toString());

                    String type = obj.optString("com.talmelix.ecid.Msgtype");
                    if(tracing)
                        Log.i(TAG, "    list element type is "+type);

                    // Lookup and blocked entities are skipped.
                    if (type != null && type.equals("LOOKUP")) {
                        continue;
                    }
                    if (type != null && type.equals("BLOCKED")) {
                        continue;
                    }

                    // Account and license objects are ingested as parsed JSON with the flag false
                    // and the status parsed above.
                    if (type.equals("ACCOUNT"))
                    {
                        JSONObject msgInner = obj.optJSONObject("com.talmelix.ecid.Account");
                        if (msgInner != null)
                        {
                            UsccModule.ingestObject(msgInner, false, opStatus);
                        }
                    }
                    else if (type.equals("GRANTEDLICENSES"))
                    {
                        JSONObject msgInner = obj.optJSONObject("com.talmelix.usccecid.GrantedLicenses");
                        if (msgInner != null)
                        {
                            UsccModule.ingestObject(msgInner, false, opStatus);
                        }
                    }
                    else if (type.equals("MESSAGES"))
                    {
                        JSONObject msgInner = obj.optJSONObject("com.talmelix.usccecid.Messages");
                        if (msgInner != null)
                        {
                            // Unlike the snackbar pass, this uses getJSONArray, which throws when
                            // "messages" is missing, and that ends processing through the catch.
                            JSONArray messages = msgInner.getJSONArray("messages");
                            if (messages != null) {
                                JSONObject message = null;
                                // process all messages
                                while ((message = (JSONObject) messages.remove(0)) != null) {
                                    UsccModule.ingestObject(message, true, 200);
                                }
                            }
                        }
                    }
                    else if (type.equals("CALLDETAILS"))
                    {
                        JSONObject msgInner = obj.optJSONObject("com.talmelix.ecid.CallDetails");
                        if (msgInner != null)
                        {
                            // Call details go to the module as a JSON string, with this service as
                            // the context.
                            UsccModule.ingestCallDetails2(this, msgInner.toString());
                        }
                    }
                    else
                    {
                        if(tracing)
                            Log.i(TAG,"Ingesting unrecognized array element object type: " + type);
                    }
                }
            }

            // If we have an inner object type to handle (non-array push) check it
            if(pushNotificationType != null) {
                if(tracing)
                    Log.d(TAG, "handling a single entity notification");
                if (pushNotificationType.equals("LOOKUP")) {
                    // Lookup results are discarded.
                }
                else if (pushNotificationType.equals("BLOCKED")) {
                    // Blocked notifications are discarded.
                }
                else if(pushNotificationType.equals("ACCOUNT"))
                {
                    String inner = pMsgBundle.getString("com.talmelix.ecid.Account");
                    if(inner != null) {
                        // Single-entity payloads arrive as JSON strings in the bundle, so
                        // ingestJson parses them rather than receiving a parsed object.
                        UsccModule.ingestJson(inner, false,opStatus);
                    }
                }
                else if(pushNotificationType.equals("GRANTEDLICENSES"))
                {
                    String inner = pMsgBundle.getString("com.talmelix.usccecid.GrantedLicenses");
                    if(inner != null) {
                        UsccModule.ingestJson(inner, false,opStatus);
                    }
                }
                else if(pushNotificationType.equals("MESSAGES"))
                {
                    String inner = pMsgBundle.getString("com.talmelix.usccecid.Messages");
                    if(inner != null) {
                        // Unlike the list path, single messages pass on the parsed operationStatus
                        // instead of a fixed 200.
                        UsccModule.ingestJson(inner, true,opStatus);
                    }
                }
                else if(pushNotificationType.equals("CALLDETAILS"))
                {
                    String inner = pMsgBundle.getString("com.talmelix.ecid.CallDetails");
                    if(inner != null) {
                        UsccModule.ingestCallDetails2(this, inner);
                    }
                }
                else
                {
                    if(tracing)
                        Log.i(TAG,"Ingesting unrecognized push content type: "+pushNotificationType);
                }
            }
        }
        catch (Exception ex)
        {
            // Errors are swallowed here, so the work item still counts as complete; elements after
            // the failing one, and the single-entity step, are skipped.
            if(tracing)
                Log.d(TAG,"An exception occurred processing push notification: "+ex);
        }
        finally {
            if(tracing)
                Log.d(TAG, "Completed service @ " + SystemClock.elapsedRealtime());
        }

    }
}

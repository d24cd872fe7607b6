/*
 * Receives Firebase Cloud Messaging callbacks for this module. A data message whose sender does
 * not start with "/topics/" has every data entry copied into a Bundle, plus the sender under
 * "from". The Bundle goes out in a "com.uscc.ecid.fcm.RECEIVED" intent enqueued to
 * UsccNotificationService. Refreshed tokens are handed to UsccModule.onFcmTokenReceived.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talmelix.hs.client.core.Constants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Set;

public class UsccMessagingListenerService extends FirebaseMessagingService
{
    private static final String TAG = "hs/modules/uscc/UsccMessagingListenerService";
    private static final boolean tracing = Constants.TRACING;

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        if (message == null)
        {
            if (tracing)
                Log.d(TAG, "onMessageReceived()::: RemoteMessage is null");
            return;
        }
        String from = message.getFrom();
        // The map is a raw type, so the loop below reads each entry as a String key and value.
        Map data = message.getData();

        if (data == null)
        {
            if (tracing)
                Log.d(TAG, "onMessageReceived()::: RemoteMessage is null");
            return;
        }

        if (tracing)
            Log.d(TAG, "onMessageReceived()::: from="+from+" data="+data.toString());

        // Topic messages are ignored.
        if (!from.startsWith("/topics/"))
        {
            // Copy the data to parcel bundle and pass it to the change handler.
            Intent ecidIntent = new Intent("com.uscc.ecid.fcm.RECEIVED");
            Bundle b = new Bundle();
            Set<Map.Entry<String,String>> set = data.entrySet();
            for (Map.Entry<String,String> item : set)
                b.putString(item.getKey(), item.getValue());
            // "from" is written after the data entries, so it replaces any data key that is also
            // named "from".
            b.putString("from", from);

            ecidIntent.putExtras(b);
            UsccNotificationService.enqueueWork(getApplicationContext(), ecidIntent);
        }


    }

    @Override
    public void onNewToken(String token)
    {
        if (tracing)
            Log.d(TAG, "onNewToken()::: Got refreshed token");
        // Each new token goes straight to the module, with no check here.
        UsccModule.onFcmTokenReceived(token);
    }
}

/*
 * Turns taps, action buttons and dismissals of this app's notifications into script runs.
 * onStartCommand first puts the service in the foreground with the shared placeholder notification
 * from NotifyForeground, then handleIntent picks one handler from the intent extras. Each handler
 * gathers a script URL and an argument array and ends in launchService, which hands the work to
 * ShellService through JobIntentDispatcher. The service stops itself after every start, so no
 * state carries over between intents.
 */
package com.talmelix.hs.client.backend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;

/**
 *
 *  Service handling notification taps, notification actions and
 *  notification deletions by launching the associated script.
 *
 */
public final class NotificationService extends Service
{
    private static final boolean tracing = Constants.TRACING;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Service self = this;

        // Id 101 is the same value NotifyForeground.moveToForeground passes to startForeground.
        int kid = 101;
        Notification notification = NotifyForeground.ForegroundNotification.getInstance(self).getNotification();
        // Called before any work, because a service launched through startForegroundService must
        // enter the foreground promptly or Android stops it with an error.
        startForeground( kid, notification);

        handleIntent(intent);
        // The intent is already fully handled above, so the service can stop at once.
        // START_NOT_STICKY keeps Android from recreating it with a null intent after it is killed.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    private void handleIntent(final Intent intent)
    {
        if (intent == null)
            return;

        Bundle extras = intent.getExtras();
        if (extras == null) {
            if (tracing) Log.e("hs/nsvc", "No notification extras, returning.");
            return;
        }
        // Order matters here. Action intents can also carry the notification id key that
        // handleNotify reads, so the action key is tested first and a button press is never taken
        // for a plain tap. An intent with none of the three keys is dropped.
        if (extras.containsKey("com.uscc.ecid.sn.actionargs"))
            handleAction(intent, extras);
        else if (extras.containsKey("com.uscc.ecid.sn.delete"))
            handleDelete(intent, extras);
        else if (extras.containsKey("com.uscc.ecid.sn.notify#"))
            handleNotify(intent, extras);
    }

    private void handleDelete(final Intent intent, final Bundle extras)
    {
        if (intent == null || extras == null)
            return;

        // There are five slots: the notification id as text, then the title, text, big text and
        // subtext. Each slot stays an empty string when its key is absent.
        String [] args = { Integer.toString(extras.getInt("com.uscc.ecid.sn.delete")),
                "", "", "", "" };

        if (extras.containsKey("com.uscc.ecid.sn.deletettl"))
            args[1] = extras.getString("com.uscc.ecid.sn.deletettl");
        if (extras.containsKey("com.uscc.ecid.sn.deletetxt"))
            args[2] = extras.getString("com.uscc.ecid.sn.deletetxt");
        if (extras.containsKey("com.uscc.ecid.sn.deletebig"))
            args[3] = extras.getString("com.uscc.ecid.sn.deletebig");
        if (extras.containsKey("com.uscc.ecid.sn.deletesub"))
            args[4] = extras.getString("com.uscc.ecid.sn.deletesub");

        // Passing -1 means launchService never cancels a notification on this path.
        runScript(intent, -1, args);
    }

    private void handleNotify(final Intent intent, final Bundle extras)
    {
        if (intent == null || extras == null)
            return;

        int notifyId = extras.getInt("com.uscc.ecid.sn.notify#");

        String url, handle = extras.getString("com.uscc.ecid.sn.notify.handle");
        String [] args;

        if (handle != null) {
            ScheduledNotification notification =
                    ShellService.getNotificationObject(handle);

            // The handle is no longer registered, so the tapped notification is cancelled and no
            // script runs.
            if (notification == null) {
                // No scheduled notification for this handle.
                NotificationManager mgr = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                mgr.cancel(notifyId);
                return;
            }
            // Both fields are read under the object's lock so that the URL and the arguments come
            // from the same update.
            synchronized (notification) {
                url = notification.mNotifyUrl;
                args = notification.mScriptArgs;
                notifyId = -1; // Don't remove notification if we were launched from it.
            }
        } else {
            url = ShellApplication.getTargetUrl(extras);
            args = intent.getStringArrayExtra("com.uscc.ecid.sn.args");
        }

        launchService(url, false, notifyId, args);
    }

    private void handleAction(final Intent intent, final Bundle extras)
    {
        if (intent == null || extras == null)
            return;

        // Defaults to -1 when the action carries no notification id, which launchService treats as
        // nothing to cancel.
        int notifyId = extras.getInt("com.uscc.ecid.sn.notify#", -1);
        String [] args = extras.getStringArray("com.uscc.ecid.sn.actionargs");
        if (args == null) {
            if (tracing) Log.e("hs/nsvc", "Action ignored. No notification action arguments provided.");
            return;
        }
        // Fewer than four arguments are rejected, because args[3] is read by the trace below.
        if (args.length < 4) {
            if (tracing) Log.e("hs/nsvc", "Action ignored. Insufficient number of " +
                    "notification action arguments: " + args.length);
            return;
        }
        if (tracing) Log.d("hs/nsvc", "Received notification action: " + args[3]);

        runScript(intent, notifyId, args);
    }

    private void runScript(final Intent intent, int notifyId, String [] args)
    {
        if (intent == null) {
            if (tracing) Log.e("hs/nsvc", "Null script intent! Returning.");
            return;
        }
        String url = intent.getDataString();
        if (TextUtils.isEmpty(url)) {
            if (tracing) Log.e("hs/nsvc", "Null or empty intent url! Returning.");
            return;
        }
        // Intent script URLs are formatted like this: URL@name.
        int i = url.lastIndexOf("@");
        if (i != -1) {
            String script = url.substring(0, i);
            if (!TextUtils.isEmpty(script))
                launchService(script, false, notifyId, args);
        } else {
            if (tracing) Log.e("hs/nsvc", "Bad Intent Script URL - not launched: " + url);
        }
    }

    /**
     * Every caller here passes externalSafe as false. An empty URL launches nothing but still
     * cancels notifyId unless it is -1. Otherwise the URL, flag, id and optional arguments travel
     * as extras to ShellService, which is queued through JobIntentDispatcher instead of being
     * started directly.
     */
    private void launchService(String url, boolean externalSafe, int notifyId, String[] args) {
        if (TextUtils.isEmpty(url)) {
            if (notifyId != -1) {
                NotificationManager mgr = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                mgr.cancel(notifyId);
            }
            return;
        }

        Intent launch = new Intent(this, ShellService.class);
        launch.putExtra("com.uscc.ecid.service", 4);
        launch.putExtra("com.uscc.ecid.URL", url);
        launch.putExtra("com.uscc.ecid.taint?", externalSafe);
        launch.putExtra("com.uscc.ecid.sn.notify#", notifyId);
        if (args != null)
            launch.putExtra("com.uscc.ecid.argv[]", args);

        JobIntentDispatcher.startJobIntentService( this, launch );
    }
}

/*
 * Helps services start and run under Android's limits on background services. startService tries a
 * JobIntentDispatcher enqueue first, then a plain start. When the plain start throws
 * IllegalStateException, it marks the intent with the run-in-foreground extra and calls
 * startForegroundService. On the service side, notifyForeground reads that extra and calls
 * startForeground with the one shared notification from ForegroundNotification, and release leaves
 * the foreground again. ForegroundController is how those calls record the foreground state on the
 * service.
 */
package com.talmelix.hs.client.backend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.util.TraceLog;

public class NotifyForeground {

    /**
     * Lets a service remember whether it is in the foreground, so that release only calls
     * stopForeground after a matching move.
     */
    public static interface ForegroundController {
        void setForegroundState(boolean state);
        boolean isForeground();
    }

    public static void notifyForeground(Service service, Intent intent) {
        if( intent == null ) {
            TraceLog.warn("hs/notfg", "Null intent. Treat as run-in-foreground false");
            return;

        } else {
            // A missing extra counts as false, so an intent started by any path other than step
            // (4) of startService leaves the service in the background.
            boolean runFg = intent.getBooleanExtra("com.uscc.ecid.run-in-foreground", false);
            if( runFg ) {
                TraceLog.info("hs/notfg","Move service from BG to FG");
                moveToForeground(service);
            }
        }
    }

    private static void moveToForeground(Service service) {
        if( service instanceof ForegroundController) {
            ForegroundController fgc = (ForegroundController) service;
            fgc.setForegroundState(true);
        } else {
            TraceLog.recordError("hs/notfg", "Class does not implement NFInterface");
        }
        // This runs even when the service lacks ForegroundController. Such a service still enters
        // the foreground, but release will later skip stopForeground for it.
        service.startForeground(101, ForegroundNotification.getInstance(service).getNotification());
    }

    public static void release(Service self) {
        if( self instanceof ForegroundController) {
            ForegroundController fgc = (ForegroundController) self;

            // Acts only after a recorded move to the foreground; otherwise release does nothing.
            if( fgc.isForeground() ) {
                // Clear the state
                fgc.setForegroundState( false );
                TraceLog.info("hs/notfg", "Clear FG state. Back to BG");

                boolean stopNotification = true;
                // Passing true also removes the foreground notification.
                self.stopForeground(stopNotification );
            }
        }
        else {
            TraceLog.recordError("hs/notfg", "Class does not implement interface");
        }
    }

    public static boolean startService(Context context, Intent intent) {

        if( intent == null ) {
            TraceLog.warn("hs/notfg", "Null intent to startService: Ignoring with a failure");
            return false;

        } else {
            // (2) If the service is a JobIntentService, enqueue.
            JobIntentDispatcher jID = new JobIntentDispatcher(context, intent);
            // Returns from here whenever the target is a JobIntentService, with the enqueue
            // result. Only other services reach the plain start below.
            if (jID.isJobIntentService() ){
                if (jID.enqueue()) {
                    TraceLog.info("hs/notfg", "startJobIntentService successful");
                    return true;
                } else {
                    TraceLog.recordError("hs/notfg", "JIS Failure. Job not run");
                    return false;
                }
            } else {
                TraceLog.warn( "hs/notfg", "Service not configured as JobIntentService");
            }

            // (3) Normal start of a service.
            try {
                ComponentName component = context.startService(intent);
                // startService returns null when the service cannot be found, which is reported as
                // a failure.
                boolean success = (component != null);
                TraceLog.info("hs/notfg", "startService " + (success? "successful" : "failed"));
                return success;

            } catch (IllegalStateException ise) {
                // Android 8 and later throws this when a background app starts a service. Instead
                // of returning, the code falls through to the foreground start.
                TraceLog.info("hs/notfg", "startService exception: startForegroundService: " + ise);

            } catch( Throwable t) {
                TraceLog.recordException("hs/notfg", "startService failed", t);
                return false;
            }

            // (4) Normal start failed. Start the service with the
            // run-in-foreground flag set to true.
            try {
                // Service to be moved to foreground
                intent.putExtra("com.uscc.ecid.run-in-foreground", true);
                // The service must now call startForeground soon after it starts; notifyForeground
                // does this when it sees the extra set just above.
                ComponentName component = context.startForegroundService(intent);
                boolean success = (component != null);
                TraceLog.info("hs/notfg", "startService moved to foreground: " + (success? "successful" : "failed"));
                return success;

            } catch( Throwable t) {
                TraceLog.recordException("hs/notfg", "startService failed to startForegroundService", t);
                return false;
            }
        }
    }

    /**
     * Lazy holder of one notification shared by every foreground start. The first context passed
     * builds it, and later contexts are ignored.
     */
    public static class ForegroundNotification {
        public Notification notification;
        public static ForegroundNotification instance;

        private ForegroundNotification(Context context) {
            // Need channel ID to build the notification

            String notificationChannelId = "primary";
            // The channel must exist before the builder can target its id, so it is created first.
            NotificationChannel notificationChannel = new NotificationChannel(
                    notificationChannelId, "default", NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel( notificationChannel );
            notification = new Notification.Builder(context, notificationChannelId)
                    .setContentTitle("Starting...")
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setAutoCancel(true)
                    .build();
        }

        public static ForegroundNotification getInstance(final Context context) {
            if (instance == null) {
                TraceLog.info("hs/notfg", "Really building the notification now");
                instance = new ForegroundNotification( context );
            }
            return instance;
        }

        public Notification getNotification() {
            return notification;
        }
    };
}

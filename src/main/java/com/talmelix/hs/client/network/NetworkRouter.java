/*
 * Tracks whether the mobile, Wi-Fi and any network paths are connected, tells registered listeners
 * of changes, and holds WhenConnected work until its path comes up. Connectivity broadcasts and
 * CellularRequester both start NetworkRoutingService with a network-update request. The service
 * recomputes each path from Wi-Fi state and HipriManager.updateHipri, connecting a path at once. A
 * path is disconnected only through a delayed alarm, which is cancelled if the path returns first.
 * The single router is created lazily from the application context, and each PathState guards its
 * listeners, queue and pending alarm with its own lock.
 */
package com.talmelix.hs.client.network;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.JobIntentService;

import com.talmelix.hs.client.backend.JobIntentDispatcher;
import com.talmelix.hs.client.backend.ShellService;
import com.talmelix.hs.client.core.AlarmHandler;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.utils.PhoneUtils;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedList;

import static app.util.TraceLog.logInfoIf;
import static app.util.TraceLog.recordError;
import static app.util.TraceLog.recordException;
import static app.util.TraceLog.warnIf;

public final class NetworkRouter {
    /**
     * LOCAL_PATH has no PathState, so it must not be passed to registerListener or
     * unregisterListener, which index the paths array directly.
     */
    public static final int LOCAL_PATH = -1;
    public static final int MOBILE_PATH =  0;
    public static final int ANY_PATH    =  1;
    public static final int WIFI_PATH   =  2;

    public static final String getPathName(final int pathId) {
        switch (pathId) {
        case MOBILE_PATH: return "mobile";
        case WIFI_PATH: return "wifi";
        case ANY_PATH: return "any";
        case LOCAL_PATH: return "local";

        default:
            return "UNKNOWN";
        }
    }

    private static final boolean tracing = Constants.NETWORK_TRACING;

    /**
     * Counts only the paths that have a PathState, ids 0 to 2; LOCAL_PATH is outside the array.
     */
    public static final int NUM_PATHS = 3;

    /**
     * addListener calls the listener at once with the path's current state and again on each
     * change; the listener is held only weakly.
     */
    public static void registerListener(
        final Context context, final int pathId,
        final ConnectivityChangeListener listener)
    { getRouter().paths[pathId].addListener(context, listener); }

    public static void unregisterListener(
        final int pathId, final ConnectivityChangeListener listener)
    { getRouter().paths[pathId].removeListener(listener); }

    /**
     * LOCAL_PATH has nothing to wait for, so its work runs now, through its runner when
     * alwaysDelayWork is true; other paths go to runOrQueue, which may queue the work.
     */
    public static void runWhenConnected(final Context ctx, final int pathId, final WhenConnected listener)
    {
        if (pathId != LOCAL_PATH) {
            getRouter().paths[pathId].runOrQueue(ctx, listener);
        } else if (listener.alwaysDelayWork()) {
            listener.getRunner().run(ctx, listener);
        } else {
            listener.run(ctx);
        }
    }

    // Add a temporary hipri request for the use of the listener only.

    public static void runWhenConnected(final Context ctx, final int pathId
                                      , final WhenConnected listener, final String msisdnE164)
    {
        // HipriManager.request builds the temporary request for this number and path; the overload
        // below decides whether the listener needs wrapping.
        runWhenConnected(ctx, pathId, listener, HipriManager.request(ctx, msisdnE164, pathId));
    }

    public static void runWhenConnected(final Context ctx, final int pathId
                                      , final WhenConnected listener
                                      , final HipriManager.Request request)
    {
        // NOOP_REQUEST has nothing to cancel, so the listener is passed through unwrapped.
        runWhenConnected(ctx, pathId, (request == HipriManager.NOOP_REQUEST)
                         ? listener
                         : new CancellingWhenConnected(listener, request));
    }

    /**
     * Seeds each path from the current Wi-Fi and mobile NetworkInfo, so listeners registered
     * before the first broadcast see real state. ANY starts connected if either is, and with no
     * ConnectivityManager every path starts disconnected.
     */
    private NetworkRouter(final Context ctx) {
        boolean haveWifi = false, haveMobile = false;

        final ConnectivityManager cnnm = (ConnectivityManager)
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cnnm != null) {
            final NetworkInfo wifiState = HipriManager.getNetworkInfo(cnnm, ConnectivityManager.TYPE_WIFI);
            haveWifi = wifiState != null && wifiState.isConnected();
            final NetworkInfo mobileState = HipriManager.getNetworkInfo(cnnm, ConnectivityManager.TYPE_MOBILE);
            haveMobile = mobileState != null && mobileState.isConnected();
        }

        logInfoIf(tracing, "hs/nwkrt", "STARTUP: have-mobile=" + haveMobile + " have-wifi=" + haveWifi);

        // Cleared for the new router so the first change seen on the boot path may trigger a
        // bootup retry; see onConnectivityChange.
        mBootPathChangeDetected = false;
        paths = new PathState[NUM_PATHS];

        paths[ANY_PATH] = new PathState(ANY_PATH, haveWifi || haveMobile);
        paths[MOBILE_PATH] = new PathState(MOBILE_PATH, haveMobile);
        paths[WIFI_PATH] = new PathState(WIFI_PATH, haveWifi);

        if (tracing) {
            if (cnnm != null) {
                HipriManager.logNetworkInfo(cnnm);
            } else {
                recordError("hs/nwkrt", "ConnectivityManager is null");
            }
        }
    }

    /**
     * Null and unrecognised names both map to ANY_PATH, so a bad name widens the path instead of
     * failing; for example "cell" gives ANY_PATH plus a warning.
     */
    public static int networkPathFromString(final String path) {
        if ((path == null) || path.equals("any")) {
            return ANY_PATH;
        }
        if (path.equals("mobile")) {
            return MOBILE_PATH;
        }
        if (path.equals("wifi")) {
            return WIFI_PATH;
        }
        if (path.equals("local")) {
            return LOCAL_PATH;
        }
        warnIf(tracing, "hs/nwkrt", "Unknown network path: " + path);
        return ANY_PATH;
    }

    /**
     * Cancels a pending delayed disconnect on the mobile path if there is one; otherwise it
     * reports the path connected.
     */
    public void connectMobile(final Context ctx) {
        paths[MOBILE_PATH].cancelAlarmOrConnect(ctx);
    }

    public static final class ConnectivityChangeReceiver
        extends    BroadcastReceiver
    {
        public ConnectivityChangeReceiver()
        {
            // Do nothing
        }

        @Override // BroadcastReceiver
        public void
        onReceive(final Context ctx, final Intent intent)
        {
            // Forwards the broadcast to NetworkRoutingService as a network-update job instead of
            // handling it here; null intents and a missing ConnectivityManager are dropped.
            logInfoIf(tracing, "hs/nwkrt", "Connectivity change: "
                      + (intent == null ? "null Intent" : PhoneUtils.intentDetails(intent)));

            if (intent == null) {
                return;
            }

            final ConnectivityManager cnnm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cnnm == null) {
                return;
            }

            final Intent serviceInvocation = new Intent(ctx, NetworkRoutingService.class);

            serviceInvocation.putExtra(
                "com.uscc.ecid.service", NetworkRoutingService.INT_SERVICE_NETWORK_UPDATE);
            // The broadcast extras ride along under EXTRA_NETWORK_INFO, but updatePathStates
            // re-reads state from ConnectivityManager rather than from them.
            serviceInvocation.putExtra(NetworkRoutingService.EXTRA_NETWORK_INFO, intent.getExtras());

            JobIntentDispatcher.startJobIntentService(ctx, serviceInvocation);
        }
    }

    // This class handles connectivity changes.

    public static final class NetworkRoutingService
        extends
            JobIntentService
    {
        // Constants
        static final int INT_SERVICE_NETWORK_UPDATE              = 1;
        private static final int INT_SERVICE_DISCONNECT_INTERFACE= 2;
        private static final int INT_SERVICE_REQUEST_ALL         = 3;
        private static final int INT_SERVICE_REQUEST_MOBILE      = 4;
        private static final int INT_SERVICE_REQUEST_WIFI        = 5;
        private static final String EXTRA_NETWORK_INFO           = "com.uscc.ecid.network-info";

        public NetworkRoutingService() { super(); }
        static { JobIntentDispatcher.jobIdMap.put(NetworkRoutingService.class, jobId()); }
        /**
         * The static block above puts this id into JobIntentDispatcher.jobIdMap when the class
         * loads.
         */
        public static int jobId() { return 3102; };

        /**
         * Updates the mobile, wifi and any path states from the current connectivity.
         *
         * @param networkInfo
         */
        private void updatePathStates(final Bundle networkInfo) {

            // Each path that is up gets cancelAlarmOrConnect, and each that is down only gets
            // scheduleDisconnect, so a brief drop is absorbed by the delayed alarm. Any Throwable
            // is recorded and swallowed so the job itself does not fail.
            try {
                final NetworkRouter nrtr = getRouter();

                final ConnectivityManager cnnm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo   wifi      = (cnnm != null)
                                              ? HipriManager.getNetworkInfo(cnnm, ConnectivityManager.TYPE_WIFI)
                                              : null;
                final boolean haveWifi        = (wifi != null) && wifi.isConnected();
                // The mobile path counts as up when updateHipri returns true. ANY is up when it
                // or Wi-Fi is.
                final boolean isAppUpdate     = (HipriManager.updateHipri(this));

                final NetworkRouter.PathState mobilePathState = nrtr.paths[MOBILE_PATH];

                if (isAppUpdate) {
                    mobilePathState.cancelAlarmOrConnect(this);

                } else {
                    mobilePathState.scheduleDisconnect(this);
                }

                final NetworkRouter.PathState wifiPathState = nrtr.paths[NetworkRouter.WIFI_PATH];

                if (haveWifi) {
                    wifiPathState.cancelAlarmOrConnect(this);

                } else {
                    wifiPathState.scheduleDisconnect(this);
                }

                final NetworkRouter.PathState anyPathState = nrtr.paths[NetworkRouter.ANY_PATH];

                if (isAppUpdate || haveWifi) {
                    anyPathState.cancelAlarmOrConnect(this);

                } else {
                    anyPathState.scheduleDisconnect(this);
                }
            } catch (final Throwable ex) {
                recordException("hs/nwkrt", "Error: " + ex, ex);
            }
        }

        private void handleDisconnect(final Bundle networkInfo) {
            final NetworkRouter nrtr = getRouter();
            // Reads the path id that scheduleDisconnect stored in the alarm intent; the alarm
            // firing is what finally marks the path down.
            final int pathId = networkInfo.getInt("com.uscc.ecid.network-path");

            nrtr.paths[pathId].onDisconnected(this);
        }

        protected
        @Override
        void onHandleWork(final Intent intent)
        {
            if (intent == null) {
                return;
            }

            logInfoIf(tracing, "hs/nwkrt", "Network service request: "
                                         + PhoneUtils.intentDetails(intent));

            // Extract the service name
            final Bundle b     = intent.getExtras();
            // Every request to this service carries its kind under the same service key; kinds 3
            // to 5 hand off to HipriManager without calling updatePathStates.
            final int service  = b.getInt("com.uscc.ecid.service");

            // Handle the service

            switch (service) {
            case INT_SERVICE_NETWORK_UPDATE:
                updatePathStates(b);
                break;

            case INT_SERVICE_DISCONNECT_INTERFACE:
                handleDisconnect(b);
                break;

            case INT_SERVICE_REQUEST_ALL:
                HipriManager.onHipriTimer(this);
                break;

            case INT_SERVICE_REQUEST_MOBILE:
                HipriManager.updateHipri(this);
                break;

            case INT_SERVICE_REQUEST_WIFI:
                HipriManager.onGracePeriodExpired(this);
                break;

            default:
                recordError("hs/nwkrt", "Unexpected service request: " + service);
            }
        }
    }

    // Singleton instance and initialization

    static NetworkRouter instance = null;

    /**
     * Synchronized so concurrent first calls from the receiver, the service and callers build only
     * one router; it is always built from the application context, not a caller's.
     */
    public synchronized static NetworkRouter getRouter() {
        if (instance == null) {
            instance = new NetworkRouter(ShellApplication.getGlobalAppContext());
        }

        return instance;
    }

    /**
     * Registers a new receiver on each call, so calling twice delivers each broadcast twice.
     */
    public static final void listenForConnectivityChanges(final Context ctx) {
        final IntentFilter iFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        iFilter.addCategory(Intent.CATEGORY_DEFAULT);
    ctx.registerReceiver(new ConnectivityChangeReceiver(), iFilter);
    }


    PathState[] paths;
    /**
     * Static and shared by all paths: it becomes true once a connectivity change is handled on the
     * boot path, after which a bootup retry needs a true connect transition.
     */
    static boolean mBootPathChangeDetected;

    // Connectivity slot management

    private static final class PathState
    {
        PathState(final int aPathId, final boolean isConnected) {
            pathId = aPathId;
            listeners = new LinkedList();
            connected = isConnected;

            logInfoIf(tracing, "hs/nwkrt", "Path " + getPathName(pathId) + ": connected=" + connected);
        }

        private final int pathId;
        /**
         * Holds WeakReferences to ConnectivityChangeListener; cleared references are pruned while
         * notifying or removing, so owners must keep their listeners alive.
         */
        private final LinkedList listeners;
        
        // Work queued until this path is connected
        private LinkedList whenConnected;
        
        /**
         * Non-null while a delayed disconnect alarm is scheduled; cancelAlarmOrConnect cancels it
         * and onDisconnected clears it.
         */
        private PendingIntent pendingIntent;

        boolean connected;

        /**
         * Listeners are called under this path's lock, and only when the state really flips.
         * Queued work is detached under the lock but run after it is released, so that work does
         * not run while the lock is held.
         */
        private void onConnectivityChange(final Context ctx, final boolean nowConnected)
        {
            logInfoIf(tracing, "hs/nwkrt", "Connectivity change on " + getPathName(pathId)
                      + ", was " + connected + " now " + nowConnected);

            boolean trueConnectTransition = false;
            AbstractCollection pending = null;

            // Computed from the state before this call: a false-to-true call gives true, and a
            // repeated true call gives false.
            trueConnectTransition = (!connected && nowConnected);

            synchronized (this) {
                if (connected != nowConnected) {
                    for (final Iterator i = listeners.iterator(); i.hasNext();) {
                        final ConnectivityChangeListener l =
                            (ConnectivityChangeListener) ((WeakReference)i.next()).get();

                        if (l == null) {
                            i.remove();
                        } else {
                            l.connectivityChange(ctx, pathId, nowConnected);
                        }
                    }

                    connected = nowConnected;
                }

                // A pending-bootup flag in op.prefs marks an unfinished bootup; it is checked on
                // every call, including calls that change nothing.
                final SharedPreferences opprefs = ctx.getSharedPreferences("op.prefs", Context.MODE_PRIVATE);
                final boolean toBeAuthenticated = opprefs.getBoolean("pending-bootup", false);
                logInfoIf(tracing, "hs/nwkrt", "Connectivity change:"
                      + " bootup_pending=" + toBeAuthenticated
                      + " mPathId=" + pathId
                      + " PhoneUtils.getBootPathId=" + PhoneUtils.getBootPathId(ctx)
                      + " mWhenConnected=" + whenConnected
                      + " true_connect_transition=" + trueConnectTransition
                      + " mBootPathChangeDetected=" + mBootPathChangeDetected);
                // Retry an unfinished bootup when the boot path connects or
                // before the first change on the boot path has been seen.
                if (toBeAuthenticated
                    && (pathId == PhoneUtils.getBootPathId(ctx))
                    && (whenConnected == null)
                    && (trueConnectTransition || !mBootPathChangeDetected)) {
                    logInfoIf(tracing, "hs/nwkrt", "Detected unfinished bootup!");
                    // start service to retry authentication
                    final Intent bootupIntent =
                        new Intent(ctx, ShellService.class);
                    // Asks ShellService to retry at once; this is only sent when no work is queued
                    // on this path.
                    bootupIntent.putExtra("com.uscc.ecid.service", 3);
                    bootupIntent.putExtra("com.uscc.ecid.reason", "auth-incomplete");
                    bootupIntent.putExtra("com.uscc.ecid.force-now", true);
                    JobIntentDispatcher.startJobIntentService(ctx, bootupIntent);
                }
                // Once set it stays true; only the router constructor clears it.
                if (!mBootPathChangeDetected) {
                    mBootPathChangeDetected = (pathId == PhoneUtils.getBootPathId(ctx));
                }

                // Queued work runs only on a connected report, and a disconnect leaves it queued.
                // The list is detached, so work queued meanwhile starts a new list.
                if (nowConnected && (whenConnected != null)) {
                    pending = whenConnected;
                    whenConnected = null;
                }
            }

            if (pending != null) {
                for (final Iterator i = pending.iterator(); i.hasNext();) {
                    final WhenConnected pendingAction = (WhenConnected)i.next();

                    // Queued work always goes through its runner, even when alwaysDelayWork is
                    // false, unlike the immediate path in runOrQueue.
                    pendingAction.getRunner().run(ctx, pendingAction);
                }
            }
        }

        /**
         * With a disconnect pending, the path never went down, so cancelling the alarm is enough
         * and listeners hear nothing; otherwise the path is reported connected.
         */
        void cancelAlarmOrConnect(final Context ctx) {
            synchronized (this) {
                if (pendingIntent != null) {
                    AlarmHandler.cancelIntent(ctx, pendingIntent);
                    pendingIntent = null;
                    return;
                }
            }

            onConnectivityChange(ctx, true);
        }

        /**
         * Called when the disconnect alarm fires; the alarm is spent, so the stored PendingIntent
         * is dropped after the path is reported down.
         */
        void onDisconnected(final Context ctx) {
            onConnectivityChange(ctx, false);

            synchronized (this) {
                pendingIntent = null;
            }
        }

        // Schedules a delayed disconnect of a connected path unless one is already pending.

        synchronized void scheduleDisconnect(final Context ctx)
        {
            if (!connected) {
                return;
            }
            // A second call while an alarm is pending keeps the first deadline instead of pushing
            // it back.
            if (pendingIntent == null) {
                final Intent discIntent = new Intent(ctx, NetworkRoutingService.class);

                discIntent.putExtra("com.uscc.ecid.service", NetworkRoutingService.INT_SERVICE_DISCONNECT_INTERFACE);
                discIntent.putExtra("com.uscc.ecid.network-path", pathId);

                // A per-path data URI keeps each path's PendingIntent distinct, so the mobile,
                // Wi-Fi and ANY alarms do not replace each other.
                final Uri discID = Uri.parse("pinkypie://com.uscc.ecid/disc." + pathId);

                pendingIntent
                    = AlarmHandler.makePending(ctx, discID, discIntent, 1140850688);

                AlarmHandler.scheduleIntent(ctx, pendingIntent, 2400L);
            }
        }

        synchronized void addListener(
            final Context ctx, final ConnectivityChangeListener listener)
        {
            // Newest listeners are notified first; adding the same listener twice keeps two
            // references, and removeListener drops both.
            listeners.addFirst((new WeakReference(listener)));
            // Called under this path's lock with the current state, so a new listener cannot miss
            // a change between registering and this first call.
            listener.connectivityChange(ctx, pathId, connected);
        }

        /**
         * The connected check and the enqueue share one lock with onConnectivityChange, so work
         * cannot be queued after the queue was drained for a connect and then be left waiting.
         */
        void runOrQueue(final Context ctx, final WhenConnected cmd) {
            WhenConnected runNow = cmd;

            synchronized (this) {
                if (!connected) {
                    if (whenConnected == null) {
                        whenConnected = new LinkedList();
                    }

                    whenConnected.addLast(cmd);
                    runNow = null;
                }
            }

            if (runNow != null) {
                if (runNow.alwaysDelayWork()) {
                    runNow.getRunner().run(ctx, runNow);
                } else {
                    runNow.run(ctx);
                }
            }
        }

        /**
         * Removes every reference to this listener, and any cleared references, in one pass.
         */
        synchronized void removeListener(final ConnectivityChangeListener listener) {
            for (final Iterator i = listeners.iterator(); i.hasNext();) {
                final ConnectivityChangeListener l =
                    (ConnectivityChangeListener) ((WeakReference)i.next()).get();

                if ((l == listener) || (l == null)) {
                    i.remove();
                }
            }
        }
    };
}

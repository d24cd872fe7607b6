/*
 * Shows the app's pages in a WebView and routes every page load through navigate. navigate logs an
 * analytics view, counts transitions, resets the per-page hooks and hands the URL to a background
 * NetworkFetchJob. FetchResultReceiver then renders the result on the UI thread and pushes it onto
 * a newest-first history list. Page JavaScript drives the activity through the TalmelixJS bridge,
 * whose methods run off the UI thread and so post view work to ShellApplication.mUiHandler;
 * lifecycle events, keys and orientation changes go back to the page as javascript: calls when the
 * page has enabled the matching hook. After a configured number of loads or transitions the
 * process is restarted, with history, launch mode and scrapbook first serialised to a private
 * file. restoreDeferredState reads that file in the new process so that restoreDeferredUrl can
 * hand the state to the first activity.
 */
package com.talmelix.hs.client.frontend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.util.TraceLog;
import com.talmelix.ecid.R;
import com.talmelix.hs.client.backend.ScheduledNotification;
import com.talmelix.hs.client.backend.ShellService;
import com.talmelix.hs.client.core.ActivityResultReceiver;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.hs.client.core.PhoneApi;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.core.ShellModule;
import com.talmelix.hs.client.network.NetworkFetchJob;
import com.talmelix.hs.client.utils.Cron;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.PhoneUtils;
import com.talmelix.hs.client.utils.ScriptAPI;
import com.talmelix.hs.client.utils.StringUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Process UI -- put up the landing page and handle user interaction.
 */
public abstract class BrowsingActivity extends AppCompatActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /** State that is saved before a container process restart and
     *  restored in the new process. */
    public static abstract class DeferredRestart implements Serializable {
        /** URL to reload after restart. */
        String mUrl;

        /** Should the task be backgrounded after reload? */
        boolean mMoveTaskToBack;

        /** Should we re-clear the launch mode upon the next page fetch? */
        boolean mClearLaunchMode;

        /** Last known intent/launch mode of the browser task. */
        String mLaunchMode;

        /** History (browsing history, not scrapbook navigation
         *  history). */
        LinkedList<History> mHistory;

        /** Scrapbook state. */
        ConcurrentHashMap<String,String> mScrapbook;

        // Don't inherit from anything else that needs to be serialised!

        DeferredRestart(BrowsingActivity activity, String url,
                        boolean moveTaskToBack)
        {
            // The history list and the scrapbook map are kept by reference. Their contents when
            // the object is written, which saveDeferredState does right after construction, are
            // what gets serialised.
            mUrl = url;
            mClearLaunchMode = activity.clearLaunchMode;
            mLaunchMode = activity.launchMode;
            mHistory = activity.history;
            mScrapbook = PhoneApi.scrapbook;
            mMoveTaskToBack = moveTaskToBack;
        }

        /**
         * Runs in the new process for the first activity that calls restoreDeferredUrl. The
         * history is replaced under the activity lock because bridge calls edit the same list from
         * another thread. Scrapbook entries are merged into the existing map rather than replacing
         * it, so keys already set in the new process survive unless the saved state has the same
         * key.
         */
        void restoreState(BrowsingActivity activity) {
            // Re-set the deferred state in the new process.
            synchronized (activity) {
                activity.history.clear();
                activity.history.addAll(mHistory);
            }
            activity.launchMode = mLaunchMode;
            activity.clearLaunchMode = mClearLaunchMode;
            PhoneApi.scrapbook.putAll(mScrapbook);

            // Move to the back if that was the request.
            if (mMoveTaskToBack)
                activity.moveTaskToBack(true);
        }

        /** Deploy a UI restart.
         */
        protected abstract void restartRecovery(Context context);

        /**
         * restartRecovery only receives a Context (the application context when called from
         * restoreDeferredState). NEW_TASK is therefore set in both branches, because starting an
         * activity from a non-activity context requires it.
         */
        protected final void setupIntentFlags(Intent intent) {
            // Keep the relaunched task out of recents unless it is moved
            // to the back.
            int cfs = (mMoveTaskToBack) ?
                Intent.FLAG_ACTIVITY_NEW_TASK :
                (Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(cfs);
        }
    };

    /** The deferred state, or <code>null</code> if this was a normal load.
     */
    private static DeferredRestart pendingRestart;

    /** Whether front end tracing is enabled. */
    protected static final boolean frontEndTracing = Constants.FRONT_END_TRACING;

    /** Number of SSL errors seen by all browsers of this process. */
    protected static AtomicLong sslErrorCount = new AtomicLong(0L);

    /** The browser that shows the UI. */
    public WebView webView;

    /** If non-<code>null</code> this URL will be used as the landing pad instead
     *  of the system-wide value.
     */
    String customLandingPad;

    /** Flags set from javascript to have the matching lifecycle events
     *  dispatched to the page.
     */
    volatile boolean pauseHookEnabled;
    /**
     * Each hook flag is cleared in onCreate and again on every navigate, so a page must re-enable
     * the hooks it wants after each load. They are written on the bridge thread and read on the UI
     * thread, hence volatile.
     */
    volatile boolean resumeHookEnabled;
    volatile boolean restartHookEnabled;
    volatile boolean relaunchHookEnabled;
    volatile boolean userLeaveHookEnabled;

    /** The last time that the client application was in the foreground.
     */
    public volatile static long lastActiveTime;

    /** A string describing the invocation mode of the application. This
     *  can be used to modify backkey behaviour if the webpage is
     *  being loaded for just one element via a jump list of a custom
     *  intent.
     *
     *  A caller that wishes to set this mode should store it with
     *  {@link #setLaunchMode(String)} before calling the URL loading
     *  primitive (such as {@link #navigateTo(String)}). If no one else
     *  comes along and resets it then that value will hang around and be
     *  accessible from the page through the
     *  {@link TalmelixJS#getLaunchMode()} call.
     *
     *  @see #navigateTo(String)
     */
    volatile String launchMode;

    /** If <code>true</code> then {@link #launchMode} should be reset to
     *  <code>null</code> before the next page is fetched.
     */
    boolean clearLaunchMode;

    /** If non-<code>null</code> then this location will be used as the jump
     *  location for the webView instead of taking into account the history
     *  and default list.
     */
    volatile String backLocation;

    /** If non-<code>null</code> then this script will be run whenever
     *  the activity goes into the background.
     */
    volatile String pauseScript;

    /** The number of loaded pages (for use with the memory leak
     *  workaround).
     */
    static volatile int pageLoadCounter;

    /** The current orientation mode: 0 for auto, 1 for tracking
     *  orientation changes, 2 for portrait and 3 for landscape.
     */
    int orientationMode;

    /** <code>true</code> if the backkey was hooked in javascript.
     */
    volatile boolean backKeyHooked;

    /** <code>true</code> if the menukey was hooked in javascript.
     */
    volatile boolean menuKeyHooked;

    /** The spinner delay read from the preferences.
     */
    long spinnerDelay = 1200;

    /** Prune the history back to this maximum size every time we add
     * a page.
     */
    int maxHistorySize = 32;
    /** The last orientation that we sent to the front end.
     */
    int lastOrientation;

    /** The requested orientation to use by default.
     */
    int defaultOrientation;

    /** Restarts the container process after a user leave once enough pages
     *  have been loaded.
     */
    LeakRestartTask leakRestartTask = new LeakRestartTask();

    /** Minimum time in milliseconds since {@link #lastActiveTime} for a
     *  leave to count as explicit.
     */
    long explicitLeaveThreshold = 1000L;

    /** Delay in milliseconds before the leak restart check after a pause.
     */
    long pauseDebounce = 450L;

    /** Page loads before the container process is restarted after a leave.
     */
    int maxLoadsBeforeRestart = Constants.DEFAULT_MAX_LOADS_BEFORE_RESTART;

    /** Page transitions before the container process is restarted.
     */
    int maxTransitionsBeforeRestart = Constants.DEFAULT_MAX_TRANSITIONS_BEFORE_RESTART;

    //---------------------------------------------------------
    //  Implementing Legacy Activity Lifecycle...
    //---------------------------------------------------------
    /**
     *  Event Listener lifecycle management.
     */
    @Override
    protected void onStart() {
        ActivityOrganizer.onStart(this);
        super.onStart();
    }

    /**
     *  Event Listener lifecycle management.
     */
    @Override
    protected void onStop() {
        ActivityOrganizer.onStop(this);
        super.onStop();
    }

    /**
     * The browsing history, newest entry first.
     */
    final LinkedList history = new LinkedList<History>();

    /**
     * One history record, serialised inside DeferredRestart, so its fields must stay serialisable.
     * mLaunchMode is null when the page was reached without a launch mode.
     */
    static final class History implements Serializable {
        String mUrl;
        /** The launch mode that was used to get to <code>mURL</code>. */
        String mLaunchMode;
    };
    /**
     * Synchronized on the activity, the same lock the bridge methods take, so edits from both
     * threads don't interleave. Pruning drops entries from the oldest end. With maxHistorySize 32,
     * adding a 33rd entry removes the tail entry. A configured size of 0 or less leaves the list
     * empty after every add.
     */
    synchronized final void addHistory(History h) {
        // Push it up to the top.
        history.addFirst(h);

        // See if we should prune back the history.
        while (history.size() > maxHistorySize) {
            // The tail is read before it is removed so the log names the entry being dropped.
            TraceLog.logInfoIf(frontEndTracing, "hs/shell",
                "Pruning history: " + ((History)history.peekLast()).mUrl);
            history.removeLast();
        }
    }
    /** Perform any setup of the browser that the subclass needs.
     */
    protected abstract void setupWebView(WebView webView);

    /** The single point for all loading of regular UI (that is, not the
     * NoNetwork UI).
     *
     * @param url the local or remote URL to load.
     *  @see #navigate(String url, Runnable onFetched, Runnable onFailed)
     */
    public final void navigateTo(String url) {
        // No callbacks are passed, so success or failure shows only in the WebView and in the
        // history list.
        navigate(url, null, null);
    }

    /**
     * All the processing that we do on a navigation operation to a page
     * should be done here.  This expects to be run in the UI thread!
     * @param url The page to navigate to
     * @param onFetched If not null, a Runnable that will be run on the UI
     * thread when the Fetch has succeeded.
     * @param onFailed If not null, a Runnable that will be run on the UI thread
     * when the Fetch has failed for some reason.
     * @see #navigateTo(String url)
     */
    final void navigate(String url, Runnable onFetched, Runnable onFailed) {
        TraceLog.logInfoIf(frontEndTracing, "hs/shell", "Navigating to: " + url);

        // The deeplink value is written by onCreate from an incoming deep link URI. It is read on
        // every navigation so the analytics event below can be tagged with it.
        SharedPreferences prefs = getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
        // The default empty string means no deep link; that selects the plain view-item event
        // further down.
        String deeplinkValue = prefs.getString("deeplink-data", "");

        // Logging deeplink events
        String deeplinkEvent = "";
        // Maps the stored value to an event name. Only "lander" removes the stored key, so the
        // other values keep being logged on every navigation until the key is changed. A value not
        // listed here leaves the event name as the empty string.
        if (deeplinkValue.equals("account")) {
            deeplinkEvent = "deeplinkview_account-status";
        } else if (deeplinkValue.equals("upsell")) {
            deeplinkEvent = "deeplinkview_offer";
        } else if (deeplinkValue.equals("settings")) {
            deeplinkEvent = "deeplinkview_settings";
        } else if (deeplinkValue.equals("recents")) {
            deeplinkEvent = "deeplinkview_recents";
        } else if (deeplinkValue.equals("lander")) {
            // commit writes synchronously, so the key is already gone when the next navigate reads
            // it.
            prefs.edit().remove("deeplink-data").commit();
            deeplinkEvent = "deeplinkview_lander";
        }

        if (url != null) {
            // Get the url filename
            String[] urlSplit = url.split("/");
            String itemId;
            if (urlSplit.length - 1 > -1 && urlSplit.length > 0) {
                itemId = urlSplit[urlSplit.length - 1];
                // Only names longer than 99 characters are cut, and they keep their first 98
                // characters; a 150-character segment becomes 98 characters, while one of exactly
                // 99 is left whole.
                if (itemId != null && itemId.length() > 99) {
                    itemId = itemId.substring(0, 98);
                }
            }  else {
                itemId = url;
            }
            // Any failure from the analytics call is logged and swallowed, so the navigation
            // itself always continues.
            try {
                // With a stored deeplink value, only the deeplink event is logged, with no
                // parameters. Otherwise a standard view-item event carries the derived name as
                // both item name and item id, with the variant "screen".
                if (!deeplinkValue.isEmpty()) {
                    TraceLog.logInfoIf(frontEndTracing, "hs/shell", "Deeplink event: " + deeplinkEvent);
                    FirebaseAnalytics.getInstance(this)
                        .logEvent(deeplinkEvent, null);
                } else {
                    Bundle params = new Bundle();
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemId);
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
                    params.putString(FirebaseAnalytics.Param.ITEM_VARIANT, "screen");
                    FirebaseAnalytics.getInstance(this)
                        .logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
                }
            } catch (Throwable t) {
                TraceLog.warnThrowable("hs/shell", "Stupid crashed logging content views. ", t);
            }
        }

        // Counts every navigate call, including ones whose fetch later fails. The counter is
        // static, so it spans all activities of the process, and the page can overwrite it through
        // setPageLoadCounter.
        ++pageLoadCounter;
        // Transition-based restart. With maxTransitionsBeforeRestart at 40, the navigate that
        // brings the counter to 40 triggers it, provided the module manager currently allows
        // restarts. A value of 0 or less disables the check.
        if ((maxTransitionsBeforeRestart > 0) &&
            (pageLoadCounter >= maxTransitionsBeforeRestart) &&
            (ModuleManager.getInstance().restartAllowed()))
        {
            // Restart the app after so many transitions.
            TraceLog.warnIf(frontEndTracing, "hs/shell",
                "Restarting container process [transitions] to work around Android leaks");
            // Both limits are zeroed so neither this check nor LeakRestartTask fires again in this
            // process while the restart is under way.
            maxTransitionsBeforeRestart = 0;
            maxLoadsBeforeRestart = 0;
            // The target URL is saved with moveTaskToBack false, so the new process reopens it in
            // the foreground. The return skips the fetch because the process is being replaced.
            saveDeferredState(url, false);
            ShellApplication.forceProcessRestart(this, true);
            return;
        }

        // Do some setup for running a new page (orientation mode back to auto).
        orientationMode = 0;
        // Per-page state is reset before the fetch so hooks, back handling and the pause script of
        // the previous page don't apply to the next one. Only the orientationMode field returns to
        // auto here; the requested orientation changes when the fetch result calls
        // applyRequestedOrientation.
        backKeyHooked = menuKeyHooked = pauseHookEnabled = resumeHookEnabled =
            restartHookEnabled = relaunchHookEnabled =
            userLeaveHookEnabled = false;
        pauseScript = null;
        // A launch mode lives for exactly one page. setLaunchMode leaves clearLaunchMode false, so
        // the first navigate keeps the mode and arms the clear, the fetched page records the mode
        // in its history entry, and the next navigate nulls it. Example: a notification sets
        // "notification", page A loads with it, and the next link click loads page B with null.
        if (launchMode != null) {
            if (clearLaunchMode)
                launchMode = null;
            else
                clearLaunchMode = true;
        }

        // Inform all modules that page reload.
        ModuleManager.getInstance().onPageChange();

        // Begin the fetch in the background thread.
        FetchResultReceiver rt = new FetchResultReceiver(onFetched, onFailed);
        // The job runs on the shared thread pool and reports through rt, whose handler is the UI
        // handler. rt's constructor has already disabled the WebView until a result arrives.
        ShellApplication.submitThreadPool(new NetworkFetchJob(rt, url, "fg"));
    }

    /** Update from a restart, if necessary.
     *  @return the URL to navigate to
     */
    protected final String restoreDeferredUrl() {
        // pendingRestart is static and is set only by restoreDeferredState. It is consumed on the
        // first call, so only the first activity to ask receives the URL and the saved state;
        // later calls return null.
        if (pendingRestart != null) {
            pendingRestart.restoreState(this);
            String url = pendingRestart.mUrl;
            pendingRestart = null;
            return url;
        }
        return null;
    }

    /** If the incoming extras describe a notification, then handle it.
     *
     *  @return <code>true</code> if the intent was a notification
     */
    protected final boolean handleNotificationIntent(Bundle extras) {
        // No extras, or extras without the notify-id key, return false and leave ordinary launch
        // handling to the caller.
        if (extras == null)
            return false;
        if (!extras.containsKey("com.uscc.ecid.sn.notify#"))
            return false;
        int notifyId = extras.getInt("com.uscc.ecid.sn.notify#");
        // A handle names a scheduled notification held by ShellService. Without a handle, the
        // target URL is taken from the extras themselves through ShellApplication.getTargetUrl.
        String handle = extras.getString("com.uscc.ecid.sn.notify.handle");
        String url;
        if (handle != null) {
            ScheduledNotification not =
                ShellService.getNotificationObject(handle);

            // If the notification has been canceled then we need to clean up
            // appropriately.
            if (not == null) {
                // ShellService no longer knows the handle, meaning the notification was cancelled.
                // The system notification is removed and the intent is reported as not handled.
                new NotificationCancelRunnable(notifyId).run();
                return false;
            }
            // mNotifyUrl is read under the object's own lock because the object is shared with the
            // service.
            synchronized (not) {
                url = not.mNotifyUrl;
            }
        } else {
            url = ShellApplication.getTargetUrl(extras);
        }
        // With no URL to open, the system notification is removed and false is returned, so the
        // caller falls back to its normal launch path.
        if (url == null) {
            new NotificationCancelRunnable(notifyId).run();
            return false;
        }
        if (handle == null) {
            TraceLog.logInfoIf(frontEndTracing, "hs/shell",
                "Browsing notification #" + notifyId + ": " + url);
        } else {
            TraceLog.logInfoIf(frontEndTracing, "hs/shell",
                "Browsing notification " + handle + ": " + url);
        }
        // When offline, a remote URL is replaced by the server-down page. The identity test below
        // depends on resolveOfflineUrl returning the very same String object when it does not
        // substitute one.
        String target = resolveOfflineUrl(url);

        // Mark the notification.
        Runnable background;
        // For a plain notification, the cancel runnable is passed as the success callback, so the
        // system notification is removed only after the real target fetched successfully. If the
        // offline page was substituted, the notification stays posted. For a scheduled
        // notification, the handle becomes part of the launch mode so the page can see which one
        // was opened, and nothing is cancelled here.
        if (handle == null) {
            setLaunchMode("notification");
            if (target == url)
                background = new NotificationCancelRunnable(notifyId);
            else
                background = null;
        } else {
            setLaunchMode("notification." + handle);
            background = null;
        }

        // Now jump to it, killing the notification if we're sucessful
        // in loading the page.
        navigate(target, background, null);
        return true;
    }

    /** If the incoming intent is a launcher intent that was not launched
     *  from history and we have a {@link #relaunchHookEnabled} setup, then
     *  dispatch an 'appRelaunched()' back to javascript.
     *
     *  @return <code>true</code> if the intent was a relaunch intent
     */
    protected final boolean handleRelaunchIntent(Intent intent) {
        // Only acts when the page enabled the relaunch hook through hookRelaunch; otherwise every
        // intent is left to the caller.
        if (relaunchHookEnabled) {
            String action = intent.getAction();
            Set<String> categories = intent.getCategories();
            // True when the intent carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, i.e. it came from
            // the recent-tasks list.
            boolean isNewTask = ((intent.getFlags() &
                Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
            boolean isMain = ((action != null) &&
                action.equals(Intent.ACTION_MAIN));
            boolean isLauncher = ((categories != null) &&
                categories.contains(Intent.CATEGORY_LAUNCHER));
            // Only a MAIN action with the LAUNCHER category that did not come from recents is
            // reported. The true result tells the caller the intent was consumed.
            if (isMain && isLauncher && (!isNewTask)) {
                // Notify the client application.
                webView.loadUrl("javascript:appRelaunched()");
                return true;
            }
        }
        return false;
    }

    /** Construct The WebView.
     */
    protected abstract WebView createWebView();

    /** Update the front end from the raw {@link #orientationMode}.
     */
    protected void applyOrientation() {
        // Apply the indicated mode.
        switch (orientationMode) {
            // Mode 2 forces portrait and 3 forces landscape. Both 0 (auto) and 1 (tracking) fall
            // to the sensor-driven default.
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;

            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }
    }

    /** Get the landing pad to be used by this activity.
     */
    final String getLandingPad() {
        // customLandingPad is reset to null in onCreate, so only code that sets it afterwards
        // overrides the system-wide landing pad.
        if (customLandingPad != null)
            return customLandingPad;
        return PhoneUtils.getLandingPad(this);
    }

    /**
     * This method forces the back button to navigate back to the previous screen.
     * It takes in one parameter (a boolean) that tells whether a hooked
     * backkey should be passed to javascript.
     *
     * @return a boolean
     *      returns true if we have successfully gone back to a previous screen
     *      otherwise, returns false.
     */
    boolean goBack2(boolean hookBackkey) {
        // hookBackkey is true for the system back button and false for the page's own goBack call.
        // That way a page that hooked the key and then calls goBack is not sent back into its own
        // backPressed handler.
        if (backKeyHooked && hookBackkey) {
            // Pass the 'backPressed()' handler back to javascript.
            webView.loadUrl("javascript:backPressed()");
        } else if (backLocation == null) {
            // Navigate through the (implicit) history list.
            History h1;
            // The head of the list is the current page. Example: history [C, B, A] drops C, takes
            // B and leaves [A]. navigateTo(B) then pushes B back after a successful fetch, giving
            // [B, A].
            synchronized (this) {
                // Pull off the top entry as we want to go to the previous
                // entry.
                history.poll();
                h1 = (History)history.poll();
            }

            // Fewer than two entries leave nowhere to go back to. Callers then finish the
            // activity. The restored launch mode is set before navigating so the page reloads
            // under the mode it was first reached with.
            if (h1 == null)
                return false;

            // Toggle to the old launch mode before navigating.
            if (h1.mLaunchMode != null)
                setLaunchMode(h1.mLaunchMode);

            // Jump to the previous page.
            navigateTo(h1.mUrl);
        } else {
            // Navigate to a known location, ignoring the history list.
            synchronized (this) {
                // The same two entries are dropped, so the current page and its predecessor leave
                // the list. backLocation itself is not cleared, so every back press goes there
                // until the page changes it.
                history.poll();
                history.poll();
            }

            // Do it.
            navigateTo(backLocation);
        }
        // Also true when the press was handed to javascript, since the page is then responsible
        // for it.
        return true;
    }

    /* Perform any setup that is necessary once the browser is set up.
     */
    protected abstract void onBrowserReady();

    /** Confirm that a connection is available before issuing an
     *  asynchronous IO request and calculate the front end friendly
     *  URL. If a network is not available then this will replace the
     *  URL with the one for the offline landing pad.
     *
     *  @param url the original URL to load.
     *  @return the URL to actually load.
     */
    final String resolveOfflineUrl(String url) {
        // Internal URLs never need the network, so they are never swapped for the offline page.
        // When no swap happens, the same String object is returned, which handleNotificationIntent
        // relies on.
        if ((FetchUtils.isInternalUrl(url)) ||
            (PhoneUtils.isNetworkAvailable(this)))
        {
            // Go right ahead and queue it up.
            return url;
        } else {
            // In immediate offline mode -- no relative navigation possible.
            return PhoneUtils.getServerDownURL(this);
        }
    }

    /**
     * Reads the preference called force-default-fetch (activity names
     * separated by '&').
     *
     * @return true if the preference is not set or names this activity
     */
    protected final boolean shouldForceDefaultFetch() {
        // Uses the runtime class, so a subclass is matched by its own simple name.
        String myName = this.getClass().getSimpleName();
        SharedPreferences prefs =
            getSharedPreferences("pp.prefs", MODE_PRIVATE);
        // A missing preference means every activity forces the default fetch.
        String activities = prefs.getString("force-default-fetch", null);
        if (activities == null) {
            return true;
        }
        // Tokens are trimmed, so "MainShell & Popup" matches an activity named Popup. An empty
        // preference string yields no tokens and returns false.
        StringTokenizer st = new StringTokenizer(activities,"&");
        while(st.hasMoreTokens()) {
            String str = st.nextToken().trim();
            if (str.equals(myName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overridable so subclasses can change how onKeyDown treats the menu key.
     */
    protected boolean isMenuHooked() {
        return menuKeyHooked;
    }

    /** Resolve document relative URLs. They should be resolved
     * against the last URL in the history list.
     *
     * @param loc the URL to resolve, either absolute or document
     * relative.
     * @return <i>loc</i> unchanged if no history is available,
     * otherwise the trusted URL combined with the last history
     * entry, or <code>null</code> if there was a problem with
     * the resolved URL.
     */
    final synchronized String resolveUrl(String loc) {
        // Resolves against the head of the list, the page added most recently. Synchronized
        // because bridge calls use it from their own thread while the UI thread edits history.
        // With an empty history the input is returned as given, without passing through
        // combineTrustedUrl.
        History h = (History)history.peek();
        if (h == null)
            return loc;

        // Have one -- do the resolve.
        String resolved = FetchUtils.combineTrustedUrl(this, loc, h.mUrl);
        // A null from combineTrustedUrl is logged and passed on. Callers treat null as a rejected
        // URL.
        if (resolved == null) {
            TraceLog.recordError("hs/shell", "Invalid document relative URL: " +
                loc);
        }
        return resolved;
    }

    /* Create a deferred restart object for the current instance.
     */
    protected abstract DeferredRestart createDeferredRestart(String url,
        boolean moveTaskToBack);

    /** Save the deferred state information so that it can be restored
     *  after a container restart.
     */
    private void saveDeferredState(String url, boolean moveTaskToBack) {
        // Writes one subclass-built DeferredRestart to "deferred.state" in the app's private files
        // directory, replacing any earlier file. The new process reads and deletes it in
        // restoreDeferredState. Failures are only logged, so the restart still happens, just
        // without saved state.
        ObjectOutputStream ostr = null;
        try {
            File f = new File(getFilesDir(), "deferred.state");
            BufferedOutputStream h = new BufferedOutputStream(new FileOutputStream(f));
            ostr = new ObjectOutputStream(h);
            ostr.writeObject(createDeferredRestart(url, moveTaskToBack));
        } catch (Throwable t) {
            TraceLog.recordException("hs/shell",
                "Exception saving state.", t);
        } finally {
            // Closing the object stream flushes the buffered stream below it and closes the file.
            // If the streams could not be built, ostr is still null here.
            PhoneUtils.closeStream(ostr);
        }
    }

    /**
     * Builds a javascript: URL calling method, with every argument escaped by
     * StringUtils.toJavascriptString and separated by commas. Example: "show" with two arguments
     * gives "javascript:show(a,b)", where a and b are the two escaped literals. A null array gives
     * "javascript:show()". Posting to the UI handler makes this callable from any thread.
     */
    public void callJavascript(String method, String args[]) {
        StringBuilder buf = new StringBuilder("javascript:");

        // Append the method and the opening parenthesis.
        buf.append(method);
        buf.append('(');

        // Append the arguments as javascript strings.
        if (args != null) {
        	// i only decides whether a comma goes before the argument; every argument after the
        	// first gets one.
        	int i = 0;
        	for (String arg : args) {
	        	if (i > 0)
	                buf.append(',');
	        	buf.append(StringUtils.toJavascriptString(arg));
	        	++i;
        	}
        }
        buf.append(')');

        // Run the script on the UI thread.
        ScriptRunnable script = new ScriptRunnable();
        script.script = buf.toString();
        ShellApplication.mUiHandler.post(script);
    }

    /** Set the launch mode for the next page load.
     */
    public final void setLaunchMode(String mode) {
        // clearLaunchMode false lets the mode survive the next navigate; navigate arms the clear,
        // and the navigate after that removes the mode.
        launchMode = mode;
        clearLaunchMode = false;
    }

    /** <code>true</code> for the popup shell.
     */
    protected boolean isPopup() {
        // Subclasses acting as the popup shell return true.
        return false;
    }

    /** <code>true</code> if the user left explicitly, long enough after
     *  the application was last active.
     */
    protected final boolean isExplicitUserLeave() {
        // Requires both that ActivityOrganizer reports a leave in progress and that more than
        // explicitLeaveThreshold ms have passed since lastActiveTime. With the default 1000 ms, a
        // leave 1.5 s after lastActiveTime counts and one after 0.5 s does not. elapsedRealtime
        // keeps counting during deep sleep.
        if (!ActivityOrganizer.isLeaving())
            return false;
        return SystemClock.elapsedRealtime() - lastActiveTime > explicitLeaveThreshold;
    }

    /** Need this to handle the event to move back in time while running in
     * UI thread.
     */
    private final class BackNavigationRunnable implements Runnable {
        @Override
        public void run() {
            // goBack2(false) always navigates and never calls the page's back handler. The
            // activity finishes when there is no previous entry and no backLocation.
            boolean retMe = BrowsingActivity.this.goBack2(false);
            if (retMe == false) {
                // Okay, let's finish out!
                BrowsingActivity.this.finish();
            }
        }
    }

    /** Restart the container process once enough pages were loaded and the
     *  user left explicitly.
     */
    private final class LeakRestartTask implements Runnable {
        @Override
        public void run() {
            // Posted from onPause after pauseDebounce and removed in onResume, so it runs only if
            // the activity stays paused for the whole debounce. A limit of 0 or less disables it;
            // navigate's transition restart zeroes it for the rest of the process.
            if (maxLoadsBeforeRestart > 0) {
                // The explicit-leave test is repeated at run time because the leave state may have
                // changed during the debounce.
                if ((pageLoadCounter >= maxLoadsBeforeRestart) &&
                    isExplicitUserLeave() &&
                    ModuleManager.getInstance().restartAllowed())
                {
                    TraceLog.warnIf(frontEndTracing, "hs/shell",
                        "Restarting container process to work around Android leaks");
                    maxTransitionsBeforeRestart = 0;
                    maxLoadsBeforeRestart = 0;
                    // The current page is read under the activity lock. With an empty history
                    // nothing is saved, so the new process finds no deferred URL.
                    History top;
                    synchronized (BrowsingActivity.this) {
                        top = (History)history.peek();
                    }
                    // moveTaskToBack true makes the restored activity go to the background after
                    // the reload, since the user had left the app.
                    if (top != null)
                        saveDeferredState(top.mUrl, true);
                    ShellApplication.forceProcessRestart(BrowsingActivity.this, false);
                }
            }
        }
    }

    /**
     * Created on the UI thread in navigate and tied to the UI handler, so onReceiveResult also
     * runs on the UI thread.
     */
    @SuppressLint("ParcelCreator")
    private final class FetchResultReceiver extends ResultReceiver {
        private final Runnable onFetchedCallback;
        private final Runnable onFailedCallback;

        FetchResultReceiver(Runnable fetched, Runnable failed) {
            super(ShellApplication.mUiHandler);
            onFetchedCallback = fetched;
            onFailedCallback = failed;
            // Disabling the WebView blocks input to the old page until one of the result branches
            // enables it again.
            webView.setEnabled(false);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            WebView mWebView = webView;
            // Code 1 means the fetch failed and 2 that it succeeded. Any other code is ignored.
            switch (resultCode) {
                case 1: // fetch failed
                    // The failure callback runs first. The server-down page is then entered into
                    // history without a launch mode and loaded.
                    if (onFailedCallback != null) {
                        onFailedCallback.run();
                    }
                    String serverDown = PhoneUtils.getServerDownURL(BrowsingActivity.this);
                    History h2 = new History();
                    h2.mUrl = serverDown;
                    h2.mLaunchMode = null;
                    BrowsingActivity.this.addHistory(h2);

                    // Both branches reset the requested orientation to the default, undoing any
                    // orientation the previous page forced.
                    BrowsingActivity.this.applyRequestedOrientation();

                    // Do the javascript redirect.
                    mWebView.loadUrl(serverDown);
                    mWebView.setEnabled(true);
                    break;
                case 2: // fetch succeeded
                    // History records the URL reported by the fetch job rather than the one passed
                    // to navigate.
                    String url = resultData.getString("com.uscc.ecid.finalURL");
                    String content = resultData.getString("com.uscc.ecid.cntnt");
                    String mType = resultData.getString("com.uscc.ecid.cntnt-type");

                    // Store the URL in the history.
                    History h = new History();
                    h.mUrl = url;
                    // Takes the launch mode as it stands now, after navigate's clear logic has
                    // run.
                    h.mLaunchMode = launchMode;
                    addHistory(h);

                    // Render the result.
                    TraceLog.logInfoIf(frontEndTracing, "hs/shell","Loading " + url);
                    if (Constants.SERVER_CONTENT_TRACING)
                        PhoneUtils.logContent("HTML", url, content);

                    // Now load all the data.
                    if (url.endsWith("/"))
                        url = url + "BODY";
                    BrowsingActivity.this.applyRequestedOrientation();
                    mWebView.loadDataWithBaseURL(url, content, mType, "UTF-8", url);
                    mWebView.setEnabled(true);
                    // onFetched runs once the content has been handed to the WebView. The WebView
                    // loads it asynchronously, so the callback does not wait for rendering.
                    if(onFetchedCallback != null)
                        onFetchedCallback.run();
                    break;
            }
        }
    }
    @ScriptAPI
    class TalmelixJS extends PhoneApi {
        TalmelixJS(Context context) {
            super(context);
        }

        /**
         * Remove the history entry at the given position.
         *
         * @return the URL of the removed entry, or <code>null</code> if
         *  the position was invalid.
         */
        @JavascriptInterface
        public String removeHistoryEntry(int index) {
            // Index 0 is the current page. An out-of-range position returns null instead of
            // throwing into the page.
            synchronized (BrowsingActivity.this) {
                try {
                    History h = (History)history.remove(index);
                    return h.mUrl;
                } catch (IndexOutOfBoundsException ex) {
                    TraceLog.recordError("hs/jsapi",
                        "Can't remove invalid history entry: " + index);
                    return null;
                }
            }
        }

        /**
         * Remove the history entries whose URL matches a pattern.
         *
         * @param regex the pattern to match against the whole URL.
         * @param limit how many non-matching entries may be passed over.
         * @return the number of removed entries.
         */
        @JavascriptInterface
        public int removeHistoryEntry(String regex, int limit) {
            // The pattern must match the whole URL, since matches is used rather than find. limit
            // counts only non-matching entries passed over. Example: history [x1, A, x2], a
            // pattern matching x1 and x2, and limit 1: x1 is removed, A drops the limit to 0, the
            // loop stops with x2 kept, and 1 is returned.
            Pattern pattern = Pattern.compile(regex);
            int removed;
            synchronized (BrowsingActivity.this) {
                Iterator iter = history.iterator();
                removed = 0;
                while (iter.hasNext() && limit > 0) {
                    String url = ((History)iter.next()).mUrl;
                    if (pattern.matcher(url).matches()) {
                        TraceLog.logInfoIf(frontEndTracing, "hs/jsapi",
                            "Removed " + url + " from history");
                        iter.remove();
                        ++removed;
                        continue;
                    }
                    --limit;
                }
            }
            return removed;
        }

        @JavascriptInterface
        public int removeHistoryEntry(String regex) {
            // Integer.MAX_VALUE never runs out in practice, so every matching entry is removed.
            return removeHistoryEntry(regex, Integer.MAX_VALUE);
        }

        /**
         * Add a page to the browsing history.
         *
         * @param index the position in the history list to add the
         * new entry. Zero if the beginning of the remembered list.
         * @param url the URL of the entry.
         * @param launchMode the value to use for
         *  {@link BrowsingActivity#launchMode} if navigating to this
         *  history. If <code>null</code> then there is no launch mode
         *  value assigned to this history entry.
         */
        @JavascriptInterface
        public boolean addHistoryEntry(int index, String url,
            String launchMode)
        {
            // resolveUrl synchronizes on the same object; Java monitors are re-entrant, so the
            // nested call does not block. Relative URLs resolve against the head as it was before
            // the insert.
            synchronized (BrowsingActivity.this) {
                // Convert to absolute.
                String absURL = resolveUrl(url);
                if (absURL == null) {
                    TraceLog.recordError("hs/jsapi",
                        "Invalid URL to add to history: " + url);
                    return false;
                }

                // Construct the 'History' object directly and add it
                // to the history list without resetting the back
                // location list.
                History h = new History();
                h.mUrl = absURL;
                h.mLaunchMode = launchMode;
                try {
                    // Index 0 makes the new entry the head, so later relative URLs and back
                    // navigation treat it as the current page. An index equal to the size appends
                    // at the oldest end. Nothing is pruned here, so the list can exceed
                    // maxHistorySize until the next addHistory.
                    history.add(index, h);
                    return true;
                } catch (IndexOutOfBoundsException ex) {
                    TraceLog.warnIf(frontEndTracing, "hs/jsapi",
                        "Can't add " + url + " to history at invalid " +
                        "position " + index);
                    return false;
                }
            }
        }

        /**
         * Ask to be the default call screening app
         *
         * @param  requestCode The request code for this request. This code will be sent back through the onActivityResult() method.
         */
        @JavascriptInterface
        public void askCallScreener(int requestCode) {
            // RoleManager exists from API 29 (Q). On older devices the call does nothing and no
            // result is ever delivered.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                Intent intent  =  ((RoleManager) BrowsingActivity.this.getSystemService(Context.ROLE_SERVICE)).createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
                BrowsingActivity.this.startActivityForResult(intent, requestCode);
            }
        }

        /** Ask the user to grant permission for us to draw over
         *  other apps.
         *
         *  @param requestCode where to send the <i>onActivityResult()</i> call..
        */
        @JavascriptInterface
        public void askDrawOverPermission(int requestCode) {
            // Opens the system overlay-permission screen for this package. The outcome comes back
            // through onActivityResult, which forwards requestCode and resultCode to the page.
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
            BrowsingActivity.this.startActivityForResult(i, requestCode);
        }

        /** Make an asynchronous http request and send the result back to
         * javascript.
         *
         * @param options the request options
         */
        @JavascriptInterface
        public void asyncHttpRequest(String options) {
            // The raw options string and the WebView go to FetchCallbackTask, which is posted to
            // the UI thread.
            FetchCallbackTask fetchFetchCallbackTask = new FetchCallbackTask(webView, options);
            ShellApplication.mUiHandler.post(fetchFetchCallbackTask);
        }

		@JavascriptInterface
		public void beginSlowOperation() {
			TraceLog.warnIf(frontEndTracing, "hs/jsapi",
				"API no longer supported.");		}

        @JavascriptInterface
        public void clearHistory() {
            // The head is kept so resolveUrl and back navigation still see the current page. An
            // empty history stays empty.
            synchronized (BrowsingActivity.this) {
                // Keep only the current page.
                History top = (History)history.poll();
                history.clear();
                if (top != null)
                    history.addFirst(top);
            }
        }

		@JavascriptInterface
		public void endSlowOperation() {
			TraceLog.warnIf(frontEndTracing, "hs/jsapi",
				"API no longer supported.");
		}

        @Override
        @JavascriptInterface
        public String executionMode() {
            // The page can use this to tell it is running in the foreground activity.
            return "frontend";
        }

        @JavascriptInterface
        public void exitApp() {
            // Finishing is posted because bridge calls run off the UI thread.
            ShellApplication.mUiHandler.post(new FinishActivityTask(BrowsingActivity.this, true));
        }

        @JavascriptInterface
        public void forceOrientation(final String mode) {
            final int ormode;
            // Maps the mode string to the orientationMode values that applyOrientation uses.
            // "auto" gives 0, not the tracking mode 1. An unknown string is logged and leaves the
            // orientation unchanged.
            if (mode.equals("landscape"))
                ormode = 3;
            else if (mode.equals("portrait"))
                ormode = 2;
            else if (mode.equals("auto"))
                ormode = 0;
            else {
                // BAD!
                TraceLog.warnIf(frontEndTracing, "hs/jsapi",
                    "Can't force orientation to unknown mode " + mode);
                return;
            }

            // orientationMode is a plain field used on the UI thread, so it is written there as
            // well.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    BrowsingActivity.this.orientationMode = ormode;
                    BrowsingActivity.this.applyOrientation();
                }
            };
            ShellApplication.mUiHandler.post(r);
        }

        /**
         * Pass whether the built-in zoom controls are enabled to the
         * named javascript function.
         */
        @JavascriptInterface
        public void getBuiltInZoomControls(String callback) {
            // The answer arrives later, as a call to the named function, because the WebView
            // settings are read on the UI thread.
            ZoomControlsCallbackRunnable bzr = new ZoomControlsCallbackRunnable();
            bzr.callbackName = callback;
            ShellApplication.mUiHandler.post(bzr);
        }

        @JavascriptInterface
        public String getHistoryUrl(int index) {
            synchronized (BrowsingActivity.this) {
                try {
                    // Index 0 is the current page. An out-of-range index returns null.
                    History h = (History)history.get(index);
                    return h.mUrl;
                } catch (IndexOutOfBoundsException ex) {
                    return null;
                }
            }
        }

        @JavascriptInterface
        public String getLaunchMode() {
            // A null launch mode is reported to the page as "default".
            if (launchMode == null)
                return "default";
            return launchMode;
        }

        /**
         * Get the current orientation and start reporting orientation
         * changes to the page.
         * @return the orientation modes are "landscape", "portrait", "unknown"
         */
        @JavascriptInterface
        public String getOrientation() {
            // The configuration is read on the bridge thread so the answer can be returned
            // immediately. The switch to tracking mode happens later, on the UI thread.
            final int orientation =
                BrowsingActivity.this.getResources().getConfiguration().orientation;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // A forced portrait or landscape mode (2 or 3) is kept. Otherwise the mode
                    // becomes 1, so onConfigurationChanged reports newOrientation calls.
                    // lastOrientation is primed so the current orientation is not reported again.
                    if (orientationMode <= 1) {
                        // Track orientation changes from now on.
                        orientationMode = 1;
                        lastOrientation = orientation;
                        BrowsingActivity.this.applyRequestedOrientation();
                    }
                }
            };
            ShellApplication.mUiHandler.post(r);

            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    return "landscape";
                case Configuration.ORIENTATION_PORTRAIT:
                    return "portrait";
                default:
                    return "unknown";
            }
        }

        /**
         * get the value from pageLoadCounter.
         */
        @JavascriptInterface
        public int getPageLoadCounter() {
            // The static counter shared by every activity of the process, also used by both
            // restart thresholds.
            return pageLoadCounter;
        }

        /**
         * get the current webview version.
         * @return JSON with the "version", "versionCode" and
         *  "baseRevisionCode" properties
         */
        @JavascriptInterface
        public String getWebViewVersion() {
            WebViewVersionInfo wv = new WebViewVersionInfo();
            JSONObject webViewVerJSONObj = new JSONObject();
            try {
                webViewVerJSONObj.put("version", wv.getVersionName());
                webViewVerJSONObj.put("versionCode", wv.getVersionCode());
                webViewVerJSONObj.put("baseRevisionCode", wv.getBaseRevisionCode());
            } catch (JSONException e) {
                TraceLog.recordException("hs/jsapi", "Could not parse WebView Version.", e);
            }
            return webViewVerJSONObj.toString();
        }

        @JavascriptInterface
        public void goAway() {
            ShellApplication.mUiHandler.post(new FinishActivityTask(BrowsingActivity.this));
        }

        @JavascriptInterface
        public void goBack() {
            // Posted to the UI thread. BackNavigationRunnable never sends backPressed to the page.
            ShellApplication.mUiHandler.post(new BackNavigationRunnable());
        }

        /** Hook the backkey to be a javascript handler.
         */
        @JavascriptInterface
        public void hookBackKey(boolean hook) {
            // When set, a system back press is delivered as backPressed() and nothing navigates.
            // The flag is cleared on every navigate and by setBackLocation.
            backKeyHooked = hook;
        }

        /** Hook the longpress to be a javascript handler.
         */
        @JavascriptInterface
        public void hookLongPress(boolean hook) {
            // Posted because it changes the WebView's listener and flags.
            ShellApplication.mUiHandler.post(new LongPressHook(hook));
        }

        /** Hook the menukey to be a javascript handler.
         */
        @JavascriptInterface
        public void hookMenuKey(boolean hook) {
            // Read by onKeyDown through isMenuHooked; when set, the menu key calls menuPressed()
            // instead of opening the landing pad.
            menuKeyHooked = hook;
        }

        /** Start or stop hooking them pause() call.
         */
        @JavascriptInterface
        public void hookPause(boolean hook) {
            // When set, onPause sends focusLost() to the page.
            pauseHookEnabled = hook;
        }

        /** Start or stop hooking the relaunch intent.
         */
        @JavascriptInterface
        public void hookRelaunch(boolean hook) {
            // When set, handleRelaunchIntent sends appRelaunched() for launcher intents.
            relaunchHookEnabled = hook;
        }

        /** Start or stop hooking them restart() call.
         */
        @JavascriptInterface
        public void hookRestart(boolean hook) {
            // When set, onRestart sends appRestart() to the page.
            restartHookEnabled = hook;
        }

        /** Start or stop hooking them resume() call.
         */
        @JavascriptInterface
        public void hookResume(boolean hook) {
            // When set, onResume sends focusResumed() to the page.
            resumeHookEnabled = hook;
        }

        /** Start sending userleave hint to javascript.
         */
        @JavascriptInterface
        public void hookUserLeaveHint(boolean hook) {
            // When set, onUserLeaveHint sends userLeaveHint(true or false), depending on whether
            // the leave counts as explicit.
            userLeaveHookEnabled = hook;
        }

        @JavascriptInterface
        public void loadUrl(final String url) {
            // Resolution happens on the UI thread at run time, against whatever page is at the
            // head then. An unresolvable URL is dropped after resolveUrl has logged it.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Convert to absolute.
                    String absURL = resolveUrl(url);
                    if (absURL == null)
                        return;

                    // Do it.
                    navigateTo(absURL);
                }
            };
            ShellApplication.mUiHandler.post(r);
        }

        /**
         * Looks the module up by name in ModuleManager's map and returns its foreground API object
         * to the page. A null or unknown name returns null.
         */
        @JavascriptInterface
        public Object m(final String identifier) {
            // Log an error if there is a null identifier.
            if (identifier == null) {
                TraceLog.warnIf(frontEndTracing, "hs/jsapi",
                    "Null module name requested");
                return null;
            }

            // Retrieve the module.
            ModuleManager mm = ModuleManager.getInstance();
            ShellModule sm = mm.mModules.get(identifier);

            // If the module was invalid, log an error.
            if (sm == null) {
                TraceLog.recordError("hs/jsapi", "Module " + identifier + " not found");
                return null;
            }

            // If the Module's Foreground API is null, try registering
            // the foreground again.
            if (sm.mForegroundAPI == null){
                TraceLog.recordException("hs/jsapi", "Module was created but " +
                    "foreground API was null!",
                    new RuntimeException("Module foreground API was null!"));
                TraceLog.logInfoIf(frontEndTracing, "hs/jsapi", "Let's make sure we have a foreground API.");

                // The module is rebound to this activity and asked to register again. If the API
                // is still null, that is recorded, and null is returned to the page.
                sm.mForeground = BrowsingActivity.this;
                sm.registerForeground();

                TraceLog.logInfoIf(frontEndTracing, "hs/jsapi", "Module foreground API is now: " + sm.mForegroundAPI);
                if (sm.mForegroundAPI == null) //test the second time
                    TraceLog.recordException("hs/jsapi", "Module was null after trying to register foreground.",
                        new RuntimeException("Module foreground API was null after registering foreground."));
            }

            // return an instance of the front end API
            return sm.mForegroundAPI;
        }

        /** Add the URL to the cache for later use.
         *
         * @param url the URL to preload
         * @param hackOid the OID associated with this URL.
         */
        @Override
        @JavascriptInterface
        public void preCacheUrl(String url, String hackOid) {
            // Pass both the original and the absolute URL.
            queuePreCache(url, resolveUrl(url), hackOid);
        }

        @JavascriptInterface
        public void requestPermission(int requestCode, String m) {
            // Wraps the one permission in an array. Results arrive in onRequestPermissionsResult.
            requestPermissions(requestCode, new String[]{m});
        }

        @JavascriptInterface
        public void requestPermissions(int requestCode, String[] permissions) {
            ActivityCompat.requestPermissions(BrowsingActivity.this, permissions, requestCode);
        }

        @JavascriptInterface
        public void requestShouldShowPermissionRationale(int requestCode, String m){
            // Requests the single permission exactly as requestPermission does. The rationale
            // query itself is shouldShowPermissionRationale.
            ActivityCompat.requestPermissions(BrowsingActivity.this, new String[]{ m }, requestCode);
        }

        /** Set the script to run when the activity is paused.
         */
        @JavascriptInterface
        public void runWhenPaused(String url) {
            // Null clears the script. An unresolvable URL also ends up null, which clears any
            // earlier script.
            if (url != null)
                url = resolveUrl(url);
            pauseScript = url;
        }

        /**
         * forced BACK button to return the specific location.
         * @param location new URL
         */
        @JavascriptInterface
        public void setBackLocation(String location) {
            // Null clears the back location. An unresolvable location is ignored and the previous
            // value kept. A successful set also unhooks the back key, so the next back press
            // follows the location rather than the page handler.
            if (location != null) {
                // Convert to absolute.
                location = resolveUrl(location);
                if (location == null)
                    return;
            }
            backLocation = location;
            backKeyHooked = false;
        }

        private class BuiltInZoomRunnable implements Runnable {
            boolean builtInZoomEnabled;
            @Override
            public void run() {
                // The null check covers runnables posted before onCreate assigned webView.
                if(null != webView) {
                    WebSettings wSettings = webView.getSettings();
                    wSettings.setBuiltInZoomControls(builtInZoomEnabled);
                    // Built-in zoom turns on pinch zoom. The on-screen controls are hidden when it
                    // is enabled; disabling leaves the display-controls setting as it was.
                    if (builtInZoomEnabled) { //with the zoom toggle we are NOT going to use the icons
                        wSettings.setDisplayZoomControls(false);
                    }
                }
            }
        }

        private class TextZoomRunnable implements Runnable {
            int textZoom;

            @Override
            public void run() {
                if(null != webView) {
                    WebSettings wSettings = webView.getSettings();
                    // textZoom is a percentage of the normal text size, so 100 is unchanged and
                    // 150 is half again as large.
                    wSettings.setTextZoom(textZoom);
                }
            }
        }

        private class FontSizeRunnable implements Runnable {
            int fontSize;

            @Override
            public void run() {
                if(null != webView) {
                    WebSettings wSettings = webView.getSettings();
                    wSettings.setDefaultFontSize(fontSize);
                }
            }
        }

        private class ZoomControlsCallbackRunnable implements Runnable {
            String callbackName;
            @Override
            public void run() {
                if((null != webView) && (null != callbackName)) {
                    boolean builtInZoomEnabled =
                        webView.getSettings().getBuiltInZoomControls();
                    // Example: callback "onZoom" with built-in zoom on loads
                    // "javascript:onZoom(true)".
                    webView.loadUrl("javascript:" + callbackName +
                        "(" + builtInZoomEnabled + ")");
                }
            }
        }

        @JavascriptInterface
        public void setBuiltInZoomControls(boolean enabled){
            BuiltInZoomRunnable bzr = new BuiltInZoomRunnable();
            bzr.builtInZoomEnabled = enabled;
            ShellApplication.mUiHandler.post(bzr);
        }

        @JavascriptInterface
        public void setDefaultFontSize(int size) {
            TraceLog.logInfoIf(frontEndTracing, "hs/jsapi",
                "Setting WebView deafult font size to: " + size);
            FontSizeRunnable fontSizeRunnable = new FontSizeRunnable();
            fontSizeRunnable.fontSize = size;
            ShellApplication.mUiHandler.post(fontSizeRunnable);
        }

        /**
         * set the dynamic counter of how many pages been loaded.
         * @param newCount the number of currently loaded pages
         */
        @JavascriptInterface
        public void setPageLoadCounter(int newCount) {
            // Affects both restart thresholds. Setting it to 0 starts the count again.
            pageLoadCounter = newCount;
        }

        /**
         * Controls the text scale factor for a webpage.
         * @param textZoom new percentage to zoom the text in the web page
         */
        @JavascriptInterface
        public void setTextZoom(int textZoom) {
            TraceLog.logInfoIf(frontEndTracing, "hs/jsapi",
                "Setting WebView text zoom to: " + textZoom);
            TextZoomRunnable textZoomRunnable = new TextZoomRunnable();
            textZoomRunnable.textZoom = textZoom;
            ShellApplication.mUiHandler.post(textZoomRunnable);
        }

        @JavascriptInterface
        public boolean shouldShowPermissionRationale(String m){
             // Runs on the bridge thread and returns the framework's answer directly.
             return ActivityCompat.shouldShowRequestPermissionRationale(BrowsingActivity.this,m);
        }

        @JavascriptInterface
        public void showDefaultAppSettingsPage() {
            // The default-apps settings screen needs API 29. A missing handler is only logged, and
            // only when tracing is on.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                    BrowsingActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    if(frontEndTracing) {
                        Log.d("hs/jsapi", "showDefaultAppSettingsPage()::: cannot show default app settings page");
                    }
                }
            }
        }
    }

    /**
     * One object serves both as the UI-thread task that applies the setting and as the listener
     * that forwards long presses.
     */
    private final class LongPressHook implements Runnable, View.OnLongClickListener
    {
        boolean longPressEnabled;

        LongPressHook(boolean longPressEnabled) {
            this.longPressEnabled = longPressEnabled;
        }

        @Override
        public boolean onLongClick(View v) {
            // Capture the longclick notification and dispatch
            // to javascript.
            webView.loadUrl("javascript:longPressed()");
            // Returning true consumes the long press, so the WebView's own long-press handling
            // does not run.
            return true;
        }

        @Override
        public void run() {
            if (longPressEnabled) {
                webView.setOnLongClickListener(this);
                webView.setLongClickable(true);
            } else {
                // The listener stays attached; the view is only made non-long-clickable.
                webView.setLongClickable(false);
            }
        }
    }

    private final class ScriptRunnable implements Runnable {
        public String script;
        @Override
        public void run() {
            // The script field is set before the runnable is posted, and it runs on the UI thread.
            webView.loadUrl(script);
        }
    }

    private final class NotificationCancelRunnable implements Runnable {
        private final int notificationId;

        NotificationCancelRunnable(int notificationId) {
            this.notificationId = notificationId;
        }

        /**
         * An id of -1 is skipped; any other id is cancelled through the NotificationManager.
         */
        @Override
        public void run() {
            // -1 marks an invalid notification id.
            if (notificationId == -1)
                return;
            NotificationManager mManager =
                (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            mManager.cancel(notificationId);
        }
    }

//------------------------------------------------------------------------------
// init
//------------------------------------------------------------------------------
    /** Read prefs and setup the webview. Subclasses should call this before
     * fetching and restoring state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   // heavy plumbing

        // Launches by a non-primary user are finished before any WebView exists. The return skips
        // all further setup.
        boolean isPrimary = PhoneUtils.isPrimaryUser(this);
        if (!isPrimary) {
            TraceLog.recordError("hs/shell", "App started by user other than the Primary user.");
            TraceLog.recordError("hs/shell", "Aborting Activity startup.");
            finish();
            return;
        }

        // On Android 15 and later, pad the content to the window insets.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Pads the root view by the system bar insets (see applyWindowInsets).
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(), (v, insets) -> applyWindowInsets(v, insets));
        }

        SharedPreferences prefs = getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
        // Registering the listener and then calling it with a null key loads every setting, and
        // that call already ends in onPreferencesChanged. The explicit onPreferencesChanged below
        // therefore runs a second time, after the per-page fields have been reset.
        prefs.registerOnSharedPreferenceChangeListener(this);
        onSharedPreferenceChanged(prefs, null);

        // Initialize globals, then initialize subclass-specific settings.
        customLandingPad = null;
        orientationMode = 0;
        menuKeyHooked = backKeyHooked = pauseHookEnabled = resumeHookEnabled =
            relaunchHookEnabled = userLeaveHookEnabled =
            false;
        pauseScript = null;
        // defaultOrientation, used next, is set only by applyDefaultOrientation. If nothing calls
        // it, the field is still 0, which is the value of SCREEN_ORIENTATION_LANDSCAPE.
        onPreferencesChanged(prefs, null);

        // Inherit the application-wide default orientation.
        setRequestedOrientation(defaultOrientation);

        // Set up the web browser. Subclasses should call onBrowserReady()
        // when they're done.
        WebView browser = createWebView();
        // Settings are configured on the local browser before the webView field is assigned.
        final WebSettings webSettings = browser.getSettings();

        // The locale and cache check runs before any page is loaded, so a locale change flushes
        // cached content first.
        checkLocaleCacheFlush(browser);

        browser.setWebViewClient(new BrowserWebViewClient());
        browser.setWebChromeClient(new BrowserChromeClient());

        // JavaScript is required for the bridge and for every javascript: call this class makes. A
        // fixed user-agent string is sent with WebView requests, and a build constant selects
        // normal or no caching.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.OFF);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setUserAgentString("PinkyPie/1.0");
        if (Constants.FETCH_ENABLE_CACHE)
            webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
        else
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Fix it up so that file urls can touch random backend sites.
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        browser.setVerticalScrollBarEnabled(false);
        browser.setHorizontalScrollBarEnabled(false);

        // The subclass hook runs before the webView field is set, so it must use its parameter
        // rather than the field.
        setupWebView(browser);

        // Commit to the field.
        webView = browser;

        // Nearly transparent background.
        browser.setBackgroundColor(Color.argb(1, 0, 0, 0));
        // If ActivityOrganizer refuses this activity, a temporary focus loss is reported and the
        // activity finishes. onBrowserReady is never called in that case.
        if (!ActivityOrganizer.setActivity(this)) {
            ShellApplication.temporaryFocusLoss();
            finish();
            return;
        }
        // The system back button calls goBack2(true), so a page that hooked the key handles it.
        // When there is no previous page and no backLocation, the activity finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                TraceLog.logInfoIf(frontEndTracing, "hs/shell","handleOnBackPressed():::");
                if (!BrowsingActivity.this.goBack2(true)) {
                    BrowsingActivity.this.finish();
                }
            }
        });

        // Register forground activity to module.
        ModuleManager mm = ModuleManager.getInstance();
        // Registers this activity as the modules' foreground. m() falls back to binding a module
        // to it directly if its foreground API is missing.
        mm.registerForeground(this);

        Uri deeplinkUri = getIntent().getData();
        // Only deep links with the "ecid" scheme are recorded. Without a stored verified value the
        // deep link is forced to "lander"; otherwise a URI without path segments becomes
        // "recents". Example: a link whose last segment is "settings" stores "settings", which
        // navigate logs as the settings deeplink view.
        if (deeplinkUri != null && "ecid".equals(deeplinkUri.getScheme())) {
            String data = deeplinkUri.getLastPathSegment();
            //Deeplink data will be saved state
            String mdn = prefs.getString("verified-mdn", "");
            if (mdn.isEmpty()) {
                data = "lander";
            } else {
                if (data == null )
                    data = "recents";
            }
            // commit writes synchronously, so the value is in place before onBrowserReady runs and
            // before any navigate reads it.
            prefs.edit().putString("deeplink-data", data).commit();
        }

        // Carry on with life.
        onBrowserReady();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Modules get the first claim. The framework method is called only if no module consumed
        // the result, but the page is notified in both cases.
        if (!ModuleManager.getInstance().onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);

        if (null != webView) {
            try {
                // Example: request code 7 with RESULT_OK (-1) loads
                // "javascript:onActivityResult(7, -1)". The result intent's data is not passed to
                // the page.
                webView.loadUrl("javascript:onActivityResult(" +
                    requestCode + ", " + resultCode + ")");
            } catch (Exception e) {
                TraceLog.recordException("hs/shell",
                    "Can't convert onActivity() results.", e);
            }
        } else {
            TraceLog.recordError("hs/shell", "No Browser object available. " +
                "Can't handle onActivity()");
        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Only tracking mode 1 reports changes. Auto and forced modes ignore them.
        super.onConfigurationChanged(newConfig);
        // Mode 1 reports orientation changes to the page.
        if (orientationMode == 1)
        {
            // Other configuration changes with an unchanged orientation are dropped here, so the
            // page hears each orientation only once.
            if (lastOrientation == newConfig.orientation)
                return;
            lastOrientation = newConfig.orientation;

            WebView mw = webView;
            if (mw == null)
                return;

            int orientation = newConfig.orientation;
            // Orientations other than landscape and portrait update lastOrientation but send
            // nothing to the page.
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    mw.loadUrl("javascript:newOrientation('landscape')");
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    mw.loadUrl("javascript:newOrientation('portrait')");
                    break;
            }
        }
    }

//------------------------------------------------------------------------------
// exit
//------------------------------------------------------------------------------

    /**
     * perform any cleanups the activity need before being destroyed followed by super.
     */
    @Override
    public void onDestroy() {
        // Module teardown runs only when ActivityOrganizer reports that this destroy should
        // trigger it. super runs in either case.
        if (ActivityOrganizer.onDestroy(this)) {
            ModuleManager mm = ModuleManager.getInstance();
            mm.onDestroy();
        }

        super.onDestroy();
    }

    /** We want to be able to trap keyboard events for this activity. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is always consumed. An unhooked press sets the "menu-key" launch mode and
        // goes to PhoneUtils' landing pad, which ignores customLandingPad.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Capture the menu button and act according to the hook.
            if (isMenuHooked()) {
                // Pass the 'menuPressed()' handler back to javascript.
                webView.loadUrl("javascript:menuPressed()");
            } else {
                // Inform the usual method that this goes through the landing pad.
                setLaunchMode("menu-key");
                navigateTo(PhoneUtils.getLandingPad(this));
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

//------------------------------------------------------------------------------
// pause
//------------------------------------------------------------------------------
    /**
     * Called when the system is about to start resuming another activity.
     */
    @Override
    public void onPause() {
        // The leak restart is debounced by pauseDebounce ms (450 by default) and cancelled again
        // by onResume.
        if (isExplicitUserLeave())
            ShellApplication.mUiHandler.postDelayed(leakRestartTask, pauseDebounce);

        // Launch the pause script if it was set.
        String script = pauseScript;
        // pauseScript is copied once, above, so a bridge update cannot change it between the null
        // test and its use. focusLost() is sent before the pause script runs.
        if (pauseHookEnabled)
            webView.loadUrl("javascript:focusLost()");
        if (script != null) {
            TraceLog.logInfoIf(frontEndTracing, "hs/shell",
                "Launching pause script: " + script);
            ShellService.runInternalScript(script, null);
        }

        // Always do this last.
        ModuleManager mm = ModuleManager.getInstance();
        // Modules are paused after the page has been notified and before the framework's own
        // pause.
        mm.onPause();
        super.onPause();
    }

    /** Need to notify any module listeners for the requested permissions. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (null != webView) {
            try {
                // Arrays.toString produces "[a, b]" text, which is parsed and printed again as
                // JSON literals. Example: grant results {0, -1} become [0,-1], where 0 is
                // PERMISSION_GRANTED and -1 PERMISSION_DENIED. Modules are told only if both
                // conversions succeed.
                JSONArray requestPermissionsJSON = new JSONArray(Arrays.toString(permissions));
                JSONArray requestGrantResultsJSON = new JSONArray(Arrays.toString(grantResults));
                webView.loadUrl("javascript:onRequestPermissionResult(" +
                    requestCode + ", " + requestPermissionsJSON.toString() + ", " + requestGrantResultsJSON.toString() + ")");
                ModuleManager.getInstance().onPermissionResult(permissions, grantResults);
            } catch (JSONException e) {
                TraceLog.recordException("hs/shell",
                    "Can't convert permissions and results.", e);
            }
        } else {
            TraceLog.recordError("hs/shell", "No Browser object available. " +
                "Can't handle permissions request.");
        }
    }

//------------------------------------------------------------------------------
// restart
//------------------------------------------------------------------------------
    /**
     * Called after stopped, prior to starting again.
     */
    @Override
    public void onRestart() {
        // appRestart() is sent before the framework's onRestart.
        if (restartHookEnabled) {
            webView.loadUrl("javascript:appRestart()");
        }
        super.onRestart();
    }

//------------------------------------------------------------------------------
// resume
//------------------------------------------------------------------------------
    /**
     * Called when activity will start interacting with user.
     */
    @Override
    public void onResume() {
        // No more leak restarts!
        ShellApplication.mUiHandler.removeCallbacks(leakRestartTask);

        // The pending leak restart was removed just above, so returning within the debounce
        // cancels it. focusResumed() is sent before modules resume and before the WebView itself
        // resumes.
        if (resumeHookEnabled)
            webView.loadUrl("javascript:focusResumed()");

        ModuleManager mm = ModuleManager.getInstance();
        mm.onResume();

        if( null != webView ) {
            webView.onResume();
            // A page whose URL contains "account-status" is reloaded on every resume.
            if (null != webView.getUrl() && (webView.getUrl()).contains("account-status"))
                webView.reload();
        }
        super.onResume();
    }

    /**
     * Called when shared preferences changed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
        String key)
    {
        // A null key reloads every setting, as onCreate does; otherwise only the setting for the
        // changed key is re-read. A missing value keeps the current field. An unparsable value is
        // logged and also keeps it; "max-history-size" set to "abc" leaves 32.
        if ((key == null) || (key.equals("delay-till-spinner"))) {
            String val = prefs.getString("delay-till-spinner", null);
            if (val != null) {
                try {
                    // Cron.intervalFromString does the parsing, and any Throwable it raises is
                    // caught, so a bad value never breaks the listener.
                    spinnerDelay = Cron.intervalFromString(val);
                } catch (Throwable ex) {
                    TraceLog.recordException("hs/shell",
                        "Bad spinner delay.", ex);
                }
            }
        }

        if ((key == null) || (key.equals("max-history-size"))) {
            String val = prefs.getString("max-history-size", null);
            if (val != null) {
                try {
                    maxHistorySize = Integer.parseInt(val);
                } catch (NumberFormatException nfe) {
                    TraceLog.recordException("hs/shell",
                        "Bad history depth.", nfe);
                }
            }
        }

        // A value of 0 or less disables the leave-based restart. A later preference change can set
        // it again even after a restart zeroed it.
        if ((key == null) || (key.equals("_max_loads_before_restart"))) {
            String val = prefs.getString("_max_loads_before_restart", null);
            if (val != null) {
                try {
                    maxLoadsBeforeRestart = Integer.parseInt(val);
                } catch (NumberFormatException nfe) {
                    TraceLog.recordException("hs/shell",
                        "Bad Google leak workaround parameter.", nfe);
                }
            }
        }

        if ((key == null) || (key.equals("_max_transitions_before_restart"))) {
            String val =
                prefs.getString("_max_transitions_before_restart",
                    null);
            if (val != null) {
                try {
                    maxTransitionsBeforeRestart = Integer.parseInt(val);
                } catch (NumberFormatException nfe) {
                    TraceLog.recordException("hs/shell",
                        "Bad Google leak workaround parameter.", nfe);
                }
            }
        }

        // Milliseconds since lastActiveTime that a leave must exceed to count as explicit in
        // isExplicitUserLeave.
        if ((key == null) || (key.equals("_explicit-user-leave-threshold"))) {
            String val =
                prefs.getString("_explicit-user-leave-threshold",
                    null);
            if (val != null) {
                try {
                    explicitLeaveThreshold = Long.parseLong(val);
                } catch (NumberFormatException nfe) {
                    TraceLog.recordException("hs/shell",
                        "Bad explicit user leave threshold.", nfe);
                }
            }
        }
        // Milliseconds onPause waits before running LeakRestartTask.
        if ((key == null) || (key.equals("_pause-background-debounce"))) {
            String val =
                prefs.getString("_pause-background-debounce",
                    null);
            if (val != null) {
                try {
                    pauseDebounce = Long.parseLong(val);
                } catch (NumberFormatException nfe) {
                    TraceLog.recordException("hs/shell",
                        "Bad pause background debounce.", nfe);
                }
            }
        }

        // The subclass hook runs last, with the same key, so it sees the fields already updated.
        onPreferencesChanged(prefs, key);
    }

    /** Tell the page that the user is leaving and whether the leave was
     *  explicit.
     */
    @Override
    protected void onUserLeaveHint() {
        // The page is told whether the leave counts as explicit, using the same test that arms the
        // leak restart.
        if (userLeaveHookEnabled)
            webView.loadUrl("javascript:userLeaveHint(" +
                (isExplicitUserLeave() ? "true" : "false") + ")");
        super.onUserLeaveHint();
    }

    /**********************************************************
     * START of WebView helper classes
     **********************************************************/

    protected abstract void onPreferencesChanged(SharedPreferences prefs,
        String changedKey);

    /** Read the default orientation setting from the application-wide
     *  preferences. A missing key indicates that a value has not been
     *  set and that the defaults should be inherited. Unknown values
     *  get logged and the defaults are inherited as well.
     */
    protected final void applyDefaultOrientation(SharedPreferences prefs,
        String changedKey, String key)
    {
        // A null changedKey (a full reload) or the matching key continues. Any other key returns
        // and leaves defaultOrientation alone.
        if ((changedKey != null) && (!changedKey.equals(key)))
            return;
        String defOrientation = prefs.getString(key, null);
        if (defOrientation != null) {
            if (defOrientation.equals("landscape")) {
                defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                return;
            }
            if (defOrientation.equals("portrait")) {
                defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                return;
            }
            // "sensor" falls through to the inherited default without logging, and other unknown
            // values are logged first. The inherited default is portrait for the key
            // "default-shell-orientation" and sensor for any other key.
            if (!defOrientation.equals("sensor"))
                TraceLog.recordError("hs/shell", "Unknown default " +
                    "preference value for " + key + ": " +
                    defOrientation);
        }

        // Inherit the default.
        if (key.equals("default-shell-orientation"))
            defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else
            defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    protected void applyRequestedOrientation() {
        // Called on every fetch result. It resets the requested orientation to the default
        // whatever orientationMode says.
        setRequestedOrientation(defaultOrientation);
    }

    /** The client class for the WebView that kicks off all of our URL
     *  fetching activity.
     */
    private final class BrowserWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl)
        {
            // Uses the older error callback that reports a code, a description and the failing
            // URL.
            TraceLog.warnIf(frontEndTracing, "hs/shell","Got error " + errorCode + " for " + failingUrl +
                ": " + description);

            String serverDown = PhoneUtils.getServerDownURL(BrowsingActivity.this);
            // If the server-down page itself fails, the default handling runs. Otherwise the page
            // would keep loading itself after every failure.
            if (failingUrl.equals(serverDown)) {
                // The server down page itself failed.
                super.onReceivedError(view, errorCode, description, failingUrl);
            } else {
                // Show the server down page instead.
                view.loadUrl(serverDown);
                view.setEnabled(true);
            }
        }

        /**
         * The host is put into an https URL and checked with combineExternalUrl. A null host or a
         * null result cancels the challenge; only accepted hosts get the PhoneUtils username and
         * password.
         */
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
            HttpAuthHandler handler, String host, String realm)
        {
            // Only answer challenges from a trusted host.
            if ((host == null) || (FetchUtils.combineExternalUrl(BrowsingActivity.this, "https://" + host + "/") == null)) {
                handler.cancel();
                return;
            }
            handler.proceed(PhoneUtils.getUsername(BrowsingActivity.this),
                PhoneUtils.getPassword(BrowsingActivity.this));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {

            // The version info is only used in the trace message.
            WebViewVersionInfo webViewVersionInfo = new WebViewVersionInfo();

            // Count the SSL errors of all browsers in this process.
            long sslErrorCounter = sslErrorCount.addAndGet(1);

            if (BrowsingActivity.frontEndTracing) {
                StringBuilder sb = new StringBuilder();
                sb.append(error.toString()).append(" :: ");
                switch ((error.getPrimaryError())) {
                    case SslError.SSL_NOTYETVALID:
                        sb.append("Certificate is not yet valid.");
                        break;
                    case SslError.SSL_EXPIRED:
                        sb.append("Certificate has expired.");
                        break;
                    case SslError.SSL_IDMISMATCH:
                        sb.append("Certificate hostname mismatch.");
                        break;
                    case SslError.SSL_INVALID:
                        sb.append("Generic SSL error.");
                        break;
                    case SslError.SSL_DATE_INVALID:
                        sb.append("Certificate date is invalid.");
                        break;
                    case SslError.SSL_UNTRUSTED:
                        sb.append("Certificate authority is not trusted.");
                        break;
                    default:
                        sb.append("Error ").append(error.getPrimaryError());
                }
                TraceLog.warnIf(frontEndTracing,"hs/shell",
                    "WebView " + webViewVersionInfo.toString() +
                        " got SSL error["+sslErrorCounter+"]: " +
                    sb.toString());
            }
            // Every SSL error cancels the load and shows the server-down page. The shared counter
            // keeps rising for the life of the process and is only reported in traces.
            handler.cancel();
            view.loadUrl(PhoneUtils.getServerDownURL(BrowsingActivity.this));
            view.setEnabled(true);
        }

        /**
         * tel: and mailto: links return false and are left to the WebView. Every other link goes
         * through navigate, so it is fetched by NetworkFetchJob and recorded in history. Returning
         * true stops the WebView from loading it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Leave tel: and mailto: links to the WebView.
            if (url.startsWith("tel:")) {
                return false;
            } else if (url.startsWith("mailto:")) {
                return false;
            } else {
                navigateTo(url);
                return true;
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    /** The client class for the WebView that is supposed to catch all the
     *  fancy JavaScript activity.
     */
    private final class BrowserChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Console messages go to the trace log. Returning true suppresses the WebView's
            // default console logging.
            TraceLog.warnIf(frontEndTracing, "hs/shell/CONS",
                consoleMessage.message() + " -- From line " +
                consoleMessage.lineNumber() + " of " +
                consoleMessage.sourceId());
            return true;
        }

        /**
         * The callback is never invoked, so geolocation requests from pages get no answer.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback)
        {
            // Geolocation prompts are ignored.
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
            JsResult result)
        {
            // A non-cancelable dialog with only an OK button. The listener's positive branch
            // confirms the JsResult, which releases the page's alert call.
            new AlertDialog.Builder(BrowsingActivity.this)
                .setTitle(BrowsingActivity.this.getResources().getString(R.string.alert_name))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                    new JsResultClickListener(result))
                .setCancelable(false)
                .create()
                .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
            JsResult result)
        {
            // One listener serves both buttons and tells them apart by the button id.
            JsResultClickListener listener =
                new JsResultClickListener(result);
            new AlertDialog.Builder(BrowsingActivity.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setCancelable(false)
                .create()
                .show();
            return true;
        }
    }

    /** The on-click listener for a 'yes/no' dialog.
     */
    private static final class JsResultClickListener
        implements DialogInterface.OnClickListener
    {
        private final JsResult result;

        JsResultClickListener(JsResult result) { this.result = result; }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both dialogs are non-cancelable, so each JsResult is settled by exactly one of these
            // branches.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    result.confirm();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    result.cancel();
                    break;
            }
        }
    }

    /** If the landing page is out of date with regard to the
     *  current locale, then clear the cache and the network data
     *  base.
     */
    private void checkLocaleCacheFlush(WebView browser) {
        // Uses the separate "op.prefs" file. Example: stored "en_US" and current "fr_FR" purge the
        // FetchUtils cache and the WebView cache, store "fr_FR", drop any pending flush flag and
        // commit.
        SharedPreferences prefs =
            getSharedPreferences("op.prefs", MODE_PRIVATE);
        String curLocale = Locale.getDefault().toString();
        SharedPreferences.Editor edit = null;
        String prefsLocale =
            prefs.getString("current-locale", null);
        // First run: the locale is stored without a flush, and the pending flag below is still
        // checked and committed in the same edit.
        if (prefsLocale == null) {
            edit = prefs.edit();
            edit.putString("current-locale", curLocale);
        } else if (!prefsLocale.equals(curLocale)) {
            TraceLog.logInfoIf(frontEndTracing, "hs/shell",
                "The locale has changed -- flushing the cache");

            // Flush all page caches
            FetchUtils.purgeCache();
            browser.clearCache(true);
            edit = prefs.edit();
            edit.putString("current-locale", curLocale);
            edit.remove("need-cache-flush");
            edit.commit();
            return;
        }

        // Flush the cache if that was requested while no browser was up.
        if (prefs.getBoolean("need-cache-flush", false)) {
            // The flag is set by CacheClearer when it ran while no browsing activity was active.
            browser.clearCache(true);
            if (edit == null)
                edit = prefs.edit();
            edit.remove("need-cache-flush");
        }

        // Do any final updates.
        if (edit != null)
            edit.commit();
    }

    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        // Only the top and bottom system bar insets become padding. CONSUMED stops child views
        // from applying the same insets again.
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(0, insets.top, 0, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /** Clear the cache of the running app at the next mandatory reload.
     */
    public static final class CacheClearer
        implements WithFrontend
    {
        @Override
        public void run(Activity activity) {
            // A browsing activity has its WebView cache cleared on the UI thread. For any other
            // activity, a flag makes checkLocaleCacheFlush clear the cache in the next
            // BrowsingActivity onCreate.
            if (activity instanceof BrowsingActivity) {
                final BrowsingActivity browsing = (BrowsingActivity)activity;

                // Queue up a remote procedure call to the display thread.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        browsing.webView.clearCache(true);
                    }
                };
                ShellApplication.mUiHandler.post(r);
            } else {
                // Cause the cache to be cleared the next time the activity
                // restarts.
                SharedPreferences prefs =
                    ShellApplication.getGlobalAppContext()
                    .getSharedPreferences("op.prefs",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("need-cache-flush", true);
                edit.commit();
            }
        }
    }

    /** Load an absolute URL in the activity browser.
     */
    public static final class UrlLoader implements WithFrontend {
        String url;

        public UrlLoader(String url) {
        	this.url = url;
        }

        @Override
        public void run(Activity activity) {
            // Loads the URL straight into the WebView, bypassing navigate: no fetch job, history
            // entry, counter increment or hook reset. Other activity types ignore it.
            if (activity instanceof BrowsingActivity) {
                final BrowsingActivity browsing = (BrowsingActivity)activity;
                // Queue up a remote procedure call to the display thread.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        browsing.webView.loadUrl(url);
                    }
                };
                ShellApplication.mUiHandler.post(r);
            }
        }
    }

    /** Start an activity and register a link with the module manager
     *  to handle the resulting call.
     */
    public static final class ActivityStarter
        implements WithFrontend
    {
        Intent intent;
        ActivityResultReceiver resultReceiver;

        public ActivityStarter(Intent intent,
            ActivityResultReceiver resultReceiver)
        {
        	this.intent = intent;
            this.resultReceiver = resultReceiver;
        }

        @Override
        public void run(Activity activity) {
            // The request id comes from the module manager so onActivityResult can route the
            // result to resultReceiver. It is allocated even when the intent is null or has no
            // handler; then no activity starts.
            if (activity instanceof BrowsingActivity) {
                final BrowsingActivity browsing = (BrowsingActivity)activity;

                // Queue up a remote procedure call to the display
                // thread.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        ModuleManager mm = ModuleManager.getInstance();
                        int reqID = mm.prepareForActivity(resultReceiver);
                        if (null == intent)
                            TraceLog.recordError("hs/shell", "Intent is invalid. Not starting Activity for result.");
                        else if (intent.resolveActivity(browsing.getPackageManager()) != null)
                            browsing.startActivityForResult(intent, reqID);
                        else
                            TraceLog.warnIf(frontEndTracing, "hs/shell", "No Activity available to handle intent.");
                    }
                };
                ShellApplication.mUiHandler.post(r);
            }
        }
    }
    /**********************************************************
     * END of WebView helper classes
     **********************************************************/

    /** Version information of the installed WebView package.
     */
    public static final class WebViewVersionInfo {

        private String versionName;
        private int versionCode;
        private int baseRevisionCode;

        /**
         * The defaults stay in place when the package lookup fails for any reason; every failure
         * is logged, never thrown.
         */
        public WebViewVersionInfo() {
            this.versionName = "0.0.0.0";
            this.versionCode = 0;
            this.baseRevisionCode = 0;
            PackageManager pm = ShellApplication.getGlobalAppContext().getPackageManager();
            try {
                // Flags 0 request only the basic package info, which is enough for the name and
                // codes.
                PackageInfo pkgInfo = pm.getPackageInfo("com.google.android.webview", 0);
                this.versionName = pkgInfo.versionName;
                this.versionCode = pkgInfo.versionCode;
                this.baseRevisionCode = pkgInfo.baseRevisionCode;
            } catch (PackageManager.NameNotFoundException nnfe) {
                TraceLog.recordError("hs/shell", "Android package \"com.google.android.webview\" is not found");
            } catch (Throwable t) {
                TraceLog.recordError("hs/shell", "PackageInfo Exception/Error: " + t);
            }
        }

        public int getBaseRevisionCode() {
            return  this.baseRevisionCode;
        }

        public int getVersionCode() {
            return this.versionCode;
        }

        public String getVersionName() {
            return this.versionName;
        }

        @Override
        public String toString() {
            // Used in the SSL error trace.
            return  "version=" + this.versionName + " code=" + this.versionCode + " baserev=" + this.baseRevisionCode;
        }
    }

    /** Load the state saved before a container restart, if any, keep it
     * for the first activity and relaunch the UI.
     */
    public static void restoreDeferredState(Context appContext) {
        // See if we need to load a page at startup.
        File stateFile = new File(appContext.getFilesDir(),
            "deferred.state");
        // Reads the file written by saveDeferredState. The object is kept in pendingRestart for
        // restoreDeferredUrl, and the subclass's restartRecovery relaunches the UI with the given
        // context. Reading or casting errors are logged, and no relaunch happens.
        ObjectInputStream istr = null;
        try {
            if (stateFile.exists()) {
                InputStream f = new BufferedInputStream(
                    new FileInputStream(stateFile));
                istr = new ObjectInputStream(f);
                DeferredRestart dr = (DeferredRestart)istr.readObject();

                // Save it in the page-agnostic private variable for the first
                // activity through.
                pendingRestart = dr;

                // Launch!
                dr.restartRecovery(appContext);
            }
        } catch (Throwable t) {
            TraceLog.recordException("hs/shell",
                "Can't restart UI.", t);
        } finally {
            PhoneUtils.closeStream(istr);
            // The file is deleted in every case, including after a failed read, so each saved
            // state is tried at most once.
            stateFile.delete();
        }
    }

}

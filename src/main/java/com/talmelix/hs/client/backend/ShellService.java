/*
 * Runs the app's queued background requests: each Intent carries an integer request code under
 * BNDL_SERVICE, and onHandleWork first registers with ModuleManager and lets modules claim the
 * intent, then dispatches it to a handler. Server contact is the central path: a bootup request
 * builds a BootupContactTask that NetworkRouter runs once a route exists. The task downloads
 * parameters through fetchParameters, applyParameters turns them into preference edits,
 * notifications, package jobs for BackgroundService and module properties, and the task then
 * schedules its own retry alarm. Script requests fetch and run JavaScript through ScriptRunner.
 * Persistent notifications live in a static map guarded by the class lock and mirrored to pnf.dat,
 * which restoreNotifications reads back so handles can be found again.
 */
package com.talmelix.hs.client.backend;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.talmelix.hs.client.core.AlarmHandler;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.DelayedWorkRunner;
import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.hs.client.core.ServiceDelayedWorkDispatcher;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.network.HipriManager;
import com.talmelix.hs.client.network.NetworkRouter;
import com.talmelix.hs.client.network.WhenConnected;
import com.talmelix.hs.client.utils.Cron;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.PhoneUtils;
import com.talmelix.hs.client.utils.SmsInfo;
import com.talmelix.hs.client.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util.TraceLog;

// Service used to perform lightweight background the activities.
public final class ShellService extends JobIntentService {
    // Service requests
    public static final int SVC_PARAM_DOWNLOAD		= 1;
    /**
     * Handled by doBootupContact2 with the force flag from BNDL_FORCE_NOW; the retry alarms built
     * by getBootupContactIntent arrive with this code.
     */
    public static final int SVC_BOOTUP_CONTACT		= 3;
    /**
     * Handled by handleScriptUrl, which resolves the URL and runs the script through a ScriptJob.
     */
    public static final int SVC_SCRIPT_EXEC_URL		= 4;
    /**
     * Runs inline JavaScript from BNDL_JAVASCRIPT directly on the worker thread, with no network
     * step.
     */
    public static final int SVC_SCRIPT_EXEC_JS		= 5;
    /**
     * Parses content already downloaded elsewhere, using BNDL_URL, BNDL_CONTENT_TYPE and
     * BNDL_CONTENT.
     */
    public static final int SVC_PROCESS_PARAMETERS	= 8;
    /**
     * Handled by handleKillRequest, which only acts when BNDL_PID matches the running process.
     */
    public static final int SVC_RESTART_CONTAINER   = 9;
    public static final int SVC_SMS_NOTIFY			= 10;
    /**
     * Forwards lookup fields to ModuleManager.lookup; see handleLookup for which keys feed which
     * argument.
     */
    public static final int SVC_LOOKUP              = 11;
    /**
     * The connection flag for this request is read from its own extra key and counts as connected
     * when that key is absent.
     */
    public static final int SVC_NETWORK_CHANGE      = 12;
    public static final int SVC_PIC_NOTIFY          = 13;
    /**
     * The bundle goes to ModuleManager even when SmsInfo.parseIncoming rejects it.
     */
    public static final int SVC_SMS_RECEIVED        = 14;
    public static final int SVC_SIM_STATE_CHANGE    = 15;

    // Parameters for ServiceRequest.SCRIPT_EXEC_URL
    public static final String BNDL_URL				= "com.uscc.ecid.URL";
    /**
     * Missing means tainted: both handleScriptUrl and handleFetchUrl default this flag to true and
     * then resolve the URL as external rather than trusted.
     */
    public static final String BNDL_TAINTED			= "com.uscc.ecid.taint?";
    /**
     * A String array of script arguments; runInternalScript leaves it unset when it has no
     * arguments.
     */
    public static final String BNDL_JS_ARGS			= "com.uscc.ecid.argv[]";
    /**
     * Passed back with the script output to ModuleManager.scriptResults so the receiver can tell
     * which request produced it.
     */
    public static final String BNDL_TAG				= "com.uscc.ecid.tag";

    // Parameters for ServiceRequest.SCRIPT_EXEC_JS
    public static final String BNDL_JAVASCRIPT		= "com.uscc.ecid.js";

    /**
     * Integer route selector given to NetworkRouter; the handlers default it to 1, and internal
     * URLs always use -1.
     */
    public static final String BNDL_NETWORK_PATH	= "com.uscc.ecid.netpath";
    /**
     * Boolean; when true, the ScriptJob keeps one output slot and hands the output to
     * ModuleManager.
     */
    public static final String BNDL_JS_RESULTS		= "com.uscc.ecid.results";

    /**
     * Holds one of the LOOKUP_TYPE_* values; handleLookup uses LOOKUP_TYPE_UNDEFINED when the key
     * is absent.
     */
    public static final String BNDL_LOOKUP_TYPE		= "com.uscc.ecid.lookup-type";
    public static final int LOOKUP_TYPE_UNDEFINED = 0;
    public static final int LOOKUP_TYPE_RESULTS = 1;
    public static final int LOOKUP_TYPE_TIMER   = 2;

    // Parameters for SVC_BOOTUP_CONTACT
    public static final String BNDL_FORCE_NOW		= "com.uscc.ecid.force-now";

    // Service type identifier
    public static final String BNDL_SERVICE			= "com.uscc.ecid.service";

    // Parameter for SVC_RESTART_CONTAINER
    public static final String BNDL_PID             = "com.uscc.ecid.pid#";
    /**
     * When true, handleKillRequest schedules a restart alarm before ending the process.
     */
    public static final String BNDL_AUTO_RESTART    = "com.uscc.ecid.auto-restart?";

    // Reason for the request
    public static final String BNDL_REASON			= "com.uscc.ecid.reason";
    /**
     * Reason strings are sent to the bootup server as the value of the REASON_QUERY_KEY query
     * parameter.
     */
    public static final String REASON_SMS			= "sms";
    public static final String REASON_RETRY			= "failure-retry";
    public static final String REASON_JAVASCRIPT    = "javascript";
    public static final String REASON_AUTH_INCOMPLETE="auth-incomplete";
    public static final String REASON_SIM           = "sim";
    public static final String REASON_PHONEBOOT_FINISHED = "phoneboot-finished";
    /**
     * The query parameter name, so the first bootup URL ends with a query of the form
     * reason=<reason>.
     */
    public static final String REASON_QUERY_KEY     = "reason";

    // Parameters for SVC_PROCESS_PARAMETERS
    public static final String BNDL_CONTENT_TYPE	= "com.uscc.ecid.cntnt-type";
    /**
     * Raw downloaded text, parsed as JavaScript or as name-value pairs depending on
     * BNDL_CONTENT_TYPE.
     */
    public static final String BNDL_CONTENT			= "com.uscc.ecid.cntnt";

    // Parameters for SVC_LOOKUP
    public static final String BNDL_TELNO			= "com.uscc.ecid.telno";
    /**
     * For SVC_LOOKUP the flag defaults to false when absent; handlePicNotify defaults it to true.
     */
    public static final String BNDL_IS_SMS			= "com.uscc.ecid.is-sms";
    public static final String BNDL_IS_REPUTATION   = "com.uscc.ecid.is-reputation";
    public static final String BNDL_LOOKUP_RESULTS  = "com.uscc.ecid.lookup-results";
    public static final String BNDL_FAILURE_TEXT    = "com.uscc.ecid.nameid.failure-text";

    public static final String BNDL_LOOKUP_TIMER    = "com.uscc.ecid.lookup-timer";

    public static final String BNDL_RUN_IN_FOREGROUND = "com.uscc.ecid.run-in-foreground";

    /**
     * Key in op.prefs for the id of the newest BootupContactTask; an older task that finds a
     * different value here does not run.
     */
    public static final String PREF_BOOTUP_ID  = "bootup-id";
    /**
     * Set in op.prefs when a bootup request is accepted and removed when its task starts running.
     */
    public static final String PREF_BOOTUP_PENDING = "pending-bootup";

    /**
     * Milliseconds timestamp of the last bootup that passed the debounce check; absent is read as
     * -1 and always passes.
     */
    public static final String PREF_LAST_BOOTUP_TIME = "last-bootup-time";

    /**
     * When set, supplies the handset headers in place of FetchUtils and can veto bootups through
     * isEnabled; shared by every caller in the process.
     */
    private static HeaderDecorator carrier = null;
    /**
     * Shared by every WhenConnected task in this class; the static block binds it so delayed work
     * comes back to this service as request 7.
     */
    public static final ServiceDelayedWorkDispatcher mWorkRunner;

    /**
     * Copied once from Constants; every logInfoIf and warnIf call here is gated on it.
     */
    private static final boolean backgroundTracing = Constants.BACKGROUND_TRACING;

    /**
     * Return values of areNotificationsEnabled, which only ever yields ENABLED or BLOCKED; the
     * UNKNOWN value is not produced here.
     */
    public static final int NOTIFICATIONS_BLOCKED = 0;
    public static final int NOTIFICATIONS_ENABLED = 1;
    public static final int NOTIFICATION_BLOCK_UNKNOWN = -1;

    /**
     * Runs when the class is loaded, so the job id is registered before any work can be queued for
     * this service.
     */
    static
    {
        // Associates this class with the fixed id 3100 from jobId so JobIntentDispatcher can
        // enqueue work for it.
        JobIntentDispatcher.jobIdMap.put(ShellService.class, jobId());
        // delayed work is delivered back to this service as request 7
        mWorkRunner = ServiceDelayedWorkDispatcher.getServiceRunner(
                ShellService.class, BNDL_SERVICE, 7);
    }

    /**
     * Replaces any earlier decorator; passing null restores the FetchUtils headers and lifts the
     * isEnabled check.
     */
    public static void setShellServiceCarrier(HeaderDecorator decorator) {
        carrier = decorator;
    }

    public static HeaderDecorator getCarrier(){
        return carrier;
    }

    /**
     * Constant job id for this service; it must differ from the ids used by other services that
     * share the dispatcher.
     */
    public static int jobId() {
        return 3100;
    }

    //Icon ids for notifications, keyed by string
    public static final Map<String, Integer> mSmallIconTable = new ConcurrentHashMap<>(6,1.0f,2);
    //Persistent notifications by handle; saved to pnf.dat
    private static final Map notifications = new HashMap(4);

    /**
     * Adds the device identification headers to an outgoing request; a registered carrier
     * decorator wins, otherwise the FetchUtils default is used.
     */
    public static FetchUtils.ExtendedHeader addHandsetHeaders(Context context, FetchUtils.ExtendedHeader header) {
        if (carrier == null) {
            return FetchUtils.addHandsetHeaders(context, header);
        }
        return carrier.decorateHeader(context, header);
    }


    /**
     * Rewrites pnf.dat from the static map; its callers hold the ShellService class lock, which
     * keeps the map from changing during the loop.
     */
    private static void saveNotifications()
    {
        File basePath = ShellApplication.getGlobalAppContext().getFilesDir();
        File notificationFile = new File(basePath, "pnf.dat");

        // An empty map deletes the file, so restoreNotifications finds nothing and returns early
        // on the next start.
        Map snmap = notifications;
        if (snmap.isEmpty()) {
            notificationFile.delete();
            return;
        }

        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(notificationFile)));
            // Objects are written back to back with no count in front; the reader relies on the
            // null written after the loop to stop.
            for (Iterator i = snmap.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry ent = (Map.Entry) i.next();
                ScheduledNotification notif = (ScheduledNotification) ent.getValue();
                // Locks each notification while serializing it so updateNotification cannot change
                // its fields halfway through the write.
                synchronized (notif) {
                    oos.writeObject(notif);
                }
            }

            // End marker: restoreNotifications reads objects until it gets this null.
            oos.writeObject(null);
        } catch (IOException ex) {
            // A partly written file is removed rather than kept, so a failed save leaves no file
            // at all.
            notificationFile.delete();
            TraceLog.recordError("hs/shlsvc", "I/O exception writing notification file: " + ex);
        } finally {
            PhoneUtils.closeStream(oos);
        }
    }


    /**
     * Builds the alarm intent that starts a bootup contact; forceNow appends "_now" to the reason,
     * so "sim" is sent as "sim_now".
     */
    public static PendingIntent getBootupContactIntent(Context context, boolean forceNow,
                                                       String defaultReason)
    {
        Intent intent = new Intent(context, ShellService.class);
        intent.putExtra(BNDL_SERVICE, SVC_BOOTUP_CONTACT);
        intent.putExtra(BNDL_FORCE_NOW, forceNow);
        intent.putExtra(BNDL_REASON, defaultReason + (forceNow ? "_now" : ""));
        // Every bootup intent uses this same URI; FLAG_ONE_SHOT limits the PendingIntent to one
        // use and FLAG_IMMUTABLE keeps its extras fixed.
        return AlarmHandler.makePending(context, Uri.parse("pinkypie://com.uscc.ecid/bootup.0"),
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Downloads a script and runs it, returning false only when the download fails; output goes
     * into rto[0] when rto has a slot.
     */
    public static boolean fetchAndRun(Context context, String url, String[] argv,
                                      String[] rto) {
        TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc", "Getting script: " + url);
        FetchUtils.ExtendedHeader xth = null;

        // Only HTTP URLs get the "js" request type and handset headers; other schemes are fetched
        // with no extra header.
        if (FetchUtils.isHttpUrl(url)) {
            xth = ShellService
                    .addHandsetHeaders(context, FetchUtils.addRequestType("js", null));
        }

        // Uses the stored device username and password for the download.
        FetchUtils.Results r = FetchUtils.downloadToString(url, PhoneUtils
                .getUsername(context), PhoneUtils.getPassword(context), false,
                xth, null);

        if (r == null) {
            return false;
        }

        // run script and save any output
        String output = ScriptRunner.runScript(context, r.mContent, argv, null);
        // A zero-length rto means the caller does not want output; a caller with one slot reads
        // the output from rto[0] afterwards.
        if (rto.length != 0) {
            rto[0] = output;
        }

        return true;
    }


    /**
     * Work item that fetches and runs a script once NetworkRouter has a connection, then clears
     * the related notification and reports any output.
     */
    static final class ScriptJob implements WhenConnected {
        private final String[] results;
        private final String[] args;
        private final String url;
        private final String tag;
        private final int notificationId;


        ScriptJob(String url, String[] args, int notificationId,
                  boolean returnOutput, String tag) {
            this.url = url;
            this.args = args;
            this.notificationId = notificationId;
            // The output array has one slot only when output is wanted, so fetchAndRun skips
            // storing it otherwise.
            this.results = new String[returnOutput ? 1 : 0];
            this.tag = tag;
        }


        /**
         * False lets the router run this job at once when already connected instead of always
         * deferring it.
         */
        @Override
        public boolean alwaysDelayWork() {
            return false;
        }


        @Override
        public DelayedWorkRunner getRunner() {
            return mWorkRunner;
        }


        @Override
        public void run(Context context) {
            // Nothing below runs when the download fails, so the notification stays and no results
            // are reported.
            if (ShellService.fetchAndRun(context, url, args, results)) {
                // -1 is the default from handleScriptUrl, meaning no notification is tied to this
                // script.
                if (notificationId != -1) {
                    // cancel any notifications submitted by this script
                    ((NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE))
                            .cancel(notificationId);
                }

                // Output is reported only if it was requested and the script actually produced a
                // value.
                if (results.length != 0 && results[0] != null) {
                    ModuleManager.getInstance().scriptResults(results[0], tag);
                }
            }
        }
    }


    /**
     * Performs one bootup contact with the server, applies the parameters it returns, and
     * schedules the next contact as a forced retry alarm.
     */
    private static final class BootupContactTask implements WhenConnected {
        /**
         * The retry alarm currently scheduled, shared by all tasks and guarded by the
         * BootupContactTask class lock; null means none is scheduled.
         */
        private static PendingIntent pendingRetry;
        private final String url;
        private final int networkPath;
        private final boolean forced;
        private final String reason;
        /**
         * Unique per task; compared with PREF_BOOTUP_ID in run so that only the newest task does
         * any work.
         */
        private final long bootupId;


        BootupContactTask(boolean aForced, String aUrl, int path, String reason) {
            this.forced = aForced;
            this.url = aUrl;
            this.networkPath = path;
            this.reason = reason;
            // Ids come from a shared increasing counter, so building a new task makes every
            // earlier task obsolete.
            this.bootupId = ShellApplication.mKeyCounter.getAndIncrement();
            SharedPreferences.Editor opPrefs = ShellApplication.getGlobalAppContext().getSharedPreferences("op.prefs",
                    Context.MODE_PRIVATE).edit();
            opPrefs.putLong(PREF_BOOTUP_ID, this.bootupId);
            opPrefs.commit(); //Written at once so only the newest bootup id is current
        }

        /**
         * Returns true and records the current time when a bootup may run; returns false when the
         * last one was too recent and not forced.
         */
        private boolean checkDebounce(Context context, boolean forcedBootup){
            SharedPreferences prfs = context.getSharedPreferences("pp.prefs",
                    Context.MODE_PRIVATE);
            SharedPreferences opPrefs = context.getSharedPreferences("op.prefs",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor opPrefsEdit = opPrefs.edit();
            long bootupDebounceTime;
            long lastBootupTime = opPrefs.getLong(PREF_LAST_BOOTUP_TIME, -1);
            long currentTime = System.currentTimeMillis();

            try{
                // The interval is stored as a string in pp.prefs, where processSettingParams
                // writes server "set." values, so the server can change it.
                bootupDebounceTime = Long.valueOf(prfs.getString("bootup-debounce-time", String.valueOf(Constants.DEFAULT_BOOTUP_DEBOUNCE_TIME)));
                // A negative interval is clamped to 0, which lets every bootup through.
                if(bootupDebounceTime < 0){
                    TraceLog.warnIf(backgroundTracing, "hs/shlsvc", "Bootup debounce time is negative; using '0' instead.");
                    bootupDebounceTime = 0;
                }
            }catch(NumberFormatException e){
                TraceLog.warnIf(backgroundTracing, "hs/shlsvc", "Prefered bootup debounce time was not a valid number; using default value.");
                bootupDebounceTime = Constants.DEFAULT_BOOTUP_DEBOUNCE_TIME;
            }
            TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc", "Bootup debounce time: " + bootupDebounceTime);
            TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc", "Current Time: " + currentTime);
            TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc", "Last bootup: " + lastBootupTime);
            TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc", "Bootup forced: " + forcedBootup);

            //If it is a forced bootup or it has been long enough since the last bootup,
            if( lastBootupTime == -1 || (currentTime - lastBootupTime >= bootupDebounceTime) || forcedBootup){
                TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc", "Updating last bootup time to 'now': " + currentTime);
                // Only a passing check updates the timestamp, so a skipped bootup does not push
                // the next allowed time further out.
                opPrefsEdit.putLong(PREF_LAST_BOOTUP_TIME, currentTime);
                opPrefsEdit.commit();
                return true;
            }else{ //Too soon for another bootup!
                TraceLog.warnIf(backgroundTracing, "hs/shlsvc", "Skipping bootup because it is within " + bootupDebounceTime + "ms of last bootup.");
            }
            return false;
        }

        @Override
        public boolean alwaysDelayWork() {
            return false;
        }


        @Override
        public DelayedWorkRunner getRunner() {
            return mWorkRunner;
        }


        @Override
        public void run(Context context) {

            SharedPreferences opPrefs = context
                    .getSharedPreferences("op.prefs", Context.MODE_PRIVATE);

            SharedPreferences.Editor opPrefsEdit = opPrefs.edit();
            // Clears the pending flag set by doBootupContact2 as soon as the task starts, before
            // any check that may end it.
            opPrefsEdit.remove(PREF_BOOTUP_PENDING);
            opPrefsEdit.commit();

            // Only run this bootup if it is the most recent one;
            // otherwise it is obsolete.
            long currentId = opPrefs.getLong(PREF_BOOTUP_ID, -1L);

            // Example: tasks 5 and 6 were both built, so PREF_BOOTUP_ID is 6 and task 5 returns
            // here without contacting the server.
            if (bootupId != currentId) {
                TraceLog.warnIf(backgroundTracing, "hs/shlsvc",
                        "Skipping obsolete bootup contactor: " + bootupId);
                return;
            }

            // A pending retry makes unforced requests bail; forced ones cancel the retry.
            synchronized (BootupContactTask.class) {
                if (pendingRetry != null) {
                    TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc", "Cancelling pending bootup retry.");
                    if (!forced)
                    {
                        TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc", "Bootup is already scheduled. Skipping this request.");
                        return;
                    } else {
                        // A forced bootup replaces the scheduled retry, since this run will
                        // schedule a new one at its end.
                        AlarmHandler.cancelIntent(context, pendingRetry);
                        pendingRetry = null;
                    }
                }
            }

            // Runs after the retry check, so an unforced request that bails there never updates
            // the last bootup time.
            if (!checkDebounce(context, forced)) {
                return;
            }

            // First attempt: the boot contact URL with the reason added as a query parameter; null
            // means the URL could not be combined.
            String fullUrl = FetchUtils.combineTrustedUrlWQuery(context, url, REASON_QUERY_KEY + "=" + reason);

            Map params = null;

            if (fullUrl != null) {
                HipriManager.Request request;

                // Network path 0 asks HipriManager for a dedicated route to the URL; any other
                // path uses a no-op request that needs no routing.
                if (networkPath == 0) {
                    request = HipriManager.request(context, fullUrl);
                } else {
                    request = HipriManager.noop();
                }

                // Waits up to 60 seconds (60 * 1000 ms) for the route; on timeout no fetch is made
                // and params stay null.
                if (request.waitUntilApplied(60 * 1000L)) {
                    params = ShellService.fetchParameters(context, fullUrl);
                }

                // Releases the route whether or not the fetch happened, so it is not left held
                // after the attempt.
                request.cancel(context);
            }

            // Fallback: when the first attempt got nothing, try the trusted base URL with no
            // reason query.
            if (params == null) {
                fullUrl = FetchUtils.combineTrustedUrl(context, "");

                if (fullUrl != null) {
                    HipriManager.Request bootRequest;

                    // This fallback routes over mobile only when BOOTUP_CONTACT_OVER_MOBILE is
                    // set; otherwise it uses the current connection.
                    if (Constants.BOOTUP_CONTACT_OVER_MOBILE) {
                        bootRequest = HipriManager.request(context, fullUrl);
                    } else {
                        bootRequest = HipriManager.noop();
                    }

                    if (bootRequest.waitUntilApplied(60 * 1000L)) {
                        params = ShellService.fetchParameters(context, fullUrl);
                    }

                    bootRequest.cancel(context);
                }
            }

            long retry = Constants.BOOTUP_RETRY_TIME;

            // The parameters decide whether to contact the server again; when both attempts
            // failed, the default retry time is used.
            if (params != null) {
                try {
                    String retryTime = (String) params.get("bootup.retry-in");

                    // A response without bootup.retry-in ends the cycle: no retry alarm is
                    // scheduled.
                    if (retryTime != null) {
                        retry = Cron.intervalFromString(retryTime);
                    } else {
                        return;
                    }
                } catch (Throwable ex) {
                    TraceLog.recordException("hs/shlsvc",
                            "Got invalid bootup.retry in from server: " + ex, ex);
                }
            }

            // Adds a random offset in [0, RECONTACT_TIME_VARIANCE); with 3600000 ms and a variance
            // of 600000 ms the delay falls between 3600000 and 4200000 ms.
            retry += (long) (Math.random() * Constants.RECONTACT_TIME_VARIANCE);

            TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc",
                    "Re-contacting bootup server in " + retry + "ms");

            // The retry is always forced, so when it fires it passes the debounce check and
            // replaces any scheduled retry; its reason gets the "_now" suffix.
            PendingIntent intent = ShellService.getBootupContactIntent(context, true,
                    "failure-retry-delay-" + StringUtils.msToString(retry));

            AlarmHandler.scheduleIntent(context, intent, retry);

            // Recorded so a later unforced request sees a retry already scheduled and does not
            // start a second cycle.
            synchronized (BootupContactTask.class) {
                pendingRetry = intent;
            }
        }
    }


    /**
     * Checks whether a bootup may start and hands a new BootupContactTask to NetworkRouter; the
     * actual contact happens in the task.
     */
    private void doBootupContact2(String reason, boolean forcedBootup) {
        // Output slot for getBootContactURL, which puts the network path for the URL in result[0].
        int[] result = new int[1];

        SharedPreferences opPrefs = getApplicationContext()
                .getSharedPreferences("op.prefs", MODE_PRIVATE);
        SharedPreferences.Editor opPrefsEdit = opPrefs.edit();
        // Committed before the checks below, so the flag is still set when this method returns
        // early.
        opPrefsEdit.putBoolean(PREF_BOOTUP_PENDING, true);
        opPrefsEdit.commit();

        // don't run bootup if no user name specified
        String uname = PhoneUtils.getUsername(getApplicationContext());
        // The literal "UNKNOWN" from PhoneUtils.getUsername means no account is set up, so no
        // contact is attempted.
        if ("UNKNOWN".equals(uname)) {
            TraceLog.warnIf(backgroundTracing, "hs/shlsvc",
                    "Username is "+uname+": doBootupContact bootup aborting");
            return;
        }

        // A registered decorator can turn bootups off for this device; without one, bootups are
        // always allowed.
        if (carrier != null && ! carrier.isEnabled(this)) {
            return;
        }

        TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc",
                "doBootupContact(" + reason + ", " + forcedBootup + ") bootup for " + uname);

        String url = PhoneUtils.getBootContactURL(this, result);
        // internal URLs use network path -1
        int networkPath = FetchUtils.isInternalOrRelativeToInternalUrl(this, url)
                ? -1
                : result[0];

        // Building the task here stores its id as the newest, so tasks built earlier and still
        // waiting become obsolete.
        NetworkRouter.runWhenConnected(this, networkPath, new BootupContactTask(
                forcedBootup, url, networkPath, reason),
                HipriManager.requestDeferred(this, networkPath));

    }


    /**
     * Post-boot work for request 2: cleans up the ContentPackager and tells modules the device
     * booted; it does not wait on the contact task's result.
     */
    private void onBootupComplete()
    {
        ContentPackager packager = ContentPackager.getPackager(this);
        packager.cleanUp();

        ModuleManager.getInstance().onBootup();
    }


    /**
     * Downloads and applies parameters from one URL once a connection exists; the returned map is
     * not used, only the side effects of applying it.
     */
    private static final class FetchParametersTask implements WhenConnected {
        private final String url;


        FetchParametersTask(String theUrl) {
            this.url = theUrl;
        }


        @Override
        public boolean alwaysDelayWork() {
            return false;
        }


        @Override
        public DelayedWorkRunner getRunner() {
            return mWorkRunner;
        }


        @Override
        public void run(Context context) {
            ShellService.fetchParameters(context, url);
        }
    }


    /**
     * Forwards lookup data to ModuleManager; the results text comes from BNDL_CONTENT and the
     * failure text from BNDL_FAILURE_TEXT.
     */
    private void handleLookup(Bundle bdl)
    {
        int lookupType = bdl.getInt(BNDL_LOOKUP_TYPE, LOOKUP_TYPE_UNDEFINED);

        String phoneNumber = bdl.getString(BNDL_TELNO);
        boolean isSMS = bdl.getBoolean(BNDL_IS_SMS);
        String lookupResults = bdl.getString(BNDL_CONTENT);
        String failureText = bdl.getString(BNDL_FAILURE_TEXT);

        ModuleManager.getInstance().lookup(lookupType, phoneNumber, isSMS, lookupResults,
                failureText);
    }


    private void handleNetworkChange(Bundle bdl)
    {
        // A missing flag counts as connected, so modules are told the network is up when the
        // sender did not say.
        boolean connected = bdl.getBoolean("com.uscc.ecid.conchg.have-connection", true);
        ModuleManager.getInstance().networkChange(connected);
    }


    /**
     * Passes picture details to ModuleManager; the last argument is read from BNDL_FAILURE_TEXT
     * and SMS is assumed when the flag is absent.
     */
    private void handlePicNotify(Bundle bdl)
    {
        String telNumber = bdl.getString(BNDL_TELNO);
        boolean isSMS = bdl.getBoolean(BNDL_IS_SMS, true);

        String picURL = bdl.getString(BNDL_URL);
        String lookupResults = bdl.getString(BNDL_FAILURE_TEXT);

        ModuleManager.getInstance().picNotify(telNumber, isSMS, picURL, lookupResults);
    }


    /**
     * Resolves the requested script URL and runs it, at once for internal URLs or through
     * NetworkRouter once connected.
     */
    private void handleScriptUrl(Bundle bdl)
    {
        String url = bdl.getString(BNDL_URL);

        // Tainted URLs go through external URL combination, trusted ones through trusted
        // combination; either returns null for a URL it rejects.
        if (bdl.getBoolean(BNDL_TAINTED, true)) {
            TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc",
                    "Sanitizing script URL: " + url);
            url = FetchUtils.combineExternalUrl(this, url);
        } else {
            url = FetchUtils.combineTrustedUrl(this, url);
        }

        if (url == null) {
            TraceLog.warnIf(backgroundTracing, "hs/shlsvc",
                    "Requested script URL is invalid: " + bdl.getString(BNDL_URL));
            return;
        }

        String tag = bdl.getString(BNDL_TAG);
        String[] argv = bdl.getStringArray(BNDL_JS_ARGS);
        // -1 means no notification is cancelled after the script runs.
        int notificationId = bdl.getInt("com.uscc.ecid.sn.notify#",
                -1);

        boolean handleJsReturns = bdl.getBoolean(BNDL_JS_RESULTS);
        ScriptJob job = new ScriptJob(url, argv, notificationId, handleJsReturns, tag);

        // Internal URLs need no network, so the job runs directly on this worker thread.
        if (FetchUtils.isInternalUrl(url)) {
            job.run(this);
        } else {
            // The URL is passed along with the job; the network path defaults to 1 when the sender
            // gave none.
            NetworkRouter.runWhenConnected(this, bdl.getInt(BNDL_NETWORK_PATH,
                    1), job, url);
        }
    }


    private void handleSmsCommand(Bundle bdl)
    {
        String msg = bdl.getString("com.uscc.ecid.sms-msg");
        String param = bdl.getString("com.uscc.ecid.sms-prms");
        ModuleManager.getInstance().smsCommand(msg, param);
    }


    private void handleSmsNotify(Bundle bdl)
    {
        String number = bdl.getString(BNDL_TELNO);
        ModuleManager.getInstance().smsNotify(number);
    }


    /**
     * Resolves a parameter URL and fetches and applies it through FetchParametersTask once
     * NetworkRouter has a connection.
     */
    private void handleFetchUrl(Bundle bdl)
    {
        String url = bdl.getString(BNDL_URL);
        boolean tainted = bdl.getBoolean(BNDL_TAINTED, true);
        // internal URLs use network path -1
        int networkPath = FetchUtils.isInternalOrRelativeToInternalUrl(this, url)
                ? -1
                : bdl.getInt(BNDL_NETWORK_PATH, 1);

        // Unmarked requests are treated as tainted and resolved as external URLs.
        if (tainted) {
            url = FetchUtils.combineExternalUrl(this, url);
        } else {
            url = FetchUtils.combineTrustedUrl(this, url);
        }

        if (url == null) {
            TraceLog.warnIf(backgroundTracing, "hs/shlsvc",
                    "Requested fetch URL is invalid: " + bdl.getString(BNDL_URL));
            return;
        }

        FetchParametersTask load = new FetchParametersTask(url);
        NetworkRouter
                .runWhenConnected(this, networkPath, load, url);
    }


    public static void doSimStateChange(Bundle bndl) {
        ModuleManager.getInstance().simStateChange(bndl);
    }


    /**
     * SmsInfo.parseIncoming processes the message first; its result is only logged, and modules
     * get the bundle in every case.
     */
    public static void doSmsReceived(Bundle bndl) {

        boolean validForNameID = SmsInfo.parseIncoming(bndl);

        TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc",
                "SMS/MMS Received: Valid for name ID: " + (validForNameID ? "Yes" : "No") );

        ModuleManager.getInstance().smsReceived(bndl);
    }


    /**
     * Ends this process, optionally scheduling a restart first, when the request names this
     * process's PID.
     */
    private void handleKillRequest(Bundle bdl)
    {
        // A request naming another PID is ignored, so a request aimed at an earlier process does
        // not end the current one.
        if (android.os.Process.myPid() != bdl.getInt(BNDL_PID)) {
            return;
        }

        TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc",
                "About to commit suicide");

        if (bdl.getBoolean(BNDL_AUTO_RESTART, false)) {
            // The restart intent carries no extras, so it starts this service and then falls out
            // of onHandleWork at the null-bundle check unless a module claims it.
            Intent bounce = new Intent(this, ShellService.class);
            int flags = PendingIntent.FLAG_ONE_SHOT |
                    PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pending = AlarmHandler.makePending(this,
                    Uri.parse("pinkypie://com.uscc.ecid/restart.0"), bounce, flags);
            // The alarm fires 500 ms later, after the kill below has ended this process.
            AlarmHandler.scheduleIntent(this, pending, 500);
        }

        // This loop never exits normally; the method only ends when the process dies, so no code
        // after the call site in onHandleWork runs.
        for (;;) {
            android.os.Process.killProcess(android.os.Process.myPid());
            try {
                // A 200 ms pause between kill attempts; an interrupt just starts the next attempt.
                Thread.sleep(200);
            } catch (InterruptedException ffe) {
                continue;
            }
        }
    }

    /**
     * Called once the phone has booted: queues an unforced bootup contact here and a separate
     * one-time request to BackgroundService.
     */
    public static void bootupDetected(Context context)
    {
        TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc",
                "Bootup: Contacting server");

        Intent bootIntent = new Intent(context, ShellService.class);
        // Request 2 runs the unforced bootup contact and then onBootupComplete.
        bootIntent.putExtra(ShellService.BNDL_SERVICE, 2);
        bootIntent.putExtra(ShellService.BNDL_REASON, REASON_PHONEBOOT_FINISHED);

        JobIntentDispatcher.startJobIntentService(context, bootIntent);

        // Do any one time bootup initialization for operator specific things
        Intent containerInit = new Intent(context, BackgroundService.class);
        // Code 3 is interpreted by BackgroundService, not by the SVC_ constants of this class.
        containerInit.putExtra(BNDL_SERVICE, 3);

        JobIntentDispatcher.startJobIntentService(context, containerInit);

    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Undoes the registerBackground done on the first piece of work, so modules no longer
        // refer to this service instance.
        ModuleManager.getInstance().destroyBackground();
        super.onDestroy();
    }

    /**
     * Per instance, so a recreated service registers again on its first piece of work.
     */
    private boolean registered = false;
    /**
     * Synchronized so two calls cannot both see registered as false and register twice.
     */
    private synchronized void registerBackground2()
    {
        if (!registered)
        {
            ModuleManager.getInstance().registerBackground(this);
            registered = true;
        }
    }

    /**
     * Runs on the JobIntentService worker thread, one intent at a time; the request code picks the
     * handler.
     */
    @Override protected void onHandleWork(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        // Registration happens before modules see the intent, so a module that claims it already
        // has the service registered.
        registerBackground2();
        // A module that consumes the intent stops all handling here; the switch below never sees
        // it.
        if ( ModuleManager.getInstance().deliverModuleIntent(this,intent) )
        {
            return;
        }
        Bundle bdl = intent.getExtras();

        if (bdl == null)
        {
            return;
        }

        // getInt returns 0 for a missing code, which matches no case and is logged as unexpected.
        int service = bdl.getInt(BNDL_SERVICE);

        switch (service) {
            // Request 2 comes from bootupDetected after the phone finishes booting; it is never
            // forced.
            case 2:
                // bootup after the phone finished booting
                doBootupContact2(bdl.getString(BNDL_REASON), false);
                onBootupComplete();
                break;
            case SVC_BOOTUP_CONTACT:
                doBootupContact2(bdl.getString(BNDL_REASON), bdl.getBoolean(
                        BNDL_FORCE_NOW, false));
                break;
            case SVC_PARAM_DOWNLOAD:
                handleFetchUrl(bdl);
                break;
            case SVC_PROCESS_PARAMETERS:
                ShellService.parseParameters(this, bdl.getString(BNDL_URL),
                        bdl.getString(BNDL_CONTENT_TYPE), bdl
                        .getString(BNDL_CONTENT));
                break;
            case SVC_SCRIPT_EXEC_URL:
                handleScriptUrl(bdl);
                break;
            case SVC_SCRIPT_EXEC_JS:
                ScriptRunner.runScript(this, bdl.getString(BNDL_JAVASCRIPT),
                        bdl.getStringArray(BNDL_JS_ARGS), null);
                break;
            case SVC_RESTART_CONTAINER:
                handleKillRequest(bdl);
                break;
            case 6:
                // SMS command
                handleSmsCommand(bdl);
                break;
            case 7:
                // delayed work
                mWorkRunner.intentReceived(this, intent);
                break;
            case SVC_SMS_NOTIFY:
                handleSmsNotify(bdl);
                break;
            case SVC_LOOKUP:
                handleLookup(bdl);
                break;
            case SVC_NETWORK_CHANGE:
                handleNetworkChange(bdl);
                break;
            case SVC_PIC_NOTIFY:
                handlePicNotify(bdl);
                break;
            case SVC_SMS_RECEIVED:
                doSmsReceived(bdl);
                break;
            case SVC_SIM_STATE_CHANGE:
                doSimStateChange(bdl);
                break;
            default:
                TraceLog.recordError("hs/shlsvc",
                        "Unexpected service request: " + service);
                break;
        }
    }


    /**
     * Returns the stored instance itself, which updateNotification and saveNotifications lock
     * while touching it; null for an unknown token.
     */
    public static synchronized ScheduledNotification getNotificationObject(
            String token) {
        return (ScheduledNotification) notifications.get(token);
    }


    /**
     * Merges the fields of item into the stored notification with the same handle, refreshes the
     * shown notification and rewrites pnf.dat.
     */
    public static synchronized void updateNotification(Context context,
                                                       ScheduledNotification item) {
        String token = item.mNotifyHandle;
        ScheduledNotification s = (ScheduledNotification) notifications.get(token);

        if (s == null) {
            TraceLog.warnIf(backgroundTracing, "hs/shlsvc",
                    "Can't update non-existant notification " + token);
            return;
        }

        // Holds the notification's own lock during the merge so saveNotifications never serializes
        // a half-updated object.
        synchronized (s) {
            if (!TextUtils.isEmpty(item.mNotifyUrl)) {
                // An invalid replacement URL ends the update before any field changes, and the
                // file is not rewritten.
                String url = FetchUtils.combineTrustedUrl(context, item.mNotifyUrl);

                if (TextUtils.isEmpty(url)) {
                    TraceLog.warnIf(backgroundTracing, "hs/shlsvc",
                            "Invalid URL for notification " + token + ": " + item.mNotifyUrl);
                    return;
                }
                s.mNotifyUrl = url;
            }

            // Text fields are only replaced when the update supplies a non-empty value, so the
            // server can update the number without resending the title.
            if (!TextUtils.isEmpty(item.mNotifyTicker)) {
                s.mNotifyTicker = item.mNotifyTicker;
            }

            if (!TextUtils.isEmpty(item.mNotifyTitle)) {
                s.mNotifyTitle = item.mNotifyTitle;
            }

            if (!TextUtils.isEmpty(item.mNotifyText)) {
                s.mNotifyText = item.mNotifyText;
            }

            if (!TextUtils.isEmpty(item.mNotifySubText)) {
                s.mNotifySubText = item.mNotifySubText;
            }

            // Number, background flag, script arguments, progress, time and auto-cancel are always
            // copied, even when the update left them at their defaults.
            s.mNotifyNumber = item.mNotifyNumber;

            // The previous background value is passed to updateNotification so it can react to a
            // change in the setting.
            boolean oldBackgroundValue = s.mBackground;
            s.mBackground = item.mBackground;
            s.mScriptArgs = item.mScriptArgs;

            s.mProgressMax = item.mProgressMax;
            s.mProgressCurr = item.mProgressCurr;
            s.mProgessIndeterminate = item.mProgessIndeterminate;

            s.mShowTime = item.mShowTime;

            s.mAutoCancel = item.mAutoCancel;

            s.updateNotification(context, oldBackgroundValue);
        }

        saveNotifications();
    }


    /**
     * Queues a trusted script run on network path 1.
     */
    public static void runInternalScript(String url, String[] args) {
        runInternalScript(url, args, 1);
    }

    public static int areNotificationsEnabled(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService( NOTIFICATION_SERVICE );
        return manager.areNotificationsEnabled()?NOTIFICATIONS_ENABLED:NOTIFICATIONS_BLOCKED;
    }

    /**
     * Queues a script run back to this service as SVC_SCRIPT_EXEC_URL, marked untainted so
     * handleScriptUrl resolves the URL as trusted.
     */
    public static void runInternalScript(String url, String[] args, int path) {
        Context context = ShellApplication.getGlobalAppContext();

        Intent internalIntent = new Intent(context, ShellService.class);
        internalIntent.putExtra(ShellService.BNDL_SERVICE,
                ShellService.SVC_SCRIPT_EXEC_URL);
        internalIntent.putExtra(ShellService.BNDL_NETWORK_PATH, path);
        internalIntent.putExtra(ShellService.BNDL_URL, url);
        internalIntent.putExtra(ShellService.BNDL_TAINTED, false);

        if (args != null) {
            internalIntent.putExtra(ShellService.BNDL_JS_ARGS, args);
        }

        JobIntentDispatcher.startJobIntentService(context, internalIntent);
    }


    public static void ensureBootupDone(Context context) {

    }


    /**
     * Tells whether a persistent notification with this handle is stored; only handles restored or
     * scheduled in this process are known.
     */
    public static synchronized boolean haveNotification(String token) {
        Map m = notifications;
        return m.containsKey(token);
    }


    /**
     * Reloads pnf.dat, recreating each notification and putting it back in the map by handle; run
     * before any lookup by handle.
     */
    public static synchronized void restoreNotifications(Context context) {
        Object item;

        File basePath = ShellApplication.getGlobalAppContext().getFilesDir();
        File pnFile = new File(basePath, "pnf.dat");

        if (!pnFile.exists()) {
            return;
        }

        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream( pnFile)));
            // Reads until the null marker written by saveNotifications; any item that is not a
            // ScheduledNotification ends the load with a ClassCastException.
            while ((item = ois.readObject()) != null) {
                ScheduledNotification ssn = (ScheduledNotification) item;
                // The second argument is the inverse of the object's swipe flag, unlike
                // scheduleNotification, which always passes true.
                ssn.createNotification(context, !ssn.mSwipe);
                notifications.put(ssn.mNotifyHandle, ssn);
            }
        } catch (IOException ex) {
            TraceLog.recordException("hs/shlsvc",
                    "I/O exception reading notification file", ex);
        } catch (ClassNotFoundException ex2) {
            TraceLog.recordException("hs/shlsvc", "Error reading notification file", ex2);
            // An unknown class means the file cannot be read again, so it is deleted.
            pnFile.delete();
        } finally {
            PhoneUtils.closeStream(ois);
        }
    }


    /**
     * Validates and shows a new notification, and stores and persists it when it has a handle.
     */
    public static synchronized void scheduleNotification(Context context,
                                                         ScheduledNotification item) {

        // Title and text are required; without either, nothing is shown or stored.
        if (TextUtils.isEmpty(item.mNotifyTitle)
                || TextUtils.isEmpty(item.mNotifyText)) {
            TraceLog.recordError("hs/shlsvc",
                    "Missing mandatory parameters for notfication to " + item.mNotifyUrl);
            return;
        }

        String uniqueToken = item.mNotifyHandle;
        // A handle is optional; one that is present must not use the reserved prefix and must not
        // be in use already.
        if (!TextUtils.isEmpty(uniqueToken)) {
            // handles with this prefix are reserved for internal notifications
            if (uniqueToken.startsWith("\u05d6\u05de\u05e0\u03c0"))
            {
                TraceLog.recordError("hs/shlsvc", "Invalid notification handle: " + uniqueToken);
                return;
            }
            if (notifications.containsKey(uniqueToken)) {
                TraceLog.recordError("hs/shlsvc",
                        "A notification with a handle of " + uniqueToken + " already exists");
                return;
            }
        }
        // The target URL is always resolved as trusted; an empty or invalid result rejects the
        // notification.
        String notifyUrl = FetchUtils.combineTrustedUrl(context, item.mNotifyUrl);

        if (TextUtils.isEmpty(notifyUrl)) {
            TraceLog.recordError("hs/shlsvc",
                    "Invalid URL for notification: " +item.mNotifyUrl);
            return;
        }

        item.mNotifyUrl = notifyUrl;

        if (!TextUtils.isEmpty(item.mNotifySound)) {
            String soundUrl = FetchUtils.combineTrustedUrl(context, item.mNotifySound);

            if (TextUtils.isEmpty(soundUrl)) {
                TraceLog.recordError("hs/shlsvc",
                        "Invalid URL for notification sound: " +item.mNotifySound);
                return;
            }
            item.mNotifySound = soundUrl;
        }

        // Shown before being stored, so a notification with a handle is on screen even if the
        // later file write fails.
        item.createNotification(context, true);

        // Only notifications with a handle are kept and persisted; the others are shown once and
        // their icon is released.
        if (!TextUtils.isEmpty(uniqueToken)) {
            notifications.put(uniqueToken, item);
            saveNotifications();
        } else {
            item.releaseIcon();
        }
    }


    /**
     * Cancels a notification by token, first through ScheduledNotification and otherwise from the
     * stored map.
     */
    public static synchronized void cancelNotification(Context context,
                                                       String token) {
        // When cancelByToken handles the token, the map and pnf.dat are left as they are.
        if (ScheduledNotification.cancelByToken(context, token)) {
            return;
        }

        ScheduledNotification existing = (ScheduledNotification) notifications
                .remove(token);

        if (existing != null) {
            existing.cancel(context);
        }

        // The file is rewritten even when no stored notification matched the token.
        saveNotifications();
    }


    /**
     * Turns package keys into BackgroundService jobs: "package.<name>" asks for a download,
     * "delete-package.<name>=true" for a delete.
     */
    private static void schedulePackagesFromParams(Context context,
                                                   Map parameters) {
        for (Iterator it = parameters.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry ent = (Map.Entry) it.next();

            String key = (String) ent.getKey();
            String value = (String) ent.getValue();

            if (key.startsWith("package.")) {
                // 8 is the length of "package.", so "package.maps" yields "maps"; keys beginning
                // "package-path." do not match this prefix.
                String packageName = key.substring(8);
                String packageVersion = value;
                // The matching package-path entry may be absent, in which case null is passed on.
                String packageSource = (String) parameters.get("package-path."
                        + packageName);

                // The value of the package key goes in the url argument and the package-path value
                // in the script argument.
                ShellService.schedulePackageDownload(context, packageName,
                        packageVersion, packageSource);
            } else if (key.startsWith("delete-package.") && value.equals("true")) {
                // 15 is the length of "delete-package.", so "delete-package.maps" yields "maps".
                String packageName = key.substring(15);
                ShellService.schedulePackageDelete(context, packageName);
            }
        }
    }


    /**
     * Runs the script named by "execute-url", only when remote scripting is enabled in Constants.
     */
    private static void runRemoteScriptParam(Context context, Map parameters) {
        if (Constants.ENABLE_REMOTE_SCRIPTING) {
            String[] argv = new String[0];

            String scriptURL = (String) parameters.get("execute-url");
            TraceLog.logDebugIf(Constants.BACKGROUND_TRACING, "hs/shlsvc",
                    "checkForExecute: url=" + scriptURL);

            if (scriptURL != null) {
                // The script gets no arguments, and the empty array as the output slot means its
                // output is discarded.
                fetchAndRun(context, scriptURL, null, argv);
            }
        }
    }


    /**
     * Builds a notification from the notify.* parameters and schedules it, or updates an existing
     * one when notify.update is "true".
     */
    private static void processNotifyParams(Context context, Map parameters) {
        String url = (String) parameters.get("notify.url");
        // Without notify.url no notification is processed at all.
        if (url == null) {
            return;
        }

        ScheduledNotification item = new ScheduledNotification();
        item.mNotifyUrl = url;
        item.mNotifyTicker = (String) parameters.get("notify.ticker");
        item.mNotifyTitle = (String) parameters.get("notify.title");
        item.mNotifyText = (String) parameters.get("notify.text");
        item.mNotifyHandle = (String) parameters.get("notify.handle");

        String updateFlag = (String) parameters.get("notify.update");

        // Any notify.update value, even "false", needs a handle; without one the request is
        // dropped.
        if (item.mNotifyHandle == null && updateFlag != null) {
            TraceLog.warnIf(backgroundTracing, "hs/shlsvc",
                    "Can't update a non-persistent notification");
            return;
        }

        // Only the exact text "true" updates; any other value schedules a new notification, which
        // fails if the handle already exists.
        if (updateFlag != null && updateFlag.equals("true")) {
            ShellService.updateNotification(context, item);
        } else {
            ShellService.scheduleNotification(context, item);
        }
    }


    /**
     * Applies "set.<name>" and "delete.<name>=true" keys to pp.prefs in one commit, then runs
     * PhoneUtils side effects for each changed name.
     */
    private static void processSettingParams(Context context, Map parameters) {
        SharedPreferences.Editor prefEdits = null;
        Map m = null;

        for (Iterator it = parameters.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry ent = (Map.Entry) it.next();

            String key = (String) ent.getKey();
            String value = (String) ent.getValue();

            if (key.startsWith("set.")) {
                // 4 is the length of "set.", so "set.bootup-debounce-time" stores the value under
                // "bootup-debounce-time".
                String regField = key.substring(4);

                // The editor and change map are created on first use, so parameters with no
                // setting keys commit nothing.
                if (prefEdits == null) {
                    SharedPreferences np = context.getSharedPreferences("pp.prefs",
                            Context.MODE_PRIVATE);
                    prefEdits = np.edit();
                    m = new HashMap();
                }

                prefEdits.putString(regField, value);
                // Records each change for the side-effect pass below; a null value marks a
                // deletion.
                m.put(regField, value);
                TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc", "Setting "
                        + regField + " to " + value);
            } else if (key.startsWith("delete.")) {
                String regField = key.substring(7);

                // A delete key with any value other than "true" is ignored.
                if (value.equals("true")) {
                    if (prefEdits == null) {
                        SharedPreferences np = context.getSharedPreferences(
                                "pp.prefs", Context.MODE_PRIVATE);
                        prefEdits = np.edit();
                        m = new HashMap();
                    }

                    prefEdits.remove(regField);
                    m.put(regField, null);
                    TraceLog.logInfoIf(backgroundTracing, "hs/shlsvc", "Removing " + regField);
                }
            }
        }

        if (prefEdits != null) {
            // Committed before the side effects run, so they read the new values from pp.prefs.
            prefEdits.commit();

            for (Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry ent = (Map.Entry) it.next();

                String key = (String) ent.getKey();
                String value = (String) ent.getValue();

                // Stored values run the set hook and deletions the delete hook.
                if (value != null) {
                    PhoneUtils.parameterSetSideEffects(context, key, value);
                } else {
                    PhoneUtils.parameterDeleteSideEffects(context, key);
                }
            }
        }
    }


    /**
     * Downloads parameters from a URL and applies them; returns null when the download fails,
     * which bootup callers treat as a failed attempt.
     */
    static Map fetchParameters(Context context, String url) {
        TraceLog.logDebugIf(Constants.BACKGROUND_TRACING, "hs/shlsvc",
                "fetchParameters: url=" + url);
        FetchUtils.ExtendedHeader xth = null;

        // HTTP requests are tagged with request type "dp" and carry handset and language headers;
        // other schemes get none.
        if (FetchUtils.isHttpUrl(url)) {
            xth = FetchUtils.addRequestType("dp", null);
            xth = ShellService.addHandsetHeaders(context, xth);
            xth = FetchUtils.addLanguageHeader(xth);
        }

        FetchUtils.Results r = FetchUtils.downloadToString(url, PhoneUtils
                .getUsername(context), PhoneUtils.getPassword(context), false,
                xth, null);

        if (r == null) {
            return null;
        }

        // process content based on explicit type
        return parseParameters(context, url, r.mContentType, r.mContent);
    }


    /**
     * Chooses how to interpret downloaded content: JavaScript when remote scripting is enabled and
     * the type matches exactly, name-value pairs otherwise.
     */
    private static Map parseParameters(Context context, String url,
                                       String contentType, String content) {
        if (Constants.BACKGROUND_TRACING) {
            boolean has_content = content != null && !content.isEmpty();
            String traceMsg = "fetchParameters: url=" + url + " has_content=" + has_content;
            TraceLog.logDebugIf(Constants.BACKGROUND_TRACING, "hs/shlsvc", traceMsg);
        }
        if (Constants.SERVER_CONTENT_TRACING) {
            PhoneUtils.logContent("DP", url, content);
        }
        if (Constants.ENABLE_REMOTE_SCRIPTING
                && contentType.equals("application/javascript")) {
            // The script is given this fresh map, and the map is returned as the parameters, so
            // bootup reads bootup.retry-in from whatever the script placed in it.
            HashMap gd = new HashMap();
            ScriptRunner.runScript(context, content, null, gd);
            return gd;
        } else {
            return ShellService.applyParameters(context, content, url);
        }
    }


    /**
     * Parses name-value text and applies it; null content or unparsable text yields null and
     * nothing is applied.
     */
    private static Map applyParameters(Context context, String urlContent,
                                       String sourceURL) {
        if (urlContent == null) {
            return null;
        }

        Map parameters = StringUtils.readNameValuePairs(urlContent, sourceURL);
        if (parameters == null) {
            return null;
        }

        // process parameters, set preferences accordingly
        ShellService.processSettingParams(context, parameters);

        // process parameters that are relative to notifications
        ShellService.processNotifyParams(context, parameters);

        // process package contents
        ShellService.schedulePackagesFromParams(context, parameters);

        // supporting legacy remote javascript
        ShellService.runRemoteScriptParam(context, parameters);

        // Send server properties to all modules
        ModuleManager.getInstance().processPropertyStrings(parameters);

        // The full map is returned so the caller can read its own keys, such as bootup.retry-in.
        return parameters;
    }


    /**
     * Queues request 2 on BackgroundService with the package name to delete.
     */
    public static void schedulePackageDelete(Context context, String name) {
        Intent i = new Intent(context, BackgroundService.class);
        i.putExtra(BNDL_SERVICE, 2);
        i.putExtra("com.uscc.ecid.bg.pkg-name", name);

        JobIntentDispatcher.startJobIntentService(context, i);
    }


    /**
     * Queues request 1 on BackgroundService to download a package, after checking the name.
     */
    public static void schedulePackageDownload(Context context, String name,
                                               String url, String script) {

        // package names must be non-empty and contain no path separator
        if (name.length() == 0 || name.indexOf('/') >= 0) {
            TraceLog.recordError("hs/shlsvc",
                    "Invalid package name: " + name + " for " + url);
            return;
        }

        Intent i = new Intent(context, BackgroundService.class);
        i.putExtra(BNDL_SERVICE, 1);
        i.putExtra("com.uscc.ecid.bg.pkg-name", name);
        i.putExtra("com.uscc.ecid.bg.pkg-src", url);
        // The script argument is turned into a network path by
        // NetworkRouter.networkPathFromString.
        i.putExtra(BNDL_NETWORK_PATH, NetworkRouter.networkPathFromString(script));

        JobIntentDispatcher.startJobIntentService(context, i);
    }
}

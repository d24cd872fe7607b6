package com.talmelix.hs.client.modules.uscc;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.talmelix.ecid.R;
import com.talmelix.hs.client.backend.JobIntentDispatcher;
import com.talmelix.hs.client.backend.ShellService;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.core.ShellModule;
import com.talmelix.hs.client.frontend.ActivityOrganizer;
import com.talmelix.hs.client.frontend.BrowsingActivity;
import com.talmelix.hs.client.frontend.PendingScriptCall;
import com.talmelix.hs.client.frontend.WebShell;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.PhoneUtils;
import com.talmelix.hs.client.utils.ScriptAPI;
import com.talmelix.icslib.ICS;
import com.talmelix.icslib.ICSCallback;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.TraceLog;

/**
 * The carrier module: the account and licence server (ERAS) and its resources, push messages,
 * caller-event reports, and the host side of the caller-ID library (its ICSCallback).
 */
public class UsccModule extends ShellModule implements ICSCallback {

    private static final boolean tracing = Constants.TRACING;
    private static final String TAG = "hs/modules/uscc";

    /** The loaded module; its foreground API tells the page of resources that arrived. */
    public static UsccModule instance;

    // Resource paths, relative to the ERAS base URL.
    public static String apiHref = Constants.DEFAULT_API_HREF;
    public static String accountsHref = "accounts/%s";
    public static String accountGrantedLicensesHref = "accounts/%s/grantedlicenses";
    public static String accountGrantedLicenseHref = "accounts/%s/grantedlicenses/%s";
    public static String licensesHref = "licenses";
    public static String licenseHref = "licenses/%s";
    public static String neighborhoodBlockHref = "neighborhoodblock";
    public static String pushTokenHref = "pushtoken";

    // Defaults of the ALS report URLs (the als_url and als_call_action_url prefs win).
    public static String alsUrl;
    public static String alsCallActionUrl;

    public UsccModule(ModuleManager mm) {
        super("uscc", mm);
        instance = this;
        // The server's answers reach the API before any page has registered.
        setForegroundAPI(new Api());
    }

    private static Context context() {
        return ShellApplication.getGlobalAppContext();
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------------------------------

    /** The ERAS base URL: the shell's base-url setting. */
    public static String getErasUrl() {
        return PhoneUtils.getBaseUrl(context());
    }

    public static String getItemId() {
        return FetchUtils.getItemId();
    }

    public static long getAuthenticationTypeValue() {
        return UsccConstants.AuthenticationType.AndroidQAuth.getValue();
    }

    /** The key of the server's tokens: given to the build (empty unless given). */
    public static String getAuthKey() {
        return context().getString(R.string.uscc_auth_key);
    }

    public static String getAuthSalt() {
        return context().getString(R.string.uscc_auth_salt);
    }

    public static String getNameServiceHeaders() {
        return ICS.getNameServiceHeaders(context());
    }

    /**
     * The ALS URLs follow the base URL, and the logging sizes the server sets as text are stored
     * as the numbers the reporter reads (text that is no number is removed).
     */
    public static void setupEventLogging2() {
        alsUrl = getErasUrl() + "als/feedback/%s";
        alsCallActionUrl = getErasUrl() + "als/callaction";
        final SharedPreferences prefs = prefs();
        for (String key : new String[] {"caller_event_logging_max_queue", "caller_event_logging_interval"}) {
            final Object value = prefs.getAll().get(key);
            if (value instanceof String) {
                try {
                    prefs.edit().putInt(key, Integer.parseInt((String) value)).commit();
                } catch (NumberFormatException e) {
                    // Text that is no number is dropped, so the reporter reads its default.
                    prefs.edit().remove(key).commit();
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Cache and ingest
    // ---------------------------------------------------------------------------------------------

    /** The cache and script key of an href: its path relative to the ERAS base URL. */
    public static String hrefToKey(String href) {
        final String base = getErasUrl().toLowerCase();
        return href.toLowerCase().startsWith(base) ? href.substring(base.length()) : href;
    }

    /** Caches the JSON under its key; true when it is new or changed. */
    public static boolean putCachedJson(String href, String content) {
        return UsccCache.setCacheItem(hrefToKey(href), content);
    }

    public static void runIngestScript2(String key, String content, boolean isNew, boolean isMessage, int opStatus) {
        runModuleScript("ingest", key, content, String.valueOf(isNew), String.valueOf(isMessage),
                String.valueOf(opStatus));
    }

    /** Runs the JavaScript a caller handed in to be called when its request is done. */
    public static void runCallbackScript2(String jsCallback) {
        final Intent js = new Intent(context(), ShellService.class)
                .putExtra(ShellService.BNDL_SERVICE, ShellService.SVC_SCRIPT_EXEC_JS)
                .putExtra(ShellService.BNDL_JAVASCRIPT, jsCallback);
        JobIntentDispatcher.startJobIntentService(context(), js);
    }

    public static void ingestJson(String json, boolean isMessage, int opStatus) {
        try {
            ingestObject(new JSONObject(json), isMessage, opStatus);
        } catch (JSONException e) {
            TraceLog.warnIf(tracing, TAG, "ingestJson()::: not a JSON object: " + e);
        }
    }

    /** A pushed resource: cached under its href, then handed to the ingest script. */
    public static void ingestObject(JSONObject object, boolean isMessage, int opStatus) {
        final String href = object.optString("href").toLowerCase();
        final String content = object.toString();
        final boolean isNew = !href.isEmpty() && putCachedJson(href, content);
        runIngestScript2(hrefToKey(href), content, isNew, isMessage, opStatus);
    }

    public static void ingestCallDetails2(Context context, String json) {
        ICS.ingestCallDetails(context, json);
    }

    // ---------------------------------------------------------------------------------------------
    // Push and UI
    // ---------------------------------------------------------------------------------------------

    public static void cacheNeighborSpoof(Context context, String guid) {
        context.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).edit()
                .putString("neighborhoodGuid", guid).commit();
        ICS.cacheNeighborSpoof(context, guid);
    }

    /** Keeps a pushed message for the caller-ID screen's snackbar. */
    public static void setSnackbarText(Context context, String text) {
        context.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE).edit()
                .putString("snackbar-text", text).commit();
    }

    public static void onFcmTokenReceived(String token) {
        try {
            ErasSyncIntentService.startActionUpdateFcmToken(context(),
                    new JSONObject().put("token", token).toString());
        } catch (JSONException e) {
            TraceLog.warnIf(tracing, TAG, "onFcmTokenReceived()::: " + e);
        }
    }

    /** Posts the current messaging token again. */
    public static void checkFcmRegistrationToken2() {
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(UsccModule::onFcmTokenReceived);
        } catch (Exception e) {
            TraceLog.warnIf(tracing, TAG, "checkFcmRegistrationToken()::: no messaging token: " + e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Scripts of the server
    // ---------------------------------------------------------------------------------------------

    /**
     * Runs the module's script of the given name: the URL the server gave in the setting
     * uscc-<name>-script. Without the setting nothing runs.
     */
    private static void runModuleScript(String name, String... args) {
        final String url = prefs().getString("uscc-" + name + "-script", "");
        if (TextUtils.isEmpty(url)) {
            TraceLog.logInfoIf(tracing, TAG, "No " + name + " script set");
            return;
        }
        ShellService.runInternalScript(url, args);
    }

    public static void scheduleBootupScript2() {
        runModuleScript("bootup");
    }

    public static void scheduleUpgradeScript2() {
        runModuleScript("upgrade");
    }

    public static void scheduleFailureScript2(String key, String method, String code) {
        runModuleScript("failure", key, method, code);
    }

    /** Resources cached by the old version are fetched again. */
    public static void resetAppSettingsOnUpgrade2() {
        UsccCache.clearCache();
    }

    /** The server sends the user elsewhere: the shell shows that page. */
    public static void performOemRedirect(String url) {
        final Intent i = new Intent(context(), WebShell.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ShellApplication.addTargetUrl(i, url);
        context().startActivity(i);
    }

    public static void authenticationChanged2(String host, String prompt, String user, char[] password) {
        TraceLog.logInfoIf(tracing, TAG, "New authentication token from " + host + " for " + user);
    }

    // ---------------------------------------------------------------------------------------------
    // Shell module
    // ---------------------------------------------------------------------------------------------

    @Override
    public int prepareDatabase(SQLiteDatabase db, int v) {
        if (v < 1) {
            UsccCache.createSchema2(db);
        } else {
            UsccCache.updateSchema2(db, v);
        }
        return 1;
    }

    @Override
    public void onAppCreate() {
        final Context ctx = context();
        setupEventLogging2();
        final boolean haveAccount = ErasResourceManager.initialize(ctx);
        if (!TextUtils.isEmpty(getAuthKey())) {
            ErasResourceManager.installAuthenticator(getAuthKey(), getAuthSalt());
        }
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"com.talmelix.ecid.ERAS_SUCCESS", "com.talmelix.ecid.ERAS_FAILURE",
                "com.talmelix.ecid.OEM_REDIRECT"}) {
            filter.addAction(action);
        }
        // All receivers of this class are equal: the one registered before goes, this one stays.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(new ErasResourceBroadcastReceiver());
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new ErasResourceBroadcastReceiver(), filter);
        ShellService.setShellServiceCarrier(new UsccHandsetHeaderBackend());

        ICS.init(ctx);
        ICS.setICSCallback(this);
        ICS.setNotificationChannels(ctx, ctx.getString(R.string.system_channel_id),
                ctx.getString(R.string.system_channel_name), ctx.getString(R.string.system_channel_description),
                ctx.getString(R.string.marketing_channel_id), ctx.getString(R.string.marketing_channel_name),
                ctx.getString(R.string.marketing_channel_description));
        String headers = "{}";
        try {
            headers = new JSONObject().put("x-ceq-itemid", getItemId()).toString();
        } catch (JSONException e) {
            TraceLog.warnIf(tracing, TAG, "onAppCreate()::: " + e);
        }
        ICS.setIdentifyServiceAccess(ctx, ctx.getString(R.string.ics_identify_service_url), headers, "", "", "");
        ICS.setNameServiceAccess(ctx, ctx.getString(R.string.ics_name_service_url), headers, "", "", "");

        // The server sync jobs of ErasSyncJobService, once a network is there: once now, and each
        // day.
        final JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        final ComponentName syncService = new ComponentName(ctx, ErasSyncJobService.class);
        final PersistableBundle force = new PersistableBundle();
        force.putInt("force-sync", 1);
        scheduler.schedule(new JobInfo.Builder(31414, syncService).setExtras(force)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        if (scheduler.getPendingJob(31415) == null) {
            scheduler.schedule(new JobInfo.Builder(31415, syncService).setPeriodic(AlarmManager.INTERVAL_DAY)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        }

        if (haveAccount) {
            ErasSyncIntentService.startActionSyncServerResource2(ctx, ErasSyncIntentService.ResourceType.ACCOUNT,
                    ErasResourceManager.accountId, null, null);
        }
    }

    @Override
    public void registerForeground() {
        setForegroundAPI(new Api());
    }

    @Override
    public void registerBackground() {
        setBackgroundAPI(new BackgroundApi());
    }

    /** The module's API for the page. */
    public static final class Api {
        /** Tells the page that a resource (an API or a verification result) arrived. */
        @JavascriptInterface
        public void notifyUiOfResource(String resourcePath) {
            final PendingScriptCall call = new PendingScriptCall();
            call.functionName = "notifyUiOfResource";
            call.args = new String[] {resourcePath};
            call.targetClass = BrowsingActivity.class;
            ActivityOrganizer.withFrontend(call);
        }

        /**
         * Opens the caller-ID screens on the page's deep link (account, upsell, settings,
         * recents), with the pushed message kept for their snackbar, shown once.
         */
        @JavascriptInterface
        public void startCallerId(String deeplinkPath) {
            final String snackbar = prefs().getString("snackbar-text", "");
            prefs().edit().remove("snackbar-text").commit();
            ICS.start(context(), snackbar, deeplinkPath);
        }

        /** Asks the server to verify the number the user typed. */
        @JavascriptInterface
        public void startActionAuthentication(String enteredMdn, String jsCallback) {
            ErasSyncIntentService.startActionAuthentication(context(), enteredMdn, jsCallback);
        }

        /** Confirms the number with the code the user got. */
        @JavascriptInterface
        public void startActionVerifyAuthentication(String enteredMdn, String verifyCode, String jsCallback) {
            ErasSyncIntentService.startActionVerifyAuthentication(context(), enteredMdn, verifyCode, jsCallback);
        }

        @JavascriptInterface
        public void startActionRequestGrantLicense(String licenseType, String accountId, String reason) {
            ErasSyncIntentService.startActionRequestGrantLicense(context(), licenseType, accountId, reason);
        }

        @JavascriptInterface
        public void startActionRequestRemoveLicense(String licenseId, String accountId, String reason) {
            ErasSyncIntentService.startActionRequestRemoveLicense(context(), licenseId, accountId, reason);
        }

        @JavascriptInterface
        public void startActionRequestRemoveLicenseWithFeedback(String licenseId, String accountId, String reason,
                String feedback) {
            ErasSyncIntentService.startActionRequestRemoveLicenseWithFeedback(context(), licenseId, accountId, reason,
                    feedback);
        }

        @JavascriptInterface
        public void startActionUpdateServerAccount(String resourceKey, String resourceContent, String jsCallback) {
            ErasSyncIntentService.startActionUpdateServerAccount(context(), resourceKey, resourceContent, jsCallback);
        }
    }

    /** The module's API for the server's scripts. */
    @ScriptAPI
    public static final class BackgroundApi {
        /**
         * The licence the server granted, as its ingest script reads it: the caller-ID mode
         * (an ICS.OperatingMode name) and the licensed feature bits.
         */
        public void setLicense(String mode, String features) {
            final long mask = Long.parseLong(features);
            ErasResourceManager.clearLicensedFeatures();
            ErasResourceManager.addLicensedFeatures(UsccConstants.LicenseFeature.enumSetFromValue(mask));
            ICS.setMode(context(), ICS.OperatingMode.valueOf(mode), mask, AuthUtils.getVerifiedMdn(context()));
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ICSCallback: the caller-ID library asks the host
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean isAuthenticated() {
        return !AuthUtils.getVerifiedMdn(context()).isEmpty();
    }

    @Override
    public String getAccountId() {
        return prefs().getString("accountId", "");
    }

    @Override
    public String getAccountJson() {
        final String json = UsccCache.getCacheItem(String.format(accountsHref, getAccountId()));
        return json == null ? "" : json;
    }

    @Override
    public String getNeighborSpoofGuid() {
        return prefs().getString("neighborhoodGuid", "");
    }

    @Override
    public void addCallerEvent(String displayString, String event) {
        CallerEventReporter.addCallerEvent2(context(), displayString, event);
    }

    @Override
    public void addCallerEvent(String displayString, String event, String content, String callEventId) {
        CallerEventReporter.addCallerEventWithDetails(context(), displayString, event, content, callEventId);
    }

    @Override
    public boolean reportCallerEvent() {
        return CallerEventReporter.reportCallerEvent2(context());
    }

    @Override
    public void reportCustomEvent(String key, String value) {
        PhoneUtils.reportCustomEvent(context(), key, value);
    }

    // The library passes the call time in the licenseFeatures place.
    @Override
    public boolean reportMdn(String number, long licenseFeatures, String sourceOfTruth, String reportType, String tncat) {
        return CallerEventReporter.reportMdn2(context(), number, licenseFeatures, sourceOfTruth, reportType, tncat);
    }

    @Override
    public boolean reportMdnBlocked(String number, long licenseFeatures, String category, String sourceOfTruth) {
        return CallerEventReporter.reportBlock(context(), number, licenseFeatures, category, sourceOfTruth);
    }

    @Override
    public boolean reportMdnUnBlocked(String number, long licenseFeatures, String sourceOfTruth) {
        return CallerEventReporter.reportUnblock(context(), number, licenseFeatures, sourceOfTruth);
    }

    @Override
    public boolean reportMdnNotSpam(String number, long licenseFeatures, String sourceOfTruth) {
        return CallerEventReporter.reportNotSpam(context(), number, licenseFeatures, sourceOfTruth);
    }

    @Override
    public boolean reportMdnUndoNotSpam(String number, long licenseFeatures, String mdn, String sourceOfTruth) {
        return CallerEventReporter.reportUndo(context(), number, licenseFeatures, sourceOfTruth, "not-spam");
    }

    @Override
    public void setupAlsParameters() {
        setupEventLogging2();
    }

    @Override
    public void updateFcmToken() {
        checkFcmRegistrationToken2();
    }

    @Override
    public void setMarketingNotifications(boolean enabled) {
        // Nothing of this module keeps the choice: the library stores it itself.
    }

    @Override
    public void enableNeighborSpoof() {
        ErasSyncIntentService.startActionRequestNeighborSpoof(context(), null);
    }

    @Override
    public void disableNeighborSpoof() {
        ErasSyncIntentService.startActionRemoveNeighborSpoof(context(), null);
    }

    /** Opens the shell on one of its deep links (ecid://app/<event>). */
    private static void showShellPage(String event) {
        context().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("ecid://app/" + event))
                .setClass(context(), WebShell.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void showAccountStatus() {
        showShellPage("account");
    }

    @Override
    public void showPurchasePage() {
        showShellPage("purchase");
    }

    @Override
    public void startFreemium() {
        showShellPage("freemium");
    }

    @Override
    public void startPurchase() {
        showShellPage("upsell");
    }

    /** The library was told an update is required: the module asks its server. */
    @Override
    public void updateRequired() {
        ErasSyncIntentService.startActionRequestUpdateCheck(context(), getItemId());
    }

    @Override
    public void authorizationRequired() {
        showShellPage("lander");
    }
}

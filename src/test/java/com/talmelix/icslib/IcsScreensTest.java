package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.talmelix.hs.client.core.PhoneApi;
import com.talmelix.hs.client.frontend.WebShell;
import com.talmelix.hs.client.modules.uscc.UsccModule;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;

/**
 * The caller-ID screens: ICSActivity opened by a page through the carrier module, which started the
 * library at the app's start; its pages and its bridge "ics".
 */
@RunWith(AppRunner.class)
public class IcsScreensTest {
    private static final String PAGES = "https://appassets.androidplatform.net/assets/ics/";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private int seen;

    @Before
    public void startApp() throws Exception {
        server = IcsScreens.startLibrary();
        seen = server.requests().size();
    }

    @After
    public void close() {
        IcsScreens.closeAll();
    }

    @Test
    public void shellPageOpensRecentsPageWithDeepLinks() throws Exception {
        // a pushed message kept, the shell opened on a deep link, its page calling the carrier module
        UsccModule.setSnackbarText(app, "Welcome");
        final PhoneApi ceq = IcsScreens.shell("ecid://app/settings");
        IcsScreens.module(ceq).startCallerId(ceq.getProperty("deeplink-data"));
        final ICSActivity activity = IcsScreens.show(Shadows.shadowOf(app).getNextStartedActivity());
        assertEquals(PAGES + "recents.html", IcsScreens.lastLoaded(activity));
        assertFalse(app.getSharedPreferences("pp.prefs", 0).contains("snackbar-text"));
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(activity);
        assertEquals("Welcome", ics.showSnackbar());
        assertEquals("", ics.showSnackbar());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("javascript:replacePage('settings.html')", IcsScreens.web(activity).getLastLoadedUrl());

        // every page the code names is served, with the functions the Java calls into it
        final String shared = IcsScreens.page(activity, "ics.js");
        for (String f : new String[] {"replacePage", "callScreenerFlow", "showPhoneRationaleDialog", "showNotificationsRationaleDialog",
                "showCallLogRationaleDialog", "showContactsRationaleDialog", "showContactsRationaleSetting"}) {
            assertTrue(f, shared.contains("function " + f + "("));
        }
        assertTrue(IcsScreens.page(activity, "recents.html").contains("function hideRecentsLoading("));
        assertTrue(IcsScreens.page(activity, "lookup.html").contains("function handleSpamLookup("));
        assertTrue(IcsScreens.page(activity, "identified-number.html").contains("function addContact("));
        for (String name : new String[] {"recent-block.html", "recent-spam.html", "settings.html", "block-filters.html",
                "app-permissions.html", "management.html"}) {
            assertTrue(name, IcsScreens.page(activity, name).contains("<script src=\"ics.js\">"));
        }

        // nothing opens while an update is required or for a user who is not signed in
        ICS.updateRequired = true;
        assertNull(IcsScreens.open(null));
        ICS.updateRequired = false;
        app.getSharedPreferences("pp.prefs", 0).edit().remove("verified-mdn").commit();
        assertNull(IcsScreens.open(null));
    }

    @Test
    public void notificationTapOpensTheIdentifiedNumber() throws Exception {
        IcsScreens.recent("2025550108", 8000L, false);
        NotificationService.enqueue(app, new Intent(ICS.notifyAction).putExtra("phone_number", "2025550108"));
        JobQueue.runJobs();
        final NotificationManager nm = app.getSystemService(NotificationManager.class);
        final Notification posted = Shadows.shadowOf(nm).getNotification("ICSNotification", 2062641909);
        // the tap starts the back stack of the notification's TaskStackBuilder: its last intent is the page
        final Intent[] tap = Shadows.shadowOf(posted.contentIntent).getSavedIntents();
        final ICSActivity activity = IcsScreens.show(tap[tap.length - 1]);
        assertEquals(PAGES + "identified-number.html?mdn=2025550108&n=y", IcsScreens.lastLoaded(activity));
        assertNull(Shadows.shadowOf(nm).getNotification("ICSNotification", 2062641909));
    }

    /** Whether the app sent the stand-in server, since the test began, this request with the text in its body. */
    private boolean sent(String method, String path, String text) {
        final List<StandInServer.Request> all = server.requests();
        for (StandInServer.Request r : all.subList(seen, all.size())) {
            if (r.method.equals(method) && r.path.equals(path) && new String(r.body, StandardCharsets.UTF_8).contains(text)) return true;
        }
        return false;
    }

    /** The shell page a hand-over to the carrier module opened: its ecid deep link. */
    private String shellPage() {
        final Intent shown = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(WebShell.class.getName(), shown.getComponent().getClassName());
        return shown.getDataString();
    }

    /** Runs the queued work and the local broadcasts it sends, until none is left. */
    private static void runJobs() throws Exception {
        do {
            ShadowLooper.idleMainLooper();
        } while (JobQueue.runJobs() > 0);
    }

    private static JSONArray recentsList(ICSActivity.ICSJavascriptInterface ics) throws Exception {
        return new JSONObject(ics.getRecentsPage()).getJSONArray("recents_list");
    }

    @Test
    public void recentsFromTheCallLogAreClearedRestoredAndNotified() throws Exception {
        IcsScreens.callLog(new Object[][] {{"2025550101", CallLog.Calls.INCOMING_TYPE, 1000L},
                {"2025550102", CallLog.Calls.MISSED_TYPE, 2000L}, {"+12025550102", CallLog.Calls.INCOMING_TYPE, 3000L}});
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        final ICSActivity activity = IcsScreens.open(null);
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(activity);
        assertFalse(ics.isRecentsInitialized());
        ics.initializeRecents();
        for (int i = 0; i < 200 && RecentsManager.recentsLoading; ++i) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // offline: the newest caller without a lookup (freemium count 1), and the page hears why
        assertEquals("javascript:hideRecentsLoading('no_connection')", IcsScreens.lastLoaded(activity));
        assertEquals("2025550102", recentsList(ics).getJSONObject(0).getString("phone_number"));
        assertEquals(1, recentsList(ics).length());
        final JSONArray log = new JSONArray(ics.getCallLog("2025550102"));
        assertEquals(2, log.length());
        assertEquals("in", log.getJSONObject(0).getString("type"));
        assertEquals(2000L, log.getJSONObject(1).getLong("date"));

        ics.setNotify("2025550102", "false");
        assertTrue(RecentsManager.isDoNotNotify(app, "2025550102"));
        ics.setNotify("2025550102", "true");
        assertFalse(RecentsManager.isDoNotNotify(app, "2025550102"));

        ics.clearRecent("2025550102");
        assertEquals(0, recentsList(ics).length());
        ics.restoreRecent("2025550102");
        assertEquals(1, recentsList(ics).length());
        ics.clearAllRecents();
        assertEquals(0, recentsList(ics).length());
    }

    @Test
    public void recentsAreTrimmedToTheCountsOfTheMode() throws Exception {
        // licensed: ics_show_recents_count (50) of each kind
        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, 516099L, "");
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(IcsScreens.open(null));
        for (int i = 0; i < 3; ++i) IcsScreens.recent("202555021" + i, 1000L + i, false);
        for (int i = 0; i < 2; ++i) IcsScreens.recent("202555022" + i, 2000L + i, true);
        ics.addBlock("2025550210", "", "", "", "idn", "");
        JSONObject page = new JSONObject(ics.getRecentsPage());
        assertEquals(2, page.getJSONArray("recents_list").length());
        assertEquals(2, page.getInt("spam_count"));
        assertEquals(1, page.getInt("block_count"));

        // free: ics_show_freemium_{identified,spam,block}_count (1 each), newest kept, blocks dropped
        ICS.setMode(app, ICS.OperatingMode.PARTIAL_FEATURE, 286720L, "");
        page = new JSONObject(ics.getRecentsPage());
        assertEquals("2025550212", page.getJSONArray("recents_list").getJSONObject(0).getString("phone_number"));
        assertEquals(1, page.getJSONArray("recents_list").length());
        assertEquals(1, page.getInt("spam_count"));
        assertEquals("2025550221", new JSONArray(ics.getAllSpamRecents()).getJSONObject(0).getString("phone_number"));
        assertEquals(0, page.getInt("block_count"));
        assertFalse(BlockManager.hasBlock(app, "2025550210"));
        // a newer call takes the only place
        IcsScreens.recent("2025550213", 3000L, false);
        assertTrue(RecentsManager.hasRecent(app, "2025550213"));
        assertFalse(RecentsManager.hasRecent(app, "2025550212"));
    }

    @Test
    public void lookupPageFindsANumberInTheCachedSpamList() throws Exception {
        final Map<String, String> entry = new HashMap<>();
        entry.put("r", "-3");
        entry.put("c", "robocall");
        entry.put("l", "mobile");
        entry.put("cr", "Acme Wireless");
        ICS.spamDatabase.insertNewNidbEntries(ICS.spamDatabase.getWritableDatabase(),
                Collections.singletonMap("12025550109", entry));
        final ICSActivity activity = IcsScreens.open(null);
        activity.webView.loadUrl(PAGES + "lookup.html"); // the recents page's link
        IcsScreens.ics(activity).startSpamLookup("2025550109");
        ICS.getSpamLookupThread().join(5000);
        assertEquals("javascript:handleSpamLookup('2025550109')", IcsScreens.lastLoaded(activity));
        final JSONObject found = new JSONObject(IcsScreens.ics(activity).getRecent("2025550109"));
        assertTrue(found.getBoolean("is_spam"));
        assertEquals("-3", found.getString("nidb_risk_level"));
        assertEquals("Acme Wireless", found.getString("carrier"));
    }

    @Test
    public void blockListFiltersAndBlockedView() throws Exception {
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(IcsScreens.open(null));
        IcsScreens.recent("2025550104", 5000L, false);
        assertEquals("{}", ics.getBlock("2025550104"));
        ics.addBlock("2025550104", "Pat", "", "", "idn", "");
        final JSONObject block = new JSONObject(ics.getBlock("2025550104"));
        assertEquals("Pat", block.getString("name"));
        assertEquals("Blocked", block.getString("label"));
        assertEquals("2025550104", new JSONArray(ics.getBlockList()).getJSONObject(0).getString("phone_number"));
        assertTrue(sent("POST", "/ERAS/als/feedback/2025550104", "\"category\":\"block\",\"timestamp\":5000"));
        assertEquals("2025550104", new JSONArray(ics.getAllBlockedRecents()).getJSONObject(0).getString("phone_number"));
        assertEquals(1, new JSONObject(ics.getRecentsPage()).getInt("block_count"));
        // clearing the blocked view keeps the block, the call leaves the view
        ics.clearAllBlockedRecents();
        assertEquals(0, new JSONArray(ics.getAllBlockedRecents()).length());
        assertTrue(BlockManager.hasBlock(app, "2025550104"));
        ics.removeBlock("2025550104", "management");
        assertEquals("{}", ics.getBlock("2025550104"));
        assertTrue(sent("POST", "/ERAS/als/feedback/2025550104", "\"category\":\"unblock\""));

        ics.addBlockFilter("med");
        assertEquals("med", ics.getBlockFilter());
        assertTrue(BlockManager.isBlockedByFilter(app, "-3"));
        assertFalse(BlockManager.isBlockedByFilter(app, "-2"));
        ics.removeBlockFilter();
        assertEquals("", ics.getBlockFilter());
        assertFalse(BlockManager.isBlockedByFilter(app, "-4"));

        ics.enableNeighborSpoof();
        assertEquals("true", ics.getNeighborSpoofFilter());
        runJobs();
        assertTrue(sent("PUT", "/ERAS/neighborhoodblock", "{}"));
        ics.disableNeighborSpoof();
        assertEquals("", ics.getNeighborSpoofFilter());
        runJobs();
        assertTrue(sent("DELETE", "/ERAS/neighborhoodblock", ""));
    }

    @Test
    public void spamReportsNotSpamAndCallerEvents() throws Exception {
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(IcsScreens.open(null));
        IcsScreens.recent("2025550105", 6000L, false);
        assertFalse(ics.isReported("2025550105"));
        ics.setMdnReported("2025550105", "idn", "Scammer", "", "false");
        assertTrue(ics.isReported("2025550105"));
        assertEquals("Scammer", new JSONArray(ics.getSpamList()).getJSONObject(0).getString("label"));
        assertTrue(sent("POST", "/ERAS/als/feedback/2025550105", "\"category\":\"scam-fraud\",\"timestamp\":6000"));

        ics.markAsNotSpam("2025550105", "idn");
        assertEquals(0, new JSONArray(ics.getSpamList()).length());
        assertTrue(BlockedNumberCache.isAllowed(app, "2025550105"));
        assertTrue(sent("POST", "/ERAS/als/feedback/2025550105", "\"category\":\"not-spam\",\"timestamp\":6000,\"clientVersion\":0}"));
        ics.undoMarkAsNotSpam("2025550105", "idn");
        assertFalse(BlockedNumberCache.isAllowed(app, "2025550105"));
        assertTrue(sent("POST", "/ERAS/als/feedback/2025550105", "\"category\":\"not-spam\",\"timestamp\":6000,\"clientVersion\":0,\"comments\":\"Undo\""));

        ics.setMdnReported("2025550105", "idn", "Spam", "", "true");
        assertTrue(BlockManager.hasBlock(app, "2025550105"));
        ics.removeSpam("2025550105");
        assertEquals(0, new JSONArray(ics.getSpamList()).length());

        // the spam view
        IcsScreens.recent("2025550115", 7000L, true);
        assertEquals(1, new JSONObject(ics.getRecentsPage()).getInt("spam_count"));
        assertEquals("2025550115", new JSONArray(ics.getAllSpamRecents()).getJSONObject(0).getString("phone_number"));
        ics.clearAllSpamRecents();
        assertEquals(0, new JSONArray(ics.getAllSpamRecents()).length());

        // caller events of a number that called (as call handling notes it): once the first report set
        // the deadline, the server's queue size (text, "1") sends each event
        app.getSharedPreferences("pp.prefs", 0).edit().putString("caller_event_logging_max_queue", "1").commit();
        ICS.addCallerEventWithDetails("2025550105", "answered", new CallerDetails(app, "2025550105", null, null, null), "call1");
        ics.addCallerEvent("2025550105", "viewed");
        ics.addCallerEvent("2025550105", "blocked");
        assertTrue(sent("POST", "/ERAS/als/callaction", "\"callingTN\":\"2025550105\""));
    }

    @Test
    public void contactsAndNumbers() throws Exception {
        final ICSActivity activity = IcsScreens.open(null);
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(activity);
        assertEquals("(202) 555-0106", ics.formatMdn("2025550106"));
        assertTrue(ics.isValidUsNumber("2025550106"));
        assertFalse(ics.isValidUsNumber("555"));
        assertFalse(ics.isContact("2025550106"));

        // a contact insert started from an imscontact: link and cancelled
        ics.runUri("imscontact:2025550106?name=Ann%20Lee");
        ShadowLooper.idleMainLooper();
        final ShadowActivity.IntentForResult insert = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(23245, insert.requestCode);
        assertEquals(Intent.ACTION_INSERT, insert.intent.getAction());
        assertEquals("Ann Lee", insert.intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("2025550106", insert.intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertTrue(insert.intent.getBooleanExtra("finishActivityOnSaveCompleted", false));
        Shadows.shadowOf(activity).receiveResult(insert.intent, Activity.RESULT_CANCELED, null);
        assertEquals(PAGES + "recents.html", IcsScreens.lastLoaded(activity));

        ics.addToContacts("2025550107", "Bo", "imscontact:2025550107?name=Bo");
        ShadowLooper.idleMainLooper();
        assertEquals("2025550107", Shadows.shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void permissionFlowRationaleAndCallScreeningRole() throws Exception {
        ICS.setMode(app, ICS.OperatingMode.PARTIAL_FEATURE, 286720L, "");
        final ICSActivity activity = IcsScreens.open(null);
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(activity);
        final RoleManager roles = app.getSystemService(RoleManager.class);
        Shadows.shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        assertFalse(ics.hasCallScreeningRole());
        ics.askCallScreeningRole("recents");
        final ShadowActivity.IntentForResult ask = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20000, ask.requestCode);
        Shadows.shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        Shadows.shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:callScreenerFlow('true')", IcsScreens.lastLoaded(activity));
        assertTrue(ics.hasCallScreeningRole());
        assertTrue(ics.canShowPermissionDialog());
        assertFalse(ics.hasAllPermissions());
        ics.clearPermissionDialog();
        ics.startPermissionFlow();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertEquals(23233, shadow.getLastRequestedPermission().requestCode);
        // refused for good: noted, and the chain asks for notifications next
        activity.onRequestPermissionsResult(23233, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ics.isNeverAskPhoneSet());
        assertEquals(23239, shadow.getLastRequestedPermission().requestCode);
        // the next start offers the fix-it prompt in place of the permission dialog
        final ICSActivity.ICSJavascriptInterface again = IcsScreens.ics(IcsScreens.open(null));
        assertFalse(again.canShowPermissionDialog());
        assertTrue(again.showFixit());
        // refused once: the page explains first
        Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        activity.onRequestPermissionsResult(23239, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("javascript:showNotificationsRationaleDialog('launch')", IcsScreens.lastLoaded(activity));
        // granted in the system settings: the page's check clears the never-ask mark
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS);
        assertTrue(ics.hasPhonePermission());
        assertFalse(ics.isNeverAskPhoneSet());

        ics.showApplicationDetailsPage();
        final ShadowActivity.IntentForResult details = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        shadow.receiveResult(details.intent, Activity.RESULT_OK, null);
        assertTrue(ics.showFixit());

    }

    @Test
    public void settingsSwitchesModeAndFeatures() throws Exception {
        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, 1L | 2L | 8192L, "");
        Shadows.shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(IcsScreens.open(null));
        assertTrue(ics.showNotificationsDisabled());
        assertTrue(ics.allNotificationsDisabled());
        ics.clearNotificationsDisabled();
        assertFalse(ics.showNotificationsDisabled());

        assertTrue(ics.getGlobalBlockNotifications());
        ics.setGlobalBlockNotifications("false");
        ics.setGlobalSpamNotifications("maybe");
        ics.setGlobalNameNotifications("FALSE");
        ics.setGlobalOverlaySetting("false");
        ics.setGlobalProductNotifications("false");
        assertFalse(ics.getGlobalBlockNotifications());
        assertTrue(ics.getGlobalSpamNotifications());
        assertFalse(ics.getGlobalNameNotifications());
        assertFalse(ics.getGlobalOverlaySetting());
        assertFalse(ics.getGlobalProductNotifications());

        assertEquals("FULL_FEATURE", ics.getOperatingMode());
        assertTrue(ics.featureAllowed("caller_id"));
        assertFalse(ics.featureAllowed("cloud_backup"));
        ICS.setMode(app, ICS.OperatingMode.PENDING, 0L, "");
        assertTrue(ics.isPendingMode());
        assertEquals("FULL_FEATURE", ics.getOperatingMode());
    }

    @Test
    public void ratingPromptRulesLogAndStore() throws Exception {
        ICS.setMode(app, ICS.OperatingMode.TRIAL, 0L, "");
        final ICSActivity activity = IcsScreens.open(null);
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(activity);
        JobQueue.reset();
        // at most ics_max_app_rating_prompt (3) prompts, one each ics_frequency_app_rating_prompt hours
        // (values the settings sync may change)
        IcsConfig.getInstance(app).setInt("ics_frequency_app_rating_prompt", 0);
        for (int prompt = 1; prompt <= 3; ++prompt) {
            assertTrue(ics.canShowRateAppPrompt());
            ics.incrementAppRatingPromptCount("recents");
        }
        assertFalse(ics.canShowRateAppPrompt());
        IcsConfig.getInstance(app).setInt("ics_max_app_rating_prompt", 9);
        IcsConfig.getInstance(app).setInt("ics_frequency_app_rating_prompt", 168);
        assertTrue(ics.canShowRateAppPrompt());
        assertFalse(ics.canShowRateAppPrompt());
        final Intent third = JobQueue.pending(FirebaseService.class).get(2);
        assertEquals("rate_app_prompt_count_3", third.getStringExtra("rating_trigger"));
        assertEquals("freetrial", third.getStringExtra("rating_mode"));
        assertEquals("recents", third.getStringExtra("rating_reason"));

        ics.setRatingTrigger("recents_viewed");
        assertEquals("recents_viewed", ics.getRatingTrigger());
        ics.logAppRating(ics.getRatingTrigger(), "5", "liked");
        final Intent rated = JobQueue.pending(FirebaseService.class).get(3);
        assertEquals("recents_viewed", rated.getStringExtra("rating_trigger"));
        assertEquals("5", rated.getStringExtra("rating"));

        ics.setDialogClose("hideRatingDialog()");
        assertTrue(ics.doesAppPromptNeedRedrawn());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("javascript:hideRatingDialog()", IcsScreens.lastLoaded(activity));
        assertFalse(ics.doesAppPromptNeedRedrawn());

        ics.launchPlayStore();
        assertEquals("market://details?id=" + app.getPackageName(), Shadows.shadowOf(app).getNextStartedActivity().getDataString());
        ics.setAppRated();
        assertTrue(app.getSharedPreferences("ics_prefs", 0).getBoolean("app_rated", false));
    }

    @Test
    public void accountAndPurchaseOpenTheShellPages() throws Exception {
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(IcsScreens.open("account"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("ecid://app/account", shellPage());
        ics.showPurchasePage();
        assertEquals("ecid://app/purchase", shellPage());
        ics.startPurchase();
        assertEquals("ecid://app/upsell", shellPage());
        ics.startFreemium();
        assertEquals("ecid://app/freemium", shellPage());
        // the licence server grants nothing: the mode stays unlicensed
        assertEquals("DISABLED", ics.getOperatingMode());
        assertFalse(ics.featureAllowed("caller_id"));

        // the upsell link asks for a purchase only in the free mode
        IcsScreens.open("upsell");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        ICS.setMode(app, ICS.OperatingMode.DISABLED, 0L, "");
        ICS.setMode(app, ICS.OperatingMode.PARTIAL_FEATURE, 286720L, "");
        final ICSActivity.ICSJavascriptInterface free = IcsScreens.ics(IcsScreens.open("upsell"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("ecid://app/upsell", shellPage());
        assertTrue(free.showFreemiumTransitionDialog());
        free.clearFreemiumTransitionDialog();
        assertFalse(free.showFreemiumTransitionDialog());
    }

    @Test
    public void googleSignInForCloudBackup() throws Exception {
        final ICSActivity activity = IcsScreens.open(null);
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(activity);
        assertFalse(ics.googleIsSignedIn());
        assertEquals("", ics.getGoogleEmail());
        assertFalse(ics.isCloudBackupSignedIn());
        ics.storedlistSignIn();
        final ShadowActivity.IntentForResult signIn = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        assertNotNull(app.getPackageManager().resolveActivity(signIn.intent, 0));
        // the user backs out: no account, nothing set up
        Shadows.shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        assertFalse(ics.googleIsSignedIn());
        ics.storedlistSignOut("false");
        ics.googleDisconnect();
        assertFalse(ics.isCloudBackupSignedIn());
    }

    @Test
    public void toastKeypadBackAndLinks() throws Exception {
        final ICSActivity activity = IcsScreens.open(null);
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(activity);
        ics.showToast("Blocked", "long", "bottom,center-horiz", "square", "", "#FF0000");
        assertEquals("Blocked", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ShadowToast.getLatestToast().getGravity());
        ics.setKeypadSearchType(true);
        ics.showKeypad();
        final EditorInfo keypad = new EditorInfo();
        activity.webView.onCreateInputConnection(keypad);
        assertEquals(InputType.TYPE_CLASS_PHONE, keypad.inputType);

        ics.runUri("imstel:1-800-FLOWERS");
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:18003569377", started.getDataString());
        ics.launchBrowser("https://localhost:18443/help");
        assertEquals("https://localhost:18443/help", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());

        ics.setScreenClose("closeScreen()");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("javascript:closeScreen()", IcsScreens.lastLoaded(activity));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void urlSchemesOfThePages() throws Exception {
        final ICSActivity activity = IcsScreens.open(null);
        final WebViewClient client = IcsScreens.web(activity).getWebViewClient();
        final ShadowActivity shadow = Shadows.shadowOf(activity);
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, PAGES + "settings.html"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "imssms:2025550107?body=Hi%20there"));
        Intent sms = shadow.getNextStartedActivity();
        assertEquals("smsto:2025550107", sms.getDataString());
        assertEquals("Hi there", sms.getStringExtra("sms_body"));
        client.shouldOverrideUrlLoading(activity.webView, "imsmarket:details?id=x.y");
        assertEquals("market:details?id=x.y", shadow.getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(activity.webView, "imsmailto:?to=help@localhost&subject=Hello");
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("help@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        client.shouldOverrideUrlLoading(activity.webView, "imsgeo:0,0?q=Main%20St");
        assertEquals("geo:0,0?q=Main%20St", shadow.getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(activity.webView, "https://localhost:18443/terms");
        assertEquals("https://localhost:18443/terms", shadow.getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());
        client.shouldOverrideUrlLoading(activity.webView, "imsback:");
        assertTrue(activity.isFinishing());
        final ICSActivity other = IcsScreens.open(null);
        IcsScreens.web(other).getWebViewClient().shouldOverrideUrlLoading(other.webView, "imsexit:");
        assertTrue(other.isFinishing());
    }
}

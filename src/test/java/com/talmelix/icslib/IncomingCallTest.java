package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowLooper;

import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

/** An incoming call from the app's start: the phone-state receiver, call screening and the block it records. */
@RunWith(AppRunner.class)
public class IncomingCallTest {
    private static final long FULL = 516099L;
    private Application app;
    private StandInServer server;
    private Context context;
    private int seenBefore;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        server.put("caller-services/numbers.json", new JSONObject()
                .put("2025550143", new JSONObject().put("cnam15", "ACME PLUMBING").put("linetype", "landline"))
                .put("2025550122", new JSONObject().put("branded", true).put("displayName", "Acme Bank")
                        .put("tagLine", "Your bank calling").put("logoUrl", StandInServer.baseUrl() + "logos/acme.png"))
                .put("2025550177", new JSONObject().put("cnam15", "WIRELESS CALLER").put("reputation", -4)
                        .put("category", "scammer").put("linetype", "mobile").put("carrier", "Carrier X"))
                .toString());
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        IcsTestState.restartLibraryAtAppStart(app);
        context = app;
        seenBefore = server.requests().size();
    }

    private int requests(String prefix) {
        int n = 0;
        for (StandInServer.Request r : server.requests().subList(seenBefore, server.requests().size())) {
            if (r.path.startsWith(prefix)) ++n;
        }
        return n;
    }

    private ShadowCallScreeningService.RespondToCallInput screen(String number) throws Exception {
        ICSCallScreeningService service = Robolectric.buildService(ICSCallScreeningService.class).create().get();
        Call.Details details = CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING).build();
        service.onScreenCall(details);
        ShadowCallScreeningService shadow = Shadows.shadowOf(service);
        for (int i = 0; i < 100 && !shadow.getLastRespondToCallInput().isPresent(); i++) Thread.sleep(50);
        Thread.sleep(100);
        return shadow.getLastRespondToCallInput().get();
    }

    @Test
    public void screenedCallOnBlockListIsRefusedRecordedAndNotified() throws Exception {
        ICS.setMode(context, ICS.OperatingMode.FULL_FEATURE, FULL, "5551234567");
        BlockManager.addBlock2(context, "2025550143", "Plumber", "", "recents", "");

        CallScreeningService.CallResponse response = screen("+12025550143").getCallResponse();
        assertTrue(response.getDisallowCall());
        assertTrue(response.getRejectCall());
        JobQueue.runJobs();

        JSONObject recent = RecentsManager.getRecent2(context, "2025550143");
        assertTrue(recent.toString(), recent.getBoolean("is_blocked"));
        assertEquals("ACME PLUMBING", recent.getString("name"));
        assertEquals(1, requests("/name/lookup/2025550143"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification posted = Shadows.shadowOf(nm).getNotification("ICSNotificationBlock", 2062641908);
        assertTrue(posted != null);
        Intent tap = Shadows.shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ICSActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("2025550143", tap.getStringExtra("mdn"));
    }

    private JSONObject screeningVerdict(String number) throws Exception {
        return new JSONObject(PhoneEventService.checkForBlock2(context, number));
    }

    @Test
    public void riskFilterDecidesFromLiveReputationOrOfflineFromCachedSpamTable() throws Exception {
        ICS.setMode(context, ICS.OperatingMode.FULL_FEATURE, FULL, "5551234567");
        assertEquals("{}", screeningVerdict("+12025550177").toString());
        BlockManager.setBlockFilter(context, "high");
        JSONObject verdict = screeningVerdict("+12025550177");
        assertTrue(verdict.getBoolean("block_by_filter"));
        assertEquals("-4", verdict.getString("nidb_risk_level"));
        assertEquals(1, requests("/identify/reputation/2025550177"));
        assertFalse(screeningVerdict("2025550143").has("is_blocked"));
        // A number the user marked as not spam is not looked up.
        BlockedNumberCache.markNotSpam(context, "2025550177", "recents");
        assertFalse(screeningVerdict("2025550177").has("is_blocked"));
        assertEquals(1, requests("/identify/reputation/2025550177"));

        // Without a data connection during the call, the cached spam table decides.
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(false);
        Map<String, String> risky = new HashMap<String, String>();
        risky.put("r", "-4"); risky.put("c", "scam"); risky.put("l", "mobile"); risky.put("cr", "Carrier Y");
        Map<String, String> mild = new HashMap<String, String>(risky);
        mild.put("r", "-2");
        Map<String, Map<String, String>> table = new HashMap<String, Map<String, String>>();
        table.put("12025550188", risky);
        table.put("12025550199", mild);
        ICS.spamDatabase.insertNewNidbEntries(ICS.spamDatabase.getWritableDatabase(), table);
        assertTrue(screeningVerdict("2025550188").getBoolean("block_by_filter"));
        assertFalse(screeningVerdict("2025550199").has("is_blocked"));
        assertEquals(0, requests("/identify/reputation/202555018"));
    }

    private Notification blockNotification() {
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification("ICSNotificationBlock", 2062641908);
    }

    @Test
    public void secondBlockedNumberMergesIntoOneNotificationUntilDismissed() throws Exception {
        ICS.setMode(context, ICS.OperatingMode.FULL_FEATURE, FULL, "5551234567");
        BlockManager.addBlock2(context, "2025550143", "Plumber", "", "recents", "");
        BlockManager.addBlock2(context, "2025550177", "", "", "recents", "");
        screen("+12025550143");
        JobQueue.runJobs();
        assertEquals("Call blocked", blockNotification().extras.getString(Notification.EXTRA_TITLE));
        screen("2025550177");
        JobQueue.runJobs();
        assertEquals("2 calls blocked", blockNotification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(Shadows.shadowOf(blockNotification().contentIntent).getSavedIntent()
                .getStringExtra("ics_source_file").endsWith("/recent-block.html"));

        // Dismissing it reaches ICSBroadcastReceiver: the next blocked call starts a single notification again.
        blockNotification().deleteIntent.send();
        ShadowLooper.idleMainLooper();
        JobQueue.runJobs();
        assertFalse(context.getSharedPreferences("ics_prefs", 0).contains("notification_block_count"));
        screen("2025550177");
        JobQueue.runJobs();
        assertEquals("Call blocked", blockNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void ringingIsLeftToTheHostUntilAnAccountIsSignedIn() throws Exception {
        ICS.setMode(context, ICS.OperatingMode.FULL_FEATURE, FULL, "5551234567");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+12025550143"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, JobQueue.pending(PhoneEventService.class).size());
        JobQueue.runJobs();
        assertTrue(context.getSharedPreferences("ics_prefs", 0).getBoolean("authorization_required", false));
        assertEquals(0, requests("/name/"));
        assertEquals(0, requests("/identify/"));
        assertEquals("{}", context.getSharedPreferences("ics_calls_prefs", 0).getAll().toString());
    }

    @Test
    public void brandedCallersLogoIsFetchedAndKeptWithTheRecent() throws Exception {
        byte[] logo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        server.put("logos/acme.png", logo);
        ICS.setMode(context, ICS.OperatingMode.FULL_FEATURE, FULL, "5551234567");
        BlockManager.addBlock2(context, "2025550122", "", "", "recents", "");
        screen("2025550122");
        JobQueue.runJobs();

        StandInServer.Request fetch = null;
        for (StandInServer.Request r : server.requests()) if (r.path.equals("/logos/acme.png")) fetch = r;
        assertEquals("a=YOUR_APP_ID&d=android&s=small", fetch.query);
        java.util.Map<String, ?> images = context.getSharedPreferences("ics_branded_images_prefs", 0).getAll();
        assertEquals(1, images.size());
        assertTrue(java.util.Arrays.equals(logo, java.nio.file.Files.readAllBytes(
                new java.io.File((String) images.values().iterator().next()).toPath())));
        JSONObject recent = RecentsManager.getRecent2(context, "2025550122");
        assertTrue(recent.toString(), recent.getBoolean("is_branded_caller"));
        assertEquals("Acme Bank", recent.getString("branded_caller_name"));
        assertEquals("Your bank calling", recent.getString("branded_caller_tagline"));
    }
}

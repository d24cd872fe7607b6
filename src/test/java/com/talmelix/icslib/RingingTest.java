package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

/**
 * A ringing phone from the app's start, for a signed-in user: PHONE_STATE broadcasts reach the
 * library's receiver; lookups, the overlay, blocking, recents, the carrier module's caller events
 * and the heads-up notification follow.
 */
@RunWith(AppRunner.class)
public class RingingTest {
    private static final long FULL = 516099L;
    private Application app;
    private StandInServer server;
    private int seenBefore;
    private final List<String> refreshes = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        server.put("caller-services/numbers.json", new JSONObject()
                .put("2025550143", new JSONObject().put("cnam15", "ACME PLUMBING").put("linetype", "landline"))
                .put("2025550122", new JSONObject().put("branded", true).put("displayName", "Acme Bank")
                        .put("tagLine", "Your bank calling"))
                .put("2025550177", new JSONObject().put("cnam15", "WIRELESS CALLER").put("reputation", -4)
                        .put("category", "scammer").put("linetype", "mobile").put("carrier", "Carrier X"))
                .put("2025550166", new JSONObject().put("reputation", -2).put("category", "telemarketer"))
                .toString());
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The user let the app draw over other apps.
        ShadowSettings.setCanDrawOverlays(true);
        // The overlay's AsyncTask inflates on the thread that runs the call's work; its window work waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.getSharedPreferences("pp.prefs", 0).edit().putString("verified-mdn", "5551234567")
                .putInt("caller_event_logging_max_queue", 1).commit();
        IcsTestState.restartLibraryAtAppStart(app);
        // Recents were loaded from the call log before (the first call's end: CallEndTest).
        app.getSharedPreferences("ics_prefs", 0).edit().putBoolean("recents_initialized", true).commit();
        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, FULL, "5551234567");
        JobQueue.runJobs();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.add(intent.getAction());
            }
        }, new IntentFilter(ICS.refreshWebviewAction));
        seenBefore = server.requests().size();
    }

    /** The phone's state as Android broadcasts it, a second after the last one; the work it queues runs. */
    private void phoneState(String state, String number) throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        ShadowLooper.idleMainLooper();
        JobQueue.runJobs();
        ShadowLooper.idleMainLooper();
    }

    private int requests(String prefix) {
        int n = 0;
        for (StandInServer.Request r : server.requests().subList(seenBefore, server.requests().size())) {
            if (r.path.startsWith(prefix)) ++n;
        }
        return n;
    }

    private static List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(WindowManager.class))).getViews();
    }

    private static String text(int id) {
        return ((TextView) overlays().get(0).findViewById(id)).getText().toString();
    }

    private Notification notification(String tag, int id) {
        return Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, id);
    }

    /** Title and text of the heads-up notification of identified callers. */
    private String heading() {
        Notification n = notification("ICSNotification", 2062641909);
        return n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** The caller events the carrier module has queued for ALS. */
    private List<String> callerEvents() throws Exception {
        List<String> events = new ArrayList<String>();
        for (Object e : app.getSharedPreferences("caller_events", 0).getAll().values()) {
            events.add(new JSONObject((String) e).getString("callResult"));
        }
        java.util.Collections.sort(events);
        return events;
    }

    private String lastAlsReport() throws Exception {
        StandInServer.Request report = null;
        for (StandInServer.Request r : server.requests()) if (r.path.startsWith("/ERAS/als/")) report = r;
        return new String(report.body, "UTF-8");
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void ringingShowsTheLookedUpNameAndTheAnsweredCallIsRecordedReportedAndNotified() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+12025550143");
        assertEquals(1, requests("/name/lookup/2025550143"));
        assertEquals("[incoming_call]", callerEvents().toString());
        assertEquals(1, overlays().size());
        assertEquals("ACME PLUMBING", text(R.id.ics_name_t2));
        View overlay = overlays().get(0);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.ics_name_tool_tip).getVisibility());
        assertEquals(1, app.getSharedPreferences("ics_prefs", 0).getInt("tool_tip_count", 0));
        // Dragged, it keeps its place for the next call and hides the tool tip; the close button dismisses it.
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 100);
        touch(overlay, MotionEvent.ACTION_MOVE, 150, 130);
        assertEquals(50, app.getSharedPreferences("ics_prefs", 0).getInt("overlay_lastx", 0));
        assertEquals(30, app.getSharedPreferences("ics_prefs", 0).getInt("overlay_lasty", 0));
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.ics_name_tool_tip).getVisibility());
        overlay.findViewById(R.id.ics_name_close).performClick();
        assertEquals(0, overlays().size());

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "+12025550143");
        // The module queues the events by the second they came in.
        assertTrue(callerEvents().contains("answered"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+12025550143");
        JSONObject recent = RecentsManager.getRecent2(app, "2025550143");
        assertEquals("ACME PLUMBING", recent.getString("name"));
        assertEquals("[" + ICS.refreshWebviewAction + "]", refreshes.toString());
        // After the call the module's queue is full: its events go to ALS.
        String body = lastAlsReport();
        assertTrue(body, body.contains("answered") && body.contains("2025550143"));
        assertEquals("[]", callerEvents().toString());

        Notification posted = notification("ICSNotification", 2062641909);
        assertEquals("ACME PLUMBING", posted.extras.getString(Notification.EXTRA_TITLE));
        // Tapped, it opens the caller-ID screen on the caller's page.
        posted.contentIntent.send();
        ShadowLooper.idleMainLooper();
        ICSActivity screen = IcsScreens.show(Shadows.shadowOf(app).getNextStartedActivity());
        assertTrue(IcsScreens.lastLoaded(screen).endsWith("/identified-number.html?mdn=2025550143&n=y"));
        IcsScreens.closeAll();
    }

    @Test
    public void aCallOverTheRiskFilterOnTheBlockListOrASpoofCannotBeEndedOnThisApiLevelAndIsNotifiedAsBlocked() throws Exception {
        // From Android Q on the library does not end calls: the cannot-block overlay tells the user instead.
        BlockManager.setBlockFilter(app, "high");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2025550177");
        assertEquals(1, overlays().size());
        assertTrue(overlays().get(0).findViewById(R.id.ics_cannot_block_close) != null);
        assertEquals("[blocked]", callerEvents().toString());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2025550177");
        assertEquals(0, overlays().size());
        JSONObject recent = RecentsManager.getRecent2(app, "2025550177");
        assertTrue(recent.toString(), recent.getBoolean("block_by_filter") && recent.getBoolean("could_not_block"));
        assertEquals("Could not block WIRELESS CALLER, (202) 555-0177",
                notification("ICSNotificationBlock", 2062641908).extras.getString(Notification.EXTRA_TITLE));

        // A number on the personal block list is not looked up while it rings; after the call it is.
        BlockManager.addBlock2(app, "2025550143", "Plumber", "", "recents", "");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2025550143");
        assertEquals("(202) 555-0143", text(R.id.ics_cannot_block_t2));
        assertEquals("Blocked", text(R.id.ics_cannot_block_b1));
        assertEquals(0, requests("/name/lookup/2025550143"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2025550143");
        assertEquals(1, requests("/name/lookup/2025550143"));
        assertTrue(RecentsManager.getRecent2(app, "2025550143").getBoolean("is_blocked"));

        // A spam number under the filter's risk that the neighbour-spoof list holds is blocked as a spoof.
        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, FULL | 1L << 22, "5551234567");
        BlockManager.enableNeighborSpoofFilter(app);
        BitSet spoofed = new BitSet();
        spoofed.set(166);
        spoofed.set(155);
        ICS.storedListCache.insertNewNsEntries(app, ICS.storedListCache.getWritableDatabase(), "202555", spoofed);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2025550166");
        assertTrue(overlays().get(0).findViewById(R.id.ics_cannot_block_close) != null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2025550166");
        JSONObject spoof = RecentsManager.getRecent2(app, "2025550166");
        assertTrue(spoof.toString(), spoof.getBoolean("block_by_spoof_filter") && spoof.getBoolean("could_not_block"));
        // So is a caller on the list who is not spam.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2025550155");
        assertTrue(overlays().get(0).findViewById(R.id.ics_cannot_block_close) != null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2025550155");
        assertTrue(RecentsManager.getRecent2(app, "2025550155").getBoolean("block_by_spoof_filter"));
    }

    @Test
    public void overlayAndNotificationSayWhatKindOfCallerRangOnlineOfflineAndWithoutCallerId() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2025550177");
        assertEquals("WIRELESS CALLER", text(R.id.ics_robo_t2));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2025550177");
        // Not answered: a voicemail.
        assertTrue(lastAlsReport(), lastAlsReport().contains("voicemail"));
        assertEquals("Potential fraud / WIRELESS CALLER, (202) 555-0177: Potential fraud", heading());
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2025550122");
        assertEquals("Acme Bank", text(R.id.ics_branded_caller_t2));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2025550122");
        // The second caller's notification takes in the first.
        assertEquals("2 calls / Acme Bank, (202) 555-0122 and 1 other", heading());

        // Without data during the call, the cached spam table tells spam.
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(false);
        Map<String, String> risky = new HashMap<String, String>();
        risky.put("r", "-4"); risky.put("c", "scam"); risky.put("l", "mobile"); risky.put("cr", "Carrier Y");
        Map<String, Map<String, String>> table = new HashMap<String, Map<String, String>>();
        table.put("12025550188", risky);
        ICS.spamDatabase.insertNewNidbEntries(ICS.spamDatabase.getWritableDatabase(), table);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2025550188");
        assertEquals("(202) 555-0188", text(R.id.ics_robo_t2));
        assertEquals("Potential fraud", text(R.id.ics_robo_b1));
        assertEquals(0, requests("/identify/"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2025550188");
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);

        // A number the user marked as spam shows the user's label. The user dismissed the last
        // notification: this one stands alone.
        BlockedNumberCache.store(app, "2025550199", "(202) 555-0199", "Telemarketer", System.currentTimeMillis());
        notification("ICSNotification", 2062641909).deleteIntent.send();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2025550199");
        assertEquals("Telemarketer", text(R.id.ics_robo_b1));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2025550199");
        assertEquals("Telemarketer / (202) 555-0199", heading());

        // Without caller ID the identify service tells spam, and the overlay shows only the number.
        ICS.setMode(app, ICS.OperatingMode.PARTIAL_FEATURE, 286720L, "5551234567");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "2025550143");
        assertEquals(1, requests("/identify/"));
        assertEquals("(202) 555-0143", text(R.id.ics_name_t2));
        notification("ICSNotification", 2062641909).deleteIntent.send();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "2025550143");
        assertTrue(heading(), heading().startsWith("Identifiable caller / "));
    }
}

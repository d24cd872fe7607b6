package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

/** The end of a call from the app's start: the work after the call (recents from the call log, the permission reminder). */
@RunWith(AppRunner.class)
public class CallEndTest {
    /** Robolectric has no call log: this one keeps table calls and answers CallLog.Calls queries. */
    public static class CallLogProvider extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER, duration INTEGER,"
                    + " new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return db.query("calls", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            db.insert("calls", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Application app;
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        server.put("caller-services/numbers.json", new JSONObject()
                .put("2025550143", new JSONObject().put("cnam15", "ACME PLUMBING").put("linetype", "landline"))
                .put("2025550177", new JSONObject().put("cnam15", "WIRELESS CALLER").put("reputation", -3)
                        .put("category", "spammer").put("linetype", "mobile"))
                .toString());
        CallLogProvider provider = new CallLogProvider();
        provider.onCreate();
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, provider);
        call("+12025550143", 3000L, CallLog.Calls.INCOMING_TYPE);
        call("2025550177", 2000L, CallLog.Calls.MISSED_TYPE);
        call("2025550100", 1000L, CallLog.Calls.OUTGOING_TYPE);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        IcsTestState.restartLibraryAtAppStart(app);
        context = app;
    }

    private void call(String number, long date, int type) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.TYPE, type);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstCallEndLoadsRecentsFromCallLogAndSetsPermissionReminder() throws Exception {
        ICS.setMode(context, ICS.OperatingMode.FULL_FEATURE, 516099L, "5551234567");
        endCallAndLoadRecents();

        JSONObject known = RecentsManager.getRecent2(context, "2025550143");
        assertEquals("ACME PLUMBING", known.getString("name"));
        assertFalse(known.optBoolean("is_spam"));
        assertTrue(RecentsManager.getRecent2(context, "2025550177").getBoolean("is_spam"));
        StandInServer.Request batch = null;
        for (StandInServer.Request r : server.requests()) if (r.path.equals("/name/combined-batch")) batch = r;
        assertEquals("[\"2025550143\",\"2025550177\",\"2025550100\"]",
                new JSONObject(new String(batch.body, "UTF-8")).getJSONArray("lookupList").toString());

        // The permission reminder: its alarm reaches ICSBroadcastReceiver, which posts it and sets the next one.
        ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        JobQueue.runJobs();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(Shadows.shadowOf(nm).getNotification("ICSNotificationPermissionAutoReset", 2062641910));
        assertEquals(2, context.getSharedPreferences("ics_prefs", 0).getInt("alarm_permission_auto_reset_count", 0));
    }

    private void endCallAndLoadRecents() throws Exception {
        context.getSharedPreferences("ics_prefs", 0).edit().putBoolean("firebase_settings_retrieved", true).commit();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, "+12025550143");
        JobQueue.runJobs();
        for (int i = 0; i < 100 && RecentsManager.recentsLoading; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void movingUpFromPartialModeFillsInTheNamesOfRecents() throws Exception {
        ICS.setMode(context, ICS.OperatingMode.PARTIAL_FEATURE, 286720L, "5551234567");
        endCallAndLoadRecents();
        int seen = server.requests().size();
        assertEquals("/identify/batch", server.requests().get(seen - 1).path);
        assertTrue(RecentsManager.getRecent2(context, "2025550177").getBoolean("is_spam"));
        assertFalse(RecentsManager.getRecent2(context, "2025550143").has("name"));

        ICS.setMode(context, ICS.OperatingMode.FULL_FEATURE, 516099L, "5551234567");
        JobQueue.runJobs();
        assertEquals("ACME PLUMBING", RecentsManager.getRecent2(context, "2025550143").getString("name"));
        int batches = 0;
        for (StandInServer.Request r : server.requests().subList(seen, server.requests().size())) if (r.path.equals("/name/batch")) ++batches;
        assertEquals(1, batches);
    }
}

package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

/** DebugService requests from the app's start, answered through the caller's PendingIntent. */
@RunWith(AppRunner.class)
public class DebugServiceTest {
    private Application app;
    private Context context;
    private PendingIntent reply;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Servers.connectedPhone(app);
        IcsTestState.restartLibraryAtAppStart(app);
        context = app;
        reply = PendingIntent.getBroadcast(app, 0, new Intent("debug-reply").setPackage(app.getPackageName()),
                PendingIntent.FLAG_MUTABLE);
    }

    private Intent request(String action) throws Exception {
        DebugService.enqueueDebugRequest(app, new Intent().putExtra("debugaction", action).putExtra("pendingintent", reply)
                .putExtra("name", "icssettings").putExtra("maxthreadwaitseconds", 3).putExtra("cityidupdatecheckinterval", 60000L)
                .putExtra("simulatephonenumber", "+12025550143").putExtra("prefsname", "ics_prefs"));
        JobQueue.runJobs();
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void settingsAreSetAndResetAndACallIsSimulated() throws Exception {
        ICS.setMode(context, ICS.OperatingMode.FULL_FEATURE, 516099L, "5551234567");
        Intent set = request("set");
        assertEquals(3, set.getIntExtra("maxthreadwaitseconds", 0));
        assertEquals(60000L, set.getLongExtra("cityidupdatecheckinterval", 0));
        Intent reset = request("reset");
        assertEquals(10, reset.getIntExtra("maxthreadwaitseconds", 0));
        assertEquals(1209600000L, reset.getLongExtra("cityidupdatecheckinterval", 0));
        SharedPreferences prefs = context.getSharedPreferences("ics_prefs", 0);
        assertEquals(1209600000L, prefs.getLong("ics_city_id_update_check_interval", 0));
        assertEquals("10", request("getprefs").getStringExtra("ics_max_thread_wait_seconds"));

        // The simulated call rings (no account is signed in yet, so the host is asked to sign in), then hangs up.
        request("icssimulatecall");
        assertTrue(prefs.getBoolean("authorization_required", false));
        assertFalse(prefs.contains("idle_state"));
        request("icssimulatehangup");
        assertTrue(prefs.getBoolean("idle_state", false));
    }
}

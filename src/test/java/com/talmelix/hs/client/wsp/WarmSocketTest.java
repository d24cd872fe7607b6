package com.talmelix.hs.client.wsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import com.talmelix.hs.client.backend.ShellService;
import com.talmelix.stubs.WarmSocketStandIn;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

import java.util.Arrays;
import java.util.List;

/** The warm socket, enabled by its settings: its ping over UDP, the throttle of unanswered pings, the restart. */
@RunWith(AppRunner.class)
public class WarmSocketTest {
    private static final String ACCOUNT = "00112233445566778899aabbccddeeff";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    private WarmSocketStandIn server;
    private ServiceController<WarmSocketProtocol> controller;
    private WarmSocketProtocol wsp;
    private Network cellular, wifi;

    @Before
    public void setUp() throws Exception {
        server = new WarmSocketStandIn();
        server.addAccount(ACCOUNT, "0f0e0d0c0b0a09080706050403020100");
        Servers.online(app);
        JobQueue.runJobs();
        for (Network n : cm.getAllNetworks()) {
            if (cm.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_WIFI) wifi = n;
            else cellular = n;
        }
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        app.getSharedPreferences("pp.prefs", 0).edit()
                .putString("wsp-enabled", "true")
                .putString("wsp-account", "00112233-4455-6677-8899-aabbccddeeff")
                .putString("wsp-lease-token", "0f0e0d0c0b0a09080706050403020100")
                .putString("wsp-tx-token", "00000000000000000000000000000001")
                .putString("wsp-host", "localhost")
                .putString("wsp-port", String.valueOf(server.port()))
                .putString("wsp-retry-interval", "20000")
                .putString("wsp-throttle-outstanding-pings", "2")
                .putString("wsp-throttle-ping-interval", "900000")
                .putString("wsp-alarm-contact-url", "https://localhost:18443/ERAS/wsp-alarm")
                .commit();
        controller = Robolectric.buildService(WarmSocketProtocol.class).create();
        wsp = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
    }

    /** The network callback of the given kind that the service registered. */
    private ConnectivityManager.NetworkCallback callback(String kind) {
        for (ConnectivityManager.NetworkCallback cb : Shadows.shadowOf(cm).getNetworkCallbacks()) {
            if (cb.getClass().getName().endsWith("$" + kind)) return cb;
        }
        throw new AssertionError("no " + kind);
    }

    private long nextAlarmIn() {
        final ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        return alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
    }

    @Test
    public void pingsOverCellularThrottlesAndRestartsForWifi() throws Exception {
        // Android offers the validated cellular network the service asked for.
        callback("CellularCallback").onAvailable(cellular);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 100 && server.received().isEmpty(); ++i) Thread.sleep(20);
        assertEquals(Arrays.asList(ACCOUNT + " 5"), server.received());
        assertTrue(Shadows.shadowOf(cellular).isSocketBound(wsp.socket));
        final long retry = nextAlarmIn();
        assertTrue(retry > 19000 && retry <= 20000);

        // Unanswered pings past the throttle run the throttle script and wait longer.
        wsp.scheduleNext(1);
        assertTrue(JobQueue.pending(ShellService.class).isEmpty());
        wsp.scheduleNext(1);
        final List<Intent> throttle = JobQueue.pending(ShellService.class);
        assertEquals(1, throttle.size());
        assertEquals("content://com.avng.ecid.provider/a/wsp-throttle-no-resp.js",
                throttle.get(0).getStringExtra(ShellService.BNDL_URL));
        assertArrayEquals(new String[] {"https://localhost:18443/ERAS/wsp-alarm",
                "content://com.avng.ecid.provider/a/wsp-throttle-no-resp-result.js"},
                throttle.get(0).getStringArrayExtra(ShellService.BNDL_JS_ARGS));
        final long throttled = nextAlarmIn();
        assertTrue(throttled > 899000 && throttled <= 900000);
        wsp.scheduleNext(0);
        assertTrue(nextAlarmIn() > 24 * 60000 - 1000);

        // Wi-Fi becoming the default network restarts the service.
        Shadows.shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(wifi));
        callback("WifiCallback").onAvailable(wifi);
        final Intent restart = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(WarmSocketProtocol.class.getName(), restart.getComponent().getClassName());
        assertEquals(2, restart.getIntExtra("com.uscc.ecid.service", 0));
    }
}

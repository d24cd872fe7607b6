package com.talmelix.hs.client.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.talmelix.hs.client.backend.BackgroundService;
import com.talmelix.hs.client.core.DelayedWorkRunner;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.Alarms;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.RecordingModule;
import com.talmelix.test.Servers;

import java.util.Arrays;

/** The network paths the router keeps from connectivity changes, and HIPRI routing over cellular. */
@RunWith(AppRunner.class)
public class NetworkPathsTest {
    private Application app;
    private ConnectivityManager cm;
    private ShadowConnectivityManager shadowCm;
    private NetworkInfo mobileInfo, wifiInfo;
    private Network cellular;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cm = app.getSystemService(ConnectivityManager.class);
        shadowCm = Shadows.shadowOf(cm);
        mobileInfo = cm.getActiveNetworkInfo();
        for (Network n : cm.getAllNetworks()) {
            if (cm.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_WIFI) wifiInfo = cm.getNetworkInfo(n);
            else cellular = n;
        }
        Servers.pointAppAtServer(app);
    }

    private void changed() throws Exception {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        JobQueue.runJobs();
    }

    private void online() throws Exception {
        shadowCm.setActiveNetworkInfo(mobileInfo);
        Servers.online(app);
        JobQueue.runJobs();
    }

    /** No network; a lost path is let go once its short delay (an alarm) runs out. */
    private void offline() throws Exception {
        for (Network n : cm.getAllNetworks()) shadowCm.setNetworkCapabilities(n, ShadowNetworkCapabilities.newInstance());
        shadowCm.setActiveNetworkInfo(null);
        changed();
        Alarms.fire(app, NetworkRouter.NetworkRoutingService.class);
        JobQueue.runJobs();
    }

    @Test
    public void pathsFollowConnectivityRunQueuedWorkAndTellTheModules() throws Exception {
        final RecordingModule module = RecordingModule.install();
        offline();
        module.events.clear();
        final String[] ran = new String[1];
        NetworkRouter.runWhenConnected(app, NetworkRouter.networkPathFromString("mobile"), new WhenConnected() {
            @Override public void run(Context c) { ran[0] = "mobile work"; }
            @Override public boolean alwaysDelayWork() { return false; }
            @Override public DelayedWorkRunner getRunner() { return BackgroundService.mWorkRunner; }
        });
        JobQueue.runJobs();
        assertEquals(null, ran[0]);

        online();
        assertEquals("mobile work", ran[0]);
        assertEquals(Arrays.asList("network true"), module.events);
        offline();
        assertEquals(Arrays.asList("network true", "network false"), module.events);
    }

    @Test
    public void mobileRequestsAreBoundToCellularWhileWifiIsTheDefault() throws Exception {
        online();
        final String url = StandInServer.baseUrl() + "ERAS/x";
        // Cellular is the default network: no route is needed.
        final HipriManager.Request direct = HipriManager.request(app, url);
        JobQueue.runJobs();
        assertEquals(HipriManager.ROUTING_UNNECESSARY, direct.routingState);
        direct.cancel(app);
        JobQueue.runJobs();

        // Wi-Fi is the default and cellular validated: the request is bound to cellular.
        shadowCm.setActiveNetworkInfo(wifiInfo);
        final HipriManager.Request routed = HipriManager.request(app, url);
        JobQueue.runJobs();
        assertTrue(routed.waitUntilApplied(0));
        assertEquals(cellular, routed.network);
        assertTrue(Shadows.shadowOf(routed.network).isSocketBound(routed.getDatagramSocket()));
        routed.cancel(app);
        JobQueue.runJobs();

        // Cellular not yet validated: the shell asks Android for it and routes once it comes.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowCm.setNetworkCapabilities(cellular, caps);
        final HipriManager.Request waiting = HipriManager.request(app, url);
        JobQueue.runJobs();
        assertFalse(waiting.waitUntilApplied(0));
        assertTrue(CellularRequester.isRegistered());
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowCm.setNetworkCapabilities(cellular, caps);
        for (ConnectivityManager.NetworkCallback cb : shadowCm.getNetworkCallbacks()) cb.onAvailable(cellular);
        JobQueue.runJobs();
        assertEquals(cellular, waiting.network);

        // The last request gone, HIPRI shuts down after its grace period (command 5).
        waiting.cancel(app);
        JobQueue.runJobs();
        assertTrue(CellularRequester.isRegistered());
        assertEquals(1, Alarms.fire(app, NetworkRouter.NetworkRoutingService.class));
        JobQueue.runJobs();
        assertFalse(CellularRequester.isRegistered());
    }
}

package com.talmelix.hs.client.modules.uscc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.frontend.WebShell;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.RecordingModule;
import com.talmelix.test.Servers;

import java.io.File;
import java.util.Arrays;

/** The actions of ErasResourceBroadcastReceiver, and the module's provider. */
@RunWith(AppRunner.class)
public class UsccReceiverTest {
    private Application app;
    private StandInServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        ErasJobsTest.runAll();
        prefs = app.getSharedPreferences("pp.prefs", 0);
        ErasResourceBroadcastReceiver.bootupPending = false;
        ErasResourceBroadcastReceiver.upgradePending = false;
        new File(server.dataDir(), "ERAS/neighborhoods").delete();
        server.put("ERAS/scripts/mark.js", "ceq.setProperty('ran', 'yes');");
    }

    @Test
    public void bootRunsTheBootupScriptOnceTheAccountIsRetrieved() throws Exception {
        final RecordingModule shell = RecordingModule.install();
        prefs.edit().putString("uscc-bootup-script", "scripts/mark.js").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ErasJobsTest.runAll();
        // The shell heard of the boot; the module waits for an account.
        assertEquals(Arrays.asList("bootup"), shell.events);
        assertNull(prefs.getString("ran", null));

        prefs.edit().putString("accountId", "acct1").commit();
        server.put("ERAS/handsets/" + Servers.HANDSET, "5551234567"); // the number the server confirmed
        server.put("ERAS/accounts/acct1.json", "{}");
        ErasSyncIntentService.startActionSyncServerResource2(app, ErasSyncIntentService.ResourceType.ACCOUNT,
                "acct1", null, null);
        ErasJobsTest.runAll();
        assertEquals("yes", prefs.getString("ran", null));
    }

    @Test
    public void upgradeOfAVerifiedUserClearsTheCacheAndRunsTheUpgradeScript() throws Exception {
        prefs.edit().putString("verified-mdn", "5551234567").putString("accountId", "acct1")
                .putString("uscc-upgrade-script", "scripts/mark.js").commit();
        UsccCache.setCacheItem("licenses", "{}");
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ErasJobsTest.runAll();
        assertEquals("true", prefs.getString("mdnHasBeenVerified", null));
        assertNull(UsccCache.getCacheItem("licenses"));
        assertEquals("yes", prefs.getString("ran", null));
    }

    @Test
    public void redirectForgetsTheAccountAndShowsThePage() throws Exception {
        prefs.edit().putString("accountId", "acct1").commit();
        ErasHttpHelper.sendOemRedirectBroadcast("https://localhost:18443/elsewhere.html");
        ErasJobsTest.runAll();
        assertFalse(prefs.contains("accountId"));
        final Intent shown = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(WebShell.class.getName(), shown.getComponent().getClassName());
        assertEquals("https://localhost:18443/elsewhere.html", ShellApplication.getTargetUrl(shown));
    }

    @Test
    public void neighbourhoodBlockIsRetriedThreeTimesThenStored() throws Exception {
        final ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        // The caller-ID library turns the block on; this user is in no neighbourhood yet.
        UsccModule.instance.enableNeighborSpoof();
        ErasJobsTest.runAll();
        for (int i = 1; i <= 3; ++i) {
            assertEquals(i, prefs.getInt("retry_ns_count", 0));
            alarms.getNextScheduledAlarm().operation.send();
            ErasJobsTest.runAll();
        }
        assertFalse(prefs.contains("retry_ns_count"));
        assertNull(alarms.getNextScheduledAlarm());

        server.put("ERAS/neighborhoods", "5551234567\n");
        UsccModule.instance.enableNeighborSpoof();
        ErasJobsTest.runAll();
        assertTrue(new File(server.dataDir(), "ERAS/neighborhoodblock/5551234567.json").isFile());
        UsccModule.instance.disableNeighborSpoof();
        ErasJobsTest.runAll();
        assertFalse(new File(server.dataDir(), "ERAS/neighborhoodblock/5551234567.json").exists());
    }

    @Test
    public void providerAnswersNoQuery() {
        assertThrows(IllegalArgumentException.class, () -> app.getContentResolver()
                .query(Uri.parse("content://com.talmelix.ecid.uscc.provider/anything"), null, null, null, null));
    }
}

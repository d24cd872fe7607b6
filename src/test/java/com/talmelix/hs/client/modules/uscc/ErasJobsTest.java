package com.talmelix.hs.client.modules.uscc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

import java.io.File;

/** The account and licence server jobs of ErasSyncIntentService, against the stand-in. */
@RunWith(AppRunner.class)
public class ErasJobsTest {
    private Application app;
    private StandInServer server;
    private SharedPreferences prefs;
    private int seenBefore;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        prefs = app.getSharedPreferences("pp.prefs", 0);
        prefs.edit().putString("accountId", "acct1")
                .putString("uscc-failure-script", "scripts/failure.js").commit();
        server.put("ERAS/scripts/failure.js",
                "ceq.setProperty('failed', ceq.getArg(0) + ' ' + ceq.getArg(1) + ' ' + ceq.getArg(2));");
        seenBefore = server.requests().size();
        // The stand-in's data folder is the JVM's: no critical update left from another test.
        new File(server.dataDir(), "ERAS/critical-update").delete();
    }

    /** Runs the queued work and the local broadcasts it sends, until none is left. */
    static void runAll() throws Exception {
        do {
            ShadowLooper.idleMainLooper();
        } while (JobQueue.runJobs() > 0);
    }

    private int requests(String method, String path) {
        int n = 0;
        for (StandInServer.Request r : server.requests().subList(seenBefore, server.requests().size())) {
            if (r.method.equals(method) && r.path.equals(path)) ++n;
        }
        return n;
    }

    @Test
    public void resourceSyncsLandInTheCache() throws Exception {
        server.put("ERAS/api.json", "{\"accounts\":\"accounts\"}");
        server.put("ERAS/licenses.json", "{\"licenses\":[\"premium\"]}");
        server.put("ERAS/licenses/premium.json", "{\"name\":\"Premium\"}");
        server.put("ERAS/accounts/acct1/grantedlicenses/freemium.json", "{\"id\":\"freemium\"}");
        server.put("ERAS/accounts/acct1/grantedlicenses/premium.json", "{\"id\":\"premium\",\"paid\":true}");
        final String itemId = UsccModule.getItemId();
        ErasSyncIntentService.startActionSyncServerResources(app, itemId);
        ErasSyncIntentService.startActionSyncServerResource2(app, ErasSyncIntentService.ResourceType.LICENSES, "all", null, null);
        ErasSyncIntentService.startActionSyncServerResource2(app, ErasSyncIntentService.ResourceType.LICENSE, "premium", null, null);
        ErasSyncIntentService.startActionSyncServerAccountResource2(app,
                ErasSyncIntentService.ResourceType.GRANTED_LICENSES, "all", "acct1", null, null);
        ErasSyncIntentService.startActionSyncServerAccountResource2(app,
                ErasSyncIntentService.ResourceType.GRANTED_LICENSE, "freemium", "acct1", null, null);
        runAll();
        assertEquals("{\"href\":\"api/" + itemId + "\",\"accounts\":\"accounts\"}",
                UsccCache.getCacheItem("api/" + itemId));
        assertTrue(UsccCache.getCacheItem("licenses").contains("premium"));
        assertTrue(UsccCache.getCacheItem("licenses/premium").contains("Premium"));
        assertEquals("{\"href\":\"accounts/acct1/grantedlicenses\",\"grantedLicenses\":[{\"id\":\"freemium\"}]}",
                UsccCache.getCacheItem("accounts/acct1/grantedlicenses"));
        assertTrue(UsccCache.getCacheItem("accounts/acct1/grantedlicenses/freemium").contains("freemium"));

        // Asked again, the server sees the client's copy is current (304) and nothing changes.
        ErasSyncIntentService.startActionSyncServerResources(app, itemId);
        runAll();
        assertEquals(2, requests("GET", "/ERAS/api/" + itemId));
        assertNull(prefs.getString("failed", null));
    }

    @Test
    public void serverSyncJobsOfTheAppStartFetchTheApi() throws Exception {
        server.put("ERAS/api.json", "{\"accounts\":\"accounts\"}");
        final String itemId = UsccModule.getItemId();
        // The module scheduled them when the app started: once, and each day.
        assertTrue(JobQueue.runScheduledJob(31414));
        runAll();
        assertEquals("{\"href\":\"api/" + itemId + "\",\"accounts\":\"accounts\"}",
                UsccCache.getCacheItem("api/" + itemId));
        assertTrue(JobQueue.runScheduledJob(31415));
        runAll();
        assertEquals(2, requests("GET", "/ERAS/api/" + itemId));
    }

    @Test
    public void accountUpdateIsStoredAndAFailedRetrieveIsReported() throws Exception {
        ErasSyncIntentService.startActionUpdateServerAccount(app, "acct1", "{\"name\":\"Bea\"}", null);
        runAll();
        assertTrue(new File(server.dataDir(), "ERAS/accounts/acct1.json").isFile());
        assertEquals("{\"href\":\"accounts/acct1\",\"name\":\"Bea\"}", UsccCache.getCacheItem("accounts/acct1"));

        server.put("ERAS/handsets/" + Servers.HANDSET, "5551234567"); // the number the server confirmed
        ErasSyncIntentService.startActionSyncServerResource2(app, ErasSyncIntentService.ResourceType.ACCOUNT,
                "nobody", null, null);
        runAll();
        assertEquals("accounts/nobody GET 404", prefs.getString("failed", null));
    }

    @Test
    public void bootupCompositeIngestsEachOfItsResourcesOnce() throws Exception {
        ErasSyncIntentService.startActionIngestResource(app, "bootup",
                "{\"href\":\"bootup\",\"account\":{\"href\":\"accounts/acct1\",\"name\":\"Ann\"},"
                        + "\"licenses\":{\"href\":\"licenses\",\"licenses\":[]}}", null, null);
        // Each part is ingested once; the work ends.
        assertTrue(JobQueue.runJobs(50) < 50);
        assertTrue(UsccCache.getCacheItem("accounts/acct1").contains("Ann"));
        assertTrue(UsccCache.getCacheItem("licenses").contains("licenses"));
        assertNull(UsccCache.getCacheItem("bootup"));
    }
    @Test
    public void updateCheckAskedByTheCallerIdLibrary() throws Exception {
        final String itemId = UsccModule.getItemId();
        server.put("ERAS/api.json", "{}");
        server.put("ERAS/critical-update", "other\n" + itemId + "\n");
        final com.talmelix.icslib.ICSCallback callback = UsccModule.instance;
        callback.updateRequired();
        runAll();
        assertEquals("api/" + itemId + " GET 406", prefs.getString("failed", null));
    }
}

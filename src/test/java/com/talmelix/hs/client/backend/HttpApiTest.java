package com.talmelix.hs.client.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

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
import java.nio.file.Files;
import java.util.List;

/** The ceq HTTP calls of scripts, with the handset's credentials and headers. */
@RunWith(AppRunner.class)
public class HttpApiTest {
    private Application app;
    private StandInServer server;
    private SharedPreferences prefs;
    private int seenBefore;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        prefs = app.getSharedPreferences("pp.prefs", 0);
        prefs.edit().putString("auth-token", "secret").commit();
        seenBefore = server.requests().size();
    }

    private String stored(String path) throws Exception {
        return new String(Files.readAllBytes(new File(server.dataDir(), path).toPath()), "UTF-8");
    }

    @Test
    public void fetchPutPostDeleteAndJsonRequest() throws Exception {
        server.put("ERAS/data/a.txt", "A");
        ScriptRunner.runScript(app,
                "ceq.setProperty('fetched', ceq.httpFetch('https://localhost:18443/ERAS/data/a.txt', null, null, false).getContent());"
                + "ceq.httpPutTransaction('data/b.txt', 'put-body', 'text/plain', null, null);"
                + "ceq.httpUploadTransaction('data/c.txt', 'posted', 'text/plain', null, null);"
                + "ceq.httpDeleteTransaction('data/a.txt', null, null);"
                + "var r = JSON.parse(ceq.httpRequest(JSON.stringify({method: 'GET',"
                + " url: 'https://localhost:18443/ERAS/data/b.txt', headers: {'X-Test': 'yes'}})));"
                + "ceq.setProperty('json', r.status + ' ' + r.responseText);", null, null);
        assertEquals("A", prefs.getString("fetched", null));
        assertEquals("put-body", stored("ERAS/data/b.txt"));
        assertEquals("posted", stored("ERAS/data/c.txt"));
        assertFalse(new File(server.dataDir(), "ERAS/data/a.txt").exists());
        assertEquals("200 put-body", prefs.getString("json", null));
        final List<StandInServer.Request> seen = server.requests().subList(seenBefore, server.requests().size());
        assertEquals("PUT", seen.get(1).method);
        assertEquals("POST", seen.get(2).method);
        assertEquals("DELETE", seen.get(3).method);
        assertEquals("yes", seen.get(4).header("X-Test"));
        final String auth = "Basic " + Base64.encodeToString("5551234567:secret".getBytes(), Base64.NO_WRAP);
        for (int i = 0; i < 4; ++i) {
            assertEquals(auth, seen.get(i).header("Authorization"));
            assertNotNull(seen.get(i).header("X-Ceq-ItemId"));
        }
    }

    @Test
    public void backgroundRequestRunsItsCallbackScriptAndPreCacheFetches() throws Exception {
        server.put("ERAS/data/d.txt", "D");
        server.put("ERAS/scripts/cb.js", "ceq.setProperty('callback', JSON.parse(ceq.getArg(0)).responseText);");
        ScriptRunner.runScript(app, "ceq.backgroundHttpRequest(JSON.stringify({url: 'https://localhost:18443/ERAS/data/d.txt',"
                + " successCallback: 'https://localhost:18443/ERAS/scripts/cb.js'}));"
                + "ceq.preCacheUrl('data/d.txt', 'any')", null, null);
        for (int i = 0; i < 200 && !prefs.contains("callback"); ++i) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            JobQueue.runJobs();
        }
        assertEquals("D", prefs.getString("callback", null));
        int gets = 0;
        for (StandInServer.Request r : server.requests().subList(seenBefore, server.requests().size())) {
            if (r.path.equals("/ERAS/data/d.txt")) ++gets;
        }
        assertTrue(gets == 2);
    }
}

package com.talmelix.hs.client.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.hs.client.network.NetworkRouter;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.Alarms;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The page's queued requests: kept in offline.bin while there is no network, sent once it comes. */
@RunWith(AppRunner.class)
public class OfflineQueueTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> sent(StandInServer server, int from) {
        final List<String> ret = new ArrayList<String>();
        for (StandInServer.Request r : server.requests().subList(from, server.requests().size())) {
            ret.add(r.method + " " + r.path + " " + new String(r.body) + " " + r.header("Authorization"));
        }
        return ret;
    }

    @Test
    public void queuedRequestsSurviveRestartAndAreSentWhenOnline() throws Exception {
        // The app has started with no network.
        final StandInServer server = Servers.pointAppAtServer(app);
        Servers.phone(app, "5551234567");
        OfflineNetwork.scheduled = false;
        final int before = server.requests().size();
        final String url = StandInServer.baseUrl() + "queue/";
        server.put("queue/get", "ok");
        ScriptRunner.runScript(app, "ceq.httpScheduleGet('" + url + "get', 'any', 'g');"
                + "ceq.httpScheduleGet('" + url + "missing', 'any', 'm');"
                + "ceq.httpSchedulePost('" + url + "post', 'u', 'pw', 'any', 'p', 'hello', 'text/plain')", null, null);
        JobQueue.runJobs();
        assertEquals(0, server.requests().size() - before);
        final File saved = new File(app.getFilesDir(), "offline.bin");
        assertEquals(1, Alarms.fire(app, BackgroundService.class));
        JobQueue.runJobs();
        assertTrue(saved.exists());

        // A new process loads the queue at its start.
        final Field router = NetworkRouter.class.getDeclaredField("instance");
        router.setAccessible(true);
        router.set(null, null);
        OfflineNetwork.pendingRequests = new ConcurrentLinkedQueue();
        OfflineNetwork.loadQueue();
        assertEquals(3, OfflineNetwork.pendingRequests.size());

        Servers.online(app);
        JobQueue.runJobs();
        final List<String> sent = sent(server, before);
        // A request the server fails is tried six times, then dropped.
        assertEquals(8, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("GET /queue/get  Basic "));
        for (int i = 1; i <= 6; ++i) assertTrue(sent.get(i), sent.get(i).startsWith("GET /queue/missing "));
        assertEquals("POST /queue/post hello Basic dTpwdw==", sent.get(7));
        assertTrue(OfflineNetwork.pendingRequests.isEmpty());
        assertEquals(1, Alarms.fire(app, BackgroundService.class));
        JobQueue.runJobs();
        assertFalse(saved.exists());
    }
}

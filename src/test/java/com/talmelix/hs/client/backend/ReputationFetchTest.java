package com.talmelix.hs.client.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.PersistableBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.RecordingModule;
import com.talmelix.test.Servers;

import java.util.Arrays;

/** A reputation lookup runs as its scheduled job: its answer reaches the modules, a script answer runs. */
@RunWith(AppRunner.class)
public class ReputationFetchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void lookupAnswersReachTheModulesAndScriptsRun() throws Exception {
        // Android grants the normal permission at install.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        final StandInServer server = Servers.connectedPhone(app);
        JobQueue.runJobs();
        final RecordingModule module = RecordingModule.install();
        server.put("ERAS/rep/lookup.json", "{\"rep\":\"spam\"}");
        server.put("ERAS/rep/script.js", "ceq.setProperty('rep-script', 'ran');");
        final String base = StandInServer.baseUrl() + "ERAS/rep/";
        for (String file : new String[] {"lookup.json", "script.js", "missing.json"}) {
            // Job 2 as its caller, which the code does not hold, would schedule it.
            final PersistableBundle extras = new PersistableBundle();
            extras.putString("telno", "+15551230000");
            extras.putString("url", base + file);
            extras.putString("query-string", "telno=5551230000");
            app.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(2,
                    new ComponentName(app, ReputationFetcher.FetchService.class)).setExtras(extras).build());
            assertTrue(JobQueue.runScheduledJob(2));
            JobQueue.runJobs();
        }
        final StandInServer.Request first = server.requests().get(server.requests().size() - 3);
        assertEquals("/ERAS/rep/lookup.json", first.path);
        assertEquals("telno=5551230000", first.query);
        // A script answer runs as a script, and the lookup reports no result.
        assertEquals("ran", app.getSharedPreferences("pp.prefs", 0).getString("rep-script", null));
        assertEquals(Arrays.asList("lookup 1 5551230000 {\"rep\":\"spam\"}", "lookup 1 5551230000 null",
                "lookup 1 5551230000 null"), module.events);
    }
}

package com.talmelix.hs.client.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

/** Service 1: parameters downloaded from the server and applied. */
@RunWith(AppRunner.class)
public class ParameterDownloadTest {
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
    }

    @Test
    public void appliesSettingsNotificationAndScript() throws Exception {
        final SharedPreferences prefs = app.getSharedPreferences("pp.prefs", 0);
        prefs.edit().putString("old-setting", "x").commit();
        server.put("ERAS/params/p1", "set.greeting=hello\ndelete.old-setting=true\n"
                + "notify.url=https://localhost:18443/ERAS/page.html\nnotify.title=Update\nnotify.text=Something new\n"
                + "execute-url=https://localhost:18443/ERAS/scripts/s1.js\n");
        server.put("ERAS/scripts/s1.js", "ceq.setProperty('script-ran', 'yes'); 'done'");
        // A script asks for the download, as the server's scripts do.
        ScriptRunner.runScript(app, "ceq.schedulePropertyDownload('params/p1', 0)", null, null);
        JobQueue.runJobs();
        assertEquals("hello", prefs.getString("greeting", null));
        assertFalse(prefs.contains("old-setting"));
        assertEquals("yes", prefs.getString("script-ran", null));
        assertEquals(1, Shadows.shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void parametersFetchedElsewhereAreApplied() throws Exception {
        JobIntentDispatcher.startJobIntentService(app, new android.content.Intent(app, ShellService.class)
                .putExtra(ShellService.BNDL_SERVICE, ShellService.SVC_PROCESS_PARAMETERS)
                .putExtra(ShellService.BNDL_URL, StandInServer.baseUrl() + "ERAS/params/p2")
                .putExtra(ShellService.BNDL_CONTENT_TYPE, "text/plain")
                .putExtra(ShellService.BNDL_CONTENT, "set.colour=blue\n"));
        JobQueue.runJobs();
        assertEquals("blue", app.getSharedPreferences("pp.prefs", 0).getString("colour", null));
    }
}

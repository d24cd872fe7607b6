package com.talmelix.hs.client.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.frontend.PopupShell;
import com.talmelix.hs.client.frontend.WebShell;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

/** Services 4 and 5: scripts fetched by URL or given inline, run in Rhino with the ceq API. */
@RunWith(AppRunner.class)
public class ScriptJobTest {
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
    }

    @Test
    public void scriptFromUrlGetsItsArgumentsAndLoadsAnother() throws Exception {
        server.put("ERAS/scripts/lib.js", "function greet(n) { return 'hi ' + n; }");
        server.put("ERAS/scripts/main.js",
                "ceq.load('scripts/lib.js'); ceq.setProperty('greeting', greet(ceq.getArg(0)));");
        ScriptRunner.runScript(app, "ceq.scheduleScriptUrl('scripts/main.js', 0, null, ['bob'])", null, null);
        JobQueue.runJobs();
        assertEquals("hi bob", app.getSharedPreferences("pp.prefs", 0).getString("greeting", null));
    }

    @Test
    public void inlineScriptNavigatesAndLaunchesPopup() throws Exception {
        final Intent js = new Intent(app, ShellService.class)
                .putExtra(ShellService.BNDL_SERVICE, ShellService.SVC_SCRIPT_EXEC_JS)
                .putExtra(ShellService.BNDL_JAVASCRIPT, "ceq.navigateTo('page.html', 'force');"
                        + "var p = ceq.getPopupController(); p.setUrl('popup.html'); p.setDimensions(0.5, 0.6);"
                        + "p.setRequireScreen(false); p.launchPopup();");
        JobIntentDispatcher.startJobIntentService(app, js);
        JobQueue.runJobs();
        final ShadowApplication shadow = Shadows.shadowOf(app);
        // The latest start comes first.
        final Intent popup = shadow.getNextStartedActivity();
        assertEquals(PopupShell.class.getName(), popup.getComponent().getClassName());
        assertEquals(StandInServer.baseUrl() + "ERAS/popup.html", popup.getStringExtra("com.uscc.ecid.url$"));
        assertEquals(0.6, popup.getDoubleExtra("com.uscc.ecid.popup.width%", 0), 0.001);
        final Intent nav = shadow.getNextStartedActivity();
        assertEquals(WebShell.class.getName(), nav.getComponent().getClassName());
        assertEquals(StandInServer.baseUrl() + "ERAS/page.html", ShellApplication.getTargetUrl(nav));
    }

    @Test
    public void scriptAnsweringAParameterRequestSetsItsResults() throws Exception {
        server.put("ERAS/bootup.js", "ceq.putResult('bootup.retry-in', '3h');");
        // The carrier module's header decorator turns the shell's own contact off.
        ShellService.setShellServiceCarrier(null);
        app.getSharedPreferences("pp.prefs", 0).edit()
                .putString("boot-contact-url", StandInServer.baseUrl() + "ERAS/bootup.js").commit();
        ScriptRunner.runScript(app, "ceq.requestBootupContactWReason('true', 'test')", null, null);
        JobQueue.runJobs();
        final long retry = Shadows.shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm()
                .getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(retry > 3 * 3600000L - 100000 && retry <= 3 * 3600000L);
    }
}

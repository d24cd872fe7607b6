package com.talmelix.hs.client.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

/** Service 3: the bootup contact, its debounce and the server's retry time. */
@RunWith(AppRunner.class)
public class BootupContactTest {
    private Application app;
    private StandInServer server;
    private int seenBefore;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        // The carrier module's header decorator turns the shell's own contact off: these are the shell's.
        ShellService.setShellServiceCarrier(null);
        app.getSharedPreferences("pp.prefs", 0).edit().putString("bootup-debounce-time", "3600000").commit();
        seenBefore = server.requests().size();
    }

    private int bootupRequests() {
        int n = 0;
        for (StandInServer.Request r : server.requests().subList(seenBefore, server.requests().size())) {
            if (r.path.startsWith("/ERAS/bootup")) ++n;
        }
        return n;
    }

    private long nextAlarmIn() {
        final ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));
        return alarms.getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
    }

    @Test
    public void contactsServerAppliesParametersAndRetriesWhenItSays() throws Exception {
        server.put("ERAS/bootup", "set.bootup-seen=yes\nbootup.retry-in=2h\n");
        ScriptRunner.runScript(app, "ceq.requestBootupContactWReason('true', 'test')", null, null);
        JobQueue.runJobs();
        assertEquals(1, bootupRequests());
        assertEquals("yes", app.getSharedPreferences("pp.prefs", 0).getString("bootup-seen", null));
        final long retry = nextAlarmIn();
        assertTrue(retry > 7100000 && retry <= 7200000);
        // An unforced request within the debounce time does not reach the server.
        ScriptRunner.runScript(app, "ceq.requestBootupContactWReason('false', 'again')", null, null);
        JobQueue.runJobs();
        assertEquals(1, bootupRequests());
    }

    @Test
    public void failingServerIsRetriedLaterNotAtOnce() throws Exception {
        new File(server.dataDir(), "ERAS/bootup").delete();
        ScriptRunner.runScript(app, "ceq.requestBootupContactWReason('true', 'test')", null, null);
        JobQueue.runJobs();
        assertTrue(nextAlarmIn() > 3500000);
    }

    @Test
    public void afterPhoneBootContactsServerAndTellsModules() throws Exception {
        server.put("ERAS/bootup", "bootup.retry-in=2h\n");
        final com.talmelix.test.RecordingModule module = com.talmelix.test.RecordingModule.install();
        // A process started after the phone's boot has no retry pending from an earlier contact.
        final java.lang.reflect.Field retry = Class.forName(ShellService.class.getName() + "$BootupContactTask")
                .getDeclaredField("pendingRetry");
        retry.setAccessible(true);
        retry.set(null, null);
        JobIntentDispatcher.startJobIntentService(app, new android.content.Intent(app, ShellService.class)
                .putExtra(ShellService.BNDL_SERVICE, 2).putExtra(ShellService.BNDL_REASON, "phone-boot"));
        JobQueue.runJobs();
        assertEquals(1, bootupRequests());
        assertEquals(java.util.Arrays.asList("bootup"), module.events);
    }
}

package com.talmelix.hs.client.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.RecordingModule;

import java.util.Arrays;

/** Phone events the receivers catch, and the events of other parts, reach the modules through ShellService. */
@RunWith(AppRunner.class)
public class ModuleEventsTest {
    private Application app;
    private RecordingModule module;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The start's own work (the network state it tells the modules) first.
        JobQueue.runJobs();
        module = RecordingModule.install();
    }

    private static byte[] hex(String s) {
        final byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; ++i) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void receivedSmsIsDecodedForTheModules() throws Exception {
        // SMS-DELIVER from +31641600986: "How are you?"
        final Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07")})
                .putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        ShadowLooper.idleMainLooper();
        JobQueue.runJobs();
        assertEquals(Arrays.asList("sms"), module.events);
        final Bundle info = module.lastBundle.getBundle("com.uscc.ecid.info");
        assertEquals("+31641600986", info.getCharSequence("From").toString());
        assertEquals("How are you?", info.getCharSequence("Content").toString());
    }

    @Test
    public void simStateChangeReachesTheModules() throws Exception {
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "READY"));
        ShadowLooper.idleMainLooper();
        // The receiver hands the event on from a thread of its own.
        for (int i = 0; i < 100 && JobQueue.pending(ShellService.class).isEmpty(); ++i) Thread.sleep(20);
        JobQueue.runJobs();
        assertEquals(Arrays.asList("sim"), module.events);
        assertEquals("READY", module.lastBundle.getString("ss"));
    }

    @Test
    public void commandLookupNetworkAndPictureEventsReachTheModules() throws Exception {
        final Intent[] intents = {
                new Intent(app, ShellService.class).putExtra(ShellService.BNDL_SERVICE, 6)
                        .putExtra("com.uscc.ecid.sms-msg", "47205").putExtra("com.uscc.ecid.sms-prms", "refresh"),
                new Intent(app, ShellService.class).putExtra(ShellService.BNDL_SERVICE, ShellService.SVC_LOOKUP)
                        .putExtra(ShellService.BNDL_LOOKUP_TYPE, 2).putExtra(ShellService.BNDL_TELNO, "5551230000")
                        .putExtra(ShellService.BNDL_CONTENT, "Jane"),
                new Intent(app, ShellService.class).putExtra(ShellService.BNDL_SERVICE, ShellService.SVC_NETWORK_CHANGE)
                        .putExtra("com.uscc.ecid.conchg.have-connection", false),
                new Intent(app, ShellService.class).putExtra(ShellService.BNDL_SERVICE, ShellService.SVC_PIC_NOTIFY)
                        .putExtra(ShellService.BNDL_TELNO, "5551230000").putExtra(ShellService.BNDL_URL, "pic.png")};
        for (Intent i : intents) JobIntentDispatcher.startJobIntentService(app, i);
        JobQueue.runJobs();
        assertEquals(Arrays.asList("command 47205 refresh", "lookup 2 5551230000 Jane", "network false",
                "picture 5551230000 pic.png"), module.events);
    }
}

package com.talmelix.hs.client.modules.uscc;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.icslib.ICSCallback;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.Servers;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

/** Caller events and number feedback the caller-ID library hands the module, posted to ALS. */
@RunWith(AppRunner.class)
public class UsccReportsTest {
    private Application app;
    private StandInServer server;
    private SharedPreferences prefs;
    private ICSCallback ics;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        prefs = app.getSharedPreferences("pp.prefs", 0);
        ics = UsccModule.instance;
    }

    private String posted(String path) throws Exception {
        final File f = new File(server.dataDir(), path);
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    @Test
    public void callerEventsArePostedOnceTheQueueIsFull() throws Exception {
        // The server sets the queue size as text; the reporter reads a number.
        prefs.edit().putString("caller_event_logging_max_queue", "1").commit();
        // and the interval as empty text, which leaves the default interval
        prefs.edit().putString("caller_event_logging_interval", "").commit();
        // The handset is in a zone half an hour off the hour.
        final TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // The app's start made the first report, which only set the time of the next one.
            ics.addCallerEvent("5550001111", "answered", "{\"callType\":\"in\",\"callerName\":\"Ann\"}", "c1");
            ics.addCallerEvent("5550001111", "blocked");
        } finally {
            TimeZone.setDefault(zone);
        }
        final String batch = posted("ERAS/als/callaction");
        assertTrue(batch, batch.contains("\"callingTN\":\"5550001111\"") && batch.contains("blocked"));
        assertTrue(batch, batch.contains("\"origEventTz\":\"+0530\""));
        assertTrue(app.getSharedPreferences("caller_events", 0).getAll().isEmpty());
    }

    @Test
    public void numberFeedbackIsPosted() throws Exception {
        // As the library does when its mode is set.
        ics.setupAlsParameters();
        assertTrue(ics.reportMdnBlocked("5550002222", 1700000000000L, "recents", "robocall"));
        assertTrue(ics.reportMdnNotSpam("5550003333", 1700000000000L, "recents"));
        assertTrue(posted("ERAS/als/feedback/5550002222").contains("\"reported\":\"5550002222\""));
        assertTrue(posted("ERAS/als/feedback/5550003333").contains("not-spam"));
    }
}

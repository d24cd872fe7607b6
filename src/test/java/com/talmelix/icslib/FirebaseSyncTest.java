package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** FirebaseService's sync from the app's start, against the token stand-in and the Firebase stand-ins. */
@RunWith(AppRunner.class)
public class FirebaseSyncTest {
    private static final String ITEM = "ICS;AND;USC;acme;a1;35;x;591;guid1";
    private static final long SPAM = 8192L, CITY = 1L, SPOOF = 1L << 22, BACKUP = 1L << 21;
    private Application app;
    private StandInServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        prefs = app.getSharedPreferences("ics_prefs", 0);
    }

    /** The tree of the database at url, as its operator left it. */
    private void putTree(String url, String json) throws Exception {
        File file = new File(app.getFilesDir(), "firebase/database/" + url.replaceAll("[^A-Za-z0-9]+", "_") + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject tree(String url) throws Exception {
        File file = new File(app.getFilesDir(), "firebase/database/" + url.replaceAll("[^A-Za-z0-9]+", "_") + ".json");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static void runSync() throws Exception {
        do {
            JobQueue.runJobs();
            ShadowLooper.idleMainLooper();
        } while (!JobQueue.pending(FirebaseService.class).isEmpty());
    }

    private void startLicensed(long features) throws Exception {
        IcsTestState.startLibraryAtAppStart(app, ITEM, "", "", "");
        ICS.setMode(app, ICS.OperatingMode.FULL_FEATURE, features, "5551234567");
        runSync();
    }

    @Test
    public void signsInWithTheTokenOfItsItemId() throws Exception {
        server.put("token/prod/" + ITEM, "account-7");
        startLicensed(0L);
        assertEquals("account-7", FirebaseAuth.getInstance(ICS.firebaseApp).getCurrentUser().getUid());
        assertEquals("account-7", prefs.getString("firebase_user_key", ""));
        assertTrue(prefs.contains("firebase_signed_in"));
        assertFalse(ICS.signInRequested);
    }
}

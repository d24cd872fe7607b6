package com.talmelix.hs.client.modules.uscc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.Servers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** Push messages and tokens through UsccMessagingListenerService and UsccNotificationService. */
@RunWith(AppRunner.class)
public class UsccPushTest {
    private Application app;
    private StandInServer server;
    private SharedPreferences prefs;
    private UsccMessagingListenerService listener;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        prefs = app.getSharedPreferences("pp.prefs", 0);
        listener = Robolectric.buildService(UsccMessagingListenerService.class).create().get();
    }

    private static RemoteMessage message(String from, String... data) {
        final Bundle b = new Bundle();
        b.putString("from", from);
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        return new RemoteMessage(b);
    }

    @Test
    public void pushedResourcesAreIngestedAndKept() throws Exception {
        listener.onMessageReceived(message("12345", "operationStatus", "200", "trialAvailable", "false",
                "neighborhoodGuid", "guid-1", "objectList", "["
                + "{\"com.talmelix.ecid.Msgtype\":\"ACCOUNT\",\"com.talmelix.ecid.Account\":{\"href\":\"accounts/acct1\",\"name\":\"Ann\"}},"
                + "{\"com.talmelix.ecid.Msgtype\":\"GRANTEDLICENSES\",\"com.talmelix.usccecid.GrantedLicenses\":"
                + "{\"href\":\"accounts/acct1/grantedlicenses\",\"grantedLicenses\":[]}},"
                + "{\"com.talmelix.ecid.Msgtype\":\"MESSAGES\",\"com.talmelix.usccecid.Messages\":"
                + "{\"messages\":[{\"type\":\"SNACKBAR\",\"text\":\"Welcome\"}]}}]"));
        ErasJobsTest.runAll();
        assertTrue(UsccCache.getCacheItem("accounts/acct1").contains("Ann"));
        assertTrue(UsccCache.getCacheItem("accounts/acct1/grantedlicenses").contains("grantedLicenses"));
        assertEquals("Welcome", prefs.getString("snackbar-text", null));
        assertEquals("false", prefs.getString("trial-available", null));
        assertEquals("guid-1", prefs.getString("neighborhoodGuid", null));

        // One resource on its own; topic messages are not for this handset.
        listener.onMessageReceived(message("12345", "com.talmelix.ecid.Msgtype", "ACCOUNT",
                "com.talmelix.ecid.Account", "{\"href\":\"accounts/acct2\",\"name\":\"Bo\"}"));
        listener.onMessageReceived(message("/topics/news", "trialAvailable", "true"));
        ErasJobsTest.runAll();
        assertTrue(UsccCache.getCacheItem("accounts/acct2").contains("Bo"));
        assertEquals("false", prefs.getString("trial-available", null));
    }

    @Test
    public void newTokenIsPutToTheServer() throws Exception {
        listener.onNewToken("tok-1");
        ErasJobsTest.runAll();
        assertEquals("{\"token\":\"tok-1\"}", new String(Files.readAllBytes(
                new File(server.dataDir(), "ERAS/pushtoken/5551234567.json").toPath()), "UTF-8"));
    }

    @Test
    public void tokenRetryPutsTheHandsetsTokenAgain() throws Exception {
        // Google Play services registered the handset before: the messaging library keeps its token
        // (in the store it opened first).
        FirebaseMessaging.getInstance();
        final Field store = FirebaseMessaging.class.getDeclaredField("store");
        store.setAccessible(true);
        final Method save = store.getType().getDeclaredMethod("saveToken", String.class, String.class, String.class,
                String.class);
        save.setAccessible(true);
        save.invoke(store.get(null), "", app.getString(com.talmelix.ecid.R.string.gcm_defaultSenderId), "tok-2",
                String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode));
        final File put = new File(server.dataDir(), "ERAS/pushtoken/5551234567.json");
        put.delete();
        app.sendBroadcast(new Intent("com.talmelix.ecid.FCM_TOKEN").setClass(app, ErasResourceBroadcastReceiver.class));
        // The library reads the token on its own thread.
        for (int i = 0; i < 200 && !put.exists(); ++i) {
            Thread.sleep(25);
            ErasJobsTest.runAll();
        }
        assertEquals("{\"token\":\"tok-2\"}", new String(Files.readAllBytes(put.toPath()), "UTF-8"));
    }
}

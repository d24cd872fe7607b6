package com.talmelix.hs.client.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.hs.client.core.PhoneApi;
import com.talmelix.test.AppRunner;

/** The page's JS bridge ceq of the launcher WebShell, called as the landing page would call it. */
@RunWith(AppRunner.class)
public class WebShellBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebShell shell;
    private BrowsingActivity.TalmelixJS ceq;

    @Before
    public void startLauncher() throws Exception {
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, WebShell.class);
        shell = Shells.start(WebShell.class, main).get();
        Shells.awaitPage(shell, Constants.DEFAULT_LANDING_PAD);
        ceq = (BrowsingActivity.TalmelixJS) Shells.bridge(shell);
    }

    @After
    public void tearDown() {
        Shells.stopAll();
    }

    private String read(String path) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(Constants.CONTENT_PROVIDER_URI + path))) {
            return new String(new BufferedInputStream(in).readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void propertiesScrapbookAndProvidedContent() throws Exception {
        ceq.setProperty("greeting", "hello");
        assertEquals("hello", ceq.getProperty("greeting"));
        assertTrue(ceq.getPropertyNames().have("greeting"));
        ceq.deleteProperty("greeting");
        assertNull(ceq.getProperty("greeting"));
        assertEquals("dflt", ceq.getProperty("greeting", "dflt"));

        ceq.scrapbookPut("note", "<b>kept</b>");
        assertEquals("<b>kept</b>", ceq.scrapbookGet("note"));
        assertEquals("<b>kept</b>", read("scrapbook/note"));
        assertEquals("<b>kept</b>", ceq.scrapbookRemove("note"));
        ceq.scrapbookPut("other", "x");
        ceq.scrapbookClear();
        assertNull(ceq.scrapbookGet("other"));

        ceq.setProvidedContentValue("blob.html", "<p>provided</p>");
        assertEquals("<p>provided</p>", read("provided/blob.html"));
    }

    /** Waits until the shell's blob writer waits for the database (parked) or has ended. */
    private static void awaitBlobWriter(boolean parked) throws InterruptedException {
        for (int i = 0; i < 200; ++i, Thread.sleep(25)) {
            Thread writer = null;
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : t.getValue()) {
                    if (frame.getClassName().endsWith("ModuleManager$PendingWriteTask")) writer = t.getKey();
                }
            }
            if (parked ? writer != null && writer.getState() == Thread.State.TIMED_WAITING : writer == null) return;
        }
        fail(parked ? "no blob writer waiting" : "blob writer still running");
    }

    @Test
    public void providedContentIsReadableWhileItIsStored() throws Exception {
        // The test holds the database, so the writer stops in the middle of storing the value.
        final SQLiteDatabase db = ModuleManager.getInstance().getDatabase();
        db.beginTransaction();
        try {
            ceq.setProvidedContentValue("late.html", "<p>late</p>");
            awaitBlobWriter(true);
            assertEquals("<p>late</p>", read("provided/late.html"));
            // Rewritten while it is being stored: the newest value is read and stored last.
            ceq.setProvidedContentValue("late.html", "<p>later</p>");
            assertEquals("<p>later</p>", read("provided/late.html"));
        } finally {
            db.endTransaction();
        }
        awaitBlobWriter(false);
        assertEquals("<p>later</p>", read("provided/late.html"));
    }

    @Test
    public void deviceAndBuildInfo() {
        assertEquals("frontend", ceq.executionMode());
        assertEquals("android", ceq.getPlatform());
        assertEquals(Build.MODEL, ceq.getBuildModel());
        assertEquals(Build.MANUFACTURER, ceq.getBuildManufacturer());
        assertEquals(35, ceq.getApiLevel());
        assertEquals(app.getPackageName(), ceq.getPackageName());
        assertEquals("default", ceq.getLaunchMode());
    }

    @Test
    public void historyAndNavigation() throws Exception {
        assertEquals(Constants.DEFAULT_LANDING_PAD, ceq.getHistoryUrl(0));
        PhoneApi.scrapbook.put("second.html", "<p>second</p>");
        final String second = Constants.CONTENT_PROVIDER_URI + "scrapbook/second.html";
        ceq.loadUrl(second);
        assertEquals("<p>second</p>", Shells.awaitPage(shell, second));
        assertEquals(second, ceq.getHistoryUrl(0));
        assertEquals(Constants.DEFAULT_LANDING_PAD, ceq.getHistoryUrl(1));

        ceq.goBack();
        Shells.awaitPage(shell, Constants.DEFAULT_LANDING_PAD);
        assertEquals(Constants.DEFAULT_LANDING_PAD, ceq.getHistoryUrl(0));
        assertTrue(ceq.addHistoryEntry(1, second, null));
        assertEquals(1, ceq.removeHistoryEntry(".*second.html"));
        assertNull(ceq.getHistoryUrl(1));
    }

    @Test
    public void permissionQueries() {
        assertTrue(ceq.getAppRequestedPermissions().have(Manifest.permission.READ_PHONE_STATE));
        assertFalse(ceq.haveSelfPermission(Manifest.permission.READ_PHONE_STATE));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(ceq.haveSelfPermission(Manifest.permission.READ_PHONE_STATE));
        assertTrue(ceq.getAppGrantedPermissions().have(Manifest.permission.READ_PHONE_STATE));
    }

    @Test
    public void hashAndPhoneNumberFormat() {
        assertEquals("{\"hash\":\"2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824\","
                + "\"algorithm\":\"SHA-256\",\"format\":\"hex\"}", ceq.hash("hello", "SHA-256", "hex"));
        assertEquals("206-555-0100", ceq.formatPhoneNumber("2065550100"));
    }

    @Test
    public void scheduledNotificationIsPosted() {
        final PhoneApi.NotificationEditor editor = ceq.editNotification();
        editor.setHandle("offer");
        editor.setTitle("Offer");
        editor.setText("A new offer");
        editor.setUrl(Constants.DEFAULT_LANDING_PAD);
        editor.scheduleNotification();
        assertTrue(ceq.haveNotification("offer"));
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification posted = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Offer", posted.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void intentBuilderStartsActivity() {
        final PhoneApi.IntentBuilder builder = ceq.intentBuilder();
        builder.actionView();
        builder.setUri("https://localhost:18443/help");
        builder.setMimeType("text/html");
        builder.putStringExtra("from", "page");
        assertTrue(builder.startActivity());
        final Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://localhost:18443/help", started.getDataString());
        assertEquals("text/html", started.getType());
        assertEquals("page", started.getStringExtra("from"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}

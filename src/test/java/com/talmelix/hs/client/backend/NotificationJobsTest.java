package com.talmelix.hs.client.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;
import com.talmelix.test.Servers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/** Notifications a script posts: channels, taps, action buttons, deletes, updates, cancels, restarts. */
@RunWith(AppRunner.class)
public class NotificationJobsTest {
    private static final String ERAS = StandInServer.baseUrl() + "ERAS/";
    private Application app;
    private StandInServer server;
    private ShadowNotificationManager nm;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Servers.connectedPhone(app);
        nm = Shadows.shadowOf(app.getSystemService(NotificationManager.class));
        prefs = app.getSharedPreferences("pp.prefs", 0);
        persistent().clear();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> persistent() throws Exception {
        final Field f = ShellService.class.getDeclaredField("notifications");
        f.setAccessible(true);
        return (Map<String, Object>) f.get(null);
    }

    /** The marketing channel, and a background notification with an action and a delete script. */
    private String postOffer(String handle, boolean swipe) {
        return "var c = ceq.editNotifChannel(); c.setChannelFromResource('marketing'); ceq.notifChannelCreate(c);"
                + "var e = ceq.editNotification(); e.setHandle('" + handle + "'); e.setTitle('Offer'); e.setText('New');"
                + "e.setUrl('scripts/tap.js'); e.setBackground(true); e.setChannelId('marketing'); e.setSwipe(" + swipe + ");"
                + "e.setDeleteIntentId(7); e.addAction(['go', '', 'Open', 'open']); e.scheduleNotification();";
    }

    /** The system hands a PendingIntent's service start to NotificationService. */
    private void tap(PendingIntent pending) throws Exception {
        pending.send();
        final Intent started = Shadows.shadowOf(app).getNextStartedService();
        Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void tapActionAndDeleteRunTheirScripts() throws Exception {
        prefs.edit().putString("notification-actions-script", ERAS + "scripts/action.js")
                .putString("notification-delete-intent-script", ERAS + "scripts/delete.js").commit();
        server.put("ERAS/scripts/tap.js", "ceq.setProperty('tapped', 'yes');");
        server.put("ERAS/scripts/action.js", "ceq.setProperty('action', ceq.getArg(3));");
        server.put("ERAS/scripts/delete.js", "ceq.setProperty('deleted', ceq.getArg(0) + ceq.getArg(1));");
        ScriptRunner.runScript(app, postOffer("offer", true), null, null);

        assertEquals("News and offers", app.getSystemService(NotificationManager.class)
                .getNotificationChannel("marketing").getDescription());
        final Notification posted = nm.getAllNotifications().get(0);
        assertEquals("marketing", posted.getChannelId());
        tap(posted.contentIntent);
        tap(posted.actions[0].actionIntent);
        tap(posted.deleteIntent);
        JobQueue.runJobs();
        assertEquals("yes", prefs.getString("tapped", null));
        assertEquals("open", prefs.getString("action", null));
        assertEquals("7Offer", prefs.getString("deleted", null));
    }

    @Test
    public void eachButtonRunsItsOwnNotificationsAction() throws Exception {
        prefs.edit().putString("notification-actions-script", ERAS + "scripts/action.js").commit();
        server.put("ERAS/scripts/action.js", "ceq.setProperty('action', ceq.getArg(3));");
        ScriptRunner.runScript(app, postOffer("bill", false) + "e.addAction(['later', '', 'Later', 'later']); e.updateNotification();"
                + "var s = ceq.editNotification(); s.setHandle('sync'); s.setTitle('Sync'); s.setText('On'); s.setUrl('scripts/tap.js');"
                + "s.setBackground(true); s.setChannelId('marketing'); s.addAction(['stop', '', 'Stop sync', 'stop']);"
                + "s.scheduleNotification(); var u = ceq.editNotification('sync'); u.setText('Again'); u.updateNotification();", null, null);
        tap(nm.getNotification(ShellService.getNotificationObject("sync").mID).actions[0].actionIntent);
        JobQueue.runJobs();
        assertEquals("stop", prefs.getString("action", null));
    }

    @Test
    public void updateCopyCancelAndRestore() throws Exception {
        prefs.edit().putString("notification-actions-script", ERAS + "scripts/action.js").commit();
        // A second notification scheduled from the editor's copy keeps the channel and the action.
        ScriptRunner.runScript(app, postOffer("first", false) + "e.setHandle('second'); e.scheduleNotification();"
                + "var u = ceq.editNotification('first'); u.setText('Changed'); u.updateNotification();", null, null);
        assertEquals(2, nm.size());
        for (Notification n : nm.getAllNotifications()) {
            assertEquals("marketing", n.getChannelId());
            assertEquals(1, n.actions.length);
        }
        assertEquals("Changed", nm.getNotification(ShellService.getNotificationObject("first").mID)
                .extras.getString(Notification.EXTRA_TEXT));

        // An anonymous notification is cancelled by its token, and so is its tap intent.
        final String token = ScriptRunner.runScript(app, "var a = ceq.editNotification(); a.setTitle('Once');"
                + "a.setText('x'); a.setUrl('scripts/tap.js'); a.setBackground(true); a.scheduleNotification();"
                + "a.getCancellationToken()", null, null);
        assertEquals(3, nm.size());
        Notification once = null;
        for (Notification n : nm.getAllNotifications()) {
            if ("Once".equals(n.extras.getString(Notification.EXTRA_TITLE))) once = n;
        }
        ScriptRunner.runScript(app, "ceq.cancelNotification('" + token + "')", null, null);
        assertEquals(2, nm.size());
        assertTrue(Shadows.shadowOf(once.contentIntent).isCanceled());

        // Persistent ones come back after a restart; a cancelled one does not.
        ScriptRunner.runScript(app, "ceq.cancelNotification('second')", null, null);
        assertTrue(new File(app.getFilesDir(), "pnf.dat").exists());
        persistent().clear();
        app.getSystemService(NotificationManager.class).cancelAll();
        ShellService.restoreNotifications(app);
        assertEquals(1, nm.size());
        assertTrue(ShellService.haveNotification("first"));
        assertFalse(ShellService.haveNotification("second"));
        assertEquals("Changed", nm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}

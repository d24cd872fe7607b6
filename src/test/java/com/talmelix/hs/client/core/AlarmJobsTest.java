package com.talmelix.hs.client.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import com.talmelix.hs.client.backend.NotificationService;
import com.talmelix.hs.client.backend.ScriptRunner;
import com.talmelix.hs.client.backend.ShellService;
import com.talmelix.test.Alarms;
import com.talmelix.test.AppRunner;
import com.talmelix.test.JobQueue;

/** Alarms: work a script schedules runs when its alarm fires; absolute, repeating and cancelled alarms. */
@RunWith(AppRunner.class)
public class AlarmJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = Shadows.shadowOf(app.getSystemService(AlarmManager.class));

    @Test
    public void scheduledScriptRunsWhenItsAlarmFires() throws Exception {
        final long now = System.currentTimeMillis();
        ScriptRunner.runScript(app, "ceq.scheduleScriptString(\"ceq.setProperty('woke', 'yes')\", 60000)", null, null);
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= now + 60000 && alarm.triggerAtTime < now + 61000);
        JobQueue.runJobs();
        assertNull(app.getSharedPreferences("pp.prefs", 0).getString("woke", null));
        assertEquals(1, Alarms.fire(app, ShellService.class));
        JobQueue.runJobs();
        assertEquals("yes", app.getSharedPreferences("pp.prefs", 0).getString("woke", null));
    }

    @Test
    public void absoluteRepeatingAndCancelledAlarms() {
        final Intent payload = new Intent(app, NotificationService.class).putExtra("k", "v");
        final long at = System.currentTimeMillis() + 3600000;
        AlarmHandler.scheduleIntentAbsolute(app, AlarmHandler.makePending(app, payload, PendingIntent.FLAG_IMMUTABLE), at);
        final PendingIntent every = AlarmHandler.makePending(app, Uri.parse("pinkypie://com.uscc.ecid/test.0"), payload,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmHandler.scheduleRepeatingIntent(app, every, 900000);
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, a.type);
            assertTrue(a.operation == every ? a.interval == 900000 : a.triggerAtTime == at && a.interval == 0);
        }
        // A payload for a plain service is started as a service.
        assertEquals(2, Alarms.fire(app, NotificationService.class));
        final Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        assertEquals("v", started.getStringExtra("k"));
        // The one-shot alarm is spent; cancelling the repeating one ends it and its intent.
        AlarmHandler.cancelIntent(app, every);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(Shadows.shadowOf(every).isCanceled());
    }
}

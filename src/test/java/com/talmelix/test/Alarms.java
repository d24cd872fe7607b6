package com.talmelix.test;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import com.talmelix.hs.client.core.AlarmHandler;

/** Alarms of the test host: Robolectric only records them, so a test fires them as AlarmManager would. */
public final class Alarms {
    /** The payload an alarm delivers through AlarmHandler. */
    public static Intent payload(ShadowAlarmManager.ScheduledAlarm alarm) {
        return Shadows.shadowOf(alarm.operation).getSavedIntent().getParcelableExtra("com.uscc.ecid.payLOAD");
    }

    /** Fires (and so ends) each scheduled alarm whose payload goes to target; returns how many fired. */
    public static int fire(Application app, Class<?> target) {
        final AlarmManager am = app.getSystemService(AlarmManager.class);
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(am).getScheduledAlarms()) {
            final Intent payload = payload(alarm);
            if (payload == null || !target.getName().equals(payload.getComponent().getClassName())) continue;
            if (alarm.interval == 0) am.cancel(alarm.operation);
            new AlarmHandler().onReceive(app, Shadows.shadowOf(alarm.operation).getSavedIntent());
            ++fired;
        }
        return fired;
    }
}

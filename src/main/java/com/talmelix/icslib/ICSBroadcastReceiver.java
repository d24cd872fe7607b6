package com.talmelix.icslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives the library's own broadcasts: a dismissed heads-up notification, and the permission
 * auto-reset alarm, which posts the reminder and sets the next alarm from
 * ics_permission_auto_reset_times (minutes) until the times run out.
 */
public class ICSBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        if (action.equals(ICS.notificationClearedAction)) {
            NotificationService.enqueue(context, new Intent(action).putExtras(intent));
        } else if (action.equals(ICS.permissionAutoResetAction)) {
            NotificationService.enqueue(context, new Intent(ICS.notifyPermissionAutoResetAction));
            SharedPreferences prefs = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            int count = prefs.getInt("alarm_permission_auto_reset_count", 0);
            int[] resetTimes = IcsConfig.getInstance(context).getIntArray("ics_permission_auto_reset_times");
            if (resetTimes != null && count < resetTimes.length) {
                ICSUtils.scheduleAlarm(context, action, System.currentTimeMillis() + resetTimes[count] * 60 * 1000L);
            }
            prefs.edit().putInt("alarm_permission_auto_reset_count", count + 1).commit();
        }
    }
}

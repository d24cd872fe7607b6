package com.talmelix.hs.client.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talmelix.hs.client.backend.NotifyForeground;
import com.talmelix.hs.client.utils.PhoneUtils;

import app.util.LogHelper;
import app.util.TraceLog;

/**
 * Receives a broadcast intent; accesses the payload Intent
 * and forwards it via NotifyForeground when alarm expires.
 */
public final class AlarmHandler extends BroadcastReceiver
{
  private final static boolean tracing = Constants.ALARM_TRACING;

  /**
   * Pending broadcasts match on action, data URI and component, not on extras, and the request
   * code here is always 0. So two calls with the same uri share one PendingIntent even when their
   * payloads differ.
   */
  public static PendingIntent makePending(Context ctx, Uri uri,
                                          Intent intent, int flags){
    Intent msg = new Intent(Intent.ACTION_VIEW, uri,
                            ctx, AlarmHandler.class);
    // The real intent travels as an extra; onReceive reads it back under this same key.
    msg.putExtra(Constants.PACKAGE_NAME + ".payLOAD", intent);
    return PendingIntent.getBroadcast(ctx, 0, msg, flags);
  }

  public static void scheduleIntent(Context ctx,
                                    PendingIntent pending,
                                    long delta) {
    // delta is wall-clock milliseconds from now; for example, 60000 fires about one minute later.
    scheduleIntentAbsolute(ctx, pending, delta + System.currentTimeMillis());
  }

  public static PendingIntent scheduleIntent(Context ctx,
                                             Intent intent,
                                             long delta) {
    // FLAG_ONE_SHOT lets the alarm fire once. FLAG_IMMUTABLE stops holders of the PendingIntent
    // from altering the intent.
    PendingIntent pending = makePending(ctx, intent,
                                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    scheduleIntent(ctx, pending, delta);
    return pending;
  }

  public static PendingIntent makePending(Context ctx, Intent intent, int flags){
    // Each call takes a new counter value for both the data URI and the request code, so a new
    // alarm does not replace an earlier one. The request code is truncated to int, but the URI
    // keeps the full long.
    long key = ShellApplication.mKeyCounter.getAndIncrement();
    Intent msg = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Constants.RESERVED_URI_PREFIX + "async.0@" + key),
                            ctx, AlarmHandler.class);
    msg.putExtra(Constants.PACKAGE_NAME + ".payLOAD", intent);
    return PendingIntent.getBroadcast(ctx, (int)key, msg, flags);
  }

  public static void cancelAlarm(Context ctx, PendingIntent pending) {
    AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    mgr.cancel(pending);
  }

  /**
   * Unlike cancelAlarm, this also cancels the PendingIntent itself, so it cannot be sent again
   * later.
   */
  public static void cancelIntent(Context ctx, PendingIntent pending) {
    AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    mgr.cancel(pending);
    pending.cancel();
  }

  public static void scheduleIntentAbsolute(Context ctx,
                                            PendingIntent pending,
                                            long abs) {
    try {
      AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
      // abs is wall-clock milliseconds, and RTC_WAKEUP wakes the device. A failure is only logged,
      // and only when tracing is on; the caller is not told that no alarm was set.
      mgr.set(AlarmManager.RTC_WAKEUP, abs, pending);
    } catch(Exception ex) {
      if (tracing) {
        String errorMessage = "exception in scheduleIntentAbsolute()::: " + ex.toString();
        LogHelper.logError(Constants.LOG_TAG + "alarmhnd", errorMessage);
      }
    }
  }

  public static void scheduleRepeatingIntent(Context ctx,
                                             PendingIntent pending,
                                             long delta) {
    AlarmManager mgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
    // The same delta serves as both the first delay and the repeat period.
    mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delta, delta, pending);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
	if(intent == null) {
      return;
	}

    Intent msg = null;

    try {
      // If the payload is missing or cannot be read, msg stays null and nothing is forwarded.
      msg = (Intent)intent.getParcelableExtra(Constants.PACKAGE_NAME + ".payLOAD");
      TraceLog.logInfoIf(tracing, Constants.LOG_TAG + "alarmhnd", "Forwarding alarm event: " + msg);

    } catch (Throwable e) {
      TraceLog.recordException(Constants.LOG_TAG + "alarmhnd", "Error getting alarm Intent for: "
                               + Constants.PACKAGE_NAME + ".payLOAD", e);
    }

    if (msg != null) {
      PhoneUtils.wakeupIntent(msg);
      NotifyForeground.startService(context, msg);
    }
  }
}

/*
 * Keeps the app's full-screen activities in order so that only one is launching or running at a
 * time. All state is in static fields guarded by the class lock. claimMutex either starts an
 * intent or queues it and finishes the current activity; onDestroy then takes the next queued
 * intent and launches it, so a queued activity starts only after the previous one is destroyed.
 * onStart, onStop and setActivity move launchState along, and withFrontend and withFrontendRunning
 * hand the current activity to callbacks, deferring one callback until the next onStart.
 */
package com.talmelix.hs.client.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;

import java.util.LinkedList;

import app.util.TraceLog;

final public class ActivityOrganizer {
  private static final boolean tracing = Constants.FRONT_END_TRACING;
  static private final String TAG = "hs/actorg";

  static private final int S_INITIAL = 0;
  static private final int S_LAUNCHING = 1;
  static private final int S_STARTED = 2;
  static private final int S_STOPPED = 3;

  /**
   * Goes from S_INITIAL to S_LAUNCHING on a launch, to S_STARTED on setActivity or onStart, and to
   * S_STOPPED on onStop. It returns to S_INITIAL when onDestroy finds nothing to launch.
   */
  static private int launchState = S_INITIAL;
  static private Activity currentActivity = null;
  static private final LinkedList pendingIntents = new LinkedList();
  /**
   * Only one deferred callback is held: a second withFrontendRunning before the next onStart
   * replaces the first, and onDestroy drops it.
   */
  static private WithFrontend pendingFrontend = null;

  static synchronized boolean isQueueEmpty() {
    return pendingIntents.isEmpty();
  }

  // The user is leaving: no activity of ours is launching or queued.
  static synchronized boolean isLeaving() {
    return isQueueEmpty() && launchState != S_LAUNCHING;
  }

  // Starts an Activity right away when none is active.
  // While one is launching or started, the intent is queued and the
  // current activity finished only if replaceNeighbours is set; once
  // the current activity is stopped, this is always done.
  //
  public static synchronized boolean claimMutex(Context context,
                                                Intent intent,
                                                boolean replaceNeighbours) {
    // If replaceNeighbours is false while an activity is launching or started, the intent is not
    // kept and false is returned, so the caller must handle the refusal.
    switch (launchState) {
    case S_INITIAL:
      try {
        launchState = S_LAUNCHING;
        ShellApplication.temporaryFocusLoss();
        context.startActivity(intent);
        return true;
      } catch (Throwable e) {
        TraceLog.recordException(TAG,"Exception launching activity: "+e, e);
        return false;
      }
    case S_LAUNCHING:
    case S_STARTED:
      if (!replaceNeighbours)
        return false;
      pendingIntents.addLast(intent);
      // Finishing leads to onDestroy, which launches the queued intent. While currentActivity is
      // still null (launching), the intent waits until the launching activity is destroyed.
      if (null != currentActivity)
        currentActivity.finish();
      return true;
    case S_STOPPED:
      // When stopped with no recorded activity, nothing is queued and false is returned.
      if (null == currentActivity)
        return false;
      pendingIntents.addLast(intent);
      currentActivity.finish();
      return true;
    }
    return false;
  }

  // Clears the destroyed activity and launches the next queued
  // intent, if any.
  //
  public static synchronized boolean onDestroy(Activity activity) {
    // A destroy call for a different activity is ignored, so a late onDestroy of an old activity
    // cannot clear the new one; with no recorded activity, any caller is accepted.
    if (null != currentActivity && currentActivity != activity)
      return false;
    currentActivity = null;
    pendingFrontend = null;
    // claimMutex appends and queueIntent prepends, so an intent from queueIntent is launched
    // before earlier claimMutex intents.
    Intent nextIntent = (Intent)pendingIntents.poll();
    if (null != nextIntent) {
      try {
        launchState = S_LAUNCHING;
        ShellApplication.temporaryFocusLoss();
        // The launch uses the application context rather than an activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK for that.
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ShellApplication.getGlobalAppContext().startActivity(nextIntent);
        return true;
      } catch (Throwable e) {
        TraceLog.recordException(TAG,"Exception launching queued activity: "+e, e);
      }
    }
    // Reached when the queue is empty or the launch threw; an intent that failed is not put back.
    launchState = S_INITIAL;
    return true;
  }

  public static synchronized void onStart(Activity activity) {
    // A non-matching activity is still accepted when none is recorded.
    if (activity != currentActivity) {
      TraceLog.warnIf(tracing, TAG,"Non-matching activity: "+activity);
      if (null != currentActivity)
        return;  // Do not change a different activity
    }
    launchState = S_STARTED;
    if (null != pendingFrontend) {
      final WithFrontend f = pendingFrontend;
      // Cleared before the call, so the callback runs at most once even if it throws.
      pendingFrontend = null;
      f.run(currentActivity);
    }
  }

  public static synchronized void onStop(Activity activity) {
    if (activity != currentActivity) {
      TraceLog.warnIf(tracing, TAG,"Non-matching activity: "+activity);
      if (null != currentActivity)
        return;  // Do not change a different activity
    }
    launchState = S_STOPPED;
  }

  public static synchronized void queueIntent(Intent intent) {
    pendingIntents.addFirst(intent);
  }

  public static synchronized boolean setActivity(Activity activity) {
    // Refused once started or stopped, so a second activity cannot take over the slot.
    if (launchState != S_INITIAL && launchState != S_LAUNCHING) {
      return false;
    }
    currentActivity = activity;
    launchState = S_STARTED;
    return true;
  }

  // Executes the specified WithFrontend script, regardless of
  // current activity state. The script takes a Activity, which may be null
  // if there is no Activity running. It is called on the current thread.
  public static synchronized void withFrontend(WithFrontend f) {
    // In the initial, launching or stopped state the callback gets null, even if currentActivity
    // is set.
    if (launchState == S_STARTED) {
      f.run(currentActivity);
    } else {
      f.run(null);
    }
  }

  // Executes the specified WithFrontend script right away when a
  // frontend is started, or else once the next one starts.
  public static synchronized void withFrontendRunning(WithFrontend f) {
    if (launchState == S_STARTED) {
      f.run(currentActivity);
    } else {
      pendingFrontend = f;
    }
  }
}

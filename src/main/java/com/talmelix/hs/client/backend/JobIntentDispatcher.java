package com.talmelix.hs.client.backend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.util.HashMap;
import java.util.Map;

import com.talmelix.hs.client.core.Constants;

import app.util.TraceLog;

/**
 * Forwards an intent to a JobIntentService.  The constructor
 * deciphers if the passed in intent contains a Object that is a
 * JobIntentService.
 *
 */
public class JobIntentDispatcher {
  Context        context;                // your context
  Intent         intent;                 // intent to send
  Class          serviceClass;           // Potential(yet unknown) Service class
  boolean        jobService;             // is targeting a job service?


  // Job ids by service class, as JobIntentService does not expose its job id.
  static public Map jobIdMap = new HashMap();


  /**
   * Creates a dispatcher to forward an intent to a JobIntentService via
   * the JobIntentService.enqueueWork() call.  You should check to see
   * if dispatch will work via isJobIntentService().
   *
   *
   * @param ctx  the context used to call enqueueWork().
   * @param intent the intent containing the target class.
   */
  JobIntentDispatcher(Context ctx, Intent intent) {
    this.context = ctx;
    this.intent  = intent;

    // With no intent, jobService keeps its default of false, so startJobIntentService refuses it.
    if(intent == null) {
      TraceLog.recordError(Constants.LOG_TAG + "jis", "No intent provided in JobIntent() constructor!");
      return;
    }


    // Get target Service class and check if it extends JobIntentService
    ComponentName       refer = intent.getComponent();

    if(refer == null) {
      TraceLog.warn(Constants.LOG_TAG + "jis", "Intent has no target. Not JIS.");
      jobService = false;
      return;
    }

    String       targetClass = refer.getClassName();
    
    // A target class that this class loader cannot load counts as not a JobIntentService and is
    // not dispatched.
    try {
      serviceClass = Class.forName(targetClass);
    } catch (ClassNotFoundException e) {
      TraceLog.recordException(Constants.LOG_TAG + "jis", e.toString(), e);
      jobService = false;
      return;
    }

    // Is it JobIntentService?
    if(JobIntentService.class.isAssignableFrom(serviceClass))
      jobService = true;
    else
      jobService = false;

    TraceLog.info(Constants.LOG_TAG + "jis", "J I S is " + jobService + " for " + serviceClass);
    return;
  }


  //******** 
  //
  // Static members
  //
  //*********

  /**
   * Enqueues the intent to its target service if that service is a
   * JobIntentService.
   *
   * @return TRUE if the work was enqueued.
   */
  static public boolean startJobIntentService(Context context, Intent intent) {
    // This dispatcher is only used here, for its jobService flag and enqueue().
    JobIntentDispatcher jisdisp = new JobIntentDispatcher(context, intent);

    if (jisdisp.isJobIntentService()) {
      if (jisdisp.enqueue() == true) {
        TraceLog.info(Constants.LOG_TAG + "jis", "startJobIntentService successful");
        return true;
      }
      else {
        TraceLog.recordError(Constants.LOG_TAG + "jis", "JIS Failure. Job not run");
        return false;
      }
    } else {
      TraceLog.recordError(Constants.LOG_TAG + "jis", "Service not configured as JobIntentService! Use NotifyForeground? " + intent);
      return false;
    }
  }


  //********
  //
  // Object Code
  //
  //********


  /**
   * Returns TRUE if service is a JobIntentService
   */
  boolean isJobIntentService() {
    return jobService;
  }


  /**
   * Returns true only if enqueueWork returned without throwing. Every failure is logged and turned
   * into false, so callers never see an exception.
   */
  public boolean enqueue() {
    // The service class must be in jobIdMap before any dispatch. enqueueWork needs the same job id
    // on every call for one class, so with no mapping this fails instead of inventing an id.
    Integer jobId = (Integer)jobIdMap.get(serviceClass);
    if(jobId == null) {
      TraceLog.recordError(Constants.LOG_TAG + "jis", serviceClass + " is somehow not in JOB_ID map.");
      return false;
    }
    
    try {
      JobIntentService.enqueueWork(context, serviceClass,
                                   jobId.intValue(), intent);
      return true;

    } catch (IllegalArgumentException e) {
      TraceLog.recordError(Constants.LOG_TAG + "jis", "JIS enqueueWork failed, " + e);

    } catch (Throwable e) {
      TraceLog.recordException(Constants.LOG_TAG + "jis", "JIS some other error happened! " + e, e);

    }

    return false;
  }
}

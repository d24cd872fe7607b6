/*
 * A Runnable for the UI handler that finishes one activity or, with finishByExit, finishes every
 * activity of its task affinity and then ends the process.
 */
package com.talmelix.hs.client.frontend;

import android.app.Activity;

final class FinishActivityTask implements Runnable {
  private final Activity activity;
  private boolean finishAll;
  FinishActivityTask(Activity activity) {
    this.activity = activity;
    this.finishAll = false;
  }
  FinishActivityTask(Activity activity, boolean finishByExit){
    this.activity = activity;
    this.finishAll = finishByExit;
  }
  
  @Override
  public void run() {
    if(finishAll){
      activity.finishAffinity();
      System.exit(0);
    }else
       activity.finish();
  }
}

/*
 * A deferred JavaScript call for WithFrontend users. run calls functionName with args only when
 * the activity is an instance of targetClass, and sets called so the caller can tell whether
 * delivery happened.
 */
package com.talmelix.hs.client.frontend;

import android.app.Activity;

public final class PendingScriptCall implements WithFrontend {
  // Function to call, and its arguments
  public String functionName;
  public String[] args;
  // Activity class the call is meant for
  public Class targetClass;
  public boolean called;

  @Override
  public void run(Activity activity) {
    // A null activity fails isInstance, so the call is skipped and called stays false.
    if (targetClass.isInstance(activity)) {
      ((BrowsingActivity)activity).callJavascript(functionName, args);
      called = true;
    }
  }
}

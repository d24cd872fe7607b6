/*
 * The callback type that ActivityOrganizer and its callers use to receive the current activity, or
 * null when none is running.
 */
package com.talmelix.hs.client.frontend;

import android.app.Activity;

// Code to run with the current frontend Activity, which may be null.
public interface WithFrontend {
  public void run(Activity activity);
}

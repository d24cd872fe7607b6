package com.talmelix.hs.client.core;

import android.content.Context;

/**
 * Like Runnable, except that it takes a Context argument.
 */
public interface DelayedWork {
  /**
   * Receives its Context when it runs rather than keeping one from when it was created.
   */
  public void run(Context ctx);
}

package com.talmelix.hs.client.core;

import android.content.Context;

/**
 * Runs a piece of delayed work.
 */
public interface DelayedWorkRunner
{
    /**
     * Runs the given work and hands it ctx as its Context.
     */
    public void run(Context ctx, DelayedWork work);
}

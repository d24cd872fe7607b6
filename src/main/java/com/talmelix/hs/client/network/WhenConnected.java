/*
 * Delayed work that names its runner and says whether it must always go through that runner.
 */
package com.talmelix.hs.client.network;

import com.talmelix.hs.client.core.DelayedWork;
import com.talmelix.hs.client.core.DelayedWorkRunner;

public interface WhenConnected
    extends
        DelayedWork
{
    public DelayedWorkRunner getRunner();
    public boolean alwaysDelayWork();
}

/*
 * Wraps a WhenConnected so its HipriManager request is cancelled once the wrapped work has run,
 * while the runner and alwaysDelayWork answers come straight from the wrapped object.
 */
package com.talmelix.hs.client.network;

import android.content.Context;

import com.talmelix.hs.client.core.DelayedWorkRunner;

class CancellingWhenConnected
    implements
        WhenConnected
{
    private final WhenConnected delegate;
    private final HipriManager.Request request;

    CancellingWhenConnected(final WhenConnected cmd,
            final HipriManager.Request aRequest)
    {
        delegate = cmd;
        request = aRequest;
    }

    public @Override // WhenConnected
    boolean alwaysDelayWork() { return delegate.alwaysDelayWork(); }

    public @Override // WhenConnected
    DelayedWorkRunner getRunner() { return delegate.getRunner(); }

    public @Override // DelayedWork
    void run(final Context ctx) {
        try {
            delegate.run(ctx);
        } finally {
            // Inside finally so the request is cancelled even when the delegated run throws.
            request.cancel(ctx);
        }
    }
}

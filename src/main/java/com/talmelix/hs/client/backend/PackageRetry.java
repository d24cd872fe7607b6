/*
 * Logs every non-null broadcast action it receives and flags any action other than the
 * package-replaced retry as unexpected; it starts no work.
 */
package com.talmelix.hs.client.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.utils.PhoneUtils;

import app.util.TraceLog;

/**
 *
 *  Receives the package-replaced retry broadcast and logs it.
 *
 */
public final class PackageRetry extends BroadcastReceiver
{
    private static final boolean tracing = Constants.BACKGROUND_TRACING;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = PhoneUtils.getAction(intent);
        if (action == null)
            return;

        TraceLog.logInfoIf(tracing, "hs/pkgretryrecv", "Got broadcast event: " + action);
        // The expected action ends here after the info log. A null action was already dropped
        // above without logging.
        if (action.equals("com.uscc.ecid.MY_PACKAGE_REPLACED_RETRY") )
            return;

        if (tracing)
            TraceLog.warnIf(tracing, "hs/pkgretryrecv", "Unexpected action: " + action);
    }
}

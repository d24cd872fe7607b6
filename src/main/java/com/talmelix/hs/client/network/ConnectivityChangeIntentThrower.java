package com.talmelix.hs.client.network;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talmelix.hs.client.backend.JobIntentDispatcher;
import com.talmelix.hs.client.utils.PhoneUtils;

/**
 * Forwards connectivity change events as an intent to the target class. The intent
 * carries the given extras plus the connection state and path id, and is dispatched via
 * JobIntentDispatcher.startJobIntentService().
 *
 */
public final class ConnectivityChangeIntentThrower implements ConnectivityChangeListener
{
    // ---------------------------------------------------------------
    // Bundle Parameters & Service
    // ---------------------------------------------------------------

    public static final String BNDL_CONNECTION = "com.uscc.ecid.conchg.have-connection";
    /**
     * Keys for the connection state and path id added to every intent this class sends.
     */
    public static final String BNDL_PATH_ID = "com.uscc.ecid.conchg.path-id";
    // ---------------------------------------------------------------
    // Internal State
    // ---------------------------------------------------------------

    private final Class targetClass;
    /**
     * The extras are copied into each intent on every connectivity change.
     */
    private final Bundle extras;

    // ---------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param clz
     *            The class the intent is addressed to.
     * @param extras
     *            A bundle that is to be added to the launched intent.
     */
    public ConnectivityChangeIntentThrower(Class clz, Bundle extras)
    {
        this.targetClass = clz;
        this.extras = extras;
    }

    // ---------------------------------------------------------------
    // ConnectivityChangeListener
    // ---------------------------------------------------------------

    @Override
    public void connectivityChange(Context context, int pathId, boolean status)
    {
        // The caller's extras go in first, so the connection state and path id replace any values
        // the extras hold under the same keys.
        final Intent i = new Intent(context, targetClass);
        i.putExtras(extras);
        i.putExtra(BNDL_CONNECTION, status);
        i.putExtra(BNDL_PATH_ID, pathId);
        // The intent is prepared through wakeupIntent before it is handed to the job dispatcher.
        PhoneUtils.wakeupIntent(i);
        JobIntentDispatcher.startJobIntentService(context, i);
    }
}

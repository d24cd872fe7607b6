package com.talmelix.hs.client.network;

import android.content.Context;

/**
 * Receives notice when a connection comes or goes, together with its path id.
 */
public interface ConnectivityChangeListener
{

    /**
     * A connectivity change request.
     *
     * @param context        The context.
     * @param pathId         A value indicating the type of connection.
     * @param haveConnection True if there is a connection.
     */
    void connectivityChange(Context context, int pathId, boolean haveConnection);

}

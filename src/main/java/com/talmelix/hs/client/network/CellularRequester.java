/*
 * Keeps one process-wide requester that asks ConnectivityManager for a cellular network with
 * internet capability. The first time that network is seen as validated cellular internet, it
 * starts the routing service with a network-update request. start creates the shared instance on
 * first use and registers the callback, and stop unregisters it. The registered and validated
 * flags guard against double registration and repeat notifications. Both are reset on each
 * register and unregister, so a new request can notify again.
 */
package com.talmelix.hs.client.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.talmelix.hs.client.backend.JobIntentDispatcher;
import com.talmelix.hs.client.core.Constants;

/**
 * <p>
 * Requests a cellular network with internet capability and informs the
 * network routing service once a validated cellular network is available.
 * <p>
 *
 */
public class CellularRequester
{
    /**
     * Created lazily by start and never cleared, so later starts reuse the same request and
     * callback.
     */
    static CellularRequester        instance;
    private static final boolean    tracing = Constants.NETWORK_TRACING;
    NetworkRequest                  request;
    ConnectivityManager             connectivityManager;
    /**
     * True between a requestNetwork and the matching unregisterNetworkCallback; isRegistered
     * reports it and returns false before any start.
     */
    boolean                         registered;
    /**
     * Set once the router has been told for the current registration, so onAvailable and
     * onCapabilitiesChanged do not both notify for the same network.
     */
    boolean                         validated;
    Context                         context;

    public static boolean isRegistered() {
        if (instance != null) {
            return instance.registered;
        }

        return false;
    }

    static public void start(final Context ctx) {

        if (tracing) {
            Log.i("hs/cellreq", "Create network request for TRANSPORT_CELLULAR");
        }

        if (instance == null) {
            instance = new CellularRequester(ctx);
        }

        instance.register();
    }

    /**
     * Before any start there is no instance, so the call is only logged as an error.
     */
    static public void stop(final Context ctx) {
        if (instance != null) {
            instance.unregister();
        }
        else {
            Log.e("hs/cellreq", "Illegal call to stop");
        }
    }

    CellularRequester(final Context ctx) {
        context             = ctx;
        connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Both the internet capability and the cellular transport must match, so Wi-Fi alone never
        // satisfies this request.
        request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
    }

    void register() {
        if (!registered) {
            // The same callback object is passed here and to unregisterNetworkCallback, which
            // identifies the request by its callback.
            connectivityManager.requestNetwork(request, callback);
            registered = true;
            validated = false;
        } else if (tracing) {
            Log.w("hs/cellreq", "Requesting a registered network");
        }
    }

    void unregister() {
        if (registered) {
            connectivityManager.unregisterNetworkCallback(callback);
            registered = false;
            validated = false;
        } else if (tracing) {
            Log.w("hs/cellreq", "Releaseing an unregistered network");
        }
    }

    /**
     * Only onAvailable and onCapabilitiesChanged act; the others just trace. Whichever of the two
     * first finds validated cellular internet sends the single notification for this registration.
     */
    ConnectivityManager.NetworkCallback callback =
            new ConnectivityManager.NetworkCallback() {
                @Override
                public void onLost(Network network) {
                    if (tracing) {
                        Log.i("hs/cellreq", "onLost: nw = "+ HipriManager.networkString(connectivityManager, network));
                    }

                    super.onLost(network);
                }

                @Override
                public void onAvailable(Network network) {
                    if (tracing) {
                        Log.i("hs/cellreq", "onAvailable: nw = "+ HipriManager.networkString(connectivityManager, network));
                    }

                    //If cellular is connected and validated, notify the router.
                    if (HipriManager.validatedCellularInternet(connectivityManager, network)) {
                        if (!validated) {
                            validated = true;
                            notifyRouter();
                        }
                    }
                    super.onAvailable(network);
                }

                @Override
                public void onLosing(Network network, int maxMsToLive) {
                    if (tracing) {
                        Log.i("hs/cellreq", "On Losing: time left = " + maxMsToLive + ", nw = " + HipriManager.networkString(connectivityManager, network));
                    }
                    super.onLosing(network, maxMsToLive);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    if (tracing) {
                        Log.i("hs/cellreq", "onCapabilitiesChanged: nw = "+ HipriManager.networkString(connectivityManager, network));
                    }

                    //If cellular is connected and validated, notify the router.
                    if (HipriManager.validatedCellularInternet(connectivityManager, network)) {
                        if (!validated) {
                            validated = true;
                            notifyRouter();
                        }
                    }

                    super.onCapabilitiesChanged(network, networkCapabilities);
                }
            };

    void notifyRouter() {
        if (tracing) {
            Log.i("hs/cellreq", "Inform Network routing of cellular availability");
        }

        // Sends the same network-update request that ConnectivityChangeReceiver sends, so the
        // router re-evaluates every path rather than being told which one changed.
        final Intent serviceInvocation = new Intent(context, NetworkRouter.NetworkRoutingService.class);
        serviceInvocation.putExtra("com.uscc.ecid.service", NetworkRouter.NetworkRoutingService.INT_SERVICE_NETWORK_UPDATE);

        JobIntentDispatcher.startJobIntentService(context, serviceInvocation);
    }
}

/*
 * Keeps a process-wide list of callers that need traffic carried over a validated cellular network
 * while another network is active, and turns that list into cellular network requests, per-request
 * routing states and shutdowns. Callers get a Request from one of the request methods; addRequest
 * stores it through a weak reference and sends a command to the router service, which calls back
 * into updateHipri, onHipriTimer or onGracePeriodExpired. updateCellularState then applies the
 * cellular Network to every request, or resets them and asks for the cellular network, or releases
 * routes and shuts HIPRI down, recording each state transition so updateHipri can tell listeners
 * afterwards. The static list and flags are guarded by the class lock and each Request's fields by
 * its own monitor, on which waitUntilApplied sleeps until applyRoute or releaseRoutes calls
 * notifyAll.
 */
package com.talmelix.hs.client.network;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;

import app.util.PermissionUtils;
import app.util.TraceLog;

import com.talmelix.hs.client.backend.JobIntentDispatcher;
import com.talmelix.hs.client.core.AlarmHandler;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import static app.util.TraceLog.logInfoIf;
import static app.util.TraceLog.recordError;
import static app.util.TraceLog.recordException;
import static app.util.TraceLog.warnIf;
import static app.util.TraceLog.warnIfThrowable;

/**
 * HIPRI utilities.  Any component that needs traffic routed over the
 * cellular network while another network (e.g. WiFi) is active calls one
 * of the request methods of this class and gets a Request back.  The
 * Request is used to wait for the route, to open a URLConnection or a
 * DatagramSocket bound to the cellular network, and finally to cancel or
 * shut down the request.
 *
 * Requests are held through weak references.  The NetworkRouter service
 * is told about each change and calls back into this class to request the
 * cellular network, apply routes to the pending requests and shut HIPRI
 * down (immediately or after a grace period) once no requests remain.
 */
public final class HipriManager {

    /**
     * Gates every trace call in this class and the logNetworkInfo dumps, so with it off nothing is
     * logged, but the routing logic runs the same.
     */
    private static final boolean TRACING = Constants.NETWORK_TRACING;

    /**
     * Implemented by callers that pass a listener; updateHipri calls it once per recorded
     * transition with two of the ROUTING_ constants, after the whole update has finished.
     */
    public interface RequestStateListener {
        public void hipriRequestStateChanged(int oldValue, int newValue);
    }

    /**
     * Constants used to identify the need for routing changes.
     */
    public static final int ROUTING_NEEDED = 0;  // The initial state
    /**
     * Set by applyRoute once the request holds a validated cellular Network; getURLConnection and
     * getDatagramSocket only use the network in this state.
     */
    public static final int ROUTING_APPLIED = 1; // Routes are applied
    public static final int ROUTING_DEFERRED = 2; // Mobile support not yet available
    /**
     * Set by releaseRoutes when no non-cellular network is active; sockets and connections then go
     * over the default route.
     */
    public static final int ROUTING_UNNECESSARY = 3; // Mobile connection unavail

    /** Constants used to opt for a measure of service persistence. */
    public static final int SHUTDOWN_SLOW = 0;
    /**
     * Copied into pendingShutdownMode when a request is released; fast shuts HIPRI down at once,
     * slow schedules a grace-period alarm.
     */
    public static final int SHUTDOWN_FAST = 1;

    /** Results of knownConnectivity. */
    public static final int MOBILE_CONNECTION_UNAVAIL = 0;
    /**
     * The remaining values come from the branch in knownConnectivity where a non-cellular network
     * is active.
     */
    public static final int MOBILE_CONNECTION_AVAIL = 1;
    public static final int MOBILE_HIPRI_RUNNING_AVAIL_NEED_ROUTE = 2;
    public static final int MOBILE_HIPRI_RUNNING_CONN_UNAVAIL = 3;
    public static final int MOBILE_HIPRI_NOT_RUNNING_YET = 4;

    /**
     * Copies the fields of a NetworkInfo at construction time, so later changes to that
     * NetworkInfo do not show up here.
     */
    public static final class NetworkSnapshot {
        String typeName;
        String subtypeName;
        NetworkInfo.State state;
        NetworkInfo.DetailedState detailedState;
        String reason;
        String extraInfo;
        boolean roaming;
        boolean failover;
        boolean available;

        public NetworkSnapshot(NetworkInfo info) {
            // String.valueOf turns a null name, reason or extra info into the text "null" rather
            // than failing in toString.
            typeName = String.valueOf(info.getTypeName());
            subtypeName = String.valueOf(info.getSubtypeName());
            state = info.getState();
            detailedState = info.getDetailedState();
            reason = String.valueOf(info.getReason());
            extraInfo = String.valueOf(info.getExtraInfo());
            roaming = info.isRoaming();
            failover = info.isFailover();
            available = info.isAvailable();
        }

        @Override
        public String toString() {
            // Produces a single line with every copied field, in the order they were captured.
            return "type: " + typeName + "[" + subtypeName + "], state: " +
                    state + "/" + detailedState + ", reason: " + reason +
                    ", extra: " + extraInfo + ", roaming: " + roaming +
                    ", failover: " + failover + ", available: " + available;
        }
    }

    /**
     * Internal storage for a tagged HIPRI request.
     */
    public static final class Request {
        /**
         * Built only from urlString, by applyRoute, and then handed to Network.openConnection in
         * getURLConnection.
         */
        URL url;
        RequestStateListener listener;
        /**
         * Read and written under this request's monitor by the routing passes, which lock each
         * request before switching on it.
         */
        int routingState;
        /**
         * Copied into pendingShutdownMode when this request is released, so the last released
         * request decides fast or graceful shutdown.
         */
        int shutdownMode;
        String urlString;
        /**
         * True by default, so address requests and deferred requests skip URL parsing in
         * applyRoute; only the URL constructor sets it false.
         */
        boolean resolved = true;
        /**
         * IPv4 address packed with the first octet in the low byte; zero for URL requests.
         */
        int address = 0;
        int port;
        /**
         * The cellular Network this request is bound to; set by applyRoute and cleared by
         * releaseRoutes.
         */
        Network network;

        // Monitor on which a thread releasing the last request (see #release)
        // waits until the cellular network has actually been released.
        // updateCellularState sets released and invokes notify on it.
        static final class ReleaseMonitor {
            /**
             * Set true by updateCellularState once the cellular network is gone or no longer bound
             * to the process.
             */
            public boolean released;
        }
        /**
         * Shared by all requests; non-null only while a release is waiting for confirmation, and
         * cleared by the releasing thread when it stops waiting.
         */
        static ReleaseMonitor monitor;

        Request() {};

        /**
         * Used for deferred requests: no address, no URL, no listener, and resolved left true.
         */
        Request(int routingState) {
            this.routingState = routingState;
        }

        // Create a request from an IP address
        Request(InetSocketAddress address, RequestStateListener listener,
                int shutdownMode) {
            // The address must be resolved, because getAddress() returns null for an unresolved
            // InetSocketAddress and this line would then throw.
            byte[] rawAddress = address.getAddress().getAddress();

            this.port = address.getPort();
            this.listener = listener;
            this.routingState = ROUTING_NEEDED;
            this.shutdownMode = shutdownMode;
            this.urlString = null;
            this.resolved = true;
            this.address = ((rawAddress[3] & 0xff) << 24) |
                    ((rawAddress[2] & 0xff) << 16) |
                    ((rawAddress[1] & 0xff) <<  8) |
                    (rawAddress[0] & 0xff);
        }

        // Create a request from a URL
        Request(String urlString, RequestStateListener listener,
                int shutdownMode) {
            this.listener = listener;
            this.routingState = ROUTING_NEEDED;
            this.shutdownMode = shutdownMode;
            this.urlString = urlString;
            // Marks the URL as not yet parsed; applyRoute parses it and flips this flag when the
            // route is applied.
            this.resolved = false;
            this.address = 0;
        }

        // Removes this request and sends the given command to the router service
        private void release(Context context, int command) {
            // The shared no-op request is never in the list, so releasing it would only send a
            // needless service command.
            if (this == NOOP_REQUEST)
                return;

            synchronized (HipriManager.class) {
                // Compares referents by identity; cleared references yield null and never match,
                // and only the first match is removed.
                for (Iterator i = requests.iterator(); i.hasNext();) {
                    Request candidate = (Request) ((WeakReference) i.next())
                            .get();

                    if (candidate == this) {
                        // Only a request that was still listed updates the pending mode, so
                        // cancelling twice leaves the mode from the earlier release.
                        pendingShutdownMode = shutdownMode;
                        i.remove();
                        break;
                    }
                }

                // A monitor is created only when this release empties the list while HIPRI runs in
                // fast mode, because only then does shutdownHipri run straight away and can be
                // confirmed.
                if (requests.size() == 0 && hipriRunning &&
                        pendingShutdownMode == SHUTDOWN_FAST) {
                    logInfoIf(TRACING, "hs/hipri",
                        "condition to create monitor");
                    monitor = new ReleaseMonitor();
                }
            }

            // Sent outside the class lock so the router service can enter the synchronized update
            // methods while this thread waits below.
            sendServiceCommand(context, command);

            // The first attempt to release hipri may fail.
            // We retry if we don't get a positive event from
            // the caught broadcast.
            final ReleaseMonitor releaseMonitor = monitor;
            if (releaseMonitor != null) {
                synchronized (releaseMonitor) {
                    int iterations = 0;

                    while (true) {
                        try {
                            // wait releases the monitor lock, which lets updateCellularState take
                            // it, set released and call notify.
                            releaseMonitor.wait(1000);
                        } catch (InterruptedException e) {
                            TraceLog.recordException("hs/hipri", e.toString(), e);
                            break;
                        }

                        if (releaseMonitor.released) {
                            logInfoIf(TRACING, "hs/hipri", "Hipri turn-off executed");
                            break;
                        }

                        // Finally, if after a minute there is still no hipri
                        // release confirmation from the device, then
                        // clean up locally.
                        if (++iterations >= 60) {
                            warnIf(TRACING, "hs/hipri", "Hipri turn-off not executed");
                            break;
                        }

                        sendServiceCommand(context, command);
                    }
                }

                // Takes the class lock before the monitor lock, the same order updateCellularState
                // uses, and clears the field only if no other release has installed a new monitor.
                synchronized (HipriManager.class) {
                    synchronized (releaseMonitor) {
                        if (monitor == releaseMonitor)
                            monitor = null;
                    }
                }
            }
        }

        // Called when a validated cellular network is available to bind
        // this request to it.
        public synchronized void applyRoute(ConnectivityManager netMgr,
                LinkedList<StateChange> changes) {
            logInfoIf(TRACING, "hs/hipri", "Apply route: " + this);

            // Without a validated cellular Network the request keeps its current state and no
            // notifyAll is issued, so waiters keep sleeping until their own timeout.
            final Network cellularNetwork = findCellularInternetNetwork(netMgr);
            if (cellularNetwork == null) {
                recordError("hs/hipri",
                        "No valid cellular network available "
                          + " -- routes not applied");
                return;
            }

            // Address requests and deferred requests arrive here already resolved and only need
            // the Network for binding datagram sockets.
            if (this.resolved) {
                logInfoIf(TRACING, "hs/hipri", "Assuming network for WSP to bind datagramSocket");
            }
            else {
                try {
                    url = new URL(urlString);
                }
                catch (MalformedURLException e) {
                    recordException("hs/hipri", "Malformed URL Route not applied: " + urlString, e);
                    // A malformed URL leaves the request unrouted and unresolved, so later passes
                    // will try to parse it again.
                    return;
                }
                resolved = true;
            }

            this.network = cellularNetwork;
            if (TRACING) {
                logNetworkInfo(netMgr);
            }
            // The transition is only recorded here; listeners are told later by updateHipri, once
            // the whole update is done.
            this.setRoutingState(changes, ROUTING_APPLIED);
            logInfoIf(TRACING, "hs/hipri", "Route set: " + this);

            // Wakes any thread blocked in waitUntilApplied on this request, which then sees
            // ROUTING_APPLIED and returns true.
            notifyAll();
        }

        // Return info about this request.
        String routingStateName() {
            // Unknown values fall through to the number itself, so a state of 7 prints as "7".
            switch (this.routingState) {
            case ROUTING_NEEDED:
                return "ROUTING_NEEDED";
            case ROUTING_APPLIED:
                return "ROUTING_APPLIED";
            case ROUTING_DEFERRED:
                return "ROUTING_DEFERRED";
            case ROUTING_UNNECESSARY:
                return "ROUTING_UNNECESSARY";
            }
            return String.valueOf(this.routingState);
        }

        /**
         * Callers hold this request's monitor; a change is queued only when a listener exists, and
         * previousState must be read before routingState is overwritten.
         */
        void setRoutingState(
            LinkedList<StateChange> changes,
            int state) {
            if (listener != null) {
                StateChange change = new StateChange();

                change.listener = listener;
                change.previousState = routingState;
                change.newState = state;
                changes.add(change);
            }

            routingState = state;
        }

        /**
         * A caller calls this routine to cancel a previously submitted HIPRI
         * request.
         */
        public void cancel(Context context) {
            // Sends the same command value that addRequest sends, after removing this request from
            // the list.
            release(context, 4);
        }

        /**
         * Get a socket for UDP connections only.
         *
         */
        public synchronized DatagramSocket getDatagramSocket() {
            logInfoIf(TRACING, "hs/hipri", "WSP requesting DatagramSocket for " + this);
            DatagramSocket datagramSocket = null;
            try {
                // Only ROUTING_APPLIED binds the socket to the cellular network;
                // ROUTING_UNNECESSARY returns an unbound socket, and any other state leaves the
                // socket null so the method returns null.
                switch(this.routingState) {
                case ROUTING_APPLIED:
                    logInfoIf(TRACING, "hs/hipri", "case ROUTING_APPLIED");
                    datagramSocket = new DatagramSocket();
                    logInfoIf(TRACING, "hs/hipri", "socket = " + datagramSocket + ", NW = " + network);
                    // Binding ties all of this socket's traffic to the cellular Network regardless
                    // of the process default network.
                    network.bindSocket(datagramSocket);
                    logInfoIf(TRACING, "hs/hipri", "bind Socket ");
                    break;

                case ROUTING_UNNECESSARY:
                    if (network != null)
                    {
                        warnIf(TRACING, "hs/hipri", "Network should not be set here: " + network.getNetworkHandle());
                    }
                    datagramSocket = new DatagramSocket();
                    break;
                case ROUTING_DEFERRED:
                case ROUTING_NEEDED:
                default:
                    warnIf(TRACING, "hs/hipri", "We should know whether we are routing at this point");
                }
            } catch (SocketException se) {
                // SocketException is caught before IOException because it is a subclass; either
                // failure returns null instead of throwing.
                recordException("hs/hipri", "Socket creation failed", se);
                return null;
            } catch (IOException e) {
                recordException("hs/hipri", "Bind socket failed", e);
                return null;
            }

            return datagramSocket;
        }

        /**
         * Open a URLConnection for the request's URL over the cellular
         * network once routing has been applied; otherwise return null.
         */
        public synchronized URLConnection getURLConnection() throws IOException {
            /*
             * ROUTING_APPLIED: open the connection on the cellular network
             * ROUTING_UNNECESSARY: no cellular routing needed
             * any other state: routing not available, forget the network
             */
            switch(this.routingState) {
            case ROUTING_APPLIED:
                // Opens the URL over the cellular Network only; url is only set by applyRoute for
                // requests built from a URL string.
                return network.openConnection(url);
            case ROUTING_UNNECESSARY:
                if (network != null)
                {
                    warnIf(TRACING, "hs/hipri", "Network should not be set here: " + network.getNetworkHandle());
                }
                return null;
            case ROUTING_DEFERRED:
            case ROUTING_NEEDED:
            default:
                // Drops any stale Network so a later ROUTING_UNNECESSARY call finds none, and
                // callers get null until routes are applied.
                network = null;
                return null;
            }
        }

        /**
         * Return the URL string associated with the request.  Note that
         * this is only valid if the request used a populated URI to
         * initiate the call.
         */
        public String getUrl() {
            // Null for address and deferred requests, and for the no-op request.
            return urlString;
        }

        public void shutdown(Context context) {
            // Same removal as cancel but with a different command value for the router service.
            release(context, 5);
        }

        @Override
        public String toString() {
            String addrString;
            // A parsed URL is shown in preference to the packed address, and the original URL text
            // is prefixed whenever one was given.
            if (resolved) {
                if (url != null)
                    addrString = "Java URL " + url;
                else
                    addrString = StringUtils.intToIpV4(address) + ":" + port;
                if (urlString != null)
                    addrString = "URL " + urlString + " resolved to " + addrString;
            }
            else
                addrString = "Unresolved URL " + urlString;

            // Read into a local once so the null check and the printed value see the same Network.
            final Network useNetwork = this.network;
            return routingStateName() + " " + addrString + " " +
                (listener != null ? "WSP listener" : "") + " Shutdown " +
                (this.shutdownMode == SHUTDOWN_FAST ? "abruptly" : "gracefully") + " " +
                (useNetwork != null ? "Use network: " + useNetwork : "");
        }

        /**
         * Older format: always prints the packed address and port and leaves out the Network.
         */
        public String toStringLegacy() {
            String addrString;
            if (resolved) {
                addrString = StringUtils.intToIpV4(address) + ":" + port;
                if (urlString != null)
                    addrString = "URL " + urlString + " resolved to " + addrString;
            }
            else
                addrString = "Unresolved URL " + urlString;

            return routingStateName() + " " + addrString + " " +
                (listener != null ? "WSP listener" : "") + " Shutdown " +
                (this.shutdownMode == SHUTDOWN_FAST ? "abruptly" : "gracefully");
        }

        /**
         * When a caller attempts to grab a request, he will want to
         * be sure that his requested action won't commence until after
         * routing for the request has been applied.  This method is
         * provided to facilitate that sequence
         */
        public synchronized boolean waitUntilApplied(long delay) {
            // The no-op request is never routed, so callers are let through at once.
            if (this == NOOP_REQUEST)
                return true;

            switch(this.routingState) {
            // Deferred and unnecessary requests need no cellular route to proceed, so there is
            // nothing to wait for.
            case ROUTING_DEFERRED:
            case ROUTING_UNNECESSARY:
                return true;
            default:
                // A zero delay is a non-blocking check: true only when routes are already applied.
                if (delay == 0)
                    return (this.routingState == ROUTING_APPLIED) ? true : false;

                try {
                    // Example: with delay 5000 and a route applied after 2000 ms, applyRoute's
                    // notifyAll wakes wait and the next pass returns true; with no wake-up, wait
                    // returns after 5000 ms, the deadline has passed, and the result is false.
                    long deadline = SystemClock.elapsedRealtime() + delay;
                    do {
                        switch(this.routingState) {
                        case ROUTING_APPLIED:
                        case ROUTING_UNNECESSARY:
                            return true;
                        }
                        // Also wakes for releaseRoutes, which sets ROUTING_UNNECESSARY, so the
                        // loop returns true in that case as well.
                        wait(delay);
                    } while (SystemClock.elapsedRealtime() < deadline);
                    return false;
                }
                catch (InterruptedException e) {
                    // An interrupt ends the wait with false, the same answer as a timeout.
                    return false;
                }
            }
        }
    }

    // Used to alert request state listeners of state transitions.
    private static final class StateChange {
        RequestStateListener listener;
        int previousState;
        int newState;
    }

    /**
     * Holds WeakReferences to Request objects and is guarded by the HipriManager class lock; a
     * caller that drops its Request without cancelling lets it be collected, and pruneCleared or
     * the routing loops then skip it.
     */
    static final ArrayList requests = new ArrayList();
    /**
     * Set true once updateCellularState has asked for the cellular network, and false again only
     * in shutdownHipri.
     */
    private static boolean hipriRunning;
    /**
     * Created lazily by getRouteIntent and only cancelled in the code here, inside shutdownHipri.
     */
    private static PendingIntent routeIntent;
    /**
     * Non-null exactly while a graceful-shutdown alarm is pending; cleared by cancelShutdownAlarm
     * and onGracePeriodExpired.
     */
    private static PendingIntent shutdownIntent;
    /**
     * Shutdown mode of the most recently released request; sendServiceCommandIfRunning reads it
     * once no requests remain.
     */
    private static int pendingShutdownMode;

    // The request whose default state represents ROUTE_NOT_NECESSARY
    static final Request NOOP_REQUEST = new Request();

    /**
     * Array position must equal the platform capability constant, because describeCapabilities
     * passes the index to hasCapability; for example INTERNET sits at index 12, the value of
     * NET_CAPABILITY_INTERNET.
     */
    static final String[] CAPABILITY_NAMES = {
        "MMS", "SUPL", "DUN",  "FOTA",
        "IMS", "CBS",  "WIFI_P2P", "IA",
        "RCS", "XCAP", "EIMS", "NOT_METERED",
        "INTERNET", "NOT_RESTRICTED", "TRUSTED", "NOT_VPN",
        "VALIDATED", "CAPTIVE_PORTAL", "FOREGROUND"
    };
    /**
     * Position i is the transport constant i, matching TRANSPORT_CELLULAR = 0 through
     * TRANSPORT_VPN = 4, as describeTransports relies on.
     */
    static final String[] TRANSPORT_NAMES = {
        "CELLULAR", "WIFI", "BLUETOOTH",
        "ETHERNET", "VPN"
    };

    /**
     * Request cellular routing for a provided IP address and port.
     */
    public static Request request(Context context,
        InetSocketAddress address, RequestStateListener listener) {
        // Address requests always use the slow shutdown, and the listener receives this request's
        // routing transitions.
        return addRequest(context,
            new Request(address, listener, SHUTDOWN_SLOW));
    }

    /**
     * Request a URL connection to a carrier's Internet.
     */
    public static Request request(Context context, String url) {
        return requestInternal(context, url, SHUTDOWN_SLOW);
    }

    /**
     * Request a URL connection to a carrier's Internet with the given
     * shutdown mode.  Only the mobile network path makes a real request.
     */
    public static Request request(Context context, String url,
            int networkPath, int shutdownMode) {
        // Any path other than NetworkRouter.MOBILE_PATH gets the shared no-op request and
        // registers nothing.
        switch (networkPath) {
        case NetworkRouter.MOBILE_PATH:
            return requestInternal(context, url, shutdownMode);
        }

        return NOOP_REQUEST;
    }

    /**
     * Request a URL connection to a carrier's Internet.  Only
     * the mobile network path makes a real request, with the slow
     * shutdown; any other path returns the no-op request.
     */
    public static Request request(Context context, String url,
                                         int networkPath) {
        switch(networkPath) {
        case NetworkRouter.MOBILE_PATH:
            return requestInternal(context, url, SHUTDOWN_SLOW);
        }

        return NOOP_REQUEST;
    }

    public static Request noop() {
        return NOOP_REQUEST;
    }

    // Request shall be made for either HIPRI or internal connectivity
    // depending upon the host that was specified.
    private static Request requestInternal(Context context,
            String url, int shutdownMode) {
        // URLs that FetchUtils classes as internal get the no-op request, so no cellular network
        // is requested for them.
        return (FetchUtils.isInternalUrl(url)) ?
            NOOP_REQUEST : requestWithListener(context, url, null,
                shutdownMode);
    }

    private static Request requestWithListener(
            Context context, String url, RequestStateListener listener,
                                                int shutdownMode) {
        return addRequest(context, new Request(url, listener, shutdownMode));
    }

    /**
     * Request that the HIPRI routes be set up once the cellular network
     * becomes available.  The returned request starts in ROUTING_DEFERRED;
     * any network path but the mobile one returns the no-op request.
     */
    public static Request requestDeferred(Context context, int networkPath) {
        // A deferred request has no URL or listener; because applyRoutes visits every listed
        // request, it becomes ROUTING_APPLIED once a validated cellular network is found.
        return (networkPath == NetworkRouter.MOBILE_PATH) ?
            addRequest(context, new Request(ROUTING_DEFERRED)) :
            NOOP_REQUEST;
    }

    static void sendServiceCommand(Context context, int command) {
        // The command value travels as an int extra to the routing service, and the intent is
        // handed to JobIntentDispatcher.
        final Intent intent = new Intent(context, NetworkRouter.NetworkRoutingService.class);
        intent.putExtra("com.uscc.ecid.service", command);
        JobIntentDispatcher.startJobIntentService(context, intent);
    }

    public static int knownConnectivity(Context context) {
        ConnectivityManager netMgr = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network counts as not non-cellular, so with no network at all the answer
        // is MOBILE_CONNECTION_UNAVAIL.
        if (!isNonCellularActive(netMgr)) {
            if (isMobileConnected(netMgr)) {
                logInfoIf(TRACING, "hs/hipri", "Mobile connection available");
                return MOBILE_CONNECTION_AVAIL;
            } else {
                logInfoIf(TRACING, "hs/hipri", "Mobile connection unavailable");
                return MOBILE_CONNECTION_UNAVAIL;
            }
        } else if (hipriRunning) {
            // The cellular network has been requested and we are waiting for
            // routing info.
            NetworkInfo info = netMgr.getNetworkInfo(Constants.HIPRI_CONNECTIVITY_TYPE);
            if (info == null) {
                warnIf(TRACING, "hs/hipri", "Error getting network info for HIPRI connectivity type");
                return MOBILE_HIPRI_RUNNING_CONN_UNAVAIL;
            } else if (!isInfoConnected(info)) {
                logInfoIf(TRACING, "hs/hipri", "Hipri running but no connections");
                return MOBILE_HIPRI_RUNNING_CONN_UNAVAIL;
            } else {
                // Feature on, routes not yet applied.
                logInfoIf(TRACING, "hs/hipri", "Hipri Feature on: need route");
                return MOBILE_HIPRI_RUNNING_AVAIL_NEED_ROUTE;
            }
        } else {
            logInfoIf(TRACING, "hs/hipri", "Hipri not running yet");
            return MOBILE_HIPRI_NOT_RUNNING_YET;
        }
    }

    // Change state as necessary and notify any requestors
    // that we have a routing being set up for them.
    static synchronized boolean updateHipri(Context context) {
        logInfoIf(TRACING, "hs/hipri", "Updating HIPRI state");
        final LinkedList<StateChange> changes = new LinkedList<StateChange>();
        final boolean result = updateCellularState(context, changes);
        for (StateChange change : changes) {
            change.listener.hipriRequestStateChanged(change.previousState, change.newState);
        }
        return result;
    }

    // After our grace period has expired, perform the final HIPRI shutdown.
    static synchronized void onGracePeriodExpired(Context context) {
        logInfoIf(TRACING, "hs/hipri", "HIPRI grace period expired");
        ConnectivityManager netMgr = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cleared first so cancelShutdownAlarm inside shutdownHipri finds nothing to cancel for
        // the alarm that has just fired.
        shutdownIntent = null;
        shutdownHipri(context, netMgr);
    }

    static synchronized void onHipriTimer(Context context) {
        if (!hipriRunning) {
            warnIf(TRACING, "hs/hipri", "Unexpected HIPRI timer event");
            return;
        }

        // Dropping collected requests first keeps garbage-collected callers from keeping the
        // cellular network up.
        pruneCleared();

        // With no live requests the update takes its no-request path toward shutdown; otherwise
        // the cellular network is requested again.
        if (requests.size() == 0) {
            updateHipri(context);
        } else
            requestCellular(context, (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static Request addRequest(Context context, Request request) {

        logInfoIf(TRACING, "hs/hipri", "addRequest " + request);

        // Only a weak reference is listed, so the caller's reference is what keeps the request
        // alive.
        WeakReference referencedRequest = new WeakReference(request);

        synchronized(HipriManager.class) {
            requests.add(referencedRequest);
        }

        // The service command is sent outside the class lock so the routing service can run the
        // synchronized update methods.
        sendServiceCommand(context, 4);
        return request;
    }

    // Drops requests whose referents have been garbage collected.
    private static void pruneCleared() {
        // Callers hold the class lock, as onHipriTimer does, so removing through the iterator does
        // not race other list changes.
        for (Iterator i = requests.iterator(); i.hasNext();) {
            if (((WeakReference) i.next()).get() == null) {
                i.remove();
            }
        }
    }

    /**
     * Used when no non-cellular network is active: applied and pending requests become
     * ROUTING_UNNECESSARY so callers use the default route.
     */
    private static void releaseRoutes(LinkedList changes) {
        for (Iterator i = requests.iterator(); i.hasNext();)
        {
            final Request request =
                (Request)((WeakReference)i.next()).get();
            if (request != null) {
                synchronized(request)
                {
                    // Look at current state and decide what to do
                    // based on this.
                    switch(request.routingState) {
                    case ROUTING_APPLIED:
                    // Falls through to the following break after notifying; deferred requests are
                    // left unchanged.
                    case ROUTING_NEEDED:

                        // Set the request's state

                        request.setRoutingState(changes, ROUTING_UNNECESSARY);
                        // Cleared so getURLConnection and getDatagramSocket do not keep using a
                        // cellular Network that is being shut down.
                        request.network = null;

                        // Wake up any interested parties so that
                        // they can act on the network request.
                        
                        request.notifyAll();

                    case ROUTING_UNNECESSARY:
                        break;
                    case ROUTING_DEFERRED:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Three outcomes: a cellular network is found and routes applied (returns true); requests wait
     * while the cellular network is requested (false); or no non-cellular network is active and
     * HIPRI shuts down (returns whether mobile is the connected active network).
     */
    private static synchronized boolean updateCellularState(Context context, LinkedList changes) {
        logInfoIf(TRACING, "hs/hipri", "Update cellular internet state. Requests: " + requests.size());

        ConnectivityManager netMgr = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (TRACING) {
            logNetworkInfo(netMgr);
        }

        if (requests.size() > 0) {
            if (isNonCellularActive(netMgr)) {

                // A non-cellular network is active, so the pending requests
                // need the cellular network brought up next to it.

                cancelShutdownAlarm(context);

                if (findCellularInternetNetwork(netMgr) != null) {
                    if (!hipriRunning)
                    {
                        warnIf(TRACING, "hs/hipri", "Cellular internet available without network request");
                        // A validated cellular network can exist before this class has asked for
                        // one, so the router is told to connect mobile before routes are applied.
                        NetworkRouter.getRouter().connectMobile(context);
                    }

                    logInfoIf(TRACING, "hs/hipri", "Cellular Network is already connected -- applying routes");
                    applyRoutes(netMgr, changes);
                    return true;
                }

                // No cellular network yet: close existing connections, reset
                // the requests and ask for the cellular network.
                FetchUtils.closeConnections();

                resetRequests(changes);

                if (!hipriRunning)
                {
                    requestCellular(context, netMgr);
                    // Set after requestCellular so later passes do not ask again while the
                    // cellular network is coming up.
                    hipriRunning = true;
                }
                return false;
            }

            logInfoIf(TRACING, "hs/hipri", "Non-carrier network not connected. Don't need HIPRI");
            // Shuts down before releasing routes, so requests switch to ROUTING_UNNECESSARY only
            // after the cellular request has been dropped.
            shutdownHipri(context, netMgr);
            releaseRoutes(changes);
            return isMobileConnected(netMgr);
        }

        logInfoIf(TRACING, "hs/hipri", "No pending HIPRI requests");
        // With no requests left this shuts HIPRI down now or schedules the grace period, depending
        // on the last release's mode.
        sendServiceCommandIfRunning(context);

        // A thread releasing the last request may be waiting on the monitor;
        // wake it once the cellular network is released or no longer bound.
        final Request.ReleaseMonitor releaseMonitor = Request.monitor;
        if (releaseMonitor != null) {
            synchronized(releaseMonitor) {
                // Re-checked under the monitor lock because the releasing thread may have cleared
                // the field after the first read.
                if (Request.monitor != null) {
                    final Network cellularNetwork = findCellularInternetNetwork(netMgr);
                    if (cellularNetwork == null) {
                        logInfoIf(TRACING, "hs/hipri",
                            "Cellular Internet network is released");
                        Request.monitor.released = true;
                        Request.monitor.notify();
                    }
                    else if (!cellularNetwork.equals(netMgr.getBoundNetworkForProcess())) {
                        logInfoIf(TRACING, "hs/hipri",
                            "Cellular network is not bound");
                        Request.monitor.released = true;
                        Request.monitor.notify();
                    }
                    else
                    {
                        logInfoIf(TRACING, "hs/hipri",
                            "Network still bound to process. Don't release the monitor yet");
                    }
                }
            }
        }

        return isMobileConnected(netMgr);
    }

    private static PendingIntent getRouteIntent(Context context) {
        if (routeIntent == null) {
            Intent intent = new Intent(context, NetworkRouter.NetworkRoutingService.class);
            // The command value rides in the intent; FLAG_ONE_SHOT lets the pending intent be used
            // only once and FLAG_IMMUTABLE keeps senders from changing it.
            intent.putExtra("com.uscc.ecid.service", 3);
            routeIntent = AlarmHandler.makePending(context,
                Uri.parse("pinkypie://com.uscc.ecid/hipri.0"), intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }
        return routeIntent;
    }

    private static void applyRoutes(ConnectivityManager netMgr, LinkedList changes) {
        logInfoIf(TRACING, "hs/hipri", "Applying HIPRI routes");
        // Each live request is routed under its own monitor by applyRoute; cleared references are
        // skipped and left for pruneCleared.
        for (Iterator i = requests.iterator(); i.hasNext();)
        {
            final Request request =
                (Request)((WeakReference)i.next()).get();
            if (request != null) {
                request.applyRoute(netMgr, changes);
            }
        }
    }

    private static void sendServiceCommandIfRunning(Context context) {
        if (hipriRunning) {
            // Fast mode ends HIPRI at once; otherwise the grace-period alarm can still be
            // cancelled if a new request arrives first.
            if (pendingShutdownMode == SHUTDOWN_FAST) {
                ConnectivityManager netMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
                shutdownHipri(context, netMgr);
            }
            else
                scheduleGracefulShutdown(context);
        }
    }

    private static void scheduleGracefulShutdown(Context context) {
        logInfoIf(TRACING, "hs/hipri", "Shutting down HIPRI (gracefully)");

        // Only schedules when no alarm is pending, so repeated calls do not restart the countdown:
        // an alarm set by the first call still fires on its original schedule even if further
        // updates happen meanwhile.
        if (shutdownIntent == null) {
            Intent intent = new Intent(context, NetworkRouter.NetworkRoutingService.class);
            intent.putExtra("com.uscc.ecid.service", 5);
            shutdownIntent = AlarmHandler.makePending(context,
                Uri.parse("pinkypie://com.uscc.ecid/hipri.1"), intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmHandler.scheduleIntent(context, shutdownIntent, 10000L);
        }
    }

    // Asks for the cellular network if the app holds a permission allowing it
    private static void requestCellular(Context context, ConnectivityManager netMgr) {
        // Either permission is enough; with neither, only a warning is logged and no cellular
        // network is requested.
        if (!PermissionUtils.isPermissionGranted(context, "android.permission.CHANGE_NETWORK_STATE") &&
            !PermissionUtils.isPermissionGranted(context, "android.permission.WRITE_SETTINGS")) {
            warnIf(TRACING, "hs/hipri", "Can't request HiPri -- Don't have CHANGE_NETWORK_STATE or WRITE_SETTINGS permission.");
        }
        else {
            logInfoIf(TRACING, "hs/hipri", "Enable cellular network using Network interface");
            CellularRequester.start(context);
        }
    }

    // Resets applied or unnecessary requests to ROUTING_NEEDED so we can re-apply routes later
    private static void resetRequests(LinkedList changes) {
        // Resets only applied and unnecessary requests, leaving deferred and needed ones as they
        // are; no notifyAll is issued.
        for (Iterator it = requests.iterator(); it.hasNext();)
        {
            final Request req =
                (Request)((WeakReference)it.next()).get();
            if (req != null)
                synchronized(req)
                {
                    // Look at current state and decide what to do
                    // based on this.
                    switch(req.routingState) {
                    case ROUTING_UNNECESSARY:
                    case ROUTING_APPLIED:
                        req.setRoutingState(changes, ROUTING_NEEDED);
                    }
                }
        }
    }

    /**
     * Returns the first validated cellular network with internet
     * capability, or null if there is none.
     */
    public static Network findCellularInternetNetwork(ConnectivityManager netMgr) {
        // Returns the first match in getAllNetworks order, so with two validated cellular networks
        // the earlier one is used.
        for (Network cellularNetwork : netMgr.getAllNetworks()) {
            if (HipriManager.validatedCellularInternet(netMgr, cellularNetwork)) {
                return cellularNetwork;
            }
        }
        return null;
    }

    private static void shutdownHipri(Context context, ConnectivityManager netMgr) {
        // Does nothing when HIPRI is not running, so repeated shutdowns are harmless.
        if (hipriRunning) {
            logInfoIf(TRACING, "hs/hipri", "Shutting down HIPRI");
            cancelShutdownAlarm(context);
            // Both the grace-period alarm and the route alarm are cancelled so neither fires after
            // shutdown.
            AlarmHandler.cancelAlarm(context, getRouteIntent(context));
            if (Constants.HIPRI_FEATURE_STOP)
            {
                logInfoIf(TRACING, "hs/hipri","Hipri Running " + hipriRunning+". Network callback registered "+CellularRequester.isRegistered());
                if(hipriRunning) {
                    logInfoIf(TRACING, "hs/hipri", "Unregister the callback");
                    // Unbinding the process before stopping the cellular request returns traffic
                    // to the default network.
                    netMgr.bindProcessToNetwork(null);
                    CellularRequester.stop(context);
                }
            }
            // Closing connections here and clearing the flag last lets a later update request the
            // cellular network again from scratch.
            FetchUtils.closeConnections();
            hipriRunning = false;
        }
    }

    private static void cancelShutdownAlarm(Context context) {
        if (shutdownIntent != null) {
            AlarmHandler.cancelIntent(context, shutdownIntent);
            shutdownIntent = null;
        }
    }

    /**
     * Writes one line per network showing transports, validation, internet capability, and whether
     * it is the active or process-bound network.
     */
    public static void logNetworkInfo(ConnectivityManager connectivityManager) {
        final Network activeNetwork = connectivityManager.getActiveNetwork();
        final Network selectedNetwork = connectivityManager.getBoundNetworkForProcess();
        for (Network networkId : connectivityManager.getAllNetworks()) {
            final boolean isActive = activeNetwork != null && activeNetwork.equals(networkId);
            final boolean isSelected = selectedNetwork != null && selectedNetwork.equals(networkId);
            final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(networkId);
            if (networkCapabilities == null) {
                warnIf(TRACING, "hs/hipri", networkId + ": has null NetworkCapabilities");
            }
            else {
                final boolean hasCellularTransport = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                final boolean hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                final boolean hasBluetooth = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);
                final boolean hasVpn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                final boolean hasEthernet = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                final boolean hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                final boolean isCapabilityValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                final String otherTransport = (hasBluetooth  ? "bluetooth " : "") +
                                              (hasVpn        ? "vpn"       : "") +
                                              (hasEthernet   ? "ethernet"  : "");
                // Example: with Wi-Fi active and cellular bound, Wi-Fi logs "active _SELECTED_"
                // and cellular logs "bound _SELECTED_".
                final String flags = (isActive ? "active " : "") + (isSelected ? "bound " : "") +
                                     (isSelected || (isActive && !isSelected) ? "_SELECTED_" : "");
                logInfoIf(TRACING, "hs/hipri", networkId + ": " +
                        "Transport: " + (hasWifi ? "WIFI " : "") + (hasCellularTransport ? "CELLULAR " : "") +
                                        otherTransport +
                          "-- Capabilites: " + (isCapabilityValidated ? "VALIDATED " : "") + (hasInternet ? "INTERNET " : "") +
                                               (flags.length() == 0 ? "" : flags)
                );
            }
        }
    }

    private static boolean isCapabilitiesMissing(Network networkId, NetworkCapabilities networkCapabilities) {
        if (networkCapabilities == null) {
            warnIf(TRACING, "hs/hipri", "Network Capabilities not provided for Network object : " + networkId);
            return true;
        }
        return false;
    }

    public static boolean validatedCellularInternet(ConnectivityManager netMgr, Network networkId) {
        final NetworkCapabilities origCaps = netMgr.getNetworkCapabilities(networkId);
        if (isCapabilitiesMissing(networkId, origCaps)) {
            return false;
        }

        // All three checks must hold: cellular transport, internet capability, and validation by
        // the platform.
        return origCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
               origCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
               origCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Returns the available requested NetworkInfo.  The following scenarios are possible:
     *   - <requested-type> is TYPE_MOBILE_HIPRI: the legacy NetworkInfo for that type
     *   - <requested-type> is TYPE_MOBILE: get CELLULAR + INTERNET network and NetworkInfo
     *   - <requested-type> is TYPE_WIFI = get INTERNET network of that type and NetworkInfo.
     * Returns <null> if no matching network is found.
     */
    public static NetworkInfo getNetworkInfo(ConnectivityManager netMgr, int type) {
        // The HIPRI type is looked up directly by its legacy type; every other type is matched by
        // scanning networks.
        if (type == ConnectivityManager.TYPE_MOBILE_HIPRI) {
            return netMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
        }

        for (Network networkId : netMgr.getAllNetworks()) {
            if (networkId == null) {
                warnIf(TRACING, "hs/hipri", "Network object in list is null. Skip it.");
                continue;
            }

            final NetworkInfo info = netMgr.getNetworkInfo(networkId);
            if (info == null) {
                warnIf(TRACING, "hs/hipri", "Network Info for Network ID " + networkId + " is not provided. Skip it.");
                continue;
            }

            if (info.getType() == type) {
                NetworkCapabilities networkCapabilities = null;

                // Any Throwable from the capability lookup is logged and that network is skipped
                // instead of failing the search.
                try {
                    networkCapabilities = netMgr.getNetworkCapabilities(networkId);
                }
                catch (Throwable e) {
                   warnIfThrowable(TRACING, "hs/hipri", "getNetworkCapabilities exception: " + e, e);
                }

                if (networkCapabilities == null || isCapabilitiesMissing(networkId, networkCapabilities)) {
                    continue;
                }

                // Only TYPE_MOBILE and TYPE_WIFI can match here, so any other type falls through
                // to the null return.
                if (type == ConnectivityManager.TYPE_MOBILE) {
                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return info;
                    }
                } else if (type == ConnectivityManager.TYPE_WIFI) {
                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        return info;
                    }
                }
            }
        }

        logInfoIf(TRACING, "hs/hipri", "Network info not found for network type " + type);
        return null;
    }

    private static boolean isMobileConnected(ConnectivityManager netMgr) {
        NetworkInfo info = netMgr.getActiveNetworkInfo();
        // True only when the active network is TYPE_MOBILE and in the CONNECTED state.
        return (info != null) &&
               info.getType() == ConnectivityManager.TYPE_MOBILE &&
               info.getState() == NetworkInfo.State.CONNECTED;
    }

    private static boolean isInfoConnected(NetworkInfo info) {
        if (info != null)
            return info.isConnected();
        return false;
    }

    private static boolean isNonCellularActive(ConnectivityManager netMgr) {
        NetworkInfo activeNetworkInfo = netMgr.getActiveNetworkInfo();
        // True for any active network whose legacy type is not TYPE_MOBILE, such as Wi-Fi or
        // Ethernet.
        return activeNetworkInfo != null &&
            activeNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE;
    }

    public static String networkString(ConnectivityManager netMgr, Network network) {
        final NetworkCapabilities networkCapabilities = netMgr.getNetworkCapabilities(network);
        if (networkCapabilities == null) {
            return "No NetworkCapabilities";
        }

        final Network activeNetwork = netMgr.getActiveNetwork();
        final boolean isNetworkActive = activeNetwork != null && activeNetwork.equals(network);
        final boolean useCellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        final boolean useWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        final boolean isCapabilityInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        final boolean isCapabilityValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        final String active = (isNetworkActive ? "active " : "");

        final String capabilities = describeCapabilities(networkCapabilities);
        final String transports   = describeTransports(networkCapabilities);

        // Example: a validated cellular internet network gives "Transport: CELLULAR:--
        // Capabilites: INTERNET:VALIDATED:" plus "active " when it is the active network.
        return "Transport: " + transports + "-- Capabilites: " + capabilities + (active.length()==0 ? "" : active);
    }

    static String describeCapabilities(NetworkCapabilities networkCapabilities) {
        final int numCapabilities = CAPABILITY_NAMES.length;
        String retval = "";
        // Each capability present adds its name and a colon, so INTERNET plus VALIDATED yields
        // "INTERNET:VALIDATED:".
        for (int i = 0; i < numCapabilities; i++) {
            if (networkCapabilities.hasCapability(i)) {
                retval += CAPABILITY_NAMES[i] + ":";
            }
        }
        return retval;
    }

    static String describeTransports(NetworkCapabilities networkCapabilities) {
        final int numTransports = TRANSPORT_NAMES.length;
        // A null capabilities object yields an empty string rather than an exception.
        if (networkCapabilities == null) {
            return "";
        }
        String retval = "";
        for (int i = 0; i < numTransports; i++) {
            if (networkCapabilities.hasTransport(i)) {
                retval += TRANSPORT_NAMES[i] + ":";
            }
        }
        return retval;
    }

}

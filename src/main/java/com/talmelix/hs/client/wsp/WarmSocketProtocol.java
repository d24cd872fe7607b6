/*
 * An Android service that keeps a UDP socket bound to a cellular network and sends pings to a
 * configured server on an alarm schedule. onCreate starts watching Wi-Fi and loads settings from
 * shared preferences. When a session is enabled, it drives a three-state machine: requesting a
 * cellular network moves it from inactive to disconnected. A validated network then arrives
 * through callbacks posted to handler, which create the bound socket and enter the connected
 * state; that starts the packet thread and sends an initial ping. Losing the network returns to
 * disconnected, and onDestroy goes to inactive. The constructor asks to stop the service at once,
 * and onStartCommand only logs, so onDestroy then releases stopLatch.
 */
package com.talmelix.hs.client.wsp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;

import com.talmelix.hs.client.backend.NotifyForeground;
import com.talmelix.hs.client.backend.ShellService;
import com.talmelix.hs.client.core.AlarmHandler;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.network.HipriManager;
import com.talmelix.hs.client.utils.PhoneUtils;
import com.talmelix.hs.client.utils.StringUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.PermissionUtils;
import app.util.TraceLog;

/**
 * Implementation of WSP
 */
public final class WarmSocketProtocol extends Service implements NotifyForeground.ForegroundController
{
    /**
     * Counted down only in onDestroy, and only when the constructor has set notEnabled, so
     * anything awaiting it is released once that shutdown runs.
     */
    public static final CountDownLatch stopLatch = new CountDownLatch(1);

    /**
     * Indexed by the state field for logging, so the order must match STATE_INACTIVE,
     * STATE_DISCONNECTED and STATE_CONNECTED (0, 1, 2).
     */
    private static final String[] stateNames = new String[] {
        "STATE_INACTIVE",
        "STATE_DISCONNECTED",
        "STATE_CONNECTED",
    };

    /**
     * When this is true, or when retryIntent is non-null, loadPreferences returns before reading
     * anything and the session stays disabled.
     */
    private static boolean startupBlocked = false;

    private static PendingIntent retryIntent = null;

    /**
     * Set by the constructor; onDestroy uses it to decide whether to count down stopLatch.
     */
    private static boolean notEnabled = false;

    /**
     * Both tokens are exactly 16 bytes once loadToken accepts them; leaseToken is passed to
     * Tuple.format for every outgoing message.
     */
    private byte[] leaseToken;
    private byte[] txToken;
    private InetSocketAddress serverAddress;
    private String alarmContactUrl;
    private String throttleScript;
    private String throttleResultScript;

    /**
     * All interval and limit fields below are written together under the lock at the end of
     * loadPreferences. Explicit keepalive and retry values are at least 1000.
     */
    private long keepaliveInterval;
    private long retryInterval;
    private long throttledPingInterval;
    private long restartDelay;
    private int maxOutstandingPings;
    private boolean connectOrigin;
    private boolean roamingGuard;

    /**
     * Eight-byte buffer handed to Tuple.createHeaderIE together with each message type.
     */
    private final byte[] messageHeader = new byte[8];
    private byte[] accountId;

    /**
     * Lets cancelAlarm skip the AlarmHandler call when nothing is pending. scheduleAlarm sets it
     * and cancelAlarm clears it.
     */
    private boolean alarmScheduled;

    /**
     * Set when a cellular callback first sees a validated network and cleared in onLost. It stops
     * repeated callbacks from recreating the socket, and isCellularUsable reports it.
     */
    private boolean cellularAvailable;

    /**
     * Marks the service as not enabled and asks the system to stop it straight away. onDestroy
     * later sees notEnabled and counts down stopLatch.
     */
    public WarmSocketProtocol() {
        TraceLog.recordError("hs/wsp", "WSP is not enabled and should not be started. Shutting down.");
        notEnabled = true;
        stopSelf();
    }

    @Override
    public void onCreate()
    {
        // Permit all operations on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Needed because sendMessage connects and sends on the UDP socket, and loadPreferences
        // resolves the host, from the main thread or from work posted to handler. A default policy
        // can reject that network I/O.
        StrictMode.setThreadPolicy(policy);

        super.onCreate();
        TraceLog.info("hs/wsp", "onCreate");

        // Wi-Fi watching starts before preferences are read, so it runs even when the session
        // stays disabled.
        wifiCallback = new WifiCallback(this);
        wifiCallback.startWatching();
        loadPreferences();
        applyState();
    }

    /**
     * With a session enabled from INACTIVE, enterConnectedState only requests a cellular network
     * and reaches DISCONNECTED. The actual connection comes later from CellularCallback.
     */
    private void applyState()
    {
        if (sessionEnabled)
        {
            enterConnectedState();
        }
        else
        {
            enterInactiveState();
        }
    }

    /**
     * Holds one of the three STATE_ values below. It is also the index into stateNames.
     */
    private int state = STATE_INACTIVE;
    private static final int STATE_INACTIVE = 0;
    private static final int STATE_DISCONNECTED = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * Needs two calls to connect from scratch. Example: onCreate calls it in INACTIVE, which
     * registers the cellular request and moves to DISCONNECTED. Then onAvailable with a validated
     * network creates the socket and calls it again, which starts the thread and moves to
     * CONNECTED. A call in CONNECTED does nothing.
     */
    private synchronized void enterConnectedState()
    {
        TraceLog.info("hs/wsp", "Going to STATE_CONNECTED  from " + stateNames[state]);

        switch (state)
        {
            case STATE_INACTIVE:
                requestCellularNetwork();
                state = STATE_DISCONNECTED;
                break;

            case STATE_DISCONNECTED:
                // When roaming is guarded or no network is available, the state stays DISCONNECTED
                // and no thread starts.
                if (isCellularUsable())
                {
                    startThread();
                    state = STATE_CONNECTED;
                }
                break;
            case STATE_CONNECTED:
                break;
        }
    }

    /**
     * Either permission is enough. Without both, no request is registered, so no cellular
     * callbacks arrive and the state stays DISCONNECTED.
     */
    private void requestCellularNetwork()
    {
        if (PermissionUtils.isPermissionGranted(this, "android.permission.CHANGE_NETWORK_STATE") ||
            PermissionUtils.isPermissionGranted(this, "android.permission.WRITE_SETTINGS"))
        {
            cellularWatcher.startWatching();
        }
        else
        {
            TraceLog.warn("hs/wsp", "Can't request Networks " +
                "-- Don't have CHANGE_NETWORK_STATE or WRITE_SETTINGS permission.");
        }
    }

    /**
     * Keeps the cellular request registered so that a later onAvailable can reconnect. From
     * INACTIVE it registers that request, just as enterConnectedState does.
     */
    private synchronized void enterDisconnectedState()
    {
        TraceLog.info("hs/wsp", "Going to STATE_DISCONNECTED  from " + stateNames[state]);

        switch (state)
        {
            case STATE_INACTIVE:
                requestCellularNetwork();
                state = STATE_DISCONNECTED;
                break;

            // Falls through, so the cleanup runs a second time. That pass finds alarmScheduled and
            // running already false and only logs.
            case STATE_CONNECTED:
                cancelAlarm();
                stopThread();
                state = STATE_DISCONNECTED;
                // fall through.

            case STATE_DISCONNECTED:
                cancelAlarm();
                stopThread();
                break;
        }
    }

    /**
     * Not synchronized as a whole: sendMessage takes the lock itself, and the lock is held here
     * only while the watch and the thread are stopped.
     */
    private void enterInactiveState()
    {
        TraceLog.info("hs/wsp", "Going to STATE_INACTIVE from " + stateNames[state]);

        switch (state)
        {
            case STATE_CONNECTED:
                if (socket != null && socket.isConnected())
                {
                    // A type-8 message is sent only while the socket is connected, before the
                    // socket is closed below.
                    sendMessage((byte) 8);
                }
                // fall through.

            case STATE_DISCONNECTED:
                cancelAlarm();
                synchronized (this)
                {
                    // Unregistering the cellular request means no callback can move the state
                    // again until requestCellularNetwork runs.
                    stopCellularWatch();
                    stopThread();
                }
                state = STATE_INACTIVE;
                break;

            case STATE_INACTIVE:
                break;
        }
    }

    private boolean isCellularUsable()
    {
        if (roamingGuard && PhoneUtils.isNetworkRoaming(this))
        {
            TraceLog.info("hs/wsp", "Roaming -- avoiding mobile network use");
            return false;
        }
        return cellularAvailable;
    }

    private void stopCellularWatch()
    {
        TraceLog.info("hs/wsp", "Ignore cellular availability");
        cellularWatcher.stopWatching();
    }

    /**
     * Removes every '-' and decodes what remains as hex, which must give exactly 16 bytes.
     * Example: 32 hex digits split by four dashes become 32 characters, then 16 bytes. Any other
     * length, or a RuntimeException from decoding, yields null. Callers must pass a non-null
     * value.
     */
    private static byte[] parseAccount(String value)
    {
        byte[] ret;
        int valueLen = value.length();
        StringBuilder hex = new StringBuilder(valueLen);
        for (int i = 0; i < valueLen; ++i)
        {
            char ch = value.charAt(i);
            if (ch != '-')
            {
                hex.append(ch);
            }
        }
        try
        {
            ret = StringUtils.fromHex(hex.toString());
            if (ret.length != 16)
            {
                TraceLog.recordError("hs/wsp", "Invalid length for: " + value);
                ret = null;
            }
        }
        catch (RuntimeException ex)
        {
            TraceLog.recordException("hs/wsp", "Error processing account: " + value, ex);
            ret = null;
        }
        return ret;
    }

    /**
     * Returns null when the key is missing, when the hex fails to decode or when the length is not
     * 16. Unlike parseAccount, it does not strip dashes first.
     */
    private static byte[] loadToken(SharedPreferences pp, String which)
    {
        String rc = pp.getString(which, null);
        if (rc == null)
        {
            TraceLog.recordError("hs/wsp", "Missing value for " + which);
            return null;
        }
        byte[] ret;
        try
        {
            ret = StringUtils.fromHex(rc);
            int len = ret.length;
            if (len != 16)
            {
                TraceLog.recordError("hs/wsp", "Invalid length for " + which + ": " + rc);
                ret = null;
            }
        }
        catch (RuntimeException ex)
        {
            TraceLog.recordError("hs/wsp", "Error processing token " + which + ": " + rc);
            ret = null;
        }
        return ret;
    }

    /**
     * Validates every setting into locals first. Any failure returns early, leaving sessionEnabled
     * false and the fields unchanged. Only a fully valid set is committed under the lock and
     * enables the session.
     */
    private void loadPreferences()
    {
        // Reset first so that every early return below leaves the session disabled.
        sessionEnabled = false;

        if (startupBlocked || retryIntent != null)
        {
            return;
        }

        // Mode 0 is Context.MODE_PRIVATE. All settings are stored as strings and parsed here.
        SharedPreferences pp = getSharedPreferences("pp.prefs", 0);
        String enabled = pp.getString("wsp-enabled", "false");
        String volteRegistered = pp.getString("wsp-volte-active", "false");
        // A registered VoLTE flag disables the session even when wsp-enabled is "true".
        if ("true".equals(volteRegistered))
        {
            TraceLog.info("hs/wsp", "VoLTE registered: Don't enable WSP");
            return;
        }

        // Only the exact string "true" enables the session; any other value leaves it disabled
        // with nothing logged.
        if ("true".equals(enabled))
        {
            // Get the account ID.
            String value = pp.getString("wsp-account", null);
            if (value == null)
            {
                TraceLog.recordError("hs/wsp", "Missing account");
                return;
            }
            byte[] account = parseAccount(value);
            if (account == null)
            {
                return;
            }
            // Get the tokens.
            byte[] lease = loadToken(pp, "wsp-lease-token");
            byte[] tx    = loadToken(pp, "wsp-tx-token");
            if (lease == null || tx == null)
            {
                return;
            }
            // Get the address.
            String addrValue = pp.getString("wsp-host", null);
            if (addrValue == null)
            {
                TraceLog.recordError("hs/wsp", "Missing host");
                return;
            }
            String portValue = pp.getString("wsp-port", null);
            int port;
            if (portValue == null)
            {
                // No range check is made on the port here. The InetSocketAddress constructor
                // throws for ports outside 0 to 65535, and the Throwable catch below turns that
                // into a return.
                port = Constants.DEFAULT_WSP_PORT;
            }
            else
            {
                try
                {
                    port = Integer.parseInt(portValue);
                }
                catch (NumberFormatException ex)
                {
                    TraceLog.recordException("hs/wsp", "Invalid WSP port: " + portValue, ex);
                    return;
                }
            }
            InetSocketAddress address;
            try
            {
                // This constructor tries to resolve the host at once, which is network I/O on the
                // calling thread. An unresolved result disables the session.
                address = new InetSocketAddress(addrValue, port);
                if (address.isUnresolved())
                {
                    TraceLog.recordError("hs/wsp", "Can't resolve WSP host: " + addrValue);
                    return;
                }
            }
            catch (Throwable ex)
            {
                TraceLog.recordException("hs/wsp", "Exception resolving WSP address: " + ex, ex);
                return;
            }

            // Get the keepalive interval
            value = pp.getString("wsp-keepalive-interval", null);
            long keepalive;
            if (value == null)
            {
                // The default skips the 1000 minimum, which is checked only for explicit values.
                keepalive = Constants.DEFAULT_WSP_KEEPALIVE_INTERVAL;
            }
            else
            {
                try
                {
                    // Parsed as an int and then widened, so any value beyond the int range fails
                    // with NumberFormatException.
                    keepalive = Integer.parseInt(value);
                }
                catch (NumberFormatException ex)
                {
                    TraceLog.recordException("hs/wsp", "Invalid keepalive interval: " + value, ex);
                    return;
                }
                if (keepalive < 1000)
                {
                    TraceLog.recordError("hs/wsp", "Keepalive interval too small: " + keepalive);
                    return;
                }
            }

            // Get the retry interval
            value = pp.getString("wsp-retry-interval", null);
            long retry;
            if (value == null)
            {
                retry = Constants.DEFAULT_WSP_RETRY_INTERVAL;
            }
            else
            {
                try
                {
                    retry = Integer.parseInt(value);
                }
                catch (NumberFormatException ex)
                {
                    TraceLog.recordException("hs/wsp", "Invalid retry interval: " + value, ex);
                    return;
                }
                if (retry < 1000)
                {
                    TraceLog.recordError("hs/wsp", "Retry interval too small: " + retry);
                    return;
                }
            }

            // Outstanding-throttle:
            value = pp.getString("wsp-throttle-outstanding-pings", null);

            // No lower bound is applied. With 0, the first scheduleNext(1) call already takes the
            // throttled path.
            int throttlePings;
            if (value == null)
            {
                throttlePings = Constants.DEFAULT_WSP_THROTTLE_OUTSTANDING_PINGS;
            }
            else
            {
                try
                {
                    throttlePings = Integer.parseInt(value);
                }
                catch (NumberFormatException ex)
                {
                    TraceLog.recordException("hs/wsp", "Invalid outstanding throttle: " + value, ex);
                    return;
                }
            }

            // throttle-interval:
            value = pp.getString("wsp-throttle-ping-interval", null);

            long throttleInterval;
            if (value ==  null)
            {
                throttleInterval = Constants.DEFAULT_WSP_THROTTLED_PING_INTERVAL;
                // A zero default means "use the keepalive interval". An explicit value is used as
                // it is, and one shorter than keepalive only draws a warning.
                if (throttleInterval == 0)
                {
                    throttleInterval = keepalive;
                }
            }
            else
            {
                try
                {
                    throttleInterval = Long.parseLong(value);
                }
                catch (NumberFormatException ex)
                {
                    TraceLog.recordException("hs/wsp", "Invalid throttle ping interval: " + value, ex);
                    return;
                }
                if (throttleInterval < keepalive)
                {
                    TraceLog.warn("hs/wsp", "Throttled ping interval is shorter than keepalive!");
                }
            }

            // With the empty default, runThrottleScript does nothing.
            String alertUrl = pp.getString("wsp-alarm-contact-url", "");
            // Both script locations default to content URIs and are passed on unchanged to
            // ShellService.
            String throttleScript = pp.getString("wsp-throttle-no-resp-js",
                "content://com.avng.ecid.provider/a/wsp-throttle-no-resp.js");
            String throttleScriptResult = pp.getString("wsp-throttle-no-resp-result_js",
                "content://com.avng.ecid.provider/a/wsp-throttle-no-resp-result.js");

            // Restart-delay
            value = pp.getString("wsp-restart-delay", null);
            long delay;
            if (value == null)
            {
                delay = Constants.DEFAULT_WSP_RESTART_INTERVAL;
            }
            else
            {
                try
                {
                    delay = Long.parseLong(value);
                }
                catch (NumberFormatException ex)
                {
                    TraceLog.recordException("hs/wsp", "Invalid restart delay: " + value, ex);
                    return;
                }
            }
            // Any origin other than "connect" leaves connectOrigin false, so startThread keeps the
            // outstanding-ping count across reconnects.
            boolean connOrigin = pp.getString("wsp-throttle-origin", "connect").equals("connect");
            boolean roamGuard = pp.getString("wsp-roaming-guard", "false").equals("true");

            // Committed in one block under the lock, so the synchronized sendMessage and
            // scheduleNext never see half-updated settings.
            synchronized(this)
            {
                this.accountId = account;
                this.leaseToken = lease;
                this.txToken = tx;
                this.serverAddress = address;
                this.keepaliveInterval = keepalive;
                this.retryInterval = retry;
                this.maxOutstandingPings = throttlePings;
                this.throttledPingInterval = throttleInterval;
                this.throttleScript = throttleScript;
                this.throttleResultScript = throttleScriptResult;
                this.alarmContactUrl = alertUrl;
                this.restartDelay = delay;
                this.connectOrigin = connOrigin;
                this.roamingGuard = roamGuard;
            }

            TraceLog.info("hs/wsp", "Enabling session");
            sessionEnabled = true;
        }
    }

    /**
     * Created lazily and reused, so cancelAlarm cancels the same PendingIntent that scheduleAlarm
     * registered. onDestroy cancels it and clears it.
     */
    private PendingIntent alarmIntent;

    private synchronized void cancelAlarm()
    {
        if (alarmScheduled)
        {
            AlarmHandler.cancelAlarm(this, getAlarmIntent());
            alarmScheduled = false;
        }
    }

    /**
     * The extra value 1 marks this as the alarm start, unlike the 2 that requestServiceStart puts
     * on the same extra.
     */
    private PendingIntent getAlarmIntent()
    {
        if (alarmIntent == null) {
            Intent intent = new Intent(this, WarmSocketProtocol.class);
            intent.putExtra("com.uscc.ecid.service", 1);
            alarmIntent = AlarmHandler.makePending(this,
                Uri.parse("pinkypie://com.uscc.ecid/wsp.0"),
                intent, PendingIntent.FLAG_IMMUTABLE);
        }
        return alarmIntent;
    }

    /**
     * Does nothing when the alarm contact URL is empty. Otherwise it runs the throttle script,
     * passing the URL and the result-script location as arguments.
     */
    private void runThrottleScript()
    {
        if (alarmContactUrl.length() != 0) {
            TraceLog.info("hs/wsp", "WspAlarm condition met, run script: " + throttleScript +
                " using URL: mAlarmContactUrl.  Run " + throttleResultScript + " when results received ");
            ShellService.runInternalScript(throttleScript,
                new String[]{alarmContactUrl, throttleResultScript});
        }
    }

    /**
     * Type 0 uses the keepalive interval. Type 1 counts one more outstanding ping and compares the
     * count from before the increment with the limit. Example with a limit of 3: the counts 0, 1
     * and 2 use retryInterval; the fourth call sees 3, runs the throttle script and uses
     * throttledPingInterval, as does every later call. Within this class, only startThread resets
     * the count, and only when connectOrigin is true. Any other type throws.
     */
    synchronized void scheduleNext(int type)
    {
        long interval;
        switch(type)
        {
            case 0:
                interval = keepaliveInterval;
                break;

            case 1:
                if (outstandingPings.getAndIncrement() >= maxOutstandingPings)
                {
                    runThrottleScript();
                    interval = throttledPingInterval;
                }
                else
                {
                    interval = retryInterval;
                }
                break;

            default:
                throw new RuntimeException();
         }
         scheduleAlarm(interval);
    }

    /**
     * Cancels any pending alarm first so that at most one alarm is outstanding.
     */
    private void scheduleAlarm(long interval)
    {
        cancelAlarm();
        AlarmHandler.scheduleIntent(this, getAlarmIntent(), interval);
        alarmScheduled = true;
    }

    /**
     * Sets DISCONNECTED without stopping the thread or the alarm, then starts the service again
     * with extra 2. onStartCommand only logs that intent.
     */
    private void requestServiceStart()
    {
        state = STATE_DISCONNECTED;

        Intent intent = new Intent(this, WarmSocketProtocol.class);
        intent.putExtra("com.uscc.ecid.service", 2);
        PhoneUtils.wakeupIntent(intent);
        NotifyForeground.startService(this, intent);
    }

    /**
     * Routes the ping through scheduleNext(1), so the initial ping counts as outstanding and is
     * followed by a retry or throttled alarm.
     */
    synchronized void sendInitialPing()
    {
        sendPing();
        scheduleNext(1);
    }

    private void sendPing()
    {
        sendMessage((byte) 5);
    }

    /**
     * Sends the specified message to the WSP server.
     * @param type the wsp message type
     */
    private synchronized void sendMessage(byte type)
    {
        TraceLog.info("hs/wsp", "Sending message " + Tuple.messageFromHeader(type));

        try
        {
            // Connects lazily. A failed connect is only logged and the send is still attempted.
            // With a null socket, no connect happens; socket.send below then throws, and the catch
            // requests a service start.
            if (socket != null && !socket.isConnected())
            {
                try
                {
                    logSocketState("connect...");
                    socket.connect(serverAddress);
                    logSocketState("..connect");
                }
                catch (SocketException ex)
                {
                    TraceLog.recordException("hs/wsp", "Exception connecting warm socket: " + ex, ex);
                }
            }
        }
        catch (Throwable ex)
        {
            TraceLog.recordException("hs/wsp", "Failure accessing warm socket: " + ex, ex);
        }


        // Every message carries the account element and a header element for the type, formatted
        // with leaseToken.
        Tuple[] tuples = new Tuple[] {Tuple.createCasAccountIE(accountId), Tuple.createHeaderIE(type, messageHeader)};
        try
        {
            byte[] message = Tuple.format(tuples, leaseToken);
            DatagramPacket udp = new DatagramPacket(message, 0, message.length);
            socket.send(udp);
            logSocketState("sent");
        }
        catch (Throwable ex)
        {
            String em = ex.toString();
            // EPERM is treated as transient: the next attempt is scheduled on the counted retry
            // path. Any other failure, including the null-socket case, goes to
            // requestServiceStart.
            if (em != null && em.contains("EPERM"))
            {
                TraceLog.recordError("hs/wsp", "EPERM error sending packet: " + em);
                scheduleNext(1);
            }
            else
            {
                TraceLog.recordError("hs/wsp", "Exception sending packet: " + ex + "\n" +
                    Tuple.prettyPrint(tuples));
                requestServiceStart();
            }
        }
    }

    /**
     * Incremented by scheduleNext(1) and reset in startThread when connectOrigin is true.
     */
    final AtomicInteger outstandingPings = new AtomicInteger();

    /**
     * Closed while startThread runs and reopened at its end, so any caller blocking on it waits
     * until the thread start and the initial ping are finished.
     */
    ConditionVariable threadGate = new ConditionVariable();

    boolean foreground;

    /**
     * A null reason becomes a default label. When the socket is null, the reason is ignored and a
     * fixed line is logged.
     */
    void logSocketState(String reason)
    {
        if (reason == null) reason = "Socket truth";

        if (socket != null)
        {
            String addrs = " Local:" + socket.getLocalAddress() + ":" + socket.getLocalPort() +
                " Remote:" + socket.getInetAddress() + ":" + socket.getPort();

            TraceLog.info("hs/wsp", reason + ": " +
                (socket.isConnected() ? "isConnected " : " ") +
                (socket.isClosed() ? "isClosed " : " ") +
                (socket.isBound()  ? "isBound " : " ")  +
                addrs);
        }

        else
        {
            TraceLog.info("hs/wsp", "Socket truth: null");
        }
    }

    /**
     * Relies on the socket from createSocket. If that is null, running is cleared and nothing
     * starts, even though the caller still sets CONNECTED. A connected socket gets the thread
     * first and then the ping. Otherwise the ping goes first, because sendMessage performs the
     * connect, and the thread starts only if that connect succeeded.
     */
    private void startThread()
    {
        TraceLog.info("hs/wsp", "Starting WSP thread");

        if (socket == null)
        {
            TraceLog.recordError("hs/wsp", "No socket applied");
            running = false;
            return;
        }

        if (connectOrigin) outstandingPings.set(0);
        Thread thread = new PacketThread(this);
        running = true;
        threadGate.close();
        try
        {
            if (socket.isConnected())
            {
                thread.start();
                sendInitialPing();
            }
            else
            {
                sendInitialPing();
                if (socket.isConnected())
                {
                    thread.start();
                }
                else
                {
                    TraceLog.warn("hs/wsp", "Warm Socket failed to connect");
                }
            }
        }
        catch (Throwable ex)
        {
            TraceLog.recordException("hs/wsp", "Warm socket receiver thread spawn error: " + ex, ex);
        }

        // Reopened even after an exception so that waiters on threadGate are not left blocked.
        threadGate.open();
    }

    /**
     * Stops by clearing running and closing the socket. The closed socket stays in the field until
     * a cellular callback replaces it through createSocket.
     */
    private void stopThread()
    {
        TraceLog.info("hs/wsp", "Stopping WSP thread");
        if (running)
        {
            running = false;
            if (socket != null)
            {
                socket.close();
            }
        }
    }

    private boolean sessionEnabled;

    DatagramSocket socket;
    /**
     * Volatile so that the running flag written here is seen by other threads.
     */
    volatile boolean running;

    private static final String[] messageNames = new String[] {
        "nothing",
        "SVC_SEND_PING",
        "SVC_PARAMETERS_CHANGED",
        "SVC_NETWORK_CHANGE",
        "SVC_SYSTEM_SHUTDOWN",
        "SVC_RESTART",
        "SVC_PARAMETERS_CHANGED_DEBOUNCE",
        "SVC_ROUTE_CHANGED",
        "SVC_FORCE_STOP"
    };

    @Override
    public void setForegroundState(boolean useForeground)
    {
        foreground = useForeground;
    }

    @Override
    public boolean isForeground()
    {
        return foreground;
    }

    /**
     * Every start intent, including the alarm (extra 1) and the restart (extra 2), is only logged.
     * START_NOT_STICKY keeps the system from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        TraceLog.recordError("hs/wsp", "WSP is not enabled. Not handling onStartCommand().");
        return START_NOT_STICKY;
    }

    /**
     * enterInactiveState runs before alarmIntent is cleared, because its cancelAlarm calls
     * getAlarmIntent, which would build a new PendingIntent if the field were already null.
     */
    @Override
    public void onDestroy()
    {
        TraceLog.info("hs/wsp", "onDestroy");
        if (wifiCallback != null)
        {
            wifiCallback.stopWatching();
        }
        enterInactiveState();
        if (alarmIntent != null)
        {
            alarmIntent.cancel();
            alarmIntent = null;
        }

        if(notEnabled)
        {
            stopLatch.countDown();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i)
    {
        return null;
    }

    /**
     * Requests an internet-capable cellular network. Because ConnectivityManager calls back on its
     * own thread, the callbacks that change state post their work to handler, where it runs one
     * step at a time.
     */
    private final class CellularCallback extends ConnectivityManager.NetworkCallback
    {

        /**
         * The most recent network reported by the callbacks. createSocket binds to it, and onLost
         * clears it.
         */
        Network activeNetwork;
        boolean watching;
        final NetworkRequest cellularRequest;
        CellularCallback()
        {
            cellularRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();
        }

        public void stopWatching()
        {
            if (watching)
            {
                connectivityManager().unregisterNetworkCallback(this);
                watching = false;
            }
            else TraceLog.warn("hs/wsp", "Already ignoring availability");
        }
        public void startWatching()
        {
            if (watching) TraceLog.warn("hs/wsp", "Already watching availability");
            else
            {
                // The request stays active until stopWatching unregisters it, and the system may
                // bring up cellular to satisfy it.
                connectivityManager().requestNetwork(cellularRequest, this);
                watching = true;
            }
        }

        /**
         * Creates a socket on any local port and binds it to activeNetwork so its traffic uses
         * that network rather than the default. If creation or binding fails, including when
         * activeNetwork is null, it returns null, and startThread then refuses to start.
         */
        DatagramSocket createSocket() {
            DatagramSocket datagramSocket;
            try {
                datagramSocket = new DatagramSocket();
                activeNetwork.bindSocket(datagramSocket);
            }
            catch (SocketException ex) {
                TraceLog.recordException("hs/wsp", "Socket creation failed " + ex, ex);
                datagramSocket = null;
            }
            catch (Throwable ex) {
                TraceLog.recordException("hs/wsp", "Bind socket failed " + ex, ex);
                datagramSocket = null;
            }
            return datagramSocket;
        }

        /**
         * Records the network, and acts only on the first validated cellular availability. The
         * socket is created before enterConnectedState so that startThread finds it.
         */
        @Override
        public void onAvailable(final Network network)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TraceLog.info("hs/wsp", "Watch: onAvailable: nw = " +
                            (network != null ? HipriManager.networkString(connectivityManager(), (network)) : "null"));

                    networkSelector.onCellularCandidate(network);
                    activeNetwork = network;

                    if (HipriManager.validatedCellularInternet(connectivityManager(), activeNetwork))
                    {
                        if (!cellularAvailable)
                        {
                            cellularAvailable = true;
                            socket = createSocket();
                            enterConnectedState();
                        }
                    }
                }
            });
        }

        /**
         * Repeats the onAvailable check, so a network that fails validatedCellularInternet at
         * first can still be picked up when its capabilities change later. cellularAvailable stops
         * this frequent callback from recreating the socket.
         */
        @Override
        public void onCapabilitiesChanged(final Network network, NetworkCapabilities networkCapabilities)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TraceLog.info("hs/wsp", "Watch: onCapabilitiesChanged: nw = " +
                            (network != null ? HipriManager.networkString(connectivityManager(), (network)) : "null"));


                    networkSelector.onCellularCandidate(network);
                    activeNetwork = network;

                    if (HipriManager.validatedCellularInternet(connectivityManager(), activeNetwork))
                    {
                        if (!cellularAvailable)
                        {
                            cellularAvailable = true;
                            socket = createSocket();
                            enterConnectedState();
                        }
                    }
                }
            });
        }

        /**
         * Only logs, and runs directly on the callback thread.
         */
        @Override
        public void onLosing(final Network network, int maxMsToLive)
        {
            TraceLog.info("hs/wsp", "Watch: onLosing: time left = " + maxMsToLive +
                    ", nw = " + (network != null ? HipriManager.networkString(connectivityManager(), (network)) : "null"));
        }

        /**
         * Disconnects only if a network had been accepted. The next validated availability creates
         * a fresh socket.
         */
        @Override
        public void onLost(final Network network)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    TraceLog.info("hs/wsp", "Watch: onLost: nw = " +
                            (network != null ? HipriManager.networkString(connectivityManager(), (network)) : "null"));
                    activeNetwork = null;
                    if (cellularAvailable)
                    {
                        cellularAvailable = false;
                        enterDisconnectedState();
                    }
                }
            });
        }
    };

    /**
     * Created when the service is constructed, so posted work runs on the looper of that thread.
     */
    Handler handler = new Handler();

    /**
     * Requests internet-capable Wi-Fi networks. It never changes the state machine directly, only
     * through networkSelector and requestServiceStart. Its callbacks run on the callback thread
     * rather than being posted to handler.
     */
    private class WifiCallback extends ConnectivityManager.NetworkCallback
    {
        boolean watching;

        private final NetworkRequest wifiRequest;
        WifiCallback(Context context)
        {
            wifiRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        }

        public void stopWatching()
        {
            // Failures are logged and swallowed so that onDestroy can still go on to
            // enterInactiveState.
            try
            {
                if (watching)
                {
                    connectivityManager().unregisterNetworkCallback(this);
                    watching = false;
                }
                else TraceLog.warn("hs/wsp", "Already ignoring wifi availability");
            }
            catch (Throwable ex)
            {
                TraceLog.recordException("hs/wsp", "Failure: " + ex, ex);
            }
        }

        public void startWatching()
        {
            // Failures are logged and swallowed so that onCreate still loads preferences and
            // applies the state.
            try
            {
                if (watching) TraceLog.warn("hs/wsp", "Already watching availability");
                else
                {
                    connectivityManager().requestNetwork(wifiRequest, this);
                    watching = true;
                }
            }
            catch (Throwable ex)
            {
                TraceLog.recordException("hs/wsp", "Failure: " + ex, ex);
            }
        }

        @Override
        public void onAvailable(Network network)
        {
            TraceLog.info("hs/wsp", "Wifi: onAvailable: nw = " + network + ": " +
                    (network != null ? HipriManager.networkString(connectivityManager(),(network)) : "null"));

            try
            {
                // Returns true only when this Wi-Fi network has become the default and replaces an
                // earlier candidate.
                if (networkSelector.considerWifi(network))
                {
                    requestServiceStart();
                }
            }
            catch (Throwable ex)
            {
                TraceLog.recordException("hs/wsp", "Failure: " + ex, ex);
            }
        }

        @Override
        public void onCapabilitiesChanged(Network network,
            NetworkCapabilities networkCapabilities)
        {
            TraceLog.info("hs/wsp", "Wifi: onCapabilitiesChanged: nw = " + network + ": " +
                (network != null ? HipriManager.networkString(connectivityManager(),(network)) : "null"));

            if (networkSelector.considerWifi(network))
            {
                requestServiceStart();
            }
        }


        @Override
        public void onLosing(Network network, int maxMsToLive)
        {
            TraceLog.info("hs/wsp", "onLosing: onAvailable: nw = " + network + ": " +
                (network != null ? HipriManager.networkString(connectivityManager(),(network)) : "null"));
        }

        @Override
        public void onLost(Network network)
        {
            TraceLog.info("hs/wsp", "Wifi: onLost: nw = " + network + ": " +
                (network != null ? HipriManager.networkString(connectivityManager(),(network)) : "null"));

        }
    };

    /**
     * Looked up from the system on each call rather than cached.
     */
    private ConnectivityManager connectivityManager()
    {
        return (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Tracks which network is preferred. A cellular network becomes the candidate only while it is
     * the system default. Example: cellular arrives as default, so the candidate becomes cellular;
     * later Wi-Fi becomes default, so considerWifi replaces it and returns true. If Wi-Fi is seen
     * first with no candidate, it is stored and false is returned.
     */
    private class NetworkSelector
    {
        Network candidate;

        public void onCellularCandidate(Network nw)
        {
            if (nw.equals(connectivityManager().getActiveNetwork()))
            {
                TraceLog.info("hs/wsp", "cellular candidate takes over quietly");
                candidate = nw;
            }
        }

        public boolean considerWifi(Network nw)
        {
            if (candidate == null)
            {
                TraceLog.info("hs/wsp", "Wifi got here first. That's all");
                candidate = nw;
            }
            else if (nw.equals(connectivityManager().getActiveNetwork()) && !nw.equals(candidate))
            {
                TraceLog.info("hs/wsp", "Replace cellular network with wifi. Bring the cellular network down");
                candidate = nw;
                return true;
            }

            return false;
        }
    }

    NetworkSelector networkSelector = new NetworkSelector();

    /**
     * Assigned in onCreate, so onDestroy checks it for null before stopping it.
     */
    WifiCallback wifiCallback;
    CellularCallback cellularWatcher = new CellularCallback();
}

/*
 * Supplies connect and read timeouts for HttpURLConnection requests, each in a normal and a
 * foreground variant. Class-wide defaults are parsed from the "pp.prefs" shared preferences when
 * the class loads, and again whenever loadTimeouts runs. Each instance copies the defaults at
 * construction under the class lock, so a later reload affects only instances made afterwards.
 * applyTimeouts sets that copy on a connection, choosing the foreground values when the headers
 * carry a foreground context, and logs a per-instance attempt count.
 */
package com.talmelix.hs.client.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;

import java.net.HttpURLConnection;

import app.util.TraceLog;

/**
 * Connect and socket timeouts for HTTP connections, read from the shared preferences.
 *
 */
public final class HttpTimeoutConfig
{
    /**
     * Read during class initialization, so the application context must already be available when
     * this class is first used.
     */
    private static final Context appContext = ShellApplication.getGlobalAppContext();
    /**
     * A key whose value fails to parse leaves its default null, and the connection's own default
     * is then kept.
     */
    private static Integer defaultConnectTimeout = readTimeout(appContext, "http-cfg-connect-timeout", "30s");
    private static Integer defaultConnectFgTimeout = readTimeout(appContext, "http-cfg-connect-fg-timeout", "30s");
    private static Integer defaultSocketTimeout = readTimeout(appContext, "http-cfg-socket-timeout", "30s");
    private static Integer defaultSocketFgTimeout = readTimeout(appContext, "http-cfg-socket-fg-timeout", "30s");

    /** Timeouts in milliseconds for this instance; null leaves the connection's default */
    final private Integer connectTimeout;
    final private Integer connectFgTimeout;
    final private Integer socketTimeout;
    final private Integer socketFgTimeout;

    final private long deadline = SystemClock.elapsedRealtime() + Constants.FETCH_MAX_WAIT;

    private int attempts = 0;

    /**
     * All four values are copied under the same lock that loadTimeouts uses, so a reload cannot be
     * seen half done.
     */
    public HttpTimeoutConfig( )
       {
       // Start from the currently configured defaults
       synchronized (HttpTimeoutConfig.class)
          {
          connectTimeout = defaultConnectTimeout;
          connectFgTimeout = defaultConnectFgTimeout;
          socketTimeout = defaultSocketTimeout;
          socketFgTimeout = defaultSocketFgTimeout;
          }
       }

    /**
     * Reloads the default timeouts from the shared preferences.
     */
    public static void loadTimeouts( Context context )
       {
       // All four values are parsed before the lock is taken, so the lock is held only for the
       // plain assignments.
       SharedPreferences sharedPrefs = context.getSharedPreferences( "pp.prefs", 0 );
       Integer connectTimeout = parseTimeout( sharedPrefs, "http-cfg-connect-timeout", "30s");
       Integer connectFgTimeout = parseTimeout( sharedPrefs, "http-cfg-connect-fg-timeout", "30s" );
       Integer socketTimeout = parseTimeout( sharedPrefs, "http-cfg-socket-timeout", "30s" );
       Integer socketFgTimeout = parseTimeout( sharedPrefs, "http-cfg-socket-fg-timeout", "30s" );
       synchronized (HttpTimeoutConfig.class)
          {
          defaultConnectTimeout = connectTimeout;
          defaultConnectFgTimeout = connectFgTimeout;
          defaultSocketTimeout = socketTimeout;
          defaultSocketFgTimeout = socketFgTimeout;
          }
       }

    /**
      * @return Any matching time value as specified by {@code key}.  Null if it failed to parse.
      */
    public static Integer readTimeout( Context context, String key, String dft )
       {
       SharedPreferences sharedPrefs = context.getSharedPreferences( "pp.prefs", 0 );
       return parseTimeout(sharedPrefs, key, dft);
       }

    public static Integer parseTimeout( SharedPreferences sharedPrefs,
                                        String key, String dft )
       {
       // The default string is used only when the key is absent; a stored value replaces it even
       // if it is malformed.
       String tval = sharedPrefs.getString( key, dft );
       if( tval != null )
          {
          try {
              long val = Cron.intervalFromString(tval);
              final long max_timeout_mSec = (long) Integer.MAX_VALUE;
              // Clamping keeps the int cast from wrapping: a negative result becomes 0 and
              // anything above Integer.MAX_VALUE becomes Integer.MAX_VALUE.
              return (int) Math.max(Math.min(val,max_timeout_mSec), 0L);
              } catch( Throwable ex )
                 {
                 // Any failure, including a runtime exception from the parser, is logged and falls
                 // through to return null.
                 TraceLog.recordException("hs/FetchUtils","Invalid time value for " + key + ": " + tval + " " + ex, ex);
                 }
          }
       return null;
       }

    /**
     * Applies the configured timeouts to an HttpURLConnection object, using the foreground values
     * when the headers ask for them, and logs the attempt.
     */
    public final void applyTimeouts( HttpURLConnection connection,
                                     FetchUtils.ExtendedHeader extHeaders )
       {
       Integer conn = connectTimeout;
       Integer socket = socketTimeout;


       if (connection != null)
           {
           // Each foreground value overrides on its own. With connectFgTimeout 5000 and
           // socketFgTimeout null, a foreground request connects with 5000 but reads with
           // socketTimeout.
           boolean hasTimeouts = (connectFgTimeout != null || socketFgTimeout != null);
           if (hasTimeouts && FetchUrlUtils.hasForegroundContext(extHeaders)) {
               if( connectFgTimeout != null )
                   conn = connectFgTimeout;
               if( socketFgTimeout != null )
                   socket = socketFgTimeout;
               }

           if (conn != null)
               connection.setConnectTimeout(conn);

           if( socket != null )
               connection.setReadTimeout( socket );
           }

       // Counted and logged even when connection is null, so the count reflects calls rather than
       // configured connections.
       attempts++;
       StringBuilder sb = new StringBuilder();
       sb.append("HttpURLTimeout::setupTimeout(): attempt=").append(attempts).append(" connection=").append((connection == null) ? "null" : "valid" );
       if( connection != null )
           {
           sb.append(" connect-timeout=").append((conn == null) ? "default" : conn.toString()).append(" socket-timeout=").append((socket == null) ? "default" : socket.toString());
           }
       TraceLog.info("hs/FetchUtils", sb.toString());
       }
    }

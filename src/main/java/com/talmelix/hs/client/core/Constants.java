package com.talmelix.hs.client.core;

import com.talmelix.hs.client.utils.Cron;
import com.talmelix.hs.client.utils.StringUtils;

import java.lang.ref.SoftReference;
import java.util.UUID;
import java.util.regex.Pattern;

import app.util.TraceLog;

/**
 * Build settings, preference keys and defaults. Values built with Integer.valueOf, Boolean.valueOf
 * or parseInterval are not compile-time constants. They are computed when this class loads, and
 * other classes are not compiled with copies of them.
 */
public final class Constants
{
    public static final String LOG_TAG = "hs/";
    public static final String PACKAGE_NAME = "com.uscc.ecid";
    public static final String RESERVED_URI_PREFIX = "pinkypie://com.uscc.ecid/";
    public static final String CONTENT_PROVIDER_URI = "content://com.avng.ecid.provider/";
    public static final String SMS_APP_PREFIX = "//BREW:01095caa:";

    public static final int DB_VERSION = Integer.valueOf("11").intValue();
    public static final int DEFAULT_MAX_LOADS_BEFORE_RESTART= Integer.valueOf("40").intValue();
    public static final int DEFAULT_MAX_TRANSITIONS_BEFORE_RESTART= Integer.valueOf("200").intValue();
    static public final String PREF_PKG_UPDATE_RETRIES = "pkg-update-retries";
    static public final String PREF_PKG_UPDATE_RETRY_DELAY = "pkg-update-retry-delay";
    static public final String PREF_PKG_UPDATE_RETRY_VARIANCE = "pkg-update-retry-variance";
    static public final String PREF_BOOTUP_DEBOUNCE_TIME = "bootup-debounce-time";
    static public final String PREF_PACKAGE_REPLACED_CONTACT_URL = "package-replaced-contact-url";
    static public final String PREF_PACKAGE_REPLACED_CONTACT_RETRY_ATTEMPTS = "package-replaced-contact-retry-attempts";
    static public final String PREF_PACKAGE_REPLACED_CONTACT_RETRY_INTERVAL = "package-replaced-contact-retry-interval";

    public static final String DATA_SMS_HEADER_BYTES = "0605040fea23f0";


    /**
     * parseInterval
     *
     * @param interval - string representation of an interval.
     * @return $interval in milliseconds, or -1 if it cannot be parsed.
     */
    private static final long parseInterval( String interval ) {
      long retval;
      try {
        retval = Cron.intervalFromString(interval);
      } catch(Exception ex) {
        String errorMessage = "ERROR parsing String interval: " + interval + ". Setting to: -1";
        TraceLog.recordException(Constants.LOG_TAG + "/constants", errorMessage, ex);
        retval = -1;
      }
      return retval;
    }


    //compile regex patterns
    private static SoftReference patternCache;

    /**
     * Any flags other than exactly "i", including null, compile with default flags.
     */
    private static final Pattern compilePattern(String pattern, String flags) {
      // only the "i" (case-insensitive) flag is supported
      if ("i".equals(flags))
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
      return Pattern.compile(pattern);
    }

    /**
     * Clears the cache reference; the next call to patterns() compiles the patterns again.
     */
    public static synchronized void onLowMemory() {
      patternCache = null;
    }

    /**
     * Synchronized together with onLowMemory so the cache is not cleared in the middle of a check.
     * The SoftReference lets the garbage collector reclaim the array under memory pressure, and a
     * cleared reference only causes a recompile. Every caller gets the same array, so writing into
     * it changes it for all.
     */
    public static synchronized Pattern[] patterns() {
      Pattern[] pat;
      if (patternCache != null) {
        pat = (Pattern[]) patternCache.get();
        if (pat != null)
          return pat;
      }

      // The order of this array must match the PAT_* indexes below.
      pat = new Pattern[]{
        compilePattern("47205", null),
        compilePattern("(?:.*\\.callerid.example)", "i"),
        compilePattern("(?:.*\\.callerid.example)", "i")
      };

      patternCache = new SoftReference( pat );
      return pat;
    }



    /**
     * These indexes must stay in step with the array order in patterns().
     */
    public static final int PAT_SHORT_CODE            = 0;  // index into patterns()
    public static final int PAT_HOST                  = 1;  // index into patterns()
    public static final int PAT_FAILSAFE_HOST         = 2;  // index into patterns()

    public static final String OP_PREFS_NAME          = "op.prefs";
    public static final String PREFS_NAME             = "pp.prefs";
    public static final String DEFAULT_LANDING_PAD    = CONTENT_PROVIDER_URI + "a/src/elements/pages/loading.html";
    public static final String DEFAULT_SERVER_DOWN_URL= CONTENT_PROVIDER_URI + "a/src/elements/pages/loading.html";

    public static final String LT_WIRELESS            = "wireless";
    public static final String LT_WIRELINE            = "wireline";
    public static final String LT_VOIP                = "voip";
    public static final String LT_INVALID             = "invalid";

    public static final String NIDB_LINETYPE          = "lt";
    public static final String NIDB_CARRIER           = "crn";
    public static final String NIDB_CATEGORY          = "ucat";
    public static final String NIDB_REP               = "urep";
    public static final String NIDB_CROWD             = "csdi";
    public static final String NIDB_COMMENT           = "comment";
    public static final String CAT_NORM_COMPLIANT     = "normcompliant";
    public static final String CAT_TELEMARKETER       = "telemarketer";
    public static final String CAT_SPAMMER            = "spammer";
    public static final String CAT_ROBOCALLER         = "robocaller";
    public static final String CAT_SPOOFER            = "spoofer";
    public static final String CAT_SCAMMER            = "scammer";

    public static final String FETCH_DEFAULT_SOCKET_TIMEOUT = "30s";
    public static final String FETCH_DEFAULT_SOCKET_FG_TIMEOUT = "30s";
    public static final String FETCH_DEFAULT_CONNECT_TIMEOUT = "30s";
    public static final String FETCH_DEFAULT_CONNECT_FG_TIMEOUT = "30s";

    public static final String USER_AGENT             = "PinkyPie/1.0";

    public static final long DEFAULT_DELAY_TILL_SPINNER = 1200;
    public static final long NETWORK_DOWN_DEBOUNCE    = 2400;

    public static final long BOOTUP_RETRY_TIME = parseInterval("1h");
    public static final long RECONTACT_TIME_VARIANCE = parseInterval("0m");

    static public final int DEFAULT_PKG_UPDATE_RETRIES =  Integer.valueOf("8").intValue();
    /**
     * parseInterval gives milliseconds and dividing by 1000 stores seconds: "1h" is 3600000 ms,
     * which becomes 3600. On a parse failure, -1/1000 is 0 in integer division, not -1.
     */
    static public final long DEFAULT_PKG_UPDATE_RETRY_DELAY =  Constants.parseInterval("1h")/1000;  // Seconds
    /**
     * "30m" is 1800000 ms, which becomes 1800 seconds.
     */
    static public final long DEFAULT_PKG_UPDATE_RETRY_VARIANCE = Constants.parseInterval("30m")/1000; // Seconds
    static public final boolean BOOTUP_CONTACT_OVER_MOBILE = Boolean.valueOf("false").booleanValue();

    static public final long DEFAULT_BOOTUP_DEBOUNCE_TIME  = Constants.parseInterval("0h");
    static public final String DEFAULT_BASE_URL = "https://eras.callerid.example/ERAS/";
    static public final String DEFAULT_API_HREF = "api/%s";
    static public final String DEFAULT_BOOT_CONTACT_URL = DEFAULT_BASE_URL + "bootup";
    static public final String DEFAULT_PACKAGE_REPLACED_CONTACT_URL = "";
    static public final long DEFAULT_PACKAGE_REPLACED_CONTACT_RETRY_ATTEMPTS = 0;
    static public final long DEFAULT_PACKAGE_REPLACED_CONTACT_RETRY_INTERVAL = 0;
    static public final String FAILSAFE_BOOT_CONTACT_URL = "";
    static public final int DEFAULT_MAX_KEEP_HISTORY = 32;
    static public final String DEFAULT_ENABLE_DEBUG_HEADERS = "true";

    static public final int FETCH_MAX_CACHE_ENTRIES = Integer.valueOf("512").intValue();
    static public final int FETCH_MAX_CACHE_OBJECT_SIZE = (int) StringUtils.byteSizeFromString("128k");

    static public final boolean FETCH_ENABLE_CACHE = Boolean.valueOf("true").booleanValue();
    static public final long FETCH_MAX_WAIT = Long.valueOf("800").longValue();
    static public final long FETCH_RETRY_DELAY = Long.valueOf("250").longValue();

    public static final String PARAM_PAUSE_BACKGROUND_DEBOUNCE = "_pause-background-debounce";
    public static final String PARAM_DELAY_TILL_SPINNER = "delay-till-spinner";    // how long to wait before showing progress dialog
    public static final String PARAM_EXPLICIT_USER_LEAVE_THRESHOLD = "_explicit-user-leave-threshold";
    public static final String PARAM_MAX_KEEP_HISTORY = "max-history-size";
    public static final String PARAM_MAX_LOADS_BEFORE_RESTART = "_max_loads_before_restart";      //start new chrome after this many page loads
    public static final String PARAM_MAX_TRANSITIONS_BEFORE_RESTART = "_max_transitions_before_restart";  //start new chrome after this many page transitions

    /**
     * HTTP preference keys share this prefix; for example, PREF_HTTP_SOCKET_TIMEOUT is
     * "http-cfg-socket-timeout".
     */
    public static final String PREF_HTTP_PREFIX = "http-cfg-";
    public static final String PREF_DEEPLINK_DATA  = "deeplink-data";
    public static final String PREF_REAL_MDN = "X-Ceq-MDN";
    public static final String PREF_SUBNO = "X-Ceq-Subno";
    public static final String PREF_BASE_URL  = "base-url";
    public static final String PREF_BOOT_CONTACT_URL = "boot-contact-url";
    public static final String PREF_HTTP_SOCKET_TIMEOUT       = PREF_HTTP_PREFIX +"socket-timeout";
    public static final String PREF_HTTP_SOCKET_FG_TIMEOUT    = PREF_HTTP_PREFIX +"socket-fg-timeout";
    public static final String PREF_HTTP_CONNECT_TIMEOUT      = PREF_HTTP_PREFIX +"connect-timeout";
    public static final String PREF_HTTP_CONNECT_FG_TIMEOUT   = PREF_HTTP_PREFIX +"connect-fg-timeout";
    public static final String PREF_BOOT_CONTACT_PATH = "boot-contact-path";
    public static final String PREF_CLIENT_ID = PREF_HTTP_PREFIX +"client-id";
    public static final String PREF_ENABLE_DEBUG_HEADERS = PREF_HTTP_PREFIX +"enable-debug-headers";

    public static final String PREF_AUTH_TOKEN  = "auth-token";
    public static final String PREF_LANDING_PAD  = "landing-pad";
    public static final String PREF_SERVER_DOWN_URL  = "server-down-url";
    public static final String PREF_HOST_PATTERN = "host-pattern";
    public static final String PREF_SHORT_CODE = "short-code";
    public static final String PREF_REPORTING_ALLOW_USAGE_EVENTS = "reporting-allow-usage-events";

    /**
     * Each flag is the AND of two literal switches and is on only when both are "true". Flags
     * whose first literal is "false", such as WAKELOCK_TRACING and AUTH_TRACING, are off.
     */
    public static final boolean FRONT_END_TRACING = Boolean.valueOf("true").booleanValue() && Boolean.valueOf("true").booleanValue();
    public static final boolean BACKGROUND_TRACING = Boolean.valueOf("true").booleanValue() && Boolean.valueOf("true").booleanValue();
    public static final boolean ALARM_TRACING = Boolean.valueOf("true").booleanValue() && Boolean.valueOf("true").booleanValue();
    public static final boolean WAKELOCK_TRACING = Boolean.valueOf("false").booleanValue() && Boolean.valueOf("true").booleanValue();

    public static final boolean TRACING = Boolean.valueOf("true").booleanValue() && Boolean.valueOf("true").booleanValue();
    public static final boolean FETCH_TRACING = Boolean.valueOf("true").booleanValue() && Boolean.valueOf("true").booleanValue();
    public static final boolean SERVER_CONTENT_TRACING = Boolean.valueOf("true").booleanValue() && Boolean.valueOf("true").booleanValue();
    public static final boolean NETWORK_TRACING = Boolean.valueOf("true").booleanValue() && Boolean.valueOf("true").booleanValue();
    public static final boolean AUTH_TRACING = Boolean.valueOf("false").booleanValue() && Boolean.valueOf("true").booleanValue();
    public static final boolean CONTENT_PACKAGE_TRACING = Boolean.valueOf("false").booleanValue() && Boolean.valueOf("true").booleanValue();
    public static final boolean CONTENT_PROVIDER_TRACING = Boolean.valueOf("true").booleanValue() && Boolean.valueOf("true").booleanValue();
    public static final boolean RHINO_SHUTTER_TRACING = Boolean.valueOf("false").booleanValue() && Boolean.valueOf("true").booleanValue();

    public static final boolean ENABLE_REMOTE_SCRIPTING = Boolean.valueOf("true").booleanValue();

    public static final boolean ENABLE_EXTENDED_HEADERS = Boolean.valueOf("false").booleanValue();
    /**
     * A random UUID is appended only when the literal is "true"; with "false", ITEM_ID is the
     * fixed string. The %-prefixed tokens are not substituted in this class.
     */
    public static final String ITEM_ID ="ICS;AND;USC;%mfr;%mdl;%sver;29366a3d8b.29366a3d;%guid" + (Boolean.valueOf("false").booleanValue() ? String.valueOf(UUID.randomUUID()) : "");

    public static final boolean ENABLE_REDIRECT_HSA_HEADERS = Boolean.valueOf("false").booleanValue();
    public static final boolean ENABLE_DATA_SMS = Boolean.valueOf("false").booleanValue();
    public static final boolean ENABLE_DATA_SMS_HEADER_CHECK = Boolean.valueOf("false").booleanValue();
    public static final boolean ENABLE_SMS = Boolean.valueOf("false").booleanValue();

    /**
     * Read from the process environment when the class loads, and "UNKNOWN" when unset. getenv is
     * called twice, once to test and once to use.
     */
    public static final String BUILD_TAG = (System.getenv("BUILD_TAG") == null) ? "UNKNOWN" : System.getenv("BUILD_TAG");
    public static final String BUILD_VERSION = "9.21.2 2026-03-27 r29366a3d8b@29366a3d";
    public static final String PLAYSTORE_URL = "https://play.google.com/store/apps/details?id=" + PACKAGE_NAME;
    /**
     * 55 * 1000 = 55000 ms, that is 55 seconds.
     */
    public static final int MAX_WAKE_LOCK_TIME_MS= 55 * 1000;

    public static final boolean HTTPS_ALLOW_UNPINNED_CN = Boolean.valueOf("true").booleanValue();
    public static final boolean HTTPS_CHECK_CERT_CHAIN = Boolean.valueOf("true").booleanValue();
    public static final String HTTPS_SSL_VERSION = "TLSv1.2";
    public static final String HTTPS_CIPHER_SUITES = "AES_256_GCM_SHA384";

    /**
     * Each numeric call type pairs with the CALLTYPE_STR_ constant that has the same suffix.
     */
    public static final int CALLTYPE_INCOMING = 1;
    public static final int CALLTYPE_OUTGOING = 2;
    public static final int CALLTYPE_MISSED   = 3;
    public static final int CALLTYPE_VOICEMAIL= 4;
    public static final int CALLTYPE_REJECTED = 5;
    public static final int CALLTYPE_BLOCKED  = 6;
    public static final int CALLTYPE_EXTANSWER = 7;
    public static final String CALLTYPE_STR_INCOMING  = "in";
    public static final String CALLTYPE_STR_OUTGOING  = "out";
    public static final String CALLTYPE_STR_MISSED    = "missed";
    public static final String CALLTYPE_STR_VOICEMAIL = "voicemail";
    public static final String CALLTYPE_STR_REJECTED  = "rejected";
    public static final String CALLTYPE_STR_BLOCKED   = "blocked";
    public static final String CALLTYPE_STR_EXTANSWER = "extanswer";

    public static final long NETWORK_HIPRI_RESTORE    = Constants.parseInterval("25m");

    public static final String HIPRI_FEATURE_NAME     = "enableHIPRI";
    public static final int HIPRI_CONNECTIVITY_TYPE   = Integer.valueOf("5").intValue();
    public static final boolean HIPRI_FEATURE_STOP    = Boolean.valueOf("true").booleanValue();
    public static final boolean ENABLE_HIPRI_WHILE_ACTIVE = Boolean.valueOf("false").booleanValue();

    // WebSocket Server Push Config Values
    public static final String PREF_WSP_PREFIX = "wsp-";
    /**
     * WebSocket push keys are built from PREF_WSP_PREFIX; for example, PREF_WSP_PORT is
     * "wsp-port".
     */
    public static final String PREF_WSP_ENABLED = PREF_WSP_PREFIX+"enabled";
    public static final String PREF_WSP_ACCOUNT = PREF_WSP_PREFIX+"account";
    public static final String PREF_WSP_HOST    = PREF_WSP_PREFIX+"host";
    public static final String PREF_WSP_PORT    = PREF_WSP_PREFIX+"port";
    public static final String PREF_WSP_TX_TOKEN = PREF_WSP_PREFIX+"tx-token";
    public static final String PREF_WSP_RESTART_DELAY   = PREF_WSP_PREFIX+"restart-delay";
    public static final String PREF_WSP_RETRY_INTERVAL  = PREF_WSP_PREFIX+"retry-interval";
    public static final String PREF_WSP_ROAMING_GUARD   = PREF_WSP_PREFIX+"roaming-guard";
    public static final String PREF_WSP_KEEPALIVE_INTERVAL = PREF_WSP_PREFIX+"keepalive-interval";
    public static final String PREF_WSP_VOLTE_ACTIVE       = PREF_WSP_PREFIX+"volte-active";
    public static final String PREF_WSP_ALARM_CONTACT_URL  = PREF_WSP_PREFIX+"alarm-contact-url";
    public static final String PREF_WSP_LEASE_TOKEN        = PREF_WSP_PREFIX+"lease-token";

    public static final String PREF_WSP_THROTTLE_ORIGIN           = PREF_WSP_PREFIX+"throttle-origin";
    public static final String PREF_WSP_THROTTLE_PING_INTERVAL    = PREF_WSP_PREFIX+"throttle-ping-interval";
    public static final String PREF_WSP_THROTTLE_OUTSTANDING_PINGS= PREF_WSP_PREFIX+"throttle-outstanding-pings";
    public static final String PREF_WSP_THROTTLE_NO_RESP_JS       = PREF_WSP_PREFIX+"throttle-no-resp-js"; // JS file to run when ping fails to return response
    public static final String PREF_WSP_THROTTLE_NO_RESP_RESULT_JS= PREF_WSP_PREFIX+"throttle-no-resp-result_js"; // JS file to parse result of PREF_WSP_THROTTLE_NO_RESP_JS




    // WebSocketPush Default values.

    static public final String DEFAULT_WSP_THROTTLE_ORIGIN = "connect";
    public static final String DEFAULT_WSP_THROTTLE_NO_RESP_JS = CONTENT_PROVIDER_URI + "a/wsp-throttle-no-resp.js";
    public static final String DEFAULT_WSP_THROTTLE_NO_RESP_RESULT_JS= CONTENT_PROVIDER_URI + "a/wsp-throttle-no-resp-result.js";


    public static final String DEFAULT_WSP_ALARM_CONTACT_URL = "";
    public static final int DEFAULT_WSP_PORT = Integer.valueOf("4074").intValue();
    public static final int DEFAULT_WSP_THROTTLE_OUTSTANDING_PINGS= Integer.valueOf("10").intValue();

    /**
     * These intervals are in milliseconds, as parseInterval returns, and are -1 if their literal
     * fails to parse.
     */
    static public final long DEFAULT_WSP_KEEPALIVE_INTERVAL = Constants.parseInterval("24m");
    static public final long DEFAULT_WSP_RETRY_INTERVAL     = Constants.parseInterval("20s");
    static public final long DEFAULT_WSP_RESTART_INTERVAL   = Constants.parseInterval("6s");

    // How often to ping the server
    static public final long DEFAULT_WSP_THROTTLED_PING_INTERVAL = Constants.parseInterval("15m");

}

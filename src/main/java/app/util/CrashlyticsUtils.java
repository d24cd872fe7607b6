package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.DeadSystemException;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.utils.PhoneUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * CrashlyticsUtils contains utilities to help with Crashlytics
 */
public abstract class CrashlyticsUtils {
    /**
     * Guards installCrashHandler so that the uncaught handler chain is wrapped only once.
     */
    private static boolean initialized = false;

    /** setBuildKeys sets the build fingerprint, build ID and a phone identifying serial as
     * custom keys attached to Crashlytics crash logs.
     *
     * @param crashlytics the Crashlytics instance to set the keys on
     * @param appContext used to read the Android ID when no build serial is available
     */
    public static void setBuildKeys(final FirebaseCrashlytics crashlytics, Context appContext) {
        // Identify phone
        String buildFprint = Build.FINGERPRINT;
        crashlytics.setCustomKey("build-fprint", buildFprint);
        TraceLog.info("hs/CrashlyticsUtils", "build-fprint: " + buildFprint);
        String buildId = Build.ID;
        crashlytics.setCustomKey("build-id", buildId);
        TraceLog.info("hs/CrashlyticsUtils", "build-id:     " + buildId);
        // Any other placeholder text besides "unknown" is kept as the serial.
        String buildSerial = PhoneUtils.getBuildSerial();
        /* Fall back to the Android ID when there is no usable build serial. */
        if (buildSerial == null || buildSerial.equalsIgnoreCase("unknown")) {
            buildSerial = PhoneUtils.getAndroidId(appContext);
        }
        crashlytics.setCustomKey("build-serial", buildSerial);
        TraceLog.info("hs/CrashlyticsUtils", "build-serial: " + buildSerial);
    }

    /**
     * embedTelno hashes the given hash once more with SHA-256 (base64) and embeds the phone
     * number into the result: the number of hex digits of the phone number, encoded as the
     * hex value of 3 * count + 123, is written at positions 4 and 5, and the hex digits of
     * the phone number are written at every second position starting at position 6.
     *
     * @param hash The hash value of the phone number.
     * @param telno The phone number to drop into the hash.
     * @return The hash with the phone number embedded, the given hash if it is empty, or null
     * if embedding fails.
     */
    public static String embedTelno(String hash, String telno) {
        if (TextUtils.isEmpty(hash)) {
            return hash;
        }
        StringBuilder shb = new StringBuilder(hashSha256(hash));
        // An empty telno returns the rehash without embedding. The longest hex form has 16 digits,
        // so the highest write index is 2*15+6 = 36, which stays below the required 44.
        if (!TextUtils.isEmpty(telno) && shb.length() >= 44) {
            try {
                // A telno with non-digits, such as "+" or spaces, throws here and makes the method
                // return null. A negative value gives 16 hex digits.
                String hexTelno = Long.toHexString(Long.parseLong(telno));
                // The hex length runs from 1 to 16, so this runs from 126 ("7e") to 171 ("ab") and
                // always yields two hex digits. For telno "255": the hex is "ff", 3*2+123 = 129,
                // so "81" is written at positions 4 and 5 and "f" at positions 6 and 8.
                String encodedLen = Integer.toHexString(3*hexTelno.length() + 123);
                shb.setCharAt(4, encodedLen.charAt(0));
                shb.setCharAt(5, encodedLen.charAt(1));
                for (int i = 0, len2 = hexTelno.length(); i < len2; ++i) {
                    shb.setCharAt((2*i) + 6, hexTelno.charAt(i));
                }
            } catch (Throwable ex) {
                TraceLog.recordException("hs/CrashlyticsUtils", "Error in Crashlytics.embedTelno: " + ex, ex);
                return null;
            }
        }
        return shb.toString();
    }

    /**
     * Returns null when the input is null or empty or hashing fails, because it passes through the
     * hash value of computeHash.
     */
    public static String hashSha256(String phoneNumber) {
        String hexHash = HashUtils.computeHashValue(phoneNumber, "SHA-256", "base64");
        return hexHash;
    }

    /**
     * Performs the Crashlytics setup once: sets the user info keys and installs a
     * CrashlyticsUncaughtHandler, wrapping the current default handler, as the default
     * uncaught exception handler.
     *
     * @param thisContext context used for the user info keys
     */
    public static void installCrashHandler(Context thisContext) {
        // Keys are set before the handler is installed. Later calls do nothing, so the existing
        // default handler is never wrapped twice.
        if (!initialized) {
            TraceLog.info("hs/CrashlyticsUtils", "Setting up Crashlytics.");

            // Setup Crashlytics tracking
            setUserInfoKeys(thisContext);

            CrashlyticsUncaughtHandler crashlytics = new CrashlyticsUncaughtHandler(
                    thisContext,
                    Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(crashlytics);
            initialized = true;
        }
    }

    /**
     * CrashlyticsUncaughtHandler is an uncaught exception handler that releases the background
     * wakelock (if it is held), refreshes the Crashlytics user info keys and then invokes the
     * previous handler. A DeadSystemException is only logged.
     */
    public static class CrashlyticsUncaughtHandler implements Thread.UncaughtExceptionHandler {
        Context context;
        Thread.UncaughtExceptionHandler defaultHandler;

        public CrashlyticsUncaughtHandler(Context ctx, Thread.UncaughtExceptionHandler defaultUEH) {
            context = ctx;
            defaultHandler = defaultUEH;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            String msg;
            // The lock is released first, because the previous handler runs last and the process
            // may not survive it.
            PowerManager.WakeLock grabbed = PhoneUtils.getBackgroundWakeLock();
            if (grabbed != null && grabbed.isHeld()) {
                msg = "Releasing WakeLock before unhandled exception kills us.";
                grabbed.release();
                TraceLog.recordError("hs/CrashlyticsUtils", msg);
            }
            if (ex != null) {
                // A DeadSystemException never reaches the previous handler. A null ex is not
                // forwarded either.
                if(ex instanceof DeadSystemException) {
                    try {
                        TraceLog.warnIf(true, "hs/CrashlyticsUtils", "DeadSystemException ignored for crash logging purposes: " + ex);
                    } catch (Throwable ex2) {
                        // Ignored
                    }
                } else {
                    if(null != context){
                        // The keys are refreshed at crash time so that values such as up-time-rtc
                        // reflect the moment of the crash.
                        setUserInfoKeys(context);
                    }
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        }
    }

    /**
     * setUserInfoKeys installs additional custom keys (app, permission, mode, build, SIM and
     * user info) into Crashlytics so that we can later select crash events on any of these
     * fields.
     *
     * @param context used to check permissions and to read preferences and phone info.
     */
    public static void setUserInfoKeys(Context context) {
        TraceLog.info("hs/CrashlyticsUtils", "Setting Crashlytics APK/User info.");

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCustomKey("item-id", PhoneUtils.getDynamicItemId());
        crashlytics.setCustomKey("db-version", String.valueOf(Constants.DB_VERSION));
        crashlytics.setCustomKey("up-time-rtc", String.valueOf(SystemClock.elapsedRealtime()));

        boolean havePermWriteContacts = PermissionUtils.isPermissionGranted(context,
                Manifest.permission.WRITE_CONTACTS);
        boolean havePermPhoneState = PermissionUtils.isPermissionGranted(context,
                Manifest.permission.READ_PHONE_STATE);
        boolean havePermReadCallLog = PermissionUtils.isPermissionGranted(context,
                Manifest.permission.READ_CALL_LOG);
        boolean havePermProcessOutgoingCalls = PermissionUtils.isPermissionGranted(context,
                Manifest.permission.PROCESS_OUTGOING_CALLS);
        boolean havePermCallPhone = PermissionUtils.isPermissionGranted(context,
                Manifest.permission.CALL_PHONE);
        boolean havePermReadSms = PermissionUtils.isPermissionGranted(context,
                Manifest.permission.READ_SMS);
        // This checks SEND_SMS, and the result is reported under have-send-sms.
        boolean havePermReceiveSms = PermissionUtils.isPermissionGranted(context,
                Manifest.permission.SEND_SMS);
        crashlytics.setCustomKey("have-permission-read-phone-state", havePermPhoneState);
        crashlytics.setCustomKey("have-write_contacts", havePermWriteContacts);
        crashlytics.setCustomKey("have-read-call-log", havePermReadCallLog);
        crashlytics.setCustomKey("have-process-outgoing-calls", havePermProcessOutgoingCalls);
        crashlytics.setCustomKey("have-call-phone", havePermCallPhone);
        crashlytics.setCustomKey("have-read-sms", havePermReadSms);
        crashlytics.setCustomKey("have-send-sms", havePermReceiveSms);

        // add default mode to crashlytics
        SharedPreferences defaultPrefs =
                context.getSharedPreferences("pp.prefs", Activity.MODE_PRIVATE);
        // The value is null when the preference was never stored.
        crashlytics.setCustomKey("mode", defaultPrefs.getString("ecid-mode", null));

        setBuildKeys(crashlytics, context);

        String simCountry = PhoneUtils.getSimOperator(context);
        crashlytics.setCustomKey("sim-operator", simCountry);

        String mdn = PhoneUtils.getMDN(context);
        // Only the exact string "UNKNOWN" skips the user id and nonce.
        if ("UNKNOWN".equals(mdn)) {
            TraceLog.info("hs/CrashlyticsUtils", "Couldn't get telno for Crashlytics.");
        } else {
            TraceLog.debug("hs/CrashlyticsUtils", "telno:        " + mdn);
            // The user id is the hash of the number, not the number itself
            String hash = hashSha256(mdn);
            TraceLog.info("hs/CrashlyticsUtils", "user id:      " + hash);
            String nonce = embedTelno(hash, mdn);
            TraceLog.info("hs/CrashlyticsUtils", "nonce:        " + nonce);

            // The user id is the single hash. The nonce is a hash of that hash with the number
            // embedded, so the two values differ.
            crashlytics.setUserId(hash);
            // The nonce goes in as a custom key
            if(nonce != null) {
                crashlytics.setCustomKey("nonce", nonce);
            }
        }
        try {
            int sdki = android.os.Build.VERSION.SDK_INT;
            crashlytics.setCustomKey("sdki", sdki);
            TraceLog.info("hs/CrashlyticsUtils", "SDK API: " + sdki);
        } catch (Throwable ex) {
            // Ignored
        }
    }
}

/*
 * Gathers handset, SIM, network, battery and build facts from Android system services, reads and
 * writes the app's "pp.prefs" settings store, and tracks background wake locks through cookies
 * carried as a long extra on intents. Stored parameters are meant to change through
 * setParameterWithSideEffects and deleteParameterWithSideEffects, which commit the change and then
 * notify ModuleManager and, for "http-cfg-" keys, reconfigure FetchUtils. wakeupIntent or
 * ensureWakelock registers a cookie and finishIntent removes it; the shared cookie map decides
 * when the single partial wake lock is acquired and released. Telephone numbers are normalised
 * through PhoneNumber and four anchored NANP regexes, and the identity readers fall back to
 * "UNKNOWN" when permission or data is missing.
 */
package com.talmelix.hs.client.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.network.HipriManager;
import com.talmelix.hs.client.network.NetworkRouter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.ref.SoftReference;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.TraceLog;
import app.util.PermissionUtils;
import app.util.PhoneNumber;

/**
 * Every member is static. The wake lock cookie map and the host-pattern cache are read and written
 * under the PhoneUtils.class monitor, either through synchronized static methods or through
 * explicit synchronized blocks on the class.
 */
public final class PhoneUtils {

    /**
     * Key names for each JSON object that getMDNList emits for an active subscription: its phone
     * number, its carrier name, and whether it is the default voice subscription.
     */
    public static final String SIM_CARRIER_NAME = "carrierName";
    public static final String SIM_IS_PRIMARY = "isPrimary";
    public static final String SIM_NUMBER = "number";


    /**
     * Fallback value that getIMSI, getMEID, getSIMSerial, getBuildSerial and getMDN return when
     * the platform gives an empty value, throws, or the permission is missing.
     */
    public static final String UNKNOWN = "UNKNOWN";

	/**
	 * Copied once from Constants when the class loads. tracingEnabled decides whether a wake lock
	 * cookie stores the intent's text or null, and authTracingEnabled gates the debug logs written
	 * by the identity readers.
	 */
	private static final boolean tracingEnabled = Constants.TRACING;
	private static final boolean authTracingEnabled = Constants.AUTH_TRACING;
	private static final boolean networkTracingEnabled = Constants.NETWORK_TRACING;
	/**
	 * Prefixes that mark a stored blocking filter rather than a telephone number; cleanTelno
	 * returns any string starting with one of them unchanged.
	 */
	public static final String BLOCKING_FILTER_PREFIX_SCORE = "rep-score:";
	public static final String BLOCKING_FILTER_PREFIX_CATEGORY = "rep-category:";
	public static final String BLOCKING_FILTER_PREFIX_REGEX = "regex:";

	/**
	 * Gates the "Awake reasons" dump that logAwakeReasons writes after each wakeup, ensure and
	 * finish.
	 */
	private static final boolean wakelockTracingEnabled = Constants.WAKELOCK_TRACING;

    /**
     * Matches "+1" followed by a ten-digit NANP number whose area code and exchange each start
     * with 2-9, allowing whitespace at either end; group 1 is the ten digits, so "+12145551212"
     * yields "2145551212".
     */
    static final Pattern plusOneNanpPattern = Pattern
            .compile("^\\s*\\+1([2-9]\\d\\d[2-9]\\d{6})\\s*$");

    /**
     * Same ten-digit NANP number with a leading "1" and no plus; "12145551212" yields
     * "2145551212".
     */
    static final Pattern prefixedNanpPattern = Pattern
            .compile("^\\s*1([2-9]\\d\\d[2-9]\\d{6})\\s*$");

    /**
     * A bare ten-digit NANP number; " 2145551212 " yields "2145551212" because the surrounding
     * whitespace sits outside the group.
     */
    static final Pattern nanpPattern = Pattern
            .compile("^\\s*([2-9]\\d\\d[2-9]\\d{6})\\s*$");

    /**
     * A seven-digit local number whose first digit is 2-9; "5551212" yields "5551212", while
     * "1551212" does not match.
     */
    static final Pattern localNumberPattern = Pattern
            .compile("^\\s*([2-9]\\d{6})\\s*$");


	/**
	 * The one partial wake lock shared by every outstanding cookie. getBackgroundWakeLock creates
	 * it on first use, and it stays null if creation fails.
	 */
	private static PowerManager.WakeLock backgroundWakeLock = null;
	/**
	 * Maps each outstanding cookie, a boxed Long, to the intent's text when tracing is on, or to
	 * null otherwise. The lock is acquired when the map goes from empty to non-empty and released
	 * when finishIntent empties it.
	 */
	private static final HashMap wakeLockCookies = new HashMap();
    /**
     * Closes the stream when it is non-null. Any Throwable from close is logged and swallowed, so
     * the method can be called from finally blocks without hiding an earlier exception.
     */
    public static void closeStream(final InputStream inputStream) {
        if (null != inputStream)
            try {
                inputStream.close();
            } catch (final Throwable t) {
                TraceLog.recordError("hs/phoneutil", "Exception closing input stream " + inputStream + ": " + t);
            }
    }
    /**
     * Holds the last Pattern compiled from the "host-pattern" preference through a soft reference,
     * so the garbage collector may drop it under memory pressure. getHostPattern recompiles it
     * when it is gone or when the stored text has changed, and onLowMemory discards it.
     */
    private static SoftReference cachedHostPattern = null;

	/**
	 * Memoised result of expanding Constants.ITEM_ID. getDynamicItemId fills it on its first call
	 * and returns it unchanged after that.
	 */
	private static String cachedDynamicItemId = null;

	/**
	 * Output-stream counterpart of closeStream(InputStream): null is ignored, and a failure while
	 * closing is logged instead of thrown.
	 */
	public static void closeStream(final OutputStream outputStream) {
        if (null != outputStream)
            try {
                outputStream.close();
            } catch (final Throwable t) {
                TraceLog.recordError("hs/phoneutil", "Exception closing output stream " + outputStream + ": " + t);
            }
    }

    /**
     * Downloads an image and decodes it into a Bitmap.
     *
     * @return the decoded bitmap, or null if the download or decoding failed.
     */
    public static Bitmap loadBitmap(final Context context, final String url, final String username,
            final String password) {
        // One-slot array that downloadToInputStream fills with the opened response stream, in
        // addition to returning the response object. Handset headers are sent only when
        // FetchUtils.isHttpUrl accepts the URL; otherwise null headers are passed.
        final InputStream[] streams = new InputStream[1];
        final FetchUtils.FetchResponse result = FetchUtils.downloadToInputStream(url, username, password, streams,
                FetchUtils.isHttpUrl(url) ? FetchUtils.addHandsetHeaders(context, null) : null, null);
        // downloadToInputStream returns once the download has finished.
        final InputStream stream = streams[0];
        try {
            // Decoding needs both a successful response and a stream, or the method falls through
            // to null. The finally block closes the stream and the response in every case,
            // including after a successful decode, because decodeStream has already read all the
            // data by then.
            if (result.isSuccess() && null != stream)
                return BitmapFactory.decodeStream(stream);
        } catch (final Throwable t) {
            TraceLog.recordException("hs/phoneutil", "loadBitmap error: " + t, t);
        } finally {
            closeStream(stream);
            result.close();
        }
        return null;
    }

    /**
     * Convenience overload that authenticates with the handset MDN as the username and the stored
     * auth token as the password, or "undefined" when no token is stored.
     */
    public static Bitmap loadBitmap(final Context context, final String url) {
        return loadBitmap(context, url, getUsername(context), getPassword(context));
    }

	/**
	 * Reader counterpart of closeStream: null is ignored, and a failure while closing is logged
	 * and swallowed.
	 */
	public static void closeReader(final Reader reader) {
        if (null != reader)
            try {
                reader.close();
            } catch (final Throwable t) {
                TraceLog.recordError("hs/phoneutil", "Exception closing reader " + reader + ": " + t);
            }
    }

    /**
     * Puts copyText on the clipboard as a plain-text clip with the given label. It does nothing
     * when any argument is null or no clipboard service is returned, and a failure from the
     * clipboard is logged instead of thrown.
     */
    public static final void copyToClipboardNewPlainText(final Context context, final String label,
            final String copyText) {
        if (null != context && null != label && null != copyText) {
            final ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (null != clipboard)
                try {
                    TraceLog.info("hs/phoneutil", String.format("Copying text: %s (%s)",
                            copyText, label));
                    final ClipData clip = ClipData.newPlainText(label, copyText);
                    clipboard.setPrimaryClip(clip);
                } catch (final Throwable t) {
                    TraceLog.recordError("hs/phoneutil", "Couldn't copy text to clipboard.");
                }
        }
    }

    /**
     * Parses copyText as a Uri and stores it as a URI clip. The content resolver is passed so
     * ClipData can look up the MIME type for content URIs. Null arguments and a missing clipboard
     * service cause nothing to happen.
     */
    public static final void copyToClipboardNewUri(final Context context, final String label,
            final String copyText) {
        if (null != context && null != label && null != copyText) {
            final ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (null != clipboard)
                try {
                    TraceLog.info("hs/phoneutil", String.format("Copying uri: %s (%s)",
                            copyText, label));
                    final Uri copyUri = Uri.parse(copyText);
                    final ClipData clip = ClipData.newUri(context.getContentResolver(), label,
                            copyUri);
                    clipboard.setPrimaryClip(clip);
                } catch (final Throwable t) {
					TraceLog.recordException("hs/phoneutil", "Couldn't copy URI to clipboard.", t);
                }
        }
    }

    /**
     * Removes every character except ASCII letters, digits, '-' and '_', so a tampered or unusual
     * Build field cannot inject other characters into an expanded string. For example, "AB-12 (x)"
     * becomes "AB-12x". Null is returned as null, and expandBuildString then substitutes "".
     */
    private static String sanitizeBuildValue(String value) {
        if (value != null) {
            // allow only alphanumeric, dash, and underscore value
            value = value.replaceAll("[^a-zA-Z0-9-_]", "");
        }
        return value;
    }

    /**
     * Uses the first three characters of the handset MDN as an area code and prepends them only
     * when all three are digits. With MDN "2145551212", number "5551212" becomes "2145551212".
     * With "UNKNOWN", or an MDN starting with '+', the digit check fails and the number is
     * returned unchanged. An MDN of three characters or fewer is not used at all.
     */
    public static String addAreaCode(String number) {
        final String mdn = getMDN(ShellApplication.getGlobalAppContext());
        if (mdn.length() > 3) {
            final String areaCode = mdn.substring(0, 3);
            for (int i = 0; i < 3; i++)
                if (!Character.isDigit(areaCode.charAt(i)))
                    return number;
            return areaCode + number;
        } else
            return number;
    }

    /**
     * Chooses the label by the address's exact runtime class. getIpAddresses stores the result
     * under "type", so any other InetAddress subclass gets null there.
     */
    private static String addressVersion(final InetAddress address) {
        if (address.getClass() == Inet4Address.class)
            return "IPv4";
        if (address.getClass() == Inet6Address.class)
            return "IPv6";
        return null;
    }

    /**
     * Writes the outstanding cookies as "cookie -> intent text" pairs separated by commas, but
     * only when condition is true. Being synchronized on the class means it takes the same monitor
     * as wakeupIntent, ensureWakelock and finishIntent, so the map cannot change while it is being
     * iterated. Failures are logged and not thrown.
     */
    private static synchronized void logAwakeReasons(final Boolean condition, final String reason) {
        if (condition)
			try {
                final StringBuilder sb = new StringBuilder("Awake reasons ");
                sb.append(reason);
                sb.append(": ");
                boolean first = true;
                final Iterator it = wakeLockCookies.entrySet().iterator();
                while (it.hasNext()) {
                    final Map.Entry entry = (Map.Entry) it.next();
                    if (first)
                        first = false;
                    else
                        sb.append(", ");
                    sb.append(entry.getKey());
                    sb.append(" -> ");
                    sb.append((String) entry.getValue());
                }
                TraceLog.logDebugIf(condition, "hs/phoneutil", sb.toString());
			} catch (Throwable t) {
				TraceLog.recordException("hs/phoneutil", "logAwakeReasons failure: " + t, t);
			}
    }

    /**
     * Decides whether cellular data can be used during a call. It needs ACCESS_NETWORK_STATE, then
     * the active network must be TYPE_MOBILE, available and connected. A non-CDMA phone then
     * passes, while a CDMA phone passes only when the network subtype is GSM or LTE. The
     * concurrent voice-and-data flag and networkType are only logged and do not affect the result.
     */
    public static boolean canUseCellularInCall() {
        final Context context = ShellApplication.getGlobalAppContext();
        if (PermissionUtils.isPermissionGranted(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            int type = getPhoneType(context);
            final TelephonyManager phoneManager;
            int networkType = -1;
            if ((phoneManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE)) != null) {
                networkType = getNetworkDataTypeInt(context);

                final boolean isConcurrentVoiceDataSupported = phoneManager
                        .isConcurrentVoiceAndDataSupported();
                TraceLog.info("hs/phoneutil", "Concurrent voice and data "
                        + (isConcurrentVoiceDataSupported ? " is " : "is not ")
                        + "supported on this handset.");
            }
            // permission ACCESS_NETWORK_STATE
            final ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            final Network activeNetwork = connectivityManager.getActiveNetwork();
            TraceLog.debug("hs/phoneutil", "Active network: " + activeNetwork);

            final NetworkInfo networkInfo =
                    connectivityManager.getNetworkInfo(activeNetwork);

            // A null NetworkInfo for the active network is treated as cellular being unavailable.
            if (networkInfo == null) {
                TraceLog.info("hs/phoneutil", "No active network info. Mobile turned off by user");
                return false;
            }

            TraceLog.info("hs/phoneutil", "Phone type " + phoneTypeName(type) + ", Network type " + networkTypeName(networkType));

            TraceLog.info("hs/phoneutil", "Network Info details" + new HipriManager.NetworkSnapshot(networkInfo));

            int  infoType = networkInfo.getType();
            int  infoSubType = networkInfo.getSubtype();

            TraceLog.info("hs/phoneutil", "Type " + infoType + ":" + networkInfo.getTypeName() +
                    " Subtype " + infoSubType + ":" + networkInfo.getSubtypeName() + " or " + networkTypeName(infoSubType) );

            // For example, a GSM phone connected on HSPA returns true, a CDMA phone connected on
            // EVDO_A returns false, and a CDMA phone on LTE returns true. Wi-Fi as the active
            // network falls through to false whatever the phone type.
            if (infoType == ConnectivityManager.TYPE_MOBILE &&
                    networkInfo.isAvailable() && networkInfo.isConnected()) {

                return (type != TelephonyManager.PHONE_TYPE_CDMA)
                        || (infoSubType == TelephonyManager.NETWORK_TYPE_GSM) || (infoSubType == TelephonyManager.NETWORK_TYPE_LTE);
            }
            TraceLog.info("hs/phoneutil", "Cannot use: detailed state: " +
                    networkInfo.getDetailedState()) ;
            return false;
        } else {
            TraceLog.warn("hs/phoneutil",
                    "Don't have "
                            + Manifest.permission.ACCESS_NETWORK_STATE + " permission.");
            TraceLog.warn("hs/phoneutil", "Can't determine if cellular is available; returning false.");
            return false;
        }

    }

    /**
     * Readable phone-type name used only in log lines. A value outside the four known constants
     * comes back as "UNDEFINED " followed by the number.
     */
    private static String phoneTypeName(int type) {
        if (type == TelephonyManager.PHONE_TYPE_CDMA)
            return "cdma";

        if (type == TelephonyManager.PHONE_TYPE_GSM)
            return "gsm";

        if (type == TelephonyManager.PHONE_TYPE_SIP)
            return "sip";

        if (type == TelephonyManager.PHONE_TYPE_NONE)
            return "none";
        
        return "UNDEFINED " + type;
    }
    /**
     * Readable network-type name used only in log lines. The -1 that getNetworkDataTypeInt returns
     * without permission comes out as "UNDEFINED -1".
     */
    private static String networkTypeName(int networkDataType) {
        if (networkDataType == TelephonyManager.NETWORK_TYPE_1xRTT)
            return "NETWORK_TYPE_1xRTT";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_CDMA)
            return "NETWORK_TYPE_CDMA";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_EDGE)
            return "NETWORK_TYPE_EDGE";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_EHRPD)
            return "NETWORK_TYPE_EHRPD";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_EVDO_0)
            return "NETWORK_TYPE_EVDO_0";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_EVDO_A)
            return "NETWORK_TYPE_EVDO_A";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_EVDO_B)
            return "NETWORK_TYPE_EVDO_B";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_GPRS)
            return "NETWORK_TYPE_GPRS";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_HSDPA)
            return "NETWORK_TYPE_HSDPA";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_HSPA)
            return "NETWORK_TYPE_HSPA";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_HSPAP)
            return "NETWORK_TYPE_HSPAP";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_HSUPA)
            return "NETWORK_TYPE_HSUPA";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_IDEN)
            return "NETWORK_TYPE_IDEN";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_LTE)
            return "NETWORK_TYPE_LTE";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_UMTS)
            return "NETWORK_TYPE_UMTS";

        if (networkDataType == TelephonyManager.NETWORK_TYPE_UNKNOWN)
            return "NETWORK_TYPE_UNKNOWN";

        return "UNDEFINED " + networkDataType;
    }



    /**
     * Normalises a telephone number for storage and matching. Filter-like strings are returned
     * untouched. Otherwise, PhoneNumber's stripped form is used if it removed a national prefix,
     * and if not, a leading international dialling prefix is replaced by '+'. Null input gives
     * null.
     */
    public static String cleanTelno(final String telno) {
        if (null != telno) {
            // Do not clean this telno if it looks like one of our old filters
            if ((!isFirstAndOnly('*', telno) && telno.contains("*")) ||
                    telno.contains("#") ||
                    telno.startsWith(BLOCKING_FILTER_PREFIX_SCORE) ||
                    telno.startsWith(BLOCKING_FILTER_PREFIX_CATEGORY) ||
                    telno.startsWith(BLOCKING_FILTER_PREFIX_REGEX)  ) {
                return telno;
            }
            final PhoneNumber number = new PhoneNumber(telno);
            if (number.stripNationalPrefix()) {
                return number.getNumber();
            } else {
                String cleaned = number.getNumber();
                if (null != cleaned && !cleaned.isEmpty()) {
                    boolean sawIddPrefix = false;
                    // The prefixes are tested in this order so "0011" is caught before the general
                    // "00" case; checking "00" first would turn "001144..." into "1144..." instead
                    // of "44...". "011" and "010" lose three digits, "0011" loses four and "00"
                    // loses two.
                    if (cleaned.startsWith("011") || cleaned.startsWith("010")) {
                        cleaned = cleaned.substring(3);
                        sawIddPrefix = true;
                    } else if (cleaned.startsWith("0011")) {
                        cleaned = cleaned.substring(4);
                        sawIddPrefix = true;
                    } else if (cleaned.startsWith("00")) {
                        cleaned = cleaned.substring(2);
                        sawIddPrefix = true;
                    }
                    // A '+' is prepended when an international prefix was removed or the raw input
                    // began with '+'. So, if PhoneNumber leaves "0044201234567" unchanged, the
                    // result is "+44201234567".
                    if (sawIddPrefix || '+' == telno.charAt(0))
                        cleaned = "+" + cleaned;
                }
                return cleaned;
            }
        }
        return null;
    }

    /**
     * Resets the store to defaults by clearing every key with a synchronous commit, then running
     * the delete side effects once per key. The snapshot from getAll is taken before clearing so
     * the removed key names are still known. An empty store produces no commit and no side
     * effects.
     */
    public static void deleteAllParameters(final Context appContext) {
        TraceLog.info("hs/phoneutil", "Clearing all preferences -- back to factory defaults!");
        final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
                Context.MODE_PRIVATE);
        final Map<String, ?> all = prefs.getAll();
        if (!all.isEmpty()) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                parameterDeleteSideEffects(appContext, entry.getKey());
            }
        }
    }

    /**
     * Removes one key, commits synchronously, then notifies modules. The side effects run even
     * when the key was not present. A null name is logged and ignored.
     */
    public static void deleteParameterWithSideEffects(final Context appContext,
            final String parameterName) {
        if (null == parameterName) {
            TraceLog.warn("hs/phoneutil", "Can not delete property with NULL name.");
            return;
        }
        final SharedPreferences.Editor editor = appContext.getSharedPreferences("pp.prefs",
                Context.MODE_PRIVATE).edit();
        editor.remove(parameterName);
        editor.commit();
        parameterDeleteSideEffects(appContext, parameterName);
    }

    /**
     * Tries to strip a national prefix and returns PhoneNumber's number either way. The stripping
     * result is ignored, so input without a prefix comes back in PhoneNumber's form.
     */
    public static String denormalizeTelno(final String telno) {
        final PhoneNumber number = new PhoneNumber(telno);
        number.stripNationalPrefix();
        return number.getNumber();
    }

	/**
	 * Re-registers a cookie that an intent already carries but that is missing from the map, for
	 * example after the map lost track of it. If the map was empty, the wake lock is acquired for
	 * up to 55000 ms first. Intents without a cookie, and cookies that are still present, leave
	 * the map unchanged apart from the trace log.
	 */
	public static final void ensureWakelock(final Intent intent) {
		if (null == intent) {
			TraceLog.recordError("hs/phoneutil", "Null Intent: Ignoring");
		} else {
			// -1 is the "no cookie" default, and any negative value is treated the same way.
			final long counter = intent.getLongExtra("com.uscc.ecid.wake_lock_cookie", -1);
			if (counter >= 0) {
				final Long wlc = counter;
				synchronized (PhoneUtils.class) {
					if (!wakeLockCookies.containsKey(wlc)) {
						TraceLog.warn("hs/phoneutil", "Wake lock cookie " + counter + " lost for "
                                + intent);
                        if (wakeLockCookies.isEmpty()) {
                            try {
                                getBackgroundWakeLock().acquire(55000L);
                            } catch (Throwable error) {
                                TraceLog.recordException("hs/phoneutil", "Exception getting wake lock: " + error, error);
                            }
                        }
					    // The key is a boxed Long equal to the value wakeupIntent stored, so the
					    // later remove in finishIntent finds it.
					    wakeLockCookies.put(wlc, (tracingEnabled ? (Object) intent.toString() : null));
					}
				}
				logAwakeReasons(wakelockTracingEnabled, "ensure");
			}
		}
	}
    /**
     * Renders the throwable's toString, then its full stack trace between "------" divider lines,
     * for use in log messages such as the sendSMS failure.
     */
    public static String exceptionDetails(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        return throwable + "\n------\n" + sw.toString() + "------\n";
    }

    /** Expand build variables in a string */
    public static String expandBuildString(String string) {
        // Each String.replace substitutes every literal occurrence, not a regex. With manufacturer
        // "Acme" and model "X1", "app/%mfr/%mdl" becomes "app/acme/X1"; only the manufacturer is
        // lower-cased. Null Build fields become "", and the whole result is trimmed. Null input is
        // returned as null.
        if (string != null) {
            // scrub the build strings and make sure they are valid
            final String mfr = sanitizeBuildValue(Build.MANUFACTURER);
            final String mdl = sanitizeBuildValue(Build.MODEL);
            final String brn = sanitizeBuildValue(Build.BRAND);
            final String dev = sanitizeBuildValue(Build.DEVICE);
            final String id = sanitizeBuildValue(Build.ID);
            final String prd = sanitizeBuildValue(Build.PRODUCT);
            final String dsp = sanitizeBuildValue(Build.DISPLAY);
            // The %vers, %srev, %bra and %guid values also go through sanitizeBuildValue, so
            // spaces, dots and '@' are dropped from them. %sver is substituted exactly as written.
            final String ver = sanitizeBuildValue("9.21.2 2026-03-27 r29366a3d8b@29366a3d");
            final String dbv = sanitizeBuildValue(String.valueOf(Constants.DB_VERSION));
            final String sver = "9.21.2";
            final String srev = sanitizeBuildValue("29366a3d8b");
            final String branch =  sanitizeBuildValue("master");
            final String appGUID =  sanitizeBuildValue("133062");
            string = string.replace("%mfr", mfr == null ? "" : mfr.toLowerCase())
                    .replace("%mdl", mdl == null ? "" : mdl)
                    .replace("%brn", brn == null ? "" : brn)
                    .replace("%dev", dev == null ? "" : dev)
                    .replace("%id", id == null ? "" : id)
                    .replace("%prod", prd == null ? "" : prd)
                    .replace("%disp", dsp == null ? "" : dsp)
                    .replace("%vers", ver == null ? "" : ver)
                    .replace("%dbv", dbv == null ? "" : dbv)
                    .replace("%sver", sver)
                    .replace("%srev", srev == null ? "" : srev)
                    .replace("%bra", branch == null ? "" : branch)
                    .replace("%guid", appGUID == null ? "" : appGUID)
                    .trim();
        }
        return string;
    }

    /**
     * Reduces a caller address to the digits used for lookup, trying forms from most to least
     * qualified. "+12145551212", "12145551212" and "2145551212" each give "2145551212", and
     * "5551212" gives "5551212". Anything else, such as "+442071234567", gives null. Each pattern
     * is anchored, so find() must match the whole string apart from surrounding whitespace.
     */
    public static String filterOriginatingAddress(final String callerNumber) {
        Matcher matcher;

        // +12145551212
        matcher = plusOneNanpPattern.matcher(callerNumber);
        if (matcher.find())
            return matcher.group(1);

        // 12145551212
        matcher = prefixedNanpPattern.matcher(callerNumber);
        if (matcher.find()) {
            TraceLog.warn("hs/phoneutil",
                    "Orig Addr not canonical: " + callerNumber);
            return matcher.group(1);
        }

        // 2145551212
        matcher = nanpPattern.matcher(callerNumber);
        if (matcher.find()) {
            TraceLog.warn("hs/phoneutil",
                    "Orig Addr not canonical: " + callerNumber);
            return matcher.group(1);
        }
        // 5551212
        matcher = localNumberPattern.matcher(callerNumber);
        if (matcher.find()) {
            TraceLog.warn("hs/phoneutil",
                    "Orig Addr has no area code: " + callerNumber);
            return matcher.group(1);
        }
        TraceLog.warn("hs/phoneutil", "Orig Addr not NANP, not qualified for lookup: "
                + callerNumber);
        return null;
    }

    /**
     * Ends the wake lock hold for the intent's cookie, removing it under the class monitor. When
     * the map becomes empty, the shared lock is released. Intents without a cookie are ignored,
     * and a cookie not found in the map is logged as an error.
     */
    public static final void finishIntent(final Intent intent) {
        if (null == intent) {
            TraceLog.recordError("hs/phoneutil", "Null Intent: Ignoring");
        } else {
            final long counter = intent.getLongExtra("com.uscc.ecid.wake_lock_cookie", -1);
            if (counter >= 0) {
                synchronized (PhoneUtils.class) {
                    if (null == wakeLockCookies.remove(counter))
                        TraceLog.recordError("hs/phoneutil", "Wake lock cookie " + counter
                                + " was not holding a wake lock!");
                    if (wakeLockCookies.isEmpty()) {
                        try {
                            getBackgroundWakeLock().release();
                        } catch (Throwable error) {
                            TraceLog.recordException("hs/phoneutil", "Exception getting wake lock: " + error, error);
                        }
                    }
                }
                logAwakeReasons(wakelockTracingEnabled, "finish");
            }
        }
    }
    /**
     * Returns the intent's action, or null after logging an error when the intent or its action is
     * null.
     */
    public static String getAction(final Intent intent) {
        if (null == intent) {
            TraceLog.recordError("hs/phoneutil", "Null Intent");
        } else {
            final String action = intent.getAction();
            if (null == action)
                TraceLog.recordError("hs/phoneutil", "Intent with null action");
            else
                return action;
        }
        return null;
    }

    /**
     * Without ACCESS_COARSE_LOCATION it returns a new empty list; otherwise it returns
     * TelephonyManager's own cell list directly.
     */
    @SuppressLint("MissingPermission")
    public static List<CellInfo> getAllCellIdAndLocation(Context ctx) {

        if (!PermissionUtils.isPermissionGranted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            TraceLog.warn("hs/phoneutil",
                    "Can't access all cell info -- Don't have ACCESS_COARSE_LOCATION permission");
            return new ArrayList<>();
        }

        TelephonyManager telManager = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);

        return telManager.getAllCellInfo();
    }

    /**
     * Registers a one-shot SignalStrengthListener that stores the next signal reading in
     * preferences, then serialises each visible cell to JSON. Each entry has "timestamp",
     * "registered" and, for CDMA, GSM, LTE and WCDMA, a "type" with "cell_identity" and
     * "cell_signal_strength" objects. Other CellInfo subclasses get only the first two keys.
     */
    public static String getAllCellInfo(Context ctx) {
        final TelephonyManager telManager = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Start listening for signal strength changes
        telManager.listen(new SignalStrengthListener(ctx), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        List<CellInfo> cellInfos = getAllCellIdAndLocation(ctx);
        int numInfos = cellInfos.size();

        JSONArray cellInfosJson = new JSONArray();

        for (int i = 0; i < numInfos; ++i) {
            CellInfo info = cellInfos.get(i);

            JSONObject obj = new JSONObject();
            try {
                // All cell types have a timestamp and registration field.
                obj.put("timestamp", info.getTimeStamp());
                obj.put("registered", info.isRegistered());

                if (info instanceof CellInfoCdma) {
                    final CellInfoCdma cdma = (CellInfoCdma) info;

                    obj.put("type", "cdma");

                    final CellIdentityCdma cell = cdma.getCellIdentity();
                    final CellSignalStrengthCdma stats = cdma.getCellSignalStrength();

                    final JSONObject cellObj = new JSONObject();
                    cellObj.put("basestation_id", cell.getBasestationId());
                    cellObj.put("lat", cell.getLatitude());
                    cellObj.put("lon", cell.getLongitude());
                    cellObj.put("network_id", cell.getNetworkId());
                    cellObj.put("system_id", cell.getSystemId());
                    obj.put("cell_identity", cellObj);

                    final JSONObject statsObj = new JSONObject();
                    statsObj.put("asu_level", stats.getAsuLevel());
                    statsObj.put("cdma_dbm", stats.getCdmaDbm());
                    statsObj.put("cdma_ecio", stats.getCdmaEcio());
                    statsObj.put("cdma_level", stats.getCdmaLevel());
                    statsObj.put("dbm", stats.getDbm());
                    statsObj.put("evdo_dbm", stats.getEvdoDbm());
                    statsObj.put("evdo_ecio", stats.getEvdoEcio());
                    statsObj.put("evdo_level", stats.getEvdoLevel());
                    statsObj.put("evdo_snr", stats.getEvdoSnr());
                    statsObj.put("level", stats.getLevel());
                    obj.put("cell_signal_strength", statsObj);
                } else if (info instanceof CellInfoGsm) {
                    final CellInfoGsm gsm = (CellInfoGsm) info;

                    obj.put("type", "gsm");

                    final CellIdentityGsm cell = gsm.getCellIdentity();
                    final CellSignalStrengthGsm stats = gsm.getCellSignalStrength();

                    final JSONObject cellObj = new JSONObject();
                    cellObj.put("cid", cell.getCid());
                    cellObj.put("lac", cell.getLac());
                    cellObj.put("mcc", cell.getMcc());
                    cellObj.put("mnc", cell.getMnc());
                    cellObj.put("psc", cell.getPsc());
                    obj.put("cell_identity", cellObj);

                    final JSONObject statsObj = new JSONObject();
                    statsObj.put("asu_level", stats.getAsuLevel());
                    statsObj.put("dbm", stats.getDbm());
                    statsObj.put("level", stats.getLevel());
                    obj.put("cell_signal_strength", statsObj);
                } else if (info instanceof CellInfoLte) {
                    final CellInfoLte lte = (CellInfoLte) info;

                    obj.put("type", "lte");

                    final CellIdentityLte cell = lte.getCellIdentity();
                    final CellSignalStrengthLte stats = lte.getCellSignalStrength();

                    final JSONObject cellObj = new JSONObject();
                    cellObj.put("ci", cell.getCi());
                    cellObj.put("mcc", cell.getMcc());
                    cellObj.put("mnc", cell.getMnc());
                    cellObj.put("pci", cell.getPci());
                    cellObj.put("tac", cell.getTac());
                    obj.put("cell_identity", cellObj);

                    final JSONObject statsObj = new JSONObject();
                    statsObj.put("asu_level", stats.getAsuLevel());
                    statsObj.put("dbm", stats.getDbm());
                    statsObj.put("level", stats.getLevel());
                    statsObj.put("timing_advance", stats.getTimingAdvance());
                    obj.put("cell_signal_strength", statsObj);
                } else if (info instanceof CellInfoWcdma) {
                    final CellInfoWcdma wcdma = (CellInfoWcdma) info;

                    obj.put("type", "wcdma");

                    final CellIdentityWcdma cell = wcdma.getCellIdentity();
                    final CellSignalStrengthWcdma stats = wcdma.getCellSignalStrength();

                    final JSONObject cellObj = new JSONObject();
                    cellObj.put("cid", cell.getCid());
                    cellObj.put("lac", cell.getLac());
                    cellObj.put("mcc", cell.getMcc());
                    cellObj.put("mnc", cell.getMnc());
                    cellObj.put("psc", cell.getPsc());
                    obj.put("cell_identity", cellObj);

                    final JSONObject statsObj = new JSONObject();
                    statsObj.put("asu_level", stats.getAsuLevel());
                    statsObj.put("dbm", stats.getDbm());
                    statsObj.put("level", stats.getLevel());
                    obj.put("cell_signal_strength", statsObj);
                }
            } catch (JSONException jsonException) {
                TraceLog.recordException("hs/phoneutil", "Error wrapping object for json.",
                        jsonException);
            } catch (Throwable error) {
                TraceLog.recordException("hs/phoneutil", "Error: " + error, error);
            } finally {
                // The object is appended in finally, so the array keeps one entry per cell even
                // when a put failed halfway, leaving that entry partially filled.
                cellInfosJson.put(obj);
            }
        }

        return cellInfosJson.toString();
    }
    /**
     * Builds a JSON array by hand with one single-key object per stored preference, each value
     * turned into text with String.valueOf. Stored keys a=1 and b=true give [{"a":"1"},
     * {"b":"true"}]. An empty store gives "[]".
     */
    public static String getAllProperties() {
        final Context appContext = ShellApplication.getGlobalAppContext();
        final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
                Context.MODE_PRIVATE);
        final Map<String, ?> props = prefs.getAll();

        int propSize = 0;
        int propIndex = 0;

        final StringBuilder json = new StringBuilder();

        json.append("[");
        propSize = props.size();
        for (Map.Entry entry : props.entrySet()) {
            ++propIndex;
            json.append("{\"");
            json.append((String) entry.getKey());
            json.append("\":\"");
            json.append(String.valueOf(entry.getValue()));
            json.append("\"}");
            // The separator goes only between entries: propIndex counts entries already written,
            // so nothing is added after the last one.
            if (propIndex < propSize) {
                json.append(", ");
            }
        }
        json.append("]");

        return json.toString();
    }

    public static final String getAndroidId(Context appContext) 
    {
        // Returns the Settings.Secure ANDROID_ID string for this device and user.
        return Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String getAuthToken(Context appContext) {
        // Reads the "auth-token" preference and returns "" when it is unset; getPassword turns ""
        // into "undefined".
        SharedPreferences prefs = appContext
                .getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
        String password = prefs.getString("auth-token", "");
        return password;
    }

	/**
	 * Creates the partial wake lock once, tagged with this class's name and reference-counted, so
	 * every acquire needs a matching release. If creation throws, the field stays null and null is
	 * returned; the callers' try blocks then log the failure.
	 */
	public static final synchronized PowerManager.WakeLock getBackgroundWakeLock() {
		if (null == backgroundWakeLock) {
            try {
                final PowerManager powerManager = ((PowerManager) (ShellApplication
                        .getGlobalAppContext().getSystemService(Context.POWER_SERVICE)));
                backgroundWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        PhoneUtils.class.getName());
                backgroundWakeLock.setReferenceCounted(true);
            } catch (Throwable t) {
                TraceLog.recordException("hs/phoneutil", "PhoneUtils.getBackgroundWakeLock error: " + t, t);
            }
        }
        return backgroundWakeLock;
    }

	/**
	 * Returns the "base-url" preference, or the built-in default when it is unset.
	 */
	public static final String getBaseUrl(final Context appContext) {
		final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
				Context.MODE_PRIVATE);
		final String baseUrl = prefs.getString("base-url",
				"https://service.example/ERAS/");
		return baseUrl;
	}

	/**
	 * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
	 * broadcast without subscribing to updates. Missing integer extras read as -1, and health
	 * reads as BATTERY_HEALTH_UNKNOWN. The level is left raw, so a percentage is level*100/scale:
	 * for example, 45 and 100 give 45%.
	 */
	public static BatteryInfo getBatteryInfo(final Context appContext) {
		final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		final Intent batteryStatus = appContext.registerReceiver(null, ifilter);
		// Are we charging / charged?
		final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// Counts a full battery as charging as well as one that is charging now.
		final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;
		// How are we charging?
		final int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		final boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
		final boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
		final String technology = batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
		final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		final int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
		final int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
		final int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);

        BatteryInfo batInfo = new BatteryInfo();
        batInfo.isCharging = isCharging;
        batInfo.isUsbCharge = usbCharge;
        batInfo.isAcCharge = acCharge;
        batInfo.technology = technology;
        batInfo.level = level;
        batInfo.scale = scale;
        batInfo.voltage = voltage;
        batInfo.temperature = temperature;
        batInfo.health = health;

		return batInfo;
	}

	/**
	 * Returns the boot contact URL and writes its network path id into pathId[0], so the caller
	 * must pass an array of length at least one. A stored "boot-contact-path" is converted by
	 * NetworkRouter; otherwise the id is 0 when Constants.BOOTUP_CONTACT_OVER_MOBILE is set and 1
	 * if not.
	 */
	public static String getBootContactURL(Context appContext, int[] pathId) 
	{
		final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
				Context.MODE_PRIVATE);
		final String path = prefs.getString("boot-contact-path", null);
		if (null != path)
			pathId[0] = NetworkRouter.networkPathFromString(path);
		else
			pathId[0] = (Constants.BOOTUP_CONTACT_OVER_MOBILE) ? 0 : 1;
		final String bootUrl = prefs.getString("boot-contact-url",
				"https://service.example/ERAS/bootup");
		return bootUrl;
	}

    /**
     * Same path-id rule as getBootContactURL, returned directly instead of through an array.
     */
    public static int getBootPathId(Context appContext) {
        int pathId;
        final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
                Context.MODE_PRIVATE);
        final String path = prefs.getString("boot-contact-path", null);
        if (null != path)
            pathId = NetworkRouter.networkPathFromString(path);
        else
            pathId = (Constants.BOOTUP_CONTACT_OVER_MOBILE) ? 0 : 1;
        return pathId;
    }

    // Some helper functions to obtain various values from Build class - just
    // for convenience so we don't have to be android import happy everywhere.
    public static String getBuildBrand() {
        return android.os.Build.BRAND;
    }

    public static String getBuildDevice() {
        return android.os.Build.DEVICE;
    }

    public static String getBuildFingerprint() {
        return android.os.Build.FINGERPRINT;
    }

    public static String getBuildId() {
        return android.os.Build.ID;
    }

    public static String getBuildIdDisplayString() {
        return android.os.Build.DISPLAY;
    }

    public static String getBuildManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getBuildModel() {
        return android.os.Build.MODEL;

    }

    public static String getBuildProduct() {
        return android.os.Build.PRODUCT;
    }

    /**
     * Returns UNKNOWN instead of failing when the serial is empty, when getSerial is refused with
     * SecurityException, or when it throws anything else; the failure is logged only when auth
     * tracing is on.
     */
    @SuppressLint("MissingPermission")
    public static String getBuildSerial() {
        String serialString = "";
        try {
            serialString = Build.getSerial();
        } catch (SecurityException exception) {
            TraceLog.logDebugIf(authTracingEnabled, "hs/phoneutil", "Don't have permission to call getSerial()");
        } catch (Throwable error) {
            TraceLog.logDebugIfThrowable(authTracingEnabled, "hs/phoneutil", "Failure from getSerial(): " + error, error);
        }
        return TextUtils.isEmpty(serialString) ? UNKNOWN : serialString;
    }

    public static String getBuildTags() {
        return android.os.Build.TAGS;
    }

    public static String getBuildType() {
        return android.os.Build.TYPE;
    }

    /**
     * Returns TelephonyManager's raw call-state constant.
     */
    public static final int getCallState(final Context appContext) {
        final TelephonyManager telephonyManager = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getCallState();
    }

    /**
     * Expands the build tokens in Constants.ITEM_ID on the first call and returns that same string
     * on every later call.
     */
    public static String getDynamicItemId() {
        if (null == cachedDynamicItemId) {
            cachedDynamicItemId = expandBuildString(Constants.ITEM_ID);
        }
        return cachedDynamicItemId;
    }

    /**
     * Re-reads "host-pattern" on each call. When it is unset, the cache is cleared and
     * Constants.patterns()[1] is returned. Otherwise, the cached Pattern is reused if it is still
     * reachable and its source text equals the stored string, and is recompiled and re-cached if
     * not. A malformed stored value makes Pattern.compile throw PatternSyntaxException to the
     * caller.
     */
    public static final synchronized Pattern getHostPattern(final Context appContext) {
        Pattern pattern = null;
        final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
                Context.MODE_PRIVATE);
        final String hostPattern = prefs.getString("host-pattern", null);
        if (null == hostPattern)
            cachedHostPattern = null;
        else {
            if (null != cachedHostPattern)
                pattern = (Pattern) cachedHostPattern.get();
            if (null == pattern || !pattern.pattern().equals(hostPattern)) {
                pattern = Pattern.compile(hostPattern);
                cachedHostPattern = new SoftReference(pattern);
            }
        } 
        return pattern != null ? pattern : Constants.patterns()[1];
    }

    /**
     * @return International Mobile Subscriber Identity (IMSI)
     */
    @SuppressLint("MissingPermission")
    public static final String getIMSI(final Context appContext) {
        // Returns the subscriber id, or UNKNOWN when it is empty, when the permission is refused,
        // or when the call throws.
        final TelephonyManager telephonyManager = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = null;
        try {
            imsi = telephonyManager.getSubscriberId();
        } catch (SecurityException exception) {
            TraceLog.logDebugIf(authTracingEnabled, "hs/phoneutil", "Don't have permission to call getSubscriberId()");
        } catch (Throwable error) {
            TraceLog.logDebugIfThrowable(authTracingEnabled, "hs/phoneutil", "Failure from getSubscriberId(): " + error, error);
        }
        return TextUtils.isEmpty(imsi) ? UNKNOWN : imsi;
    }

    /**
     * Lists every address of every non-loopback interface as
     * {"if":name,"addr":text,"type":"IPv4"|"IPv6"}. The address text comes from trimPath, so
     * "/fe80::1%wlan0" is stored as "fe80::1". An exception stops the enumeration, but entries
     * collected so far are still returned.
     */
    public static String getIpAddresses() {
        JSONArray array = new JSONArray();

        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface nif = nis.nextElement();

                // Skip loopback interfaces.
                if (nif.isLoopback()) {
                    continue;
                }

                String ifName = nif.getName();

                Enumeration<InetAddress> as = nif.getInetAddresses();
                while (as.hasMoreElements()) {
                    // This splitting of the hostname seems to strip the optional IPv6
                    // interface specifier ("%wlan1")
                    InetAddress address = as.nextElement();
                    String addressString = address.toString();
                    addressString = trimPath(addressString);

                    JSONObject json = new JSONObject();
                    json.put("if", ifName);
                    json.put("addr", addressString);
                    json.put("type", addressVersion(address));
                    array.put(json);
                }
            }
        } catch (Throwable error) {
            TraceLog.recordException("hs/phoneutil", "Error getting IP addresses", error);
        }
        return array.toString();
    }

    /**
     * Gets the %landing-pad% url combined into a trusted url. Falls back to the
     * default local loading page if it can't be combined.
     */
    public static final String getLandingPad(final Context appContext) {
        // Passes the stored or default landing page through FetchUtils.combineTrustedUrl, and
        // falls back to the local loading page when that returns null.
        final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
                Context.MODE_PRIVATE);
        final String landingPad = prefs.getString("landing-pad",
                "content://com.avng.ecid.provider/a/src/elements/pages/loading.html");
        final String trustedLandingPad = FetchUtils.combineTrustedUrl(appContext, landingPad);
        return null != trustedLandingPad ? trustedLandingPad
                : "content://com.avng.ecid.provider/a/src/elements/pages/loading.html";
    }

    /**
     * @return MDN associated with this handset.
     */
    public static final String getMDN(final Context appContext) {
        // Needs any one of READ_PHONE_STATE, READ_PHONE_NUMBERS or READ_SMS. Below API 33 it reads
        // getLine1Number; from 33 on it asks SubscriptionManager for the default voice
        // subscription's number. An empty result becomes UNKNOWN; anything else goes through
        // trimPhoneNumber to remove a national prefix.
        String phoneNumber = null;
        if (PermissionUtils.isPermissionGranted(appContext, Manifest.permission.READ_PHONE_STATE) ||
                PermissionUtils.isPermissionGranted(appContext, Manifest.permission.READ_PHONE_NUMBERS) ||
                PermissionUtils.isPermissionGranted(appContext, Manifest.permission.READ_SMS)) {
            try {
                if (android.os.Build.VERSION.SDK_INT < 33) {
                    final TelephonyManager tmgr = (TelephonyManager) appContext
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    phoneNumber = tmgr.getLine1Number();
                } else {
                    SubscriptionManager subscriptionManager = (SubscriptionManager) appContext
                            .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    phoneNumber = subscriptionManager.getPhoneNumber(
                            SubscriptionManager.getDefaultVoiceSubscriptionId());
                }
            } catch (SecurityException error) {
                TraceLog.debugThrowable("hs/phoneutil",
                        "SecurityException when permissions are granted.",
                        error);
            } catch (Throwable error) {
                TraceLog.recordException("hs/phoneutil", "Error: " + error, error);
            }
        } else {
            TraceLog.warn("hs/phoneutil", "Can't access MDN -- don't have required permission.");
        }
        return TextUtils.isEmpty(phoneNumber) ? UNKNOWN : PhoneUtils.trimPhoneNumber(phoneNumber);
    }

    /**
     * Returns a JSON array with one object per active subscription, holding its number, carrier
     * name and whether its id equals the default voice subscription id. It uses the same
     * three-permission gate and API-33 split as getMDN. A failure part-way through still returns
     * the entries built so far, and the result is "[]" without permission.
     */
    public static final String getMDNList(final Context appContext) {
        JSONArray array = new JSONArray();
        if (PermissionUtils.isPermissionGranted(appContext, Manifest.permission.READ_PHONE_STATE) ||
                PermissionUtils.isPermissionGranted(appContext, Manifest.permission.READ_PHONE_NUMBERS) ||
                PermissionUtils.isPermissionGranted(appContext, Manifest.permission.READ_SMS)) {
            try {
                SubscriptionManager subscriptionManager = (SubscriptionManager)
                        appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptionInfos = subscriptionManager
                        .getActiveSubscriptionInfoList();
                int primaryMdn = SubscriptionManager.getDefaultVoiceSubscriptionId();

                for (SubscriptionInfo info : subscriptionInfos) {
                    JSONObject obj = new JSONObject();

                    int subId = info.getSubscriptionId();

                    String phoneNumber = null;
                    if (android.os.Build.VERSION.SDK_INT < 33) {
                        phoneNumber = info.getNumber();
                    } else {
                        phoneNumber = subscriptionManager.getPhoneNumber(subId);
                    }

                    boolean isPrimary =  ( subId == primaryMdn );

                    obj.put(SIM_NUMBER, phoneNumber);
                    obj.put(SIM_CARRIER_NAME, info.getCarrierName());
                    obj.put(SIM_IS_PRIMARY, isPrimary);
                    array.put(obj);
                }
                final String returnString = array.toString();
                Log.d("hs/phoneutil", "getMDNList()::: list=" + returnString);
            } catch (final JSONException je) {
                Log.e("hs/phoneutil", "exception in getMDNList()::: " + je.toString());
            } catch (SecurityException error) {
                TraceLog.debugThrowable("hs/phoneutil",
                        "SecurityException when permissions are granted.",
                        error);
            } catch (Throwable error) {
                TraceLog.recordException("hs/phoneutil", "Error: " + error, error);
            }
        } else {
            TraceLog.warn("hs/phoneutil", "Can't access MDN -- don't have required permission.");
        }
        return array.toString();
    }

    /**
     * @return MEID associated with this handset.
     */
    @SuppressLint("MissingPermission")
    public static final String getMEID(final Context appContext) {
        // Returns the device id from getDeviceId, or UNKNOWN when it is empty, refused or throws.
        final TelephonyManager tmgr = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String meid = null;
        try {
            meid = tmgr.getDeviceId();
        } catch (SecurityException exception) {
            TraceLog.logDebugIf(authTracingEnabled, "hs/phoneutil", "Don't have permission to call getDeviceId()");
        } catch (Throwable error) {
            TraceLog.logDebugIfThrowable(authTracingEnabled, "hs/phoneutil", "Failure from getDeviceId(): " + error, error);
        }
        return TextUtils.isEmpty(meid) ? UNKNOWN : meid;
    }

    public static String getNetworkCountryIso(Context appContext) {
        // Returns the network country ISO straight from TelephonyManager.
        final TelephonyManager tmgr = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountryIso = tmgr.getNetworkCountryIso();
        return networkCountryIso;
    }

    @SuppressLint("MissingPermission")
    public static String getNetworkDataType(Context appContext) {
        final TelephonyManager tmgr = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (PermissionUtils.isPermissionGranted(appContext, Manifest.permission.READ_PHONE_STATE)) {
            int networkDataType = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ?
                    tmgr.getDataNetworkType() : tmgr.getNetworkType();
            switch (networkDataType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return "UNKNOWN";
            }
        } else {
            TraceLog.logDebugIf(authTracingEnabled, "hs/phoneutil",
                    "Don't have permission to call getNetworkType()");
            return "UNKNOWN";
        }
    }

    @SuppressLint("MissingPermission")
    public static int getNetworkDataTypeInt(Context appContext) {
        final TelephonyManager tmgr = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (PermissionUtils.isPermissionGranted(appContext, Manifest.permission.READ_PHONE_STATE)) {
            return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ?
                    tmgr.getDataNetworkType() : tmgr.getNetworkType();
        }
        return -1;
    }

    public static String getNetworkOperator(Context appContext) {
        // Returns the network operator code straight from TelephonyManager.
        final TelephonyManager tmgr = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tmgr.getNetworkOperator();
        return networkOperator;
    }

    public static String getNetworkOperatorName(Context appContext) {
        // Returns the network operator name straight from TelephonyManager.
        final TelephonyManager tmgr = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperatorName = tmgr.getNetworkOperatorName();
        return networkOperatorName;
    }

    /**
     * Takes one snapshot of TrafficStats counters: mobile-interface counters go in the mobile
     * fields, and the device-wide getTotal* counters go in the total fields. TrafficStats reports
     * UNSUPPORTED (-1) for a counter the device cannot supply.
     */
    public static NetworkTraffic getNetworkTraffic() {
        long mobileRxBytes = TrafficStats.getMobileRxBytes();
        long mobileTxBytes = TrafficStats.getMobileTxBytes();
        long mobileRxPackets = TrafficStats.getMobileRxPackets();
        long mobileTxPackets = TrafficStats.getMobileTxPackets();

        long wifiRxBytes = TrafficStats.getTotalRxBytes();
        long wifiTxBytes = TrafficStats.getTotalTxBytes();
        long wifiRxPackets = TrafficStats.getTotalRxPackets();
        long wifiTxPackets = TrafficStats.getTotalTxPackets();

        NetworkTraffic networkTraffic = new NetworkTraffic();
        networkTraffic.mobileRxBytes = mobileRxBytes;
        networkTraffic.mobileTxBytes = mobileTxBytes;
        networkTraffic.mobileRxPackets = mobileRxPackets;
        networkTraffic.mobileTxPackets = mobileTxPackets;

        networkTraffic.totalRxBytes = wifiRxBytes;
        networkTraffic.totalTxBytes = wifiTxBytes;
        networkTraffic.totalRxPackets = wifiRxPackets;
        networkTraffic.totalTxPackets = wifiTxPackets;

        return networkTraffic;
    }

    /**
     * Sets pathId[0] to 1 on every call and returns the stored URL, or
     * Constants.DEFAULT_PACKAGE_REPLACED_CONTACT_URL when none is stored.
     */
    public static String getPackageReplacedContactUrl(Context appContext, int[] pathId) {
        final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
                Context.MODE_PRIVATE);
        pathId[0] = 1;
        return prefs.getString("package-replaced-contact-url",
                Constants.DEFAULT_PACKAGE_REPLACED_CONTACT_URL);
    }

    /**
     * Returns the stored auth token, or "undefined" when it is empty, so the Basic header in
     * httpAuthorization still has a password part. The log line writes only a placeholder, not the
     * token.
     */
    public static final String getPassword(final Context appContext) {
		String password = getAuthToken(appContext);
		if (0 == password.length())
			password = "undefined";
		TraceLog.logDebugIf(authTracingEnabled, "hs/phoneutil", "Password is: [redacted]");
        return password;
    }

    /**
     * Returns TelephonyManager's raw phone-type constant; canUseCellularInCall uses it to single
     * out CDMA phones.
     */
    public static int getPhoneType(final Context appContext) {
        final TelephonyManager tmgr = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tmgr.getPhoneType();
        return phoneType;
    }

    /**
     * Retrieves the current Android OS user's serial number.
     * 
     * @return -1 if the current Android OS user's serial number is not
     *         available. Otherwise, 0+.
     */
    public static long getProcessUserId(final Context context) {
        // The value comes from UserManager.getSerialNumberForUser for the current process's user;
        // isPrimaryUser treats 0 as the primary user. It stays -1 when the handle or UserManager
        // is unavailable.
        long userId = -1;
        final UserHandle myUser = android.os.Process.myUserHandle();
        if (null != myUser) {
            final UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            if (null != um) {
                userId = um.getSerialNumberForUser(myUser);
                TraceLog.info("hs/phoneutil", "The current Process has UID: " + userId);
            } else
                TraceLog.recordError("hs/phoneutil", "Couldn't get UserManager.");
        } else {
            TraceLog.recordError("hs/phoneutil", "Couldn't get UserHandle.");
        }
        return userId;
    }

    public static String getRadioVersion() {
        return Build.getRadioVersion();
    }

    public static String getRealMdn(Context appContext) {
        // Returns the stored "X-Ceq-MDN" value, or "" when unset; no telephony lookup is involved.
        final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
                Context.MODE_PRIVATE);
        return prefs.getString("X-Ceq-MDN", "");
    }

    /**
     * @return SIM card identifier.
     */
    @SuppressLint("MissingPermission")
    public static final String getSIMSerial(final Context appContext) {
        // Returns the SIM serial from getSimSerialNumber, or UNKNOWN when it is empty, refused or
        // throws.
        final TelephonyManager tmgr = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String iccId = null;
        try {
            iccId = tmgr.getSimSerialNumber();
        } catch (SecurityException exception) {
            TraceLog.logDebugIf(authTracingEnabled, "hs/phoneutil", "Don't have permission to call getSimSerialNumber()");
        } catch (Throwable error) {
            TraceLog.logDebugIfThrowable(authTracingEnabled, "hs/phoneutil", "Failure from getSimSerialNumber(): " + error, error);
        }
        return TextUtils.isEmpty(iccId) ? UNKNOWN : iccId;
    }

	public static String getServerDownURL(Context appContext) {
		// Returns the stored "server-down-url", defaulting to the same local loading page that
		// getLandingPad falls back to.
		final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
				Context.MODE_PRIVATE);
		final String serverDownPath =
		        prefs.getString("server-down-url",
				"content://com.avng.ecid.provider/a/src/elements/pages/loading.html");
        return serverDownPath;
    }

    public static String getShortCode(Context appContext) {
		final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
				Context.MODE_PRIVATE);
		// Returns null when no short code is stored.
		final String shortCode = prefs.getString("short-code", null);
		return shortCode;
	}

    public static String getSimOperator(Context appContext) {
        // Returns the SIM operator code straight from TelephonyManager.
        final TelephonyManager tmgr = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = tmgr.getSimOperator();
        return simOperator;
    }

    public static int getSimState(Context appContext) {
        // Returns TelephonyManager's raw SIM state constant.
        final TelephonyManager tmgr = (TelephonyManager) appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tmgr.getSimState();
        return simState;
    }

    public static String getSubno(Context appContext) {
        // Returns the stored "X-Ceq-Subno" value, or "" when unset.
        final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
                Context.MODE_PRIVATE);
        return prefs.getString("X-Ceq-Subno", "");
    }

    /**
     * @return The current MDN for this handset.
     */
    public static final String getUsername(final Context appContext) {
        // The username is exactly getMDN's result, so it is UNKNOWN when the number cannot be
        // read.
        String username = getMDN(appContext);
		TraceLog.logDebugIf(authTracingEnabled, "hs/phoneutil", "Username (mdn) is: " + username);
        return username;
    }

    /**
     * @param appContext
     * @return boolean whether the there are multiple SIMs are active
     */
    public static final boolean hasMultiSims(final Context appContext) {
        // True only when READ_PHONE_STATE is granted and SubscriptionManager reports two or more
        // active subscriptions. A missing permission or any failure gives false.
        boolean hasMultiSim = false;
        if (PermissionUtils.isPermissionGranted(appContext, Manifest.permission.READ_PHONE_STATE)) {
            try {
                SubscriptionManager subscriptionManager = (SubscriptionManager)
                        appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                int activeSubscriptionInfoCount = subscriptionManager
                        .getActiveSubscriptionInfoCount();
                hasMultiSim = activeSubscriptionInfoCount > 1;
            } catch (SecurityException error) {
                TraceLog.debugThrowable("hs/phoneutil",
                        "SecurityException when permissions are granted.",
                        error);
            } catch (Throwable error) {
                TraceLog.recordException("hs/phoneutil", "Error: " + error, error);
            }
        } else {
            TraceLog.warn("hs/phoneutil", "Can't access MDN -- don't have required permission.");
        }
        return hasMultiSim;
    }

    /**
     * Looks for any networking on the device.
     */
    @SuppressLint("MissingPermission")
    public static boolean haveAnyNetwork() {
        // True whenever ConnectivityManager returns a NetworkInfo for the active network, whether
        // or not that network is connected or has internet access; false without
        // ACCESS_NETWORK_STATE.
        boolean retval = false;
        final Context appContext = ShellApplication.getGlobalAppContext();
        if (PermissionUtils.isPermissionGranted(appContext, Manifest.permission.ACCESS_NETWORK_STATE)) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            final Network activeNetwork = connectivityManager.getActiveNetwork();
            final NetworkInfo info = connectivityManager.getNetworkInfo(activeNetwork);
            if (info != null) {
                retval = true;
            } else {
                TraceLog.info("hs/phoneutil", "No active network info. Mobile and Wifi might be turned off");
            }
        } else {
            TraceLog.warn("hs/phoneutil", "Don't have "
                    + Manifest.permission.ACCESS_NETWORK_STATE + " permission.");
            TraceLog.warn("hs/phoneutil", "Can't determine if cellular is available; returning false.");
        }
        return retval;
    }

    /**
     * Looks for either wifi or mobile networking on the device.
     */
    @SuppressLint("MissingPermission")
    public static boolean haveInternet() {
        // Stricter than haveAnyNetwork: the active network must have both INTERNET and VALIDATED
        // capabilities, and its NetworkInfo must also report available and connected. Any
        // exception along the way is logged and gives false.
        boolean retval = false;
        NetworkInfo info;
        final Context appContext = ShellApplication.getGlobalAppContext();
        if (PermissionUtils.isPermissionGranted(appContext, Manifest.permission.ACCESS_NETWORK_STATE)) {
            try {
                final ConnectivityManager connectivityManager = (ConnectivityManager) appContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                final Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork == null) {
                    return false;
                }
                NetworkCapabilities nwc = connectivityManager.getNetworkCapabilities(activeNetwork);
                boolean hasInternet = nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                boolean isValidNwc = nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                if (hasInternet && isValidNwc) {
                    info = connectivityManager.getNetworkInfo(activeNetwork);
                    if (null == info) {
                        TraceLog.recordError("hs/phoneutil", "No active network info");

                    } else {
                        TraceLog.info("hs/phoneutil", "Is Available " + info.isAvailable() +
                                " is connected " +  info.isConnected() + " Detailed state " + info.getDetailedState());
                        if (info.isAvailable()
                                && info.isConnected()) {
                            retval = true;
                        }
                    }
                }

            } catch (final Throwable error) {
                TraceLog.recordException("hs/phoneutil", "haveInternet failure: " + error, error);
            }
        } else {
            TraceLog.warn("hs/phoneutil", "Don't have "
                    + Manifest.permission.ACCESS_NETWORK_STATE + " permission.");
            TraceLog.warn("hs/phoneutil", "Can't determine if Internet is available; returning false.");
        }
        return retval;
    }

    /**
     * @return True if this device has the Wi-Fi radio and it is turned on and connected to a network
     */
    @SuppressLint("MissingPermission")
    public static boolean haveWifi() {
        // True only when the active network uses Wi-Fi transport and has both INTERNET and
        // VALIDATED capabilities. A missing network or missing capabilities give false, as does a
        // missing permission.
        boolean retval = false;
        final Context appContext = ShellApplication.getGlobalAppContext();
        if (PermissionUtils.isPermissionGranted(appContext, Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            final Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            NetworkCapabilities nwc = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (nwc == null) {
                return false;
            }
            boolean isWiFi = nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean hasInternet = nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean isValidNwc = nwc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            if (isWiFi && hasInternet && isValidNwc) {
                retval = true;
            }
        } else {
            TraceLog.warn("hs/phoneutil", "Don't have "
                    + Manifest.permission.ACCESS_NETWORK_STATE + " permission.");
            TraceLog.warn("hs/phoneutil", "Can't determine if Wi-Fi is available; returning false.");
        }
        return retval;
    }

    /**
     * Builds the HTTP Authentication header according to the MDN and credentials associated with
     * this handset. (Note: supports overrides for single use (e.g. activation) in case the needed
     * credentials have not yet been recorded in the handset system durable storage.)
     * 
     * @param usernameOverride
     *            A different username than the MDN for this handset. If null, uses the normal
     *            MDN from {@link #getUsername(Context)}.
     * @param passwordOverride
     *            A different password than the authentication token for this handset. If null,
     *            uses the authentication token from {@link #getPassword(Context)}.
     * @param appContext
     *            The Application / Activity context to use.
     * @return The Basic authorization header value, or null if there is no username.
     */
    public static final String httpAuthorization(final String usernameOverride,
            final String passwordOverride, final Context appContext) {
        // Each override replaces only its own half, so an activation flow can pass a new username
        // while keeping the stored token.
        final String username = (null == usernameOverride) ? getUsername(appContext)
                : usernameOverride;
        final String password = (null == passwordOverride) ? getPassword(appContext)
                : passwordOverride;
        if (null != username) {
            final String prefix = "Basic ";
            // The credentials are joined as "user:password", encoded as US-ASCII and converted to
            // Base64 without line breaks. For example, username "a" and password "b" encode "a:b"
            // to "YTpi", giving "Basic YTpi".
            final String cleartext = username + ":" + password;
            final String ciphertext = Base64.encodeToString(
                    cleartext.getBytes(ShellApplication.US_ASCII_CHARSET), Base64.NO_WRAP).trim();
            return prefix + ciphertext;
        } else
            return null;
    }

    /**
     * Builds a compact description such as "Intent[action='x',categories=a|b,data=y,extra:k=v]". A
     * comma goes before a part only when something has already been added after "Intent[", which
     * is what the saved length is for. A null intent gives "Intent[]".
     */
    public static String intentDetails(final Intent intent) {
        String details;
        if (Boolean.valueOf("true")) {
            final StringBuilder detailBuilder = new StringBuilder("Intent[");
            final int length = detailBuilder.length();
            final String action = null != intent ? intent.getAction() : null;
            if (null != action) {
                detailBuilder.append("action='");
                detailBuilder.append(action);
                detailBuilder.append('\'');
            }
            final Set<String> categories = null != intent ? intent.getCategories() : null;
            if (null != categories && !categories.isEmpty()) {
                if (detailBuilder.length() > length)
                    detailBuilder.append(',');
                detailBuilder.append("categories=");
                boolean first = true;
                final Iterator<String> it = categories.iterator();
                while (it.hasNext()) {
                    final String category = (String) it.next();
                    if (first)
                        first = false;
                    else
                        detailBuilder.append('|');
                    detailBuilder.append(category);
                }
            }
            final String dataString = null != intent ? intent.getDataString() : null;
            if (null != dataString) {
                if (detailBuilder.length() > length)
                    detailBuilder.append(',');
                detailBuilder.append("data=");
                detailBuilder.append(dataString);
            }
            final Bundle extras = null != intent ? intent.getExtras() : null;
            if (null != extras) {
                final Set<String> keys = extras.keySet();
                if (!keys.isEmpty()) {
                    final Iterator<String> it2 = keys.iterator();
                    while (it2.hasNext()) {
                        final String key = (String) it2.next();
                        if (detailBuilder.length() > length)
                            detailBuilder.append(',');
                        detailBuilder.append("extra:");
                        detailBuilder.append(key);
                        detailBuilder.append('=');
                        detailBuilder.append(extras.get(key));
                    }
                }
            }
            detailBuilder.append(']');
            details = detailBuilder.toString();
        } else
            details = intent.toString();
        return details;
    }

    /**
     * True as soon as any TYPE_MOBILE or TYPE_MOBILE_HIPRI entry from getAllNetworkInfo is
     * CONNECTED. A missing ConnectivityManager or a null array gives false.
     */
    public static boolean isCarrierNetworkAvailable(Context context) {
        boolean retval = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo[] netInfos = cm.getAllNetworkInfo();
            if (netInfos != null) {
                for (NetworkInfo ni : netInfos) {
                    if ((ni.getType() == ConnectivityManager.TYPE_MOBILE)
                            || (ni.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI)) {
                        if (ni.getState() == NetworkInfo.State.CONNECTED) {
                            retval = true;
                            TraceLog.logInfoIf(networkTracingEnabled, "hs/phoneutil", "isCarrierNetworkAvailable = "
                                    + retval + " (" + ni + ")");
                            break;
                        }
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Delegates to PhoneNumber.isInternational for the E.164 check.
     */
    public static boolean isE164Telno(final String telno) {
        boolean isE164 = false;
        final PhoneNumber number = new PhoneNumber(telno);
        isE164 = number.isInternational();
        return isE164;
    }

    /**
     * True only when text starts with token and contains it exactly once: with '*', "*67" gives
     * true, while "*6*7" and "6*7" give false. Text must be non-empty, because charAt(0) throws on
     * an empty string.
     */
    public static boolean isFirstAndOnly(final char token, final String text) {
        boolean only = false;
        final boolean first = (text.charAt(0) == token);
        final int length = text.length();
        int total = 0;
        for (int i = 0; i < length; ++i) {
            final char c = text.charAt(i);
            if (c == token)
                ++total;
        }
        only = (first && (1 == total));
        return only;
    }

    /**
     * Reads Settings.Global.AIRPLANE_MODE_ON, treating a missing setting as 0 and any non-zero
     * value as airplane mode on.
     */
    public static boolean isInAirplaneMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Delegates to PhoneNumber.isNanpFormat for the NANP check.
     */
    public static boolean isNanpTelno(final String telno) {
        boolean isNanp = false;
        final PhoneNumber number = new PhoneNumber(telno);
        isNanp = number.isNanpFormat();
        return isNanp;
    }

    /**
     * True at the first network of any type whose state is CONNECTED. Without a
     * ConnectivityManager or network list, it logs and returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean retval = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfos = cm.getAllNetworkInfo();
            if (netInfos != null) {
                for (NetworkInfo ni : netInfos) {
                    if (ni.getState() == NetworkInfo.State.CONNECTED) {
                        retval = true;
                        TraceLog.logInfoIf(networkTracingEnabled, "hs/phoneutil", "isNetworkAvailable = " + retval + " ("
                                + ni + ")");
                        return retval;
                    }
                }
            }
        }
        TraceLog.logInfoIf(networkTracingEnabled, "hs/phoneutil", "isNetworkAvailable = " + retval);
        return retval;
    }

    /**
     * Returns TelephonyManager's roaming flag for the current network.
     */
    public static boolean isNetworkRoaming(Context context) {
        final TelephonyManager tmgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tmgr.isNetworkRoaming();
    }

    /**
     * @return whether the current Android OS user is primary.
     */
    public static boolean isPrimaryUser(final Context context) {
        // The -1 failure value from getProcessUserId makes this false.
        return 0 == getProcessUserId(context);
    }

    /**
     * True at the first TYPE_WIFI entry whose state is CONNECTED; unlike haveWifi, it checks
     * neither capabilities nor a permission.
     */
    public static boolean isWifiNetworkAvailable(Context context) {
        boolean retval = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfos = cm.getAllNetworkInfo();
            if (netInfos != null) {
                for (NetworkInfo ni : netInfos) {
                    if ((ni.getType() == ConnectivityManager.TYPE_WIFI)) {
                        if (ni.getState() == NetworkInfo.State.CONNECTED) {
                            retval = true;
                            TraceLog.logInfoIf(networkTracingEnabled, "hs/phoneutil", "isCarrierNetworkAvailable = "
                                    + retval + " (" + ni + ")");
                            break;
                        }
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Writes the content to the debug log unconditionally, one log line per text line with a
     * two-space indent, between begin and end markers. The markers carry " (url)" and " [type]"
     * only when those values are non-null, and null content logs just the markers.
     */
    public static void logContent(final String responseURL, final String contentType,
            final String responseString) {
        String label = "";
        if (null != responseURL)
            label += " (" + responseURL + ")";
        if (null != contentType)
            label += " [" + contentType + "]";

        TraceLog.logDebugIf(Boolean.TRUE, "hs/phoneutil", ">>> Begin content" + label);

        if (null != responseString) {
            final BufferedReader lineReader = new BufferedReader(new StringReader(responseString));
            String line;
            try {
                while (null != (line = lineReader.readLine()))
                    TraceLog.logDebugIf(Boolean.TRUE, "hs/phoneutil", "  " + line);
            } catch (IOException error) {
                // This particular error is a no-op
            }
        }
        TraceLog.logDebugIf(Boolean.TRUE, "hs/phoneutil", "<<< End content" + label);
    }

    /**
     * Dropping the cache is enough, because getHostPattern recompiles the stored pattern on its
     * next call.
     */
    public static final synchronized void onLowMemory() {
        cachedHostPattern = null;
    }

    /**
     * Notifies ModuleManager of the removed key and, for "http-cfg-" keys, calls
     * FetchUtils.configure. Callers commit the store change first, so anything reading preferences
     * here sees the key already gone.
     */
    public static void parameterDeleteSideEffects(final Context appContext,
            final String parameterName) {
        ModuleManager.getInstance().parameterDelete(parameterName);
        if (parameterName.startsWith("http-cfg-")) {
            FetchUtils.configure(appContext);
        }
    }

    /**
     * Processes a parameter change in the modules.
     */
    public static void parameterSetSideEffects(final Context appContext,
            final String parameterName, final String parameterValue) {            
        // Mirror of parameterDeleteSideEffects for a set value: modules receive the new value, and
        // "http-cfg-" keys call FetchUtils.configure after the commit.
        ModuleManager.getInstance().parameterChange(parameterName, parameterValue);
        if (parameterName.startsWith("http-cfg-")) {
            FetchUtils.configure(appContext);
        }
    }

    /**
     * Logs a FirebaseAnalytics event when eventName is non-empty. Top-level attributes of the JSON
     * object text are copied into the Bundle as strings: '{"n":3,"ok":true}' gives n="3" and
     * ok="true", and nested objects become their JSON text. Malformed attributes are logged, and
     * the event is still sent with whatever keys were copied before the failure.
     */
    public static void reportCustomEvent(final Context appContext, final String eventName, final String eventAttributes) {
        try {
            if (!TextUtils.isEmpty(eventName)) {
                final Bundle values = new Bundle();
                if (!TextUtils.isEmpty(eventAttributes)) {
                    try {
                        final JSONObject json = new JSONObject(eventAttributes);
                        final Iterator<?> keys = json.keys();
                        while (keys.hasNext()) {
                            final String key = (String) keys.next();
                            final String value = String.valueOf(json.get(key));
                            values.putString(key, value);
                        }
                    } catch (final Throwable error) {
                        TraceLog.debugThrowable("hs/phoneutil", "Invalid custom attributes = " + eventAttributes, error);
                    }
                }
                TraceLog.info("hs/phoneutil", "Reporting custom event: " + eventName + " with values=" + values.toString());
                FirebaseAnalytics.getInstance(appContext).logEvent(eventName, values);
            } else {
                TraceLog.warn("hs/phoneutil", "Event name was null; ignoring.");
            }
        } catch (final Throwable t) {
            TraceLog.warn("hs/phoneutil", "Crashlytics crashed reporting custom event. " + t);
        }
    }

    /**
     * @param destinationAddr
     *            The address (short code or MDN w/ area code) to which to send the message.
     * @param shortMessage
     *            The 140-byte message
     * @return true if the message was handed to the SMS manager.
     */
    public static final boolean sendSMS(final Context appContext, final String destinationAddr,
            final String shortMessage) {
        // Returns true once SmsManager accepts the message without throwing. No sent or delivery
        // intents are passed, so delivery is not tracked. A missing SEND_SMS permission or an
        // exception gives false.
        boolean success = true;
        if (PermissionUtils.isPermissionGranted(appContext, Manifest.permission.SEND_SMS)) {
            try {
                SmsManager.getDefault().sendTextMessage(destinationAddr, null, shortMessage, null,
                        null);
            } catch (Throwable error) {
                TraceLog.recordException("hs/phoneutil", "Can't send SMS to " + destinationAddr
                        + "(" + shortMessage + "): " + exceptionDetails(error), error);
                success = false;
            }
        } else {
            TraceLog.warn("hs/phoneutil", "Can't send SMS -- Don't have SEND_SMS permission.");
            success = false;
        }
        
        return success;
    }

    public static void setParameterWithSideEffects(final Context appContext,
            final String parameterName, final String parameterValue) {
        // A null name or null value is logged and nothing is stored. Otherwise the value is
        // written with a synchronous commit before the side effects run, so they see the new
        // value.
        if (null == parameterName)
            TraceLog.warn("hs/phoneutil", "Can not set property value with NULL name.");
        else if (null == parameterValue)
            TraceLog.warn("hs/phoneutil", "Can not set property " + parameterName
                    + " with NULL value.");
        else {
            final SharedPreferences prefs = appContext.getSharedPreferences("pp.prefs",
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(parameterName, parameterValue);
            editor.commit();
            parameterSetSideEffects(appContext, parameterName, parameterValue);
        }
    }

    public static int stringToIntentFlag(final String name) {
        // Maps a flag name without its "FLAG_" prefix, matched exactly and case-sensitively, to
        // the Intent constant: "ACTIVITY_NEW_TASK" gives Intent.FLAG_ACTIVITY_NEW_TASK. An unknown
        // name is logged and gives 0, which adds no flags when OR'ed in. The name must not be
        // null.
        if (name.equals("ACTIVITY_BROUGHT_TO_FRONT"))
            return Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT;
        else if (name.equals("ACTIVITY_CLEAR_TOP"))
            return Intent.FLAG_ACTIVITY_CLEAR_TOP;
        else if (name.equals("ACTIVITY_CLEAR_WHEN_TASK_RESET"))
            return Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        else if (name.equals("ACTIVITY_EXCLUDE_FROM_RECENTS"))
            return Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        else if (name.equals("ACTIVITY_FORWARD_RESULT"))
            return Intent.FLAG_ACTIVITY_FORWARD_RESULT;
        else if (name.equals("ACTIVITY_LAUNCHED_FROM_HISTORY"))
            return Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
        else if (name.equals("ACTIVITY_MULTIPLE_TASK"))
            return Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        else if (name.equals("ACTIVITY_NEW_TASK"))
            return Intent.FLAG_ACTIVITY_NEW_TASK;
        else if (name.equals("ACTIVITY_NO_ANIMATION"))
            return Intent.FLAG_ACTIVITY_NO_ANIMATION;
        else if (name.equals("ACTIVITY_NO_HISTORY"))
            return Intent.FLAG_ACTIVITY_NO_HISTORY;
        else if (name.equals("ACTIVITY_NO_USER_ACTION"))
            return Intent.FLAG_ACTIVITY_NO_USER_ACTION;
        else if (name.equals("ACTIVITY_PREVIOUS_IS_TOP"))
            return Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP;
        else if (name.equals("ACTIVITY_REORDER_TO_FRONT"))
            return Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        else if (name.equals("ACTIVITY_RESET_TASK_IF_NEEDED"))
            return Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
        else if (name.equals("ACTIVITY_SINGLE_TOP"))
            return Intent.FLAG_ACTIVITY_SINGLE_TOP;
        else if (name.equals("DEBUG_LOG_RESOLUTION"))
            return Intent.FLAG_DEBUG_LOG_RESOLUTION;
        else if (name.equals("ACTIVITY_TASK_ON_HOME"))
            return Intent.FLAG_ACTIVITY_TASK_ON_HOME;
        else if (name.equals("EXCLUDE_STOPPED_PACKAGES"))
            return Intent.FLAG_EXCLUDE_STOPPED_PACKAGES;
        else if (name.equals("ACTIVITY_CLEAR_TASK"))
            return Intent.FLAG_ACTIVITY_CLEAR_TASK;
        else if (name.equals("FROM_BACKGROUND"))
            return Intent.FLAG_FROM_BACKGROUND; 
        else if (name.equals("GRANT_READ_URI_PERMISSION"))
            return Intent.FLAG_GRANT_READ_URI_PERMISSION; 
        else if (name.equals("GRANT_WRITE_URI_PERMISSION"))
            return Intent.FLAG_GRANT_WRITE_URI_PERMISSION; 
        else if (name.equals("RECEIVER_REGISTERED_ONLY"))
            return Intent.FLAG_RECEIVER_REGISTERED_ONLY; 
        else if (name.equals("RECEIVER_REPLACE_PENDING"))
            return Intent.FLAG_RECEIVER_REPLACE_PENDING; 
        else {
            TraceLog.warn("hs/phoneutil", "Unknown intent flag: " + name);
            return 0;
        }
    }

    public static void threadSleep(final long time) {
        // An interrupt ends the sleep early without an error, and the thread's interrupted status
        // is not restored afterwards.
        try {
            Thread.sleep(time);
        } catch (final InterruptedException e) {
        }
    }

    /**
     * Same result as denormalizeTelno; getMDN uses it to drop a national prefix.
     */
    public static String trimPhoneNumber(final String phoneNumber) {
        return denormalizeTelno(phoneNumber);
    }

    private static String trimPath(String path) {
        if (null == path) {
            return path;
        } else if (path.charAt(0) == '/') {
            path = path.substring(1);
        }

        int percentIndex = path.indexOf('%');
        if (percentIndex > 0) {
            path = path.substring(0, percentIndex);
        }
        return path;
    }

	/**
	 * Stamps the intent with a new cookie and registers it, acquiring the shared wake lock for up
	 * to 55000 ms when it is the first outstanding cookie. Each call should be paired with
	 * finishIntent on the same intent, because the lock is released early only after every cookie
	 * has been finished. A cookie already on the intent is logged and then overwritten.
	 */
	public static final void wakeupIntent(final Intent intent) {
        if (null == intent) {
            TraceLog.recordError("hs/phoneutil", "Null Intent: Ignoring");
        } else {
            if (-1 != intent.getLongExtra("com.uscc.ecid.wake_lock_cookie", -1))
                TraceLog.recordError("hs/phoneutil", "Intent already has a wake lock cookie: " + intent);

            // getAndIncrement on the shared application counter hands out successive values, so
            // each stamped intent gets its own map key.
            final long count = ShellApplication.mKeyCounter.getAndIncrement();
            intent.putExtra("com.uscc.ecid.wake_lock_cookie", count);
            synchronized (PhoneUtils.class) {
                if (wakeLockCookies.isEmpty()) {
                    try {
                        getBackgroundWakeLock().acquire(55000L);
                    } catch (Throwable error) {
                        TraceLog.recordException("hs/phoneutil", "Exception getting wake lock: " + error, error);
                    }
                }
                wakeLockCookies.put(count, (tracingEnabled ? (Object) intent.toString() : null));
			}
			logAwakeReasons(wakelockTracingEnabled, "wakeup");
		}
	}

        /**
         * Plain holder filled by getBatteryInfo, whose fields keep the raw broadcast values, with
         * -1 for a missing integer extra.
         */
        public static class BatteryInfo {
            boolean isCharging, isUsbCharge, isAcCharge;
            String technology;
            int level;
            int scale;
            int voltage;
            int temperature;
            int health;

            /**
             * Returns a BatteryInformation JSON object as a string.
             */
            @Override
            public String toString() {
                // Renders the fields as a JSON object. JSONObject.put with a null technology
                // removes that key, so "technology" is omitted when the broadcast had none. A put
                // failure is logged, and the keys added so far are still returned.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("is_charging", isCharging);
                    obj.put("is_usb_charge", isUsbCharge);
                    obj.put("is_ac_charge", isAcCharge);
                    obj.put("technology", technology);
                    obj.put("level", level);
                    obj.put("scale", scale);
                    obj.put("voltage", voltage);
                    obj.put("temperature", temperature);
                    obj.put("health", health);
                } catch (JSONException exception) {
                    TraceLog.recordException("hs/phoneutil",
                                                  "Could not convert BatteryInfo to a JSON string.", exception);
                } catch (Throwable error) {
                    TraceLog.recordException("hs/phoneutil", "Error: " + error, error);
                }
                return obj.toString();
            }
        }

        /**
         * Plain holder filled by getNetworkTraffic with one snapshot of the mobile and device-wide
         * byte and packet counters.
         */
        public static class NetworkTraffic {
            long mobileRxBytes, mobileTxBytes, mobileRxPackets, mobileTxPackets;
            long totalRxBytes, totalTxBytes, totalRxPackets, totalTxPackets;

            /**
             * Returns a NetworkTraffic JSON object as a strings.
             */
            @Override
            public String toString() {
                // Renders the eight counters as snake_case JSON keys. A failure is logged, and the
                // object built so far is returned.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("mobile_rx_bytes", mobileRxBytes);
                    obj.put("mobile_tx_bytes", mobileTxBytes);
                    obj.put("mobile_rx_packets", mobileRxPackets);
                    obj.put("mobile_tx_packets", mobileTxPackets);

                    obj.put("total_rx_bytes", totalRxBytes);
                    obj.put("total_tx_bytes", totalTxBytes);
                    obj.put("total_rx_packets", totalRxPackets);
                    obj.put("total_tx_packets", totalTxPackets);
                } catch (JSONException exception) {
                    TraceLog.recordException("hs/phoneutil",
                                                  "Could not convert NetworkTraffic object to JSON string.", exception);
                } catch (Throwable error) {
                    TraceLog.recordException("hs/phoneutil", "Error: " + error, error);
                }
                return obj.toString();
            }
        }

        // Listen for Cell Signal Strength updates.
        private static class SignalStrengthListener extends PhoneStateListener {
            /**
             * Kept so the callback can open "pp.prefs" and look up TelephonyManager in order to
             * unregister itself.
             */
            Context context;

            public SignalStrengthListener(Context context) {
                this.context = context;
            }

            /**
             * Handles only the first reading it receives. It stores a JSON snapshot of the CDMA,
             * EVDO and GSM figures, the level and the isGsm flag under "cell-signal-strength",
             * then unregisters itself with LISTEN_NONE.
             */
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                System.currentTimeMillis();
                TraceLog.info("hs/phoneutil", "Signal Strengh: " + signalStrength);

                // Cache the signal strength stats.
                final JSONObject statsObj = new JSONObject();
                try {
                    statsObj.put("cdma_dbm", signalStrength.getCdmaDbm());
                    statsObj.put("cdma_ecio", signalStrength.getCdmaEcio());
                    statsObj.put("evdo_dbm", signalStrength.getEvdoDbm());
                    statsObj.put("evdo_ecio", signalStrength.getEvdoEcio());
                    statsObj.put("evdo_snr", signalStrength.getEvdoSnr());
                    statsObj.put("gsm_bit_error_rate", signalStrength.getGsmBitErrorRate());
                    statsObj.put("gsm_signal_strength", signalStrength.getGsmSignalStrength());
                    statsObj.put("level", signalStrength.getLevel());
                    statsObj.put("is_gsm", signalStrength.isGsm());
                    // The preference holds the latest snapshot and is replaced by each
                    // getAllCellInfo call that receives a new callback.
                    final SharedPreferences prefs = context.getSharedPreferences("pp.prefs",
                                                                                 Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("cell-signal-strength", statsObj.toString());
                    editor.commit();
                } catch (JSONException exception) {
                    TraceLog.recordException("hs/phoneutil",
                                                  "Could not build Signal Strength JSON object.", exception);
                } catch (Throwable error) {
                    TraceLog.recordException("hs/phoneutil", "Error: " + error, error);
                } finally {
                    // Stop listening for signal strength updates.
                    final TelephonyManager telManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
                    telManager.listen(this, PhoneStateListener.LISTEN_NONE);
                }
            }
        }
}

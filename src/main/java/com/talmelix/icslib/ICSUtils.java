/*
 * Static helpers for phone numbers, permission checks, connectivity, streams, HTTP requests and
 * alarms; no fields or shared state are held. The phone-number helpers chain:
 * formatPhoneNumberAuto validates with isValidNumber2 and passes the result to formatPhoneNumber,
 * while normalizePhoneNumber combines a configured calling code from IcsConfig with the SIM
 * country from getSimCountryCode. Permission checks funnel through checkAppPermission, which
 * getNetworkGeneration, hasAllPermissions2 and isDataCallPossible2 reuse, and isDataCallPossible2
 * also builds on isConnectedToWifi and getPhoneType2. copyStreamToFile relies on closeInputStream
 * and closeOutputStream, which log close failures instead of throwing. Diagnostics are written
 * only while ICS.debugLogging is set.
 */
package com.talmelix.icslib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Every member is static, so callers use these helpers without an instance.
 */
public abstract class ICSUtils {
    /**
     * Trims the number, strips the configured country calling code (with or without "+"), formats
     * to E.164 using the SIM country or US, and returns the digits without a leading "+". With
     * code "1" and input "+15551234567", the prefix is removed, and if formatting yields
     * "+15551234567" the result is "15551234567". The number must be non-null because trim() is
     * called on it first.
     */
    public static String normalizePhoneNumber(Context ctx, String number) {
        String normalizedNumber = number.trim();
        String simCountry = getSimCountryCode(ctx);
        IcsConfig prefs = IcsConfig.getInstance(ctx);

        String countryCallingCode = prefs.getString("ics_default_country_calling_code");
        String concat = "+" + countryCallingCode;
        if (normalizedNumber.startsWith(concat)) {
            // The extra 1 in the length accounts for the "+" that precedes the calling code.
            normalizedNumber = normalizedNumber.substring(countryCallingCode.length() + 1);
        } else if (normalizedNumber.startsWith(countryCallingCode)) {
            normalizedNumber = normalizedNumber.substring(countryCallingCode.length());
        }
        String formatE164;
        // getSimCountryCode returns "UNKNOWN" when no ready SIM reports a country, so US rules are
        // used as the formatting region in that case.
        if (simCountry.equalsIgnoreCase("UNKNOWN")) {
            formatE164 = PhoneNumberUtils.formatNumberToE164(normalizedNumber, "US");
        } else {
            formatE164 = PhoneNumberUtils.formatNumberToE164(normalizedNumber, simCountry);
        }

        // formatNumberToE164 gives null when it cannot format the number; the fallback prefixes
        // "1" without a "+", so "5551234" becomes "15551234".
        if (formatE164 == null) {
            formatE164 = "1" + normalizedNumber;
        }
        if (formatE164 != null) {
            normalizedNumber = formatE164;
        }
        // Callers always receive the number without a leading "+", whichever branch produced it.
        return normalizedNumber.startsWith("+") ? normalizedNumber.substring(1) : normalizedNumber;
    }

    /**
     * On API 30 and later this reports true unless the package is whitelisted from auto-revoke;
     * older versions always report false.
     */
    public static boolean isAutoRevokeEnabled(Context ctx) {
        if (Build.VERSION.SDK_INT >= 30) {
            return !ctx.getPackageManager().isAutoRevokeWhitelisted();
        }
        return false;
    }

    public static boolean hasOverlayPermission(Context ctx) {
        return Settings.canDrawOverlays(ctx);
    }

    /**
     * Returns "2g", "3g" or "4g" from the data network type code, or an empty string when
     * READ_PHONE_STATE is not granted or the telephony service is absent.
     */
    public static String getNetworkGeneration(Context context) {
        String network_type = "";
        if (checkAppPermission(context, "android.permission.READ_PHONE_STATE")) {
            TelephonyManager TM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (TM != null) {
                // Type codes not listed in any case leave network_type as the empty string.
                switch (TM.getDataNetworkType()) {
                    case 1:
                    case 2:
                    case 4:
                    case 7:
                    case 11:
                        network_type = "2g";
                        break;
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14:
                    case 15:
                        network_type = "3g";
                        break;
                    case 13:
                        network_type = "4g";
                        break;
                }
            }
        }
        return network_type;
    }

    /**
     * Returns -1 when the telephony service is unavailable; isDataCallPossible2 treats only the
     * value 1 as allowing a data call.
     */
    public static int getPhoneType2(Context ctx) {
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService("phone");
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType();
        }
        return -1;
    }

    /**
     * Yields the SIM's ISO country upper-cased, for example "us" becomes "US", and "UNKNOWN"
     * otherwise.
     */
    private static String getSimCountryCode(Context ctx) {
        String str = "UNKNOWN";
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService("phone");
        // The country is read only when the SIM state equals 5 and the reported ISO is non-empty;
        // any other state keeps "UNKNOWN".
        if (telephonyManager != null && telephonyManager.getSimState() == 5) {
            String simCountryIso = telephonyManager.getSimCountryIso();
            if (!TextUtils.isEmpty(simCountryIso)) {
                str = simCountryIso;
            }
        }
        return str.toUpperCase(Locale.US);
    }

    /**
     * Reads the "ics_prefs" file also used by shouldShowPermissionDialog; an absent key counts as
     * enabled.
     */
    public static boolean isMissingPermissionAlertEnabled(Context ctx) {
        return ctx.getSharedPreferences("ics_prefs", 0).getBoolean("global_alert_missing_permissions", true);
    }

    /**
     * Maps letters to their telephone keypad digits and keeps digits, after lower-casing.
     * "1-800-FLOWERS" becomes "18003569377".
     */
    public static String convertToKeypadDigits(String input) {
        StringBuilder output = new StringBuilder();
        for (char ch : input.toLowerCase(Locale.US).toCharArray()) {
            String digit = "";
            switch (ch) {
                case '0': digit = "0"; break;
                case '1': digit = "1"; break;
                case '2': case 'a': case 'b': case 'c':
                    digit = "2";
                    break;
                case '3': case 'd': case 'e': case 'f':
                    digit = "3";
                    break;
                case '4': case 'g': case 'h': case 'i':
                    digit = "4";
                    break;
                case '5': case 'j': case 'k': case 'l':
                    digit = "5";
                    break;
                case '6': case 'm': case 'n': case 'o':
                    digit = "6";
                    break;
                case '7': case 'p': case 'q': case 'r': case 's':
                    digit = "7";
                    break;
                case '8': case 't': case 'u': case 'v':
                    digit = "8";
                    break;
                case '9': case 'w': case 'x': case 'y': case 'z':
                    digit = "9";
                    break;
                // continue skips the append, so spaces, dashes and any other characters are
                // dropped from the output.
                default:
                    continue;
            }
            output.append(digit);
        }
        return output.toString();
    }

    /**
     * Numbers that libphonenumber accepts as valid with US as the default region get platform
     * formatting; all others fall back to the 10-character rule in formatPhoneNumber.
     */
    public static String formatPhoneNumberAuto(String number) {
        return formatPhoneNumber(isValidNumber2(number), number);
    }

    /**
     * Asks PackageManager about this app's own package; a result of 0 is the granted state.
     */
    public static boolean checkAppPermission(Context context, String perm) {
        return context.getPackageManager().checkPermission(perm, context.getPackageName()) == 0;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters, or null when MD5 is unavailable. A byte 0x0a becomes 0x10a, hex "10a", and
     * substring(1, 3) keeps "0a".
     */
    public static String md5Hex(String str) {
        try {
            MessageDigest MD5 = MessageDigest.getInstance("MD5");
            MD5.update(str.getBytes());
            byte[] messageDigest = MD5.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // OR-ing in 0x100 keeps the leading zero of each two-digit byte
                hexString.append(Integer.toHexString(messageDigest[i] & 255 | 256).substring(1, 3));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            if (ICS.debugLogging) Log.e("com.talmelix.icslib.ICSUtils", "exception in md5()::: " + e.toString());
            return null;
        }
    }

    /**
     * Decodes percent escapes: null returns null, and strings under 3 characters or without an
     * escape character are returned as they are. "a%20b" becomes "a b", "%zz" becomes "?", and
     * "50%" stays "50%" because a trailing "%" lacks two following characters.
     */
    public static String urlDecode(String content) {
        StringBuilder decoded = null;
        if (content != null) {
            if (content.length() < 3) {
                return content;
            }
            if (content.indexOf(37) < 0) {
                return content;
            }
            decoded = new StringBuilder();
            int i = 0;
            while (i < content.length()) {
                // A "%" in either of the last two positions is copied literally instead of being
                // read past the end of the string.
                if (content.charAt(i) != '%' || i >= content.length() - 2) {
                    decoded.append(content.charAt(i));
                    i++;
                } else {
                    String sub = content.substring(i + 1, i + 3);
                    try {
                        // Each escape becomes one char of that value, so multi-byte sequences are
                        // decoded byte by byte and not combined into a single character.
                        decoded.append((char) Integer.parseInt(sub, 16));
                    } catch (NumberFormatException e) {
                        decoded.append("?");
                    }
                    // Skips the "%" and both hex characters, whether or not the parse succeeded.
                    i += 3;
                }
            }
        }
        return decoded != null ? decoded.toString() : content;
    }

    /**
     * Upper-cases only the first character with Locale.US; null and empty strings are returned
     * unchanged.
     */
    public static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        return str.substring(0, 1).toUpperCase(Locale.US) + str.substring(1);
    }

    /**
     * Returns "name, number" when both are present, otherwise whichever one is non-empty, or ""
     * when neither is.
     */
    public static String joinWithComma(Context ctx, String name, String number) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            sb.append(name);
            if (!TextUtils.isEmpty(number)) {
                sb.append(", ");
                sb.append(number);
            }
        } else if (!TextUtils.isEmpty(number)) {
            sb.append(number);
        }
        return sb.toString();
    }

    /**
     * Unlike checkAppPermission, this asks ContextCompat for the runtime grant state; the raw
     * result is logged before comparing it to 0.
     */
    public static boolean hasPermission2(Context context, String perm) {
        if (ICS.debugLogging) {
            Log.d("com.talmelix.icslib.ICSUtils", "hasPermission()::: permission=" + perm + " have=" + ContextCompat.checkSelfPermission(context, perm));
        }
        return ContextCompat.checkSelfPermission(context, perm) == 0;
    }

    /**
     * Parses with US as the default region, so numbers without a "+" are read as US numbers; empty
     * input and any parse exception give false.
     */
    public static boolean isValidNumber2(String number) {
        boolean z = false;
        try {
            if (!TextUtils.isEmpty(number)) {
                PhoneNumberUtil phoneNumberHelper = PhoneNumberUtil.getInstance();
                if (phoneNumberHelper.isValidNumber(phoneNumberHelper.parse(number, "US"))) {
                    z = true;
                }
            }
        } catch (Exception e) {
            if (ICS.debugLogging) Log.d("com.talmelix.icslib.ICSUtils", "exception in isValidNumber()::: " + e.toString());
        }
        return z;
    }

    /**
     * Close failures are only logged, so callers can use this in cleanup paths without extra
     * handling.
     */
    public static void closeInputStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                if (ICS.debugLogging) Log.e("com.talmelix.icslib.ICSUtils", "Exception closing input stream " + stream + ": " + e);
            }
        }
    }

    /**
     * Looks up the cached location only when the "city_id" flag is set in IcsConfig; otherwise, or
     * if anything throws, it returns null.
     */
    public static PhoneNumberKey getLocation2(Context ctx, String number) {
        try {
            IcsConfig prefs = IcsConfig.getInstance(ctx);
            if (prefs.getBoolean("city_id", Boolean.FALSE)) {
                return CityIdCache.getInstance().getLocation(number, -1);
            }
        } catch (Exception e) {
            if (ICS.debugLogging) Log.e("com.talmelix.icslib.ICSUtils", "exception in getLocation()::: " + e.toString());
        }
        return null;
    }

    public static void closeOutputStream(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                if (ICS.debugLogging) Log.e("com.talmelix.icslib.ICSUtils", "Exception closing output stream " + stream + ": " + e);
            }
        }
    }

    /**
     * Copies in 6144-byte chunks until read returns -1, then closes the caller's input stream, so
     * the caller must not reuse it afterwards.
     */
    public static void copyStreamToFile(InputStream in, File outfile) throws IOException {
        FileOutputStream out = new FileOutputStream(outfile);
        FileDescriptor outfd = out.getFD();
        byte[] buffer = new byte[6144];
        while (true) {
            int sval = in.read(buffer);
            if (sval == -1) {
                break;
            }
            out.write(buffer, 0, sval);
        }
        closeInputStream(in);
        out.flush();
        // Syncing the descriptor after flush forces the written bytes to the storage device before
        // the stream is closed.
        outfd.sync();
        closeOutputStream(out);
    }

    /**
     * When z is true, non-empty platform US formatting wins; otherwise only strings of exactly 10
     * characters are rewritten. "5551234567" becomes "(555) 123-4567", and strings of any other
     * length come back unchanged.
     */
    public static String formatPhoneNumber(boolean z, String str) {
        if (z) {
            String formatted = PhoneNumberUtils.formatNumber(str, "US");
            if (!TextUtils.isEmpty(formatted)) {
                return formatted;
            } else if (str.length() != 10) {
                return str;
            }
        } else if (str.length() != 10) {
            return str;
        }
        return str.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
    }

    /**
     * Puts b first: with a="x" and b="y" the result is "y - x"; a lone value is returned alone,
     * and "" when both are empty.
     */
    public static String combineLabel(Context ctx, String a, String b) {
        String ret = "";
        if (!TextUtils.isEmpty(b)) {
            ret = b;
            if (!TextUtils.isEmpty(a)) {
                ret = b + " - " + a;
            }
        } else if (!TextUtils.isEmpty(a)) {
            ret = a;
        }
        return ret;
    }

    /**
     * Any Throwable from DurationParser, including from bad or null input, yields def; keyName is
     * used only in the log message.
     */
    public static long parseIntervalOrDefault(String keyName, String str, long def) {
        try {
            return DurationParser.parseMillis(str);
        } catch (Throwable th) {
            if (ICS.debugLogging) {
                Log.w("com.talmelix.icslib.ICSUtils", keyName + " has invalid interval string, " + str + ". Using default value. Exception thrown = " + th);
            }
            return def;
        }
    }

    /**
     * Reads the response body as UTF-8 and concatenates lines without separators, so "a\nb"
     * returns "ab". An IOException, such as getInputStream failing, is logged and whatever was
     * read so far is returned, possibly "".
     */
    public static String readResponseAsString(HttpURLConnection connection) {
        StringBuilder buffer = new StringBuilder();
        InputStreamReader reader = null;
        BufferedReader rd = null;
        try {
            reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
            rd = new BufferedReader(reader);
            while (true) {
                String line = rd.readLine();
                if (line == null) {
                    break;
                }
                buffer.append(line);
            }
        } catch (IOException e1) {
            if (ICS.debugLogging) Log.e("com.talmelix.icslib.ICSUtils", "exception in readResponseDataAsString()::: " + e1.toString());
        } finally { 
            // Errors while closing the readers are ignored so they cannot replace the returned
            // text.
            try {
                if (rd != null) {
                    rd.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
        return buffer.toString();
    }

    /**
     * Formats the epoch milliseconds in the default time zone and inserts a colon into the offset.
     * With time 0 in UTC, "1970-01-01T00:00:00.000+0000" becomes "1970-01-01T00:00:00.000+00:00";
     * a RuntimeException yields "".
     */
    public static String formatReadableTime(long j) {
        try {
            Date date = new Date(j);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            String formatted = dateFormat.format(date);
            int length = formatted.length();
            if (length >= 2) {
                // Turn the zone offset +hhmm into +hh:mm
                return formatted.substring(0, length - 2) + ":" + formatted.substring(length - 2);
            }
        } catch (RuntimeException e) {
            if (ICS.debugLogging) Log.e("com.talmelix.icslib.ICSUtils", "exception in readableTime()::: " + e);
        }
        return "";
    }

    /**
     * Sets a one-shot alarm at the absolute time "when" that broadcasts the action to
     * ICSBroadcastReceiver. Request code 1 and the action identify the PendingIntent, so
     * scheduling the same action again replaces the earlier alarm, while different actions get
     * separate alarms. Failures are logged and swallowed.
     */
    public static void scheduleAlarm(Context context, String action, long when) {
        try {
            Intent intent = new Intent(context, ICSBroadcastReceiver.class);
            intent.setAction(action);
            PendingIntent sender = PendingIntent.getBroadcast(context, 1, intent, 67108864 | 134217728);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
            alarmManager.set(0, when, sender);
        } catch (Exception e) {
            if (ICS.debugLogging) Log.e("com.talmelix.icslib.ICSUtils", "exception in setAlarm()::: " + e.toString());
        }
    }

    /**
     * Parses str as a JSON object and sets each key as a request property with that value. Invalid
     * JSON throws before any header is set, and a null connection parses the JSON but sets
     * nothing.
     */
    public static void setRequestHeaders(HttpURLConnection urlConnection, String str) throws JSONException {
        JSONObject headers = new JSONObject(str);
        Iterator<String> iterator = headers.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = headers.getString(key);
            if (urlConnection != null) {
                // Removing CR and LF keeps a value from spilling onto extra header lines.
                String sanitizedValue = value.replaceAll("[\\r\\n]", "");
                if (ICS.debugLogging) {
                    Log.d("com.talmelix.icslib.ICSUtils", "setErasHeaders()::: add header " + key + ": " + sanitizedValue);
                }
                urlConnection.setRequestProperty(key, sanitizedValue);
            }
        }
    }

    /**
     * Every permission is logged, READ_CONTACTS included, but READ_CONTACTS is not among those
     * required. The check stops at the first missing permission.
     */
    public static boolean hasAllPermissions2(Context ctx) {
        if (ICS.debugLogging) {
            Log.d("com.talmelix.icslib.ICSUtils", "hasAllPermissions()::: READ_PHONE_STATE = " + checkAppPermission(ctx, "android.permission.READ_PHONE_STATE"));
            Log.d("com.talmelix.icslib.ICSUtils", "hasAllPermissions()::: READ_PHONE_NUMBERS = " + checkAppPermission(ctx, "android.permission.READ_PHONE_NUMBERS"));
            Log.d("com.talmelix.icslib.ICSUtils", "hasAllPermissions()::: READ_CONTACTS = " + checkAppPermission(ctx, "android.permission.READ_CONTACTS"));
            Log.d("com.talmelix.icslib.ICSUtils", "hasAllPermissions()::: READ_CALL_LOG = " + checkAppPermission(ctx, "android.permission.READ_CALL_LOG"));
            Log.d("com.talmelix.icslib.ICSUtils", "hasAllPermissions()::: CALL_PHONE = " + checkAppPermission(ctx, "android.permission.CALL_PHONE"));
            Log.d("com.talmelix.icslib.ICSUtils", "hasAllPermissions()::: ANSWER_PHONE_CALLS = " + checkAppPermission(ctx, "android.permission.ANSWER_PHONE_CALLS"));
            Log.d("com.talmelix.icslib.ICSUtils", "hasAllPermissions()::: NOTIFICATIONS = " + checkAppPermission(ctx, "android.permission.POST_NOTIFICATIONS"));
            Log.d("com.talmelix.icslib.ICSUtils", "hasAllPermissions()::: overlays = " + hasOverlayPermission(ctx));
        }
        // Above API 32 the notification permission is also required.
        if (Build.VERSION.SDK_INT > 32) {
            return checkAppPermission(ctx, "android.permission.READ_PHONE_STATE") &&
                    checkAppPermission(ctx, "android.permission.READ_PHONE_NUMBERS") &&
                    checkAppPermission(ctx, "android.permission.READ_CALL_LOG") &&
                    checkAppPermission(ctx, "android.permission.CALL_PHONE") &&
                    checkAppPermission(ctx, "android.permission.ANSWER_PHONE_CALLS") &&
                    checkAppPermission(ctx, "android.permission.POST_NOTIFICATIONS") &&
                    hasOverlayPermission(ctx);
        }
        return checkAppPermission(ctx, "android.permission.READ_PHONE_STATE") &&
                checkAppPermission(ctx, "android.permission.READ_PHONE_NUMBERS") &&
                checkAppPermission(ctx, "android.permission.READ_CALL_LOG") &&
                checkAppPermission(ctx, "android.permission.CALL_PHONE") &&
                checkAppPermission(ctx, "android.permission.ANSWER_PHONE_CALLS") &&
                hasOverlayPermission(ctx);
    }

    public static boolean shouldShowPermissionDialog(Context ctx) {
        // The system dialog can still appear only while no permission was refused with "don't ask
        // again"; otherwise the page sends the user to the settings (fix-it) instead.
        android.content.SharedPreferences prefs = ctx.getSharedPreferences("ics_prefs", 0);
        // contains() checks only for the key's presence, so a stored value of any kind for one of
        // these four keys suppresses the dialog.
        return !prefs.contains("never_ask_phone") && !prefs.contains("never_ask_call_log")
                && !prefs.contains("never_ask_contacts") && !prefs.contains("never_ask_notification");
    }

    /**
     * Reports false when the connectivity service or an active network is missing; otherwise it
     * returns the active network's isConnected().
     */
    public static boolean isNetworkConnected(Context context) {
        boolean is_connected;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        if (networkInfo != null) {
            is_connected = networkInfo.isConnected();
            if (ICS.debugLogging) {
                Log.d("com.talmelix.icslib.ICSUtils", "isConnected()::: the active network is " + networkInfo + ", is_connected =" + is_connected);
            }
        } else {
            if (ICS.debugLogging) {
                Log.d("com.talmelix.icslib.ICSUtils", "isConnected()::: no network is active");
            }
            is_connected = false;
        }
        return is_connected;
    }

    /**
     * Only the active network is examined; the result is true when it is connected and its type
     * code is 1.
     */
    public static boolean isConnectedToWifi(Context ctx) {
        boolean flag = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == 1) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Decides in order: Wi-Fi gives true, then concurrent voice and data gives true, then mobile
     * data switched off gives false. Otherwise the result is true only for phone type 1, so a
     * missing telephony service, which yields -1, gives false.
     */
    public static boolean isDataCallPossible2(Context ctx) {
        boolean flag;
        boolean connectedToWIFI = isConnectedToWifi(ctx);
        if (ICS.debugLogging) {
            Log.d("com.talmelix.icslib.ICSUtils", "isDataCallPossible()::: isConnectedToWIFI() = " + connectedToWIFI);
        }
        if (connectedToWIFI) {
            return true;
        }
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService("phone");
        if (telephonyManager != null) {
            boolean isConcurrentVoiceAndDataSupported = telephonyManager.isConcurrentVoiceAndDataSupported();
            if (ICS.debugLogging) {
                Log.d("com.talmelix.icslib.ICSUtils", "isDataCallPossible()::: tm.isConcurrentVoiceAndDataSupported() = " + isConcurrentVoiceAndDataSupported);
            }
            if (isConcurrentVoiceAndDataSupported) {
                return true;
            }
            // Without READ_PHONE_STATE the data-enabled check is skipped and the decision falls
            // through to the phone type.
            if (checkAppPermission(ctx, "android.permission.READ_PHONE_STATE")) {
                flag = telephonyManager.isDataEnabled();
                if (ICS.debugLogging) {
                    Log.d("com.talmelix.icslib.ICSUtils", "isDataCallPossible()::: tm.isDataEnabled() = " + flag);
                }
                if (!flag) {
                    return false;
                }
            }
        }
        int phoneType = getPhoneType2(ctx);
        if (ICS.debugLogging) {
            Log.d("com.talmelix.icslib.ICSUtils", "isDataCallPossible()::: getPhoneType(context) = " + phoneType);
        }
        return phoneType == 1;
    }
}

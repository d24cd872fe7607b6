/*
 * Exposes device, build, network, permission and property data, plus HTTP, scheduling,
 * notification and intent operations, to scripts in a WebView; each public method is a
 * @JavascriptInterface entry point. The synchronous HTTP methods share one path: resolve the URL
 * with FetchUtils.combineTrustedUrl, check its scheme, fill missing credentials from PhoneUtils,
 * request a network path from HipriManager, send only if that succeeds, cancel the path request,
 * then wrap the outcome in HTTPResults. The inner editor classes gather settings over many script
 * calls and act only on a final call. The static package names and the scrapbook map are shared by
 * every instance, and subclasses supply executionMode and preCacheUrl(url, via).
 */
package com.talmelix.hs.client.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.webkit.JavascriptInterface;

import com.talmelix.ecid.BuildConfig;
import com.talmelix.ecid.R;
import com.talmelix.hs.client.backend.ContentPackager;
import com.talmelix.hs.client.backend.JobIntentDispatcher;
import com.talmelix.hs.client.backend.OfflineNetwork;
import com.talmelix.hs.client.backend.ScheduledNotification;
import com.talmelix.hs.client.backend.ShellService;
import com.talmelix.hs.client.frontend.ActivityOrganizer;
import com.talmelix.hs.client.frontend.BrowsingActivity;
import com.talmelix.hs.client.frontend.FetchCallbackTask;
import com.talmelix.hs.client.network.HipriManager;
import com.talmelix.hs.client.network.NetworkRouter;
import com.talmelix.hs.client.network.WhenConnected;
import com.talmelix.hs.client.utils.Cron;
import com.talmelix.hs.client.utils.FetchUrlUtils;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.JsHttpRequest;
import com.talmelix.hs.client.utils.NullOutputStream;
import com.talmelix.hs.client.utils.PhoneUtils;
import com.talmelix.hs.client.utils.ScriptAPI;
import com.talmelix.hs.client.utils.StringUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.sip.SipRowData;

import app.util.HashUtils;
import app.util.MessageLogQuery;
import app.util.PackageInfoUtils;
import app.util.PermissionUtils;
import app.util.PinnedCa;
import app.util.PinningTrustManager;
import app.util.TraceLog;

/**
 * Methods exposed to scripts running inside the WebView.
 **/
@ScriptAPI
public abstract class PhoneApi {

    /**
     * Process-wide package names written by the static setters below. schedulePackageDownload
     * checks them in a fixed order (ecidPackage, then nameIdPackage, then sprintPackage), and the
     * first non-empty one replaces the caller's signature argument.
     */
    static String nameIdPackage;
    static String ecidPackage;
    static String sprintPackage;
	/**
	 * A single in-memory string map shared by every instance and thread, used by the scrapbook*
	 * methods. ConcurrentHashMap rejects null keys and values, so scripts must pass non-null
	 * strings. Nothing here is persisted, so its contents last only as long as the process.
	 */
	public static ConcurrentHashMap scrapbook = new ConcurrentHashMap(16, 0.75f, 2);
    /**
     * Used for every platform call, including by the inner editor classes through PhoneApi.this.
     */
    public Context context;
    /**
     * Set in the constructor; getMessageLog still checks it for null and answers "{}" in that
     * case.
     */
    private MessageLogQuery messageLog = null;

    protected PhoneApi(Context ctx) {
        context = ctx;
        messageLog = new MessageLogQuery();
    }

    // splits a comma separated list into trimmed items, null when there are none
    private String[] splitCommaList(String list) {
        // StringTokenizer skips empty tokens, so "a,,b" gives {"a","b"}, and ",," or "" yields no
        // tokens and therefore null. A whitespace-only item survives as an empty string: " , "
        // gives {"",""}. The result is passed to FetchUtils as the header-name list.
        if (list != null) {
            StringTokenizer tokenizer = new StringTokenizer(list, ",");
            int count = tokenizer.countTokens();
            if (count > 0) {
                String[] items = new String[count];
                for (int i = 0; i < count; i++) {
                    items[i] = tokenizer.nextToken().trim();
                }
                return items;
            }
        }
        return null;
    }

    /**
     * Builds the tag list for OfflineNetwork, which always starts with "api". For example, "sync"
     * gives {"api","sync"}, and null gives just {"api"}.
     */
    private static String[] offlineTags(String tag) {
        if (tag != null) {
            return new String[] { "api", tag };
        }
        return new String[] { "api" };
    }

    /**
     * The reason is suffixed with "-delay-" plus StringUtils.msToString(delayMillis), so the log
     * and the intent both record how long the wait was. The PendingIntent comes from ShellService
     * and is handed to AlarmHandler to fire after delayMillis.
     */
    private void scheduleBootupContactDelayed(long delayMillis, String reason) {
        TraceLog.info("hs/jsapi", "Requesting bootup contact in " + Cron.intervalToHumanString(delayMillis) + " because " + reason);
        PendingIntent pi = ShellService.getBootupContactIntent(context, false,
                reason + "-delay-" + StringUtils.msToString(delayMillis));
        AlarmHandler.scheduleIntent(context, pi, delayMillis);
    }

    /**
     * Starts ShellService at once through JobIntentDispatcher, with no alarm involved. A forced
     * request gets "_now" added to its reason: "javascript" becomes "javascript_now". The service
     * selector value 3 matches the one used by requestBootupContactUniqueWReason.
     */
    private void scheduleBootupContactNow(boolean forceNow, String reason) {
        TraceLog.info("hs/jsapi", "Bootup contact requested via API");
        Intent bootup = new Intent(context, ShellService.class);
        bootup.putExtra("com.uscc.ecid.service", 3);
        bootup.putExtra("com.uscc.ecid.force-now", forceNow);
        bootup.putExtra("com.uscc.ecid.reason", reason + (forceNow ? "_now" : ""));
        JobIntentDispatcher.startJobIntentService(context, bootup);
    }

    /**
     * These setters change process-wide state, so they affect every later schedulePackageDownload
     * call on any instance.
     */
    public static void setEcidPackage(String packageName) {
        ecidPackage = packageName;
    }

    public static void setNameIdPackage(String packageName) {
        nameIdPackage = packageName;
    }

    public static void setSprintPackage(String packageName) {
        sprintPackage = packageName;
    }

    /**
     * Returns the raw result of combineTrustedUrl; the HTTP methods below treat a null from that
     * call as a rejected URL.
     */
    @JavascriptInterface
    public String absoluteUrl(String url) {
      return FetchUtils.combineTrustedUrl(context, url);
    }

    /**
     * Parses a pin from JSON and returns a status code. The codes are: -1 for bad JSON or a pin
     * that fails isValid; -2 for a source other than 1 or 2; -4 for a pin containing the "*" hash;
     * otherwise whatever addOrUpdate returns. The checks run in this order, so an invalid pin
     * reports -1 even if its source is also wrong.
     */
    @JavascriptInterface
    public int addKeyPin(String jsonString) {
      try {
        JSONObject jo = new JSONObject(jsonString);
        PinnedCa pin = new PinnedCa(jo);
        if (!pin.isValid())
          return -1;
        int type = pin.getSource();
        if (type != 1 && type != 2) {
          return -2;
        }
        if (pin.hasHash("*")) {
          return -4;
        }
        return PinningTrustManager.getKeyPinSet().addOrUpdate(pin);
      }
      catch (JSONException jx) {
        TraceLog.recordException("hs/jsapi", "Error addingg key pin.", jx);
        return -1;
      }
    }

    @JavascriptInterface
    public int areNotificationsEnabled() {
        return ShellService.areNotificationsEnabled(context);
    }

    /**
     * Helper for subclass implementations of preCacheUrl. A null fullUrl logs the original url and
     * queues nothing. Otherwise the netPath string is converted by NetworkRouter and a
     * PreCacheTask is queued to run when that path is connected; fullUrl also goes to
     * runWhenConnected as its last argument.
     */
    protected void queuePreCache(String url, String fullUrl, String netPath) {
        if (fullUrl == null) {
            TraceLog.recordError("hs/jsapi", "Invalid url to pre-cache: " + url);
            return;
        }
        int np = NetworkRouter.networkPathFromString(netPath);
        PreCacheTask task = new PreCacheTask(fullUrl);
        NetworkRouter.runWhenConnected(context, np, task, fullUrl);
    }

    /**
     * Fire-and-forget: the task goes to the shared thread pool and the script gets no result or
     * error back. The url is not checked here.
     */
    @JavascriptInterface
    public void backgroundHttpRequest(String url) {
        ShellApplication.submitThreadPool(new FetchCallbackTask(url));
    }

    @JavascriptInterface
    public String baseRefUrl() {
        return PhoneUtils.getBaseUrl(context);
    }

    @JavascriptInterface
    public boolean canDrawOverlays() {
        return PermissionUtils.canDrawOverlays(context);
    }

    /**
     * A null handle is logged and ignored instead of being passed on to ShellService.
     */
    @JavascriptInterface
    public void cancelNotification(String handle) {
        if (handle == null) {
            TraceLog.recordError("hs/jsapi", "Attempt to cancel notification with null handle");
            return;
        }
        ShellService.cancelNotification(context, handle);
    }

    /**
     * Uses the platform's loose phone-number comparison rather than string equality, so
     * differently formatted forms of one number can compare equal.
     */
    @JavascriptInterface
    public boolean comparePhoneNumber(String leftNumber, String rightNumber) {
        return PhoneNumberUtils.compare(leftNumber, rightNumber);
    }

    /**
     * This prefix must match the one in IntentBuilder.buildIntent, which grants read URI
     * permission only to data URIs that start with it.
     */
    @JavascriptInterface
    public String contentPrefx() {
        return "content://com.avng.ecid.provider/";
    }

    @JavascriptInterface
    public void copyTextToClipboard(String label, String text) {
        PhoneUtils.copyToClipboardNewPlainText(context, label, text);
    }

    @JavascriptInterface
    public void copyUriToClipboard(String label, String uri) {
        PhoneUtils.copyToClipboardNewUri(context, label, uri);
    }

    /**
     * Only logs a warning; it never throws and never ends the process.
     */
    @JavascriptInterface
    public void crash(String why) {
        TraceLog.warn("hs/jsapi", "Not a debug build: not crashing.");
    }

    @JavascriptInterface
    public boolean debugHeadersEnabled() {
        return FetchUtils.debugHeadersEnabled();
    }

    @JavascriptInterface
    public void deleteAllNotifChannels() {
        ScheduledNotification.deleteAllChannels(context);
    }

    @JavascriptInterface
    public void deleteAllProperties() {
        PhoneUtils.deleteAllParameters(context);
    }

    /**
     * A null key is ignored with a warning. Deletion goes through PhoneUtils' side-effect helper,
     * whereas the getProperty methods read the "pp.prefs" preferences directly.
     */
    @JavascriptInterface
    public void deleteProperty(String key) {
        if (key == null) {
            TraceLog.warn("hs/jsapi", "Null name in deleteProperty call");
            return;
        }
        PhoneUtils.deleteParameterWithSideEffects(context, key);
    }

    /**
     * Passing null bytes to serializeBlob under the ".provided-content" suffix is how a value is
     * removed. setProvidedContentValue writes under the same suffix, so the two must stay in step.
     */
    @JavascriptInterface
    public void deleteProvidedContentValue(String key) {
    	ModuleManager.serializeBlob(null, key, ".provided-content");
    }

    @JavascriptInterface
    public abstract String executionMode();

    /**
     * Shows both date and time unless format is exactly "date-only" or "time-only"; any other
     * string keeps both. format must be non-null because equals is called on it.
     */
    @JavascriptInterface
    public String formatLocalTime(long time, String format) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        if (format.equals("date-only")) {
            flags = DateUtils.FORMAT_SHOW_DATE;
        } else if (format.equals("time-only")) {
            flags = DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateTime(context, time, flags);
    }

    @JavascriptInterface
    public String formatPhoneNumber(String number) {
        return PhoneNumberUtils.formatNumber(number);
    }

    /**
     * A new SimpleDateFormat is created on each call, so no formatter state is shared between
     * calling threads. An invalid pattern makes SimpleDateFormat throw IllegalArgumentException.
     */
    @JavascriptInterface
    public String formatTime(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    @JavascriptInterface
    public String getAllCellInfo() {
        return PhoneUtils.getAllCellInfo(context);
    }

    /**
     * Returns null when ScheduledNotification has no list; otherwise ArrayList.toString, in the
     * form "[a, b]".
     */
    @JavascriptInterface
    public String getAllNotifChannels() {
        ArrayList<String> list = ScheduledNotification.getChannelList(context);

        if (list == null)
            return null;

        return list.toString();
    }

    @JavascriptInterface
    public String getAllProperties() {
        return PhoneUtils.getAllProperties();
    }

    @JavascriptInterface
    public String getAndroidId() {
        return PhoneUtils.getAndroidId(context);
    }

    /**
     * Parses a fixed string constant, so the value is the same on every device. The device's real
     * level comes from getAvailableApiLevel.
     */
    @JavascriptInterface
    public int getApiLevel() {
        return Integer.valueOf("35");
    }

    @JavascriptInterface
    public JsStringArrayResult getAppGrantedPermissions() {
        String[] perms = PermissionUtils.getGrantedPermissions(context);
        return new JsStringArrayResult(perms);
    }

    @JavascriptInterface
    public String getAppName() {
        return ShellApplication.getGlobalAppContext().getResources().getString(R.string.app_name);
    }

    @JavascriptInterface
    public JsStringArrayResult getAppRequestedPermissions() {
        String[] perms = PermissionUtils.getRequestedPermissions(context);
        return new JsStringArrayResult(perms);
    }

    @JavascriptInterface
    public JsStringArrayResult getAppRevokedPermissions() {
        String[] perms = PermissionUtils.getDeniedPermissions(context);
        return new JsStringArrayResult(perms);
    }

    @JavascriptInterface
    public int getAvailableApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * String.valueOf turns PhoneUtils' value into text, so the script always receives a string
     * form of it.
     */
    @JavascriptInterface
    public String getBatteryInfo() {
        return String.valueOf(PhoneUtils.getBatteryInfo(context));
    }

    @JavascriptInterface
    public String getBuildBrand() {
        return PhoneUtils.getBuildBrand();
    }

    @JavascriptInterface
    public String getBuildDevice() {
        return PhoneUtils.getBuildDevice();
    }

    @JavascriptInterface
    public String getBuildDisplay() {
        return PhoneUtils.getBuildIdDisplayString();
    }

    @JavascriptInterface
    public String getBuildFingerprint() {
        return PhoneUtils.getBuildFingerprint();
    }

    @JavascriptInterface
    public String getBuildId() {
        return PhoneUtils.getBuildId();
    }

    @JavascriptInterface
    public String getBuildManufacturer() {
        return PhoneUtils.getBuildManufacturer();
    }

    @JavascriptInterface
    public String getBuildModel() {
        return PhoneUtils.getBuildModel();
    }

    @JavascriptInterface
    public String getBuildProduct() {
        return PhoneUtils.getBuildProduct();
    }

    @JavascriptInterface
    public String getBuildSerial() {
        return PhoneUtils.getBuildSerial();
    }

    /**
     * Returns the app's own Constants.BUILD_TAG, whereas getBuildTags reports the device build's
     * tags.
     */
    @JavascriptInterface
    public String getBuildTag() {
        return Constants.BUILD_TAG;
    }

    @JavascriptInterface
    public String getBuildTags() {
        return PhoneUtils.getBuildTags();
    }

    @JavascriptInterface
    public String getBuildType() {
        return PhoneUtils.getBuildType();
    }

    @JavascriptInterface
    public int getCallState() {
        return PhoneUtils.getCallState(context);
    }

    @JavascriptInterface
    public String getDefaultCipherSuites() {
        return FetchUrlUtils.getDefaultCipherSuites2();
    }

    @JavascriptInterface
    public float getDisplayDensity() {
    	return context.getResources().getDisplayMetrics().density;
    }

    @JavascriptInterface
    public float getFontScale() {
        return context.getResources().getConfiguration().fontScale;
    }

    @JavascriptInterface
    public String getIMSI() {
        return PhoneUtils.getIMSI(context);
    }

    @JavascriptInterface
    public String getIpAddresses() {
        return PhoneUtils.getIpAddresses();
    }

    @JavascriptInterface
    public String getItemId() {
        return PhoneUtils.getDynamicItemId();
    }

    /**
     * JSON form of the process-wide key-pin set that addKeyPin and removeKeyPin change.
     */
    @JavascriptInterface
    public String getKeyPins() {
        return PinningTrustManager.getKeyPinSet().toJsonString(true);
    }

    /**
     * Locale.toString uses an underscore between the parts, as in "en_US", not a hyphenated
     * language tag.
     */
    @JavascriptInterface
    public String getLanguageSetting() {
        Locale l = Locale.getDefault();
        return l.toString();
    }

    @JavascriptInterface
    public String getMDN() {
        return PhoneUtils.getMDN(context);
    }

    @JavascriptInterface
    public String getMDNList() {
        return PhoneUtils.getMDNList(context);
    }

    @JavascriptInterface
    public String getMEID() {
        return PhoneUtils.getMEID(context);
    }

    @JavascriptInterface
    public String getMessageLog(String filter) {
        if (messageLog == null) {
            return "{}";
        }
        return messageLog.buildMessageLog(filter);
    }

    @JavascriptInterface
    public String getNetworkCountryIso() {
        return PhoneUtils.getNetworkCountryIso(context);
    }

    @JavascriptInterface
    public String getNetworkDataType() {
        return PhoneUtils.getNetworkDataType(context);
    }

    @JavascriptInterface
    public String getNetworkOperator() {
        return PhoneUtils.getNetworkOperator(context);
    }

    @JavascriptInterface
    public String getNetworkOperatorName() {
        return PhoneUtils.getNetworkOperatorName(context);
    }

    @JavascriptInterface
    public String getNetworkTraffic() {
        return String.valueOf(PhoneUtils.getNetworkTraffic());
    }

    /**
     * Reads the "op.prefs" preferences file, not the "pp.prefs" file used by getProperty and
     * getPropertyNames. Only the names are returned, and an empty file gives an empty array.
     */
    @JavascriptInterface
    public JsStringArrayResult getOpPropertyNames() {
        SharedPreferences preferences = context.getSharedPreferences("op.prefs", Context.MODE_PRIVATE);
        Set<String> propertiesSet = preferences.getAll().keySet();
        // convert set to array of strings
        String[] propertiesArray = propertiesSet.toArray(new String[0]);
        return new JsStringArrayResult(propertiesArray);
    }

    /**
     * The flags are passed unchanged to PackageInfoUtils.fetchPackageInfo, and the JSON it builds
     * is returned as text.
     */
    @JavascriptInterface
    public String getPackageInfo(String pkg, int flags) {
        return PackageInfoUtils.packageInfoToJson(PackageInfoUtils.fetchPackageInfo(pkg, flags)).toString();
    }

    /**
     * A null package name is not rejected; it is looked up as "" after a warning.
     */
    @JavascriptInterface
    public PackageMetaDataAccessor getPackageMetadata(String pkg) {
        if (pkg == null) {
            TraceLog.warn("hs/jsapi", "Null package name in getPackageMetadata");
            pkg = "";
        }
        ContentPackager packager = ContentPackager.getPackager(context);
        return new PackageMetaDataAccessor(packager.getPackageMetadata(pkg));
    }

    @JavascriptInterface
    public String getPackageName() {
        return ShellApplication.getGlobalAppContext().getPackageName();
    }

    @JavascriptInterface
    public int getPhoneType() {
        return PhoneUtils.getPhoneType(context);
    }

    @JavascriptInterface
    public String getPlatform() {
        return "android";
    }

    /**
     * Return the API major version supported by the shell.
     **/

    @JavascriptInterface
    public int getPlatformApiVersion() {
        return 1;
    }

    /**
     * Reads from the "pp.prefs" file and returns null for a null or missing key.
     */
    @JavascriptInterface
    public String getProperty(String key) {
        String value = null;
        if (key == null) {
            TraceLog.warn("hs/jsapi", "Null name in getProperty call");
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
        try {
            value = preferences.getString(key, null);
        } catch (ClassCastException e) {
            // stored value is not a string, return its text form
            Object stored = preferences.getAll().get(key);
            if (stored != null) {
                value = stored.toString();
            }
        } catch (Throwable t) {
            TraceLog.warnThrowable("hs/jsapi", "Error calling getProperty(" + key + ") :: " + t, t);
        }
        return value;
    }

    /**
     * Unlike the one-argument version, this has no ClassCastException fallback. A non-string
     * stored value therefore lands in the Throwable catch and returns null, not defaultValue.
     * defaultValue is returned only when the key is absent.
     */
    @JavascriptInterface
    public String getProperty(String key, String defaultValue) {
        String value = null;
        if (key == null) {
            TraceLog.warn("hs/jsapi", "Null name in getProperty with default call");
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
        try {
            value = preferences.getString(key, defaultValue);
        } catch (Throwable t) {
            TraceLog.warnThrowable("hs/jsapi", "Error calling getProperty with default(" + key + ") :: " + t, t);
        }
        return value;
    }

    /**
     * Lists every key in "pp.prefs" whatever its value type, including values that only
     * getProperty's toString fallback can read.
     */
    @JavascriptInterface
    public JsStringArrayResult getPropertyNames() {
        SharedPreferences preferences = context.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
        // first get everything there, then return just the names
        Set<String> propertiesSet = preferences.getAll().keySet();
        // convert set to array of strings
        String[] propertiesArray = propertiesSet.toArray(new String[0]);
        return new JsStringArrayResult(propertiesArray);
    }

    @JavascriptInterface
    public String getRadioVerison() {
        return PhoneUtils.getRadioVersion();
    }

    @JavascriptInterface
    public String getRawItemId() {
        return Constants.ITEM_ID;
    }

    @JavascriptInterface
    public String getSIMSerial() {
        return PhoneUtils.getSIMSerial(context);
    }

    @JavascriptInterface
    public String getSimOperator() {
        return PhoneUtils.getSimOperator(context);
    }

    @JavascriptInterface
    public int getSimState() {
        return PhoneUtils.getSimState(context);
    }

    @JavascriptInterface
    public String getSoftwareVersion() {
        return "9.21.2 2026-03-27 r29366a3d8b@29366a3d";
    }

    @JavascriptInterface
    public String getSupportedCipherSuites() {
        return FetchUrlUtils.getSupportedCipherSuites2();
    }

    /**
     * Always returns -1.
     */
    @JavascriptInterface
    public long getTimeSinceLastWspAck() {
        return -1L;
    }

    @JavascriptInterface
    public boolean hasMultiSims() {
        return PhoneUtils.hasMultiSims(context);
    }

    /**
     * Looks the feature up in the build-time featureFlags map. A missing or empty entry gives
     * false, and only the exact, case-sensitive string "true" gives true, so "TRUE" is false.
     */
    @JavascriptInterface
    public boolean hasOptionalFeature(String feature) {
        String flag = (String) BuildConfig.featureFlags.get(feature);
        return TextUtils.isEmpty(flag) ? false : flag.equals("true");
    }

    /**
     * Maps a fixed set of script names to PackageManager feature constants. Any other name returns
     * false without asking the system. feature must be non-null because equals is called on it.
     */
    @JavascriptInterface
    public boolean hasPlatformFeature(String feature) {
        String systemFeatue = null;
        if (feature.equals("bluetooth")) {
            systemFeatue = PackageManager.FEATURE_BLUETOOTH;
        } else if (feature.equals("camera")) {
            systemFeatue = PackageManager.FEATURE_CAMERA;
        } else if (feature.equals("location")) {
            systemFeatue = PackageManager.FEATURE_LOCATION;
        } else if (feature.equals("location-gps")) {
            systemFeatue = PackageManager.FEATURE_LOCATION_GPS;
        } else if (feature.equals("location-network")) {
            systemFeatue = PackageManager.FEATURE_LOCATION_NETWORK;
        } else if (feature.equals("microphone")) {
            systemFeatue = PackageManager.FEATURE_MICROPHONE;
        } else if (feature.equals("nfc")) {
            systemFeatue = PackageManager.FEATURE_NFC;
        } else if (feature.equals("wifi")) {
            systemFeatue = PackageManager.FEATURE_WIFI;
        } else
            return false;
        return context.getPackageManager().hasSystemFeature(systemFeatue);
    }

    @JavascriptInterface
    public String hash(String content, String algorithm, String madString) {
        return HashUtils.computeHashJson(content, algorithm, madString);
    }

    /**
     * A null handle is logged and reported as false rather than passed to ShellService.
     */
    @JavascriptInterface
    public boolean haveNotification(String handle) {
        if (handle == null) {
            TraceLog.recordError("hs/jsapi", "Attempt to check for notification with null handle");
            return false;
        }
        return ShellService.haveNotification(handle);
    }

    /**
     * Uses PermissionUtils' group check for this permission, not the single-permission check that
     * haveSelfPermission uses.
     */
    @JavascriptInterface
    public boolean haveOrWillGetPermission(String permission) {
        return PermissionUtils.isGroupOfPermissionGranted(context, permission);
    }

    @JavascriptInterface
    public boolean haveSelfPermission(String permission) {
        return PermissionUtils.isPermissionGranted(context, permission);
    }

    @JavascriptInterface
    public boolean haveSelfPermissionGroup(String permissionGroup) {
        return PermissionUtils.isGroupGranted(context, permissionGroup);
    }

    @JavascriptInterface
    public boolean haveSelfPermissions(String[] permissions) {
        return PermissionUtils.areAllPermissionsGranted(context, permissions);
    }

    @JavascriptInterface
    public String httpAuthorization(String username, String password) {
        return PhoneUtils.httpAuthorization(username, password, context);
    }

    /**
     * The shorter overloads pass null for netPath and headerNames.
     * NetworkRouter.networkPathFromString then decides what path a null string selects.
     */
    @JavascriptInterface
    public HTTPResults httpDeleteTransaction(String url, String username, String password) {
        return httpDeleteTransaction(url, username, password, null, null);
    }

    @JavascriptInterface
    public HTTPResults httpDeleteTransaction(String url, String username, String password, String netPath) {
        return httpDeleteTransaction(url, username, password, netPath, null);
    }

    @JavascriptInterface
    public HTTPResults httpDeleteTransaction(String url, String username, String password, String netPath,
            String headerNames) {
        // Every failure path returns a no-argument HTTPResults, which is marked invalid, so the
        // script can tell an invalid result from a real response.
        if (url == null) {
            TraceLog.recordError("hs/jsapi", "Attempt to HTTP DELETE with invalid parameters");
            return new HTTPResults();
        }
        // A null here means combineTrustedUrl refused the URL; no error is logged at this level.
        String fullUrl = FetchUtils.combineTrustedUrl(context, url);
        if (fullUrl == null) {
            return new HTTPResults();
        }
        // DELETE accepts only HTTP URLs, while httpFetch also accepts content URLs.
        if (!FetchUtils.isHttpUrl(fullUrl)) {
            TraceLog.recordError("hs/jsapi", "Invalid URL to DELETE to: " + fullUrl);
            return new HTTPResults();
        }
        // Only null credentials are replaced with the stored ones. An empty string is sent as
        // given.
        if (username == null) {
            username = PhoneUtils.getUsername(context);
        }
        if (password == null) {
            password = PhoneUtils.getPassword(context);
        }
        int np = NetworkRouter.networkPathFromString(netPath);
        // Asks HipriManager for the chosen network path and passes a 30000 ms limit to
        // waitUntilApplied. The calling script thread stays blocked for the whole wait.
        HipriManager.Request request = HipriManager.request(context, fullUrl, np);
        // wait up to 30 seconds for the requested network path
        boolean applied = request.waitUntilApplied(30000L);
        FetchUtils.Results results = null;
        // When the path is not applied, no request is sent, results stays null, and the script
        // gets an invalid HTTPResults.
        if (applied) {
            results = FetchUtils.deleteRequest(fullUrl, username, password,
                    ShellService.addHandsetHeaders(context, null), splitCommaList(headerNames));
        }
        // Cancelled whether or not the request ran, so the path request never outlives this call.
        request.cancel(context);
        if (results == null) {
            return new HTTPResults();
        }
        return new HTTPResults(results);
    }

    /**
     * useCache is inverted before FetchUtils.downloadToString is called: true passes false for
     * that argument, and false passes true.
     */
    @JavascriptInterface
    public HTTPResults httpFetch(String url, String username, String password, boolean useCache) {
        return httpFetch(url, username, password, useCache, null);
    }

    @JavascriptInterface
    public HTTPResults httpFetch(String url, String username, String password, boolean useCache, String netPath) {
        return httpFetch(url, username, password, useCache, netPath, null);
    }

    @JavascriptInterface
    public HTTPResults httpFetch(String url, String username, String password, boolean useCache, String netPath,
            String headerNames) {
        if (url == null) {
            TraceLog.recordError("hs/jsapi", "Attempt to HTTP download with invalid parameters");
            return new HTTPResults();
        }
        String fullUrl = FetchUtils.combineTrustedUrl(context, url);
        if (fullUrl == null) {
            return new HTTPResults();
        }
        // Both HTTP and content URLs are allowed here, unlike DELETE, PUT and upload.
        if (!FetchUtils.isHttpUrl(fullUrl) && !FetchUrlUtils.isContentUrl(fullUrl)) {
            TraceLog.recordError("hs/jsapi", "Invalid URL to download from: " + fullUrl);
            return new HTTPResults();
        }
        // Null credentials fall back to the values PhoneUtils has stored.
        String user = username == null ? PhoneUtils.getUsername(context) : username;
        String pass = password == null ? PhoneUtils.getPassword(context) : password;
        int np = NetworkRouter.networkPathFromString(netPath);
        HipriManager.Request request = HipriManager.request(context, fullUrl, np);
        boolean applied = request.waitUntilApplied(30000L);
        FetchUtils.Results results = null;
        if (applied) {
            results = FetchUtils.downloadToString(fullUrl, user, pass, !useCache,
                    ShellService.addHandsetHeaders(context, null), splitCommaList(headerNames));
        }
        request.cancel(context);
        if (results == null) {
            return new HTTPResults();
        }
        return new HTTPResults(results);
    }

    /**
     * Same flow as httpDeleteTransaction, but with a request body. The shorter overloads pass null
     * for netPath and headerNames.
     */
    @JavascriptInterface
    public HTTPResults httpPutTransaction(String url, String content, String contentType, String username,
            String password) {
        return httpPutTransaction(url, content, contentType, username, password, null);
    }

    @JavascriptInterface
    public HTTPResults httpPutTransaction(String url, String content, String contentType, String username,
            String password, String netPath) {
        return httpPutTransaction(url, content, contentType, username, password, netPath, null);
    }

    @JavascriptInterface
    public HTTPResults httpPutTransaction(String url, String content, String contentType, String username,
            String password, String netPath, String headerNames) {
        // url, content and contentType must all be non-null. Otherwise control skips to the error
        // log at the end, and no network path is requested.
        if (url != null && content != null && contentType != null) {
            String fullUrl = FetchUtils.combineTrustedUrl(context, url);
            if (fullUrl == null) {
                return new HTTPResults();
            }
            if (!FetchUtils.isHttpUrl(fullUrl)) {
                TraceLog.recordError("hs/jsapi", "Invalid URL to PUT to: " + fullUrl);
                return new HTTPResults();
            }
            String user = username == null ? PhoneUtils.getUsername(context) : username;
            String pass = password == null ? PhoneUtils.getPassword(context) : password;
            // The body is sent as UTF-8 bytes of the script string.
            byte[] bytes = content.getBytes(ShellApplication.UTF8_CHARSET);
            int np = NetworkRouter.networkPathFromString(netPath);
            HipriManager.Request request = HipriManager.request(context, fullUrl, np);
            boolean applied = request.waitUntilApplied(30000L);
            FetchUtils.Results results = null;
            if (applied) {
                results = FetchUtils.putContent(fullUrl, user, pass, bytes, contentType,
                        ShellService.addHandsetHeaders(context, null), splitCommaList(headerNames));
            }
            request.cancel(context);
            if (results == null) {
                return new HTTPResults();
            }
            return new HTTPResults(results);
        }
        TraceLog.recordError("hs/jsapi", "Attempt to HTTP PUT with invalid parameters");
        return new HTTPResults();
    }

    /**
     * Returns the string form of whatever JsHttpRequest holds as its response after execute
     * returns. No URL resolution or network-path request happens here.
     */
    @JavascriptInterface
    public String httpRequest(String url) {
        JsHttpRequest request = new JsHttpRequest();
        request.execute(url);
        return request.getResponse().toString();
    }

    /**
     * Queues the GET with OfflineNetwork and returns at once. The tags always start with "api",
     * followed by tag when one is given.
     */
    @JavascriptInterface
    public void httpScheduleGet(String url, String netPath, String tag) {
        OfflineNetwork.scheduleGet(url, netPath, offlineTags(tag));
    }

    @JavascriptInterface
    public void httpScheduleGet(String url, String username, String password, String netPath, String tag) {
        OfflineNetwork.scheduleGetWithAuth(url, username, password, netPath, offlineTags(tag));
    }

    /**
     * body must be non-null because it is encoded to UTF-8 bytes before queuing.
     */
    @JavascriptInterface
    public void httpSchedulePost(String url, String netPath, String tag, String body, String contentType) {
        OfflineNetwork.schedulePost(url, netPath, offlineTags(tag), contentType,
                body.getBytes(ShellApplication.UTF8_CHARSET));
    }

    @JavascriptInterface
    public void httpSchedulePost(String url, String username, String password, String netPath, String tag,
            String body, String contentType) {
        OfflineNetwork.schedulePostWithAuth(url, username, password, netPath, offlineTags(tag), contentType,
                body.getBytes(ShellApplication.UTF8_CHARSET));
    }

    /**
     * Same validation, credential and network-path flow as httpPutTransaction, but the body goes
     * through FetchUtils.uploadContent.
     */
    @JavascriptInterface
    public HTTPResults httpUploadTransaction(String url, String content, String contentType, String username,
            String password) {
        return httpUploadTransaction(url, content, contentType, username, password, null);
    }

    @JavascriptInterface
    public HTTPResults httpUploadTransaction(String url, String content, String contentType, String username,
            String password, String netPath) {
        return httpUploadTransaction(url, content, contentType, username, password, netPath, null);
    }

    @JavascriptInterface
    public HTTPResults httpUploadTransaction(String url, String content, String contentType, String username,
            String password, String netPath, String headerNames) {
        // All three of url, content and contentType are required. A missing one is reported by the
        // log at the end of the method.
        if (url != null && content != null && contentType != null) {
            String fullUrl = FetchUtils.combineTrustedUrl(context, url);
            if (fullUrl == null) {
                return new HTTPResults();
            }
            if (!FetchUtils.isHttpUrl(fullUrl)) {
                TraceLog.recordError("hs/jsapi", "Invalid URL to upload to: " + fullUrl);
                return new HTTPResults();
            }
            String user = username == null ? PhoneUtils.getUsername(context) : username;
            String pass = password == null ? PhoneUtils.getPassword(context) : password;
            byte[] bytes = content.getBytes(ShellApplication.UTF8_CHARSET);
            int np = NetworkRouter.networkPathFromString(netPath);
            HipriManager.Request request = HipriManager.request(context, fullUrl, np);
            boolean applied = request.waitUntilApplied(30000L);
            FetchUtils.Results results = null;
            if (applied) {
                results = FetchUtils.uploadContent(fullUrl, user, pass, bytes, contentType,
                        ShellService.addHandsetHeaders(context, null), splitCommaList(headerNames));
            }
            request.cancel(context);
            if (results == null) {
                return new HTTPResults();
            }
            return new HTTPResults(results);
        }
        TraceLog.recordError("hs/jsapi", "Attempt to HTTP upload with invalid parameters");
        return new HTTPResults();
    }

    @JavascriptInterface
    public JsStringArrayResult installedPackageList() {
        return new JsStringArrayResult(ContentPackager.installedPackageList(context));
    }

    /**
     * Each call returns a fresh builder, so settings from one builder never leak into another.
     */
    @JavascriptInterface
    public IntentBuilder intentBuilder() {
        return new IntentBuilder();
    }

    /**
     * Any parse failure is logged and returns 0, so a script cannot tell a bad string from a zero
     * interval.
     */
    @JavascriptInterface
    public long intervalMillis(String intervalString) {
        long ms;
        try {
            ms = Cron.intervalFromString(intervalString);
        }
        catch (Throwable t) {
            TraceLog.recordException("hs/jsapi", "Invalid time interval: '" + intervalString + "'", t);
            ms = 0;
        }
        return ms;
    }

    @JavascriptInterface
    public boolean is24HourFormat() {
        return DateFormat.is24HourFormat(context);
    }

    /**
     * Casts the ACCESSIBILITY_SERVICE system service to AccessibilityManager and reports whether
     * accessibility is on.
     */
    @JavascriptInterface
    public boolean isAccessibilityEnabled() {
        return ((AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
    }

    @JavascriptInterface
    public boolean isAccessibilityTouchExplorationEnabled() {
        return ((AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .isTouchExplorationEnabled();
    }

    @JavascriptInterface
    public boolean isCallScreener() {
        return PermissionUtils.isCallScreeningRoleReady(context);
    }

    @JavascriptInterface
    public boolean isCarrierNetworkAvailable() {
        return PhoneUtils.isCarrierNetworkAvailable(context);
    }

    @JavascriptInterface
    public boolean isNetworkAvailable() {
        return PhoneUtils.isNetworkAvailable(context);
    }

    @JavascriptInterface
    public boolean isNetworkRoaming() {
        return PhoneUtils.isNetworkRoaming(context);
    }

    @JavascriptInterface
    public boolean isWifiNetworkAvailable() {
        return PhoneUtils.isWifiNetworkAvailable(context);
    }

    @JavascriptInterface
    public String landingPad() {
        return PhoneUtils.getLandingPad(context);
    }

    @JavascriptInterface
    public void log(String msg) {
        TraceLog.info("hs/jsapi", "Script: " + msg);
    }

    /**
     * Returns -1 when ModuleManager has no entry for the name; otherwise it returns the module's
     * stored version.
     */
    @JavascriptInterface
    public int moduleVersion(String moduleName) {
        ShellModule m = ModuleManager.getInstance().mModules.get(moduleName);
        if (m != null) {
            return m.mVersion;
        }
        return -1;
    }

    /**
     * Reads every field of a NotifChanEditor built by editNotifChannel and passes them in one
     * call. Nothing is created until this call, and a null editor returns false.
     */
    @JavascriptInterface
    public boolean notifChannelCreate(NotifChanEditor args) {
        if (args == null) {
            TraceLog.recordError("hs/jsapi", "Bad argument, cannot create notification channel");
            return false;
        }
        return ScheduledNotification.createChannel(context, args.channelId, args.channelName, args.channelDescription,
                args.showBadge, args.bypassDnd, args.lockScreenVisibility, args.showLights, args.vibrate,
                args.vibratePattern, args.sound, args.importance);
    }

    /**
     * A shorter form that passes only id, name, description and a sound resource to
     * ScheduledNotification.
     */
    @JavascriptInterface
    public boolean notifChannelCreate(String id, String name, String description, String sndResource) {
        return ScheduledNotification.createChannel(context, id, name, description, sndResource);
    }

    /**
     * TextUtils.isEmpty treats null and "" the same, so both are rejected before
     * ScheduledNotification is called.
     */
    @JavascriptInterface
    public void notifChannelDelete(String id) {
        if (TextUtils.isEmpty(id)) {
            TraceLog.recordError("hs/jsapi", "Bad argument, cannot delete notification channel");
            return;
        }
        TraceLog.debug("hs/jsapi", "Deleting notification channel: " + id);
        ScheduledNotification.deleteChannel(context, id);
    }

    /**
     * A channel counts as existing when checkChannel returns any non-null object.
     */
    @JavascriptInterface
    public boolean notifChannelExists(String id) {
        return ScheduledNotification.checkChannel(context, id) != null;
    }

    @JavascriptInterface
    public String permissionToPermissionGroup(String permission) {
        return PermissionUtils.getPermissionGroup(permission);
    }

    public abstract void preCacheUrl(String url, String via);

    /**
     * The single-argument script entry point; it passes null for via to the subclass
     * implementation.
     */
    @JavascriptInterface
    public void preCacheUrl(String url) {
        preCacheUrl(url, null);
    }

    /**
     * Clears the FetchUtils cache first, then asks the frontend activity to clear its own cache
     * through CacheClearer.
     */
    @JavascriptInterface
    public void purgeCache() {
        FetchUtils.purgeCache();
        ActivityOrganizer.withFrontend(new BrowsingActivity.CacheClearer());
    }

    @JavascriptInterface
    public String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the entries of a directory or the lines of a file. An empty array is returned for an
     * empty path, an unaccepted path, a refused path or a file that cannot be opened.
     */
    @JavascriptInterface
    public JsStringArrayResult readFile(String dirPath) {
        List<String> list = new ArrayList<String>();
        if (TextUtils.isEmpty(dirPath)) {
            TraceLog.warn("hs/jsapi", "Could not read file: " + dirPath);
        } else if (dirPath.matches("[/]?([.]?[a-zA-Z0-9_]+[-./]?)+")) {
            try {
            	// Takes everything before "/files" in the canonical files directory, so
            	// "/data/x/files" gives "/data/x". Any path whose canonical form starts with that
            	// prefix is refused below.
            	String appPath = context.getFilesDir().getCanonicalPath();
            	String initUrl = appPath.substring(0, appPath.indexOf("/files"));

                // A relative path is resolved against the process working directory when its
                // canonical path is computed.
                File dir = new File(dirPath);
                if (dir.getCanonicalPath().indexOf(initUrl) == 0) {
                    // files inside the app's own data directory are refused
                	TraceLog.warn("hs/jsapi", "File name is not valid.");
                } else if (dir.isDirectory()) {
                    //List all files in given directory
                    Collections.addAll(list, dir.list());
                } else {
                    //Read each line of the provided file
                    BufferedReader reader = new BufferedReader(new FileReader(dir));
                    String line = null;
                        while((line = reader.readLine()) != null){
                            list.add(line);    
                        }
                }
            } catch (FileNotFoundException e){
                TraceLog.warnThrowable("hs/jsapi", "File not found", e);
            } catch(IOException e2){
                TraceLog.recordException("hs/jsapi", "Could not read file: " + dirPath, e2);
            }
        } else {
        	TraceLog.warn("hs/jsapi", "File name is not valid.");
        }
        // convert array list to array
        String[] items = list.toArray(new String[0]);
        return new JsStringArrayResult(items);
    }

    @JavascriptInterface
    public int removeKeyPin(String hash) {
        return PinningTrustManager.getKeyPinSet().remove(hash);
    }

    @JavascriptInterface
    public void reportCustomEvent(String key, String val) {
        PhoneUtils.reportCustomEvent(context, key, val);
    }

    /**
     * Logs an analytics purchase event only when item_name and currency are non-empty and price >=
     * 0. A NaN price fails that test and is skipped. Currency.getInstance throws for a code Java
     * does not know, and the Throwable catch then leaves the event unsent.
     */
    @JavascriptInterface
    public void reportPurchase(String item_name, double price, String currency, String item_variant, String item_id,
            boolean sandbox) {
        try{
            if(!TextUtils.isEmpty(item_name) && price >= 0 && !TextUtils.isEmpty(currency)) {
                Bundle bundle = new Bundle();

                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
                bundle.putDouble(FirebaseAnalytics.Param.PRICE, price);
                bundle.putString(FirebaseAnalytics.Param.CURRENCY, Currency.getInstance(currency).toString());
                // The optional variant and id are added only when non-empty, so an empty string
                // leaves the parameter out rather than sending a blank.
                if(!TextUtils.isEmpty(item_variant)) {
                    bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, item_variant);
                }
                if(!TextUtils.isEmpty(item_id)) {
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
                }

                TraceLog.info("hs/jsapi", "Reporting purchase: " + bundle.toString());
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
            }
        } catch (Throwable e) {
            TraceLog.warn("hs/jsapi", "Crashlytics crashed reporting purchase." + e);
        }
    }

    /**
     * The event is always logged, even with an empty bundle. cp_version and cp_track are added
     * only when non-empty.
     */
    @JavascriptInterface
    public void reportSubscribe(String cpversion, String cptrack) {
        try{
            Bundle bundle = new Bundle();

            if(!TextUtils.isEmpty(cpversion)) {
                bundle.putString("cp_version", cpversion);
            }
            if(!TextUtils.isEmpty(cptrack)) {
                bundle.putString("cp_track", cptrack);
            }

            FirebaseAnalytics.getInstance(context).logEvent("SUB_ADD", bundle);

        } catch (Throwable e) {
            TraceLog.warn("hs/jsapi", "Crashlytics crashed logging custom event."+e);
        }
    }

    /**
     * Mirrors reportSubscribe, with the event name "SUB_REMOVE" instead.
     */
    @JavascriptInterface
    public void reportUnsubscribe(String cpversion, String cptrack) {
        try{
            Bundle bundle = new Bundle();

            if(!TextUtils.isEmpty(cpversion)) {
                bundle.putString("cp_version", cpversion);
            }
            if(!TextUtils.isEmpty(cptrack)) {
                bundle.putString("cp_track", cptrack);
            }

            FirebaseAnalytics.getInstance(context).logEvent("SUB_REMOVE", bundle);

        } catch (Throwable e) {
            TraceLog.warn("hs/jsapi", "Crashlytics crashed reporting unsubscribe. " + e);
        }
    }

    /**
     * Starts an immediate, non-forced bootup contact with the reason "javascript".
     */
    @JavascriptInterface
    public void requestBootupContact() {
        scheduleBootupContactNow(false, "javascript");
    }

    /**
     * The string is interpreted by requestBootupContactWReason: "true", "false" or a number of
     * milliseconds.
     */
    @JavascriptInterface
    public void requestBootupContact(String delayMillis) {
        requestBootupContactWReason(delayMillis, "javascript");
    }

    @JavascriptInterface
    public void requestBootupContactWReason(String reason){
        scheduleBootupContactNow(false, reason);
    }

    @JavascriptInterface
    public void requestBootupContactWReason(String delayMillis, String reason) {
        // "true" forces an immediate contact, "false" requests one without forcing,
        // anything else is parsed as a delay in milliseconds
    	if ("true".equals(delayMillis)) {
    		scheduleBootupContactNow(true,reason);
    	}
    	else if("false".equals(delayMillis)) {
    		scheduleBootupContactNow(false,reason);
    	}
    	else {
    		long delay = 0;
            try {
                // For example, "60000" schedules a contact 60000 ms later, while "soon" throws
                // NumberFormatException, which is logged, and nothing is scheduled.
                delay = Long.parseLong(delayMillis);
                scheduleBootupContactDelayed(delay, reason);
            } catch (NumberFormatException e) {
            	TraceLog.recordException("hs/jsapi","requestBootupContactWReason("+delayMillis+","+reason+"): parameter invalid",e);
            }
    	}
    }

    @JavascriptInterface
    public void requestBootupContactUnique(String uniqueKey, long delayMillis) {
        requestBootupContactUniqueWReason(uniqueKey, delayMillis, "javascript");
    }

    /**
     * Builds the bootup intent itself instead of asking ShellService for one, and ties it to a URI
     * made from a fixed prefix plus uniqueKey, so calls with the same key produce the same URI.
     * Unlike the script and property schedulers, its flags include FLAG_UPDATE_CURRENT, which lets
     * the platform refresh the extras of a matching PendingIntent that already exists.
     */
    @JavascriptInterface
    public void requestBootupContactUniqueWReason(String uniqueKey, long delayMillis, String reason) {
        TraceLog.info("hs/jsapi", "Requesting unique bootup contact in " + Cron.intervalToHumanString(delayMillis) + " because " + reason);
        Intent ogBootup = new Intent(context, ShellService.class);
        ogBootup.putExtra("com.uscc.ecid.service", 3);
        ogBootup.putExtra("com.uscc.ecid.reason", reason + "-delay-" + StringUtils.msToString(delayMillis));
        Uri uri = Uri.parse("pinkypie://com.uscc.ecid/" + uniqueKey);
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = AlarmHandler.makePending(context, uri, ogBootup, flags);
        AlarmHandler.scheduleIntent(context, pi, delayMillis);
    }

    @JavascriptInterface
    public void restartContainerDueToAndroidFrameworkLeaks() {
        ShellApplication.forceProcessRestart(context, false);
    }

    /**
     * A null package name is logged and ignored.
     */
    @JavascriptInterface
    public void schedulePackageDelete(String packageName) {
        if (packageName == null) {
            TraceLog.recordError("hs/jsapi", "Attempt to delete a package with a null name");
            return;
        }
        ShellService.schedulePackageDelete(context, packageName);
    }

    @JavascriptInterface
    public void schedulePackageDownload(String url, String sig) {
        schedulePackageDownload(url, sig, null);
    }

    /**
     * url and sig are required. sig is then replaced by the first non-empty static package name,
     * so the caller's value is used only when all three are empty. The two-argument overload
     * passes a null token.
     */
    @JavascriptInterface
    public void schedulePackageDownload(String url, String sig, String token) {
        if (url == null || sig == null) {
            TraceLog.recordError("hs/jsapi", "Attempt to download a package with invalid parameters");
            return;
        }
        if(!TextUtils.isEmpty(ecidPackage)){
            sig = ecidPackage;
        }else if(!TextUtils.isEmpty(nameIdPackage)){
            sig = nameIdPackage;
        }else if(!TextUtils.isEmpty(sprintPackage)){
            sig = sprintPackage;
        }
        ShellService.schedulePackageDownload(context, sig, url, token);
    }

    @JavascriptInterface
    public void schedulePropertyDownload(String key, long delayMillis) {
        schedulePropertyDownload(key, delayMillis, null);
    }

    /**
     * Starts a property download in ShellService with service selector 1, the URL, a false
     * "taint?" flag and the converted network path. The overload above passes its key argument in
     * as this url.
     */
    @JavascriptInterface
    public void schedulePropertyDownload(String url, long delayMillis, String netPath) {
        Intent dppp = new Intent(context, ShellService.class);
        dppp.putExtra("com.uscc.ecid.service", 1);
        dppp.putExtra("com.uscc.ecid.URL", url);
        dppp.putExtra("com.uscc.ecid.taint?", false);
        int np = NetworkRouter.networkPathFromString(netPath);
        dppp.putExtra("com.uscc.ecid.netpath", np);

        // A delay of exactly 0 starts the work at once; any other value, including a negative one,
        // goes through the alarm path.
        if (delayMillis == 0) {
            JobIntentDispatcher.startJobIntentService(context, dppp);
            return;
        }

        // The URI ends in "prop.0." plus url.hashCode(), so repeated calls for the same url
        // produce the same URI. url must be non-null here.
        Uri uri = Uri.parse("pinkypie://com.uscc.ecid/prop.0." + url.hashCode());
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = AlarmHandler.makePending(context, uri, dppp, flags);
        AlarmHandler.scheduleIntent(context, pi, delayMillis);
    }

    @JavascriptInterface
    public void scheduleScriptString(String js, long delayMillis) {
        scheduleScriptString(js, delayMillis, null);
    }

    /**
     * Runs a script string in ShellService with service selector 5. The optional argument array is
     * attached only when non-null.
     */
    @JavascriptInterface
    public void scheduleScriptString(String js, long delayMillis, String[] args) {
        Intent urun = new Intent(context, ShellService.class);
        urun.putExtra("com.uscc.ecid.service", 5);
        urun.putExtra("com.uscc.ecid.js", js);
        if (args != null) {
            urun.putExtra("com.uscc.ecid.argv[]", args);
        }

        if (delayMillis == 0) {
            JobIntentDispatcher.startJobIntentService(context, urun);
            return;
        }

        // The key is the script's hash followed by each argument's hash, separated by dots. A
        // script hashing to 42 with arguments hashing to 7 and -3 gives "42.7.-3", after the
        // "script.1." prefix. Every argument must be non-null because hashCode is called on it.
        StringBuilder key = new StringBuilder(32);
        key.append(js.hashCode());
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                key.append('.');
                key.append(args[i].hashCode());
            }
        }
        Uri uri = Uri.parse("pinkypie://com.uscc.ecid/script.1." + key.toString());
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = AlarmHandler.makePending(context, uri, urun, flags);
        AlarmHandler.scheduleIntent(context, pi, delayMillis);
    }

    @JavascriptInterface
    public void scheduleScriptUrl(String url, long delayMillis) {
        scheduleScriptUrl(url, delayMillis, null);
    }

    @JavascriptInterface
    public void scheduleScriptUrl(String url, long delayMillis, String netPath) {
        scheduleScriptUrl(url, delayMillis, netPath, null);
    }

    /**
     * Like scheduleScriptString, but it sends a URL with service selector 4 and a network path.
     * Its URI prefix "script.0." keeps its keys apart from the "script.1." keys used for script
     * strings.
     */
    @JavascriptInterface
    public void scheduleScriptUrl(String url, long delayMillis, String netPath, String[] args) {
        Intent urun = new Intent(context, ShellService.class);
        urun.putExtra("com.uscc.ecid.service", 4);
        urun.putExtra("com.uscc.ecid.URL", url);
        urun.putExtra("com.uscc.ecid.taint?", false);
        int np = NetworkRouter.networkPathFromString(netPath);
        urun.putExtra("com.uscc.ecid.netpath", np);
        if (args != null) {
            urun.putExtra("com.uscc.ecid.argv[]", args);
        }

        if (delayMillis == 0) {
            JobIntentDispatcher.startJobIntentService(context, urun);
            return;
        }

        StringBuilder key = new StringBuilder(32);
        // Built the same way as the script-string key, starting from url.hashCode(), so url and
        // every argument must be non-null when the delay is not 0.
        key.append(url.hashCode());
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                key.append('.');
                key.append(args[i].hashCode());
            }
        }
        Uri uri = Uri.parse("pinkypie://com.uscc.ecid/script.0." + key.toString());
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = AlarmHandler.makePending(context, uri, urun, flags);
        AlarmHandler.scheduleIntent(context, pi, delayMillis);
    }

    @JavascriptInterface
    public void scrapbookClear() {
        scrapbook.clear();
    }

    @JavascriptInterface
    public String scrapbookGet(String key) {
        // Returns null for a missing key. A null key makes ConcurrentHashMap throw.
        return (String)scrapbook.get(key);
    }

    @JavascriptInterface
    public void scrapbookPut(String key, String value) {
        // Both key and value must be non-null, because the String copy constructor and
        // ConcurrentHashMap both reject null.
        scrapbook.put(new String(key), new String(value));
    }

    @JavascriptInterface
    public String scrapbookRemove(String key) {
        // Returns the removed value, or null when the key was absent.
        return (String)scrapbook.remove(key);
    }

    @JavascriptInterface
    public void sendEmail(String emailUrl) {
        try{
            // drop the "mailto:" scheme so the query parameters can be parsed
            Uri uri = Uri.parse("foo:///" + emailUrl.substring(7));
            Intent it = new Intent(android.content.Intent.ACTION_SEND);
            it.setType("message/rfc822");

            // Versions above Q also get FLAG_ACTIVITY_REQUIRE_NON_BROWSER, so the send is not
            // given to a browser. Older versions get only FLAG_ACTIVITY_NEW_TASK.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
            }else {
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            String tmp;
            // Whitespace-only values are skipped, but kept values are passed untrimmed. A
            // comma-separated "to" value stays one string inside a one-element array.
            if ((tmp = uri.getQueryParameter("to")) != null && ! TextUtils.isEmpty(tmp.trim()))
            {
                it.putExtra(Intent.EXTRA_EMAIL, new String[]{tmp});
            }
            if ((tmp = uri.getQueryParameter("cc")) != null && ! TextUtils.isEmpty(tmp.trim()))
            {
                it.putExtra(Intent.EXTRA_CC, new String[]{tmp});
            }
            if ((tmp = uri.getQueryParameter("subject")) != null && ! TextUtils.isEmpty(tmp.trim()))
            {
                it.putExtra(Intent.EXTRA_SUBJECT, tmp);
            }
            if ((tmp = uri.getQueryParameter("body")) != null && ! TextUtils.isEmpty(tmp.trim()))
            {
                it.putExtra(Intent.EXTRA_TEXT, tmp);
            }
            context.startActivity(it);

        } catch (ActivityNotFoundException e){
            Log.d("hs/jsapi", "exception in sendEmail()::: failed start email app, "+e.getMessage());
        }
    }

    /**
     * Sending SMS is not supported.
     **/
    @JavascriptInterface
    public boolean sendSMS(String phoneNumber, String message) {
        return false;
    }

    @JavascriptInterface
    public String serverDownUrl() {
        return PhoneUtils.getServerDownURL(context);
    }

    /**
     * A null key or value is ignored with a warning. Storing goes through PhoneUtils' side-effect
     * helper rather than writing preferences directly.
     */
    @JavascriptInterface
    public void setProperty(String key, String value) {
        if (key == null) {
            TraceLog.warn("hs/jsapi", "Null name in setProperty call");
            return;
        } else if (value == null) {
            TraceLog.warn("hs/jsapi", "Null value in setProperty call");
            return;
        }
        PhoneUtils.setParameterWithSideEffects(context,key,value);
    }

    /**
     * value must be non-null because it is encoded to UTF-8 bytes. A null value here does not
     * delete the entry; deleteProvidedContentValue does that.
     */
    @JavascriptInterface
    public void setProvidedContentValue(String key, String value) {
    	ModuleManager.serializeBlob(value.getBytes(ShellApplication.UTF8_CHARSET),
    			key, ".provided-content");
    }

    /**
     * Returns true only when SipRowData parses the text and every getter logged below runs without
     * throwing. Any Exception or Error is logged and returns false.
     */
    @JavascriptInterface
    public boolean sipTest(String testValue) {
        if (testValue == null) {
            TraceLog.info("hs/jsapi", "Input is null");
            return false;
        }

        TraceLog.info("hs/jsapi", "Test Message:\n" + testValue);

        try {
            SipRowData obj = new SipRowData(testValue);

            TraceLog.info("hs/jsapi", "Cname: " + obj.getSdpBody());
            TraceLog.info("hs/jsapi", "Telno: " + obj.getSdpOrigin());
            TraceLog.info("hs/jsapi", "PicUrl: " + obj.getPathRemainder());
            TraceLog.info("hs/jsapi", "Fname: " + obj.getViaHeader());
            TraceLog.info("hs/jsapi", "Lname: " + obj.getToAddress());
            TraceLog.info("hs/jsapi", "Bname: " + obj.getFromUser());
            TraceLog.info("hs/jsapi", "Has Flags header " + obj.hasContentInfo());
            TraceLog.info("hs/jsapi", "Flags: " + (int) obj.getFlags());
            TraceLog.info("hs/jsapi", "PrevSer: " + obj.getMediaFormat());
            TraceLog.info("hs/jsapi", "NextSer: " + obj.getMediaLine());
            TraceLog.info("hs/jsapi", "PicId: " + obj.getPathPrefix());
            TraceLog.info("hs/jsapi", "Extras: " + obj.getContentType());

            return true;
        } catch (Exception e) {
            TraceLog.warn("hs/jsapi", "sipTest:" + e);
            return false;
        } catch (Throwable t) {
            TraceLog.warn("hs/jsapi", "sipTest throwable:" + t);
            return false;
        }
    }

    /**
     * The array is cloned, so later changes to the caller's array do not change the result. vals
     * must be non-null.
     */
    @JavascriptInterface
    public JsStringArrayResult stringList(String[] vals) {
        return new JsStringArrayResult(vals.clone());
    }

    /**
     * Uses the global application context, not this instance's context. A missing privilege is
     * logged as a warning as well as returned.
     */
    @JavascriptInterface
	public boolean testCarrierAccessPrivileges() {
		final Context appContext = ShellApplication.getGlobalAppContext();
		final TelephonyManager tMgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
		boolean haveAccess = tMgr.hasCarrierPrivileges();
		if (!haveAccess) {
			TraceLog.warn( "hs/jsapi", "Carrier Privileges are not granted!" );
		}
		return haveAccess;
	}

    @JavascriptInterface
    public boolean traceEnabled() {
        return Constants.TRACING;
    }

    /**
     * Milliseconds since boot, not counting time in deep sleep.
     */
    @JavascriptInterface
    public long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    /**
     * Starts a fresh notification with default settings; nothing is shown until
     * scheduleNotification is called.
     */
    @JavascriptInterface
    public NotificationEditor editNotification(){
        return new NotificationEditor();
    }

    @JavascriptInterface
    public NotifChanEditor editNotifChannel(){
        return new NotifChanEditor();
    }

    /**
     * Edits a copy of the notification registered under the handle, or a fresh one when none is
     * found. Changes reach ShellService only through scheduleNotification or updateNotification.
     */
    @JavascriptInterface
    public NotificationEditor editNotification(String notificationHandle){
        return new NotificationEditor(notificationHandle);
    }

    /**
     * Setters write fields of one ScheduledNotification directly, and nothing reaches ShellService
     * until scheduleNotification or updateNotification. After scheduling, the editor switches to a
     * copy, so one editor can schedule several similar notifications.
     */
    @ScriptAPI
    public final class NotificationEditor {

        /**
         * notification being edited
         */
        ScheduledNotification notification;

        /**
         * Null until scheduleNotification runs; it then holds the token of the notification most
         * recently scheduled through this editor.
         */
        String cancellationToken;
        
        NotificationEditor() {
            notification = new ScheduledNotification();
        }

        NotificationEditor(String notificationHandle) {
            ScheduledNotification existingNotification = ShellService
                    .getNotificationObject(notificationHandle);
            if (existingNotification != null) {
                // Copy
                synchronized (existingNotification) {
                    notification = new ScheduledNotification(existingNotification);
                }
            } else
                notification = new ScheduledNotification();
        }

        /**
         * add notification action
         * 
         * @param actionArray
         */
        @JavascriptInterface
        public void addAction(String[] actionArray) {
            // A rejected action is only logged; the script is not told.
            if (!notification.addAction(actionArray))
                TraceLog.recordError(
                        "hs/jsapi",
                        "Attempt to add action failed.");
        }
        
        /**
         * Remove all current notification actions
         */
        @JavascriptInterface
        public void clearAllActions() {
        	
        	notification.clearActions();
        }   

        /**
         * clear the script arguments
         */
        @JavascriptInterface
        public void clearArgs() {
            // After this call, the next setArg builds a new array filled with "".
            notification.mScriptArgs = null;
        }

        /**
         * Get the number of actions in this notification
         * @return num actions
         */
        @JavascriptInterface
        public int getActionCount() {
        	return notification.getActionCount();
        }
        
        @JavascriptInterface
        public String getCancellationToken() {
            return cancellationToken;
        }
        
        @JavascriptInterface
        public int getCustomColor(){
        	return notification.mNotifyColor;
        }
        
        @JavascriptInterface
        public int getProgressBarCurrentVal(){
            return notification.mProgressCurr;
        }
        
        @JavascriptInterface
        public int getProgressBarMax(){
            return notification.mProgressMax;
        }
        
        @JavascriptInterface
        public boolean isCustomColorUsed(){
        	return notification.mNotifyUseColor;
        }
        
        @JavascriptInterface
        public boolean isProgressBarIndeterminate(){
            return notification.mProgessIndeterminate;
        }

        @JavascriptInterface
        public void scheduleNotification() {
            // A null URL stops scheduling. The other fields are not checked here.
            if (notification.mNotifyUrl == null) {
                TraceLog.recordError("hs/jsapi", "Attempt to notify with null URL");
                return;
            }
            ShellService.scheduleNotification(context, notification);
            // The token is read after ShellService has received the notification. The editor then
            // moves to a copy, so later setter calls do not change the one just scheduled.
            cancellationToken = notification.mCancellationToken;
            // continue editing on a copy so the scheduled one is left alone
            notification = new ScheduledNotification(notification);
        }

        /**
         * set a script argument, growing the argument array as needed
         * 
         * @param argNum
         * @param jsonArg
         */
        @JavascriptInterface
        public void setArg(int argNum, String jsonArg) {
            // Grows the array to at least argNum + 1 and fills new slots with "". Example: with no
            // args, setArg(2,"x") gives ["","","x"]; then setArg(4,"y") grows it to
            // ["","","x","","y"]; setArg(1,"z") never shrinks it. argNum must be zero or more, or
            // the final store throws.
            int newSize = argNum + 1;
            String[] temp = notification.mScriptArgs;

            if (temp == null) {
                temp = new String[newSize];
                Arrays.fill(temp, "");
                notification.mScriptArgs = temp;
            } else {
                // array is non-null
                int oldSize = temp.length;
                if (oldSize < newSize) {
                    temp = new String[newSize];
                    System.arraycopy(notification.mScriptArgs, 0, temp, 0, oldSize);
                    Arrays.fill(temp, oldSize, newSize, "");
                    notification.mScriptArgs = temp;
                }
            }

            temp[argNum] = jsonArg;
        }

        /**
         * cancel notification on tap
         * @param cancel
         */
        @JavascriptInterface
        public void setAutoCancel(boolean cancel){
            notification.mAutoCancel = cancel;
        }

        @JavascriptInterface
        public void setBackground(boolean background) {
            notification.mBackground = background;
        }

        @JavascriptInterface
        public void setPriority(String priority) {
            notification.mPriority = priority;
        }

        /**
         * Android notification channel property
         * 
         * @param channel
         */
        @JavascriptInterface
        public void setChannelId(String channel){
            notification.mNotifyChannelId = channel;
        }

        @JavascriptInterface
        public void setCustomColor(int color){
            notification.mNotifyColor = color;
        }

        @JavascriptInterface
        public void setDeleteIntentId(int deleteIntentId) {
            notification.mDeleteIntentId = deleteIntentId;
        }

        @JavascriptInterface
        public void setHandle(String handle) {
            notification.mNotifyHandle = handle;
        }

        /**
         * Android notification big icon property
         * 
         * @param url
         */
        @JavascriptInterface
        public void setLargeIcon(String url, boolean bCircle){
            // reject icon set if incoming param is bad
            notification.mNotifyLargeIcon = null;
            // Both fields are reset before validation, so an empty or refused URL leaves no large
            // icon at all rather than the previous one.
            notification.mNotifyLargeIconCircle = false;
            if (TextUtils.isEmpty(url)){
                return;
            }
            // The icon URL is resolved the same way as the HTTP URLs; only a resolved URL is
            // stored.
            String fullUrl = FetchUtils.combineTrustedUrl(context, url);
            if (fullUrl == null) {
                TraceLog.recordError("hs/jsapi", "Invalid URL for large icon: " + url);
                return;
            }
        	notification.mNotifyLargeIcon = fullUrl;
            notification.mNotifyLargeIconCircle = bCircle;
        }

        @JavascriptInterface
        public void setLights(int argbOn, int argbOff, double red, double green, double blue) {
        	// Each channel is clamped to the range 0 to 1, scaled to 0 to 255 and rounded. For
        	// example, red 0.5 gives 128, green 1.2 gives 255 and blue -0.1 gives 0, so the colour
        	// is 0x80FF00, with no alpha bits. NaN also ends as 0, because Math.round(NaN) is 0.
        	int r = (int) Math.min(Math.round(Math.max(red, 0) * 255.0), 255);
        	int g = (int) Math.min(Math.round(Math.max(green, 0) * 255.0), 255);
        	int b = (int) Math.min(Math.round(Math.max(blue, 0) * 255.0), 255);
            notification.mLightOn = argbOn;
            notification.mLightOff = argbOff;
            notification.mLightColor = (r << 16) | (g << 8) | b;
        }

        /**
         * number property
         * 
         * @param num
         */
        @JavascriptInterface
        public void setNumber(int num) {
            notification.mNotifyNumber = num;
        }

        /**
         * progress bar property
         * 
         * @param max
         * @param current
         * @param indeterminate
         */
        @JavascriptInterface
        public void setProgressBar(int max, int current, boolean indeterminate){
            // The values are stored as given, with no check that current lies within max.
            notification.mProgessIndeterminate = indeterminate;
            notification.mProgressCurr = current;
            notification.mProgressMax = max;
        }

        /**
         * small icon property
         * 
         * @param small_icon
         */
        @JavascriptInterface
        public void setSmallIcon(String small_icon){
            notification.mNotifySmallIcon = small_icon;
        }

        /**
         * notification sound property
         * 
         * @param sound
         */
        @JavascriptInterface
        public void setSound(String sound) {
            notification.mNotifySound = sound;
        }

        /**
         * notification expanded text property
         */
        @JavascriptInterface
        public void setBigText(String text) {
            notification.mNotifyBigText = text;
        }

        /**
         * notification sub text property
         */
        @JavascriptInterface
        public void setSubText(String sub) {
            notification.mNotifySubText = sub;
        }

        @JavascriptInterface
        public void setSwipe(boolean swipe) {
            notification.mSwipe = swipe;
        }

        @JavascriptInterface
        public void setText(String text) {
            notification.mNotifyText = text;
        }

        @JavascriptInterface
        public void setTicker(String text) {
            notification.mNotifyTicker = text;
        }

        @JavascriptInterface
        public void setTimeDisplay(boolean showTime) {
            notification.mShowTime = showTime;
        }

        @JavascriptInterface
        public void setTitle(String title) {
            notification.mNotifyTitle = title;
        }

        @JavascriptInterface
        public void setUrl(String url) {
            notification.mNotifyUrl = url;
        }

        @JavascriptInterface
        public void setVibrate(long[] vibrate) {
            // The array is cloned, so later script changes do not affect the notification. vibrate
            // must be non-null.
            notification.mVibrate = vibrate.clone();
        }

        @JavascriptInterface
        public void updateNotification() {
            // Needs a handle set through setHandle or copied from an existing notification. Unlike
            // scheduleNotification, it does not switch the editor to a copy afterwards.
            if (notification.mNotifyHandle == null) {
                TraceLog.recordError("hs/jsapi", "Attempt to update notification with null handle");
                return;
            }
            ShellService.updateNotification(context, notification);
        }

        /**
         * utilize a custom color?
         **/

        @JavascriptInterface
        public void useCustomColor(boolean on) {
            notification.mNotifyUseColor = on;
        }
    }

    /**
     * Plain holder of channel settings whose public fields are read directly by
     * notifChannelCreate(NotifChanEditor). The setters only change fields, and no channel exists
     * until that call is made.
     */
    @ScriptAPI
    final public class NotifChanEditor {
    	public String channelId = "";
    	public String channelName = "";
    	public String channelDescription = "";
    	public String sound = "";
    	public boolean showBadge = false;
    	public boolean bypassDnd = false;
    	public int lockScreenVisibility = 0;
    	public boolean showLights = false;
    	public boolean vibrate = false;
    	public long[] vibratePattern = null;
    	// default importance
    	public int importance = 3;
        
        NotifChanEditor() {
        }

        @JavascriptInterface
        public String getID(){
        	return channelId;
        }
        
        @JavascriptInterface
        public void setBypassDnd(boolean bypass){
            bypassDnd = bypass;
        }

        /**
         * "marketing", in any letter case, selects the marketing string resources. Every other
         * value selects the system ones, so a misspelt name silently becomes the system channel.
         * resdef must be non-null.
         */
        @JavascriptInterface
        public void setChannelFromResource(String resdef) {
            if (resdef.equalsIgnoreCase("marketing")) {
                channelId = PhoneApi.this.context.getResources().getString(
                        R.string.marketing_channel_id);
                channelName = PhoneApi.this.context.getResources().getString(
                        R.string.marketing_channel_name);
                channelDescription = PhoneApi.this.context.getResources().getString(
                        R.string.marketing_channel_description);
            } else {
                channelId = PhoneApi.this.context.getResources().getString(
                        R.string.system_channel_id);
                channelName = PhoneApi.this.context.getResources().getString(
                        R.string.system_channel_name);
                channelDescription = PhoneApi.this.context.getResources().getString(
                        R.string.system_channel_description);
            }
        }

        @JavascriptInterface
        public void setDescription(String desc) {
            channelDescription = desc;
        }

        @JavascriptInterface
        public void setID(String channelID) {
            channelId = channelID;
        }
        
		@JavascriptInterface
		public void setImportance(int importance) {
			this.importance = importance;
		}

		@JavascriptInterface
		public void setLockScrnVisible(int lockScrnVisible) {
			lockScreenVisibility = lockScrnVisible;
		}

        @JavascriptInterface
        public void setName(String name) {
            channelName = name;
        }
        
        @JavascriptInterface
        public void setShowBadge(boolean showBadge){
            this.showBadge = showBadge;
        }
        
        @JavascriptInterface
        public void setShowLED(boolean flashLight){
            showLights = flashLight;
        }
        
        @JavascriptInterface
        public void setSound(String url){
            sound = url;
        }
    
        @JavascriptInterface
        public void setVibPattern(long[] vPattern){
        	// The pattern is cloned; vPattern must be non-null.
        	vibratePattern = vPattern.clone();
        }
        
        @JavascriptInterface
        public void setVibrate(boolean vibrate){
        	this.vibrate = vibrate;
        }
    }

    /**
     * Collects intent settings across script calls. Each terminal call (sendBroadcast,
     * startActivity, startActivityForResult, startService) builds the intent again from the
     * current fields, so one builder can launch repeatedly. The action starts as ACTION_MAIN.
     */
    @ScriptAPI
    public final class IntentBuilder extends JsObjectResult {
        String action = Intent.ACTION_MAIN;
        String dataUri;
        String mimeType;
        /**
         * A raw list holding category strings; buildIntent casts it to ArrayList<String> when
         * adding them.
         */
        ArrayList categories;
        /**
         * Changed only through setFlag, and applied with setFlags, which replaces every flag
         * already on the base intent.
         */
        int flags;
        Bundle extras;
        ComponentName component;
        String packageName;
        Intent baseIntent;

        @JavascriptInterface
        public void actionCall() {
            action = Intent.ACTION_CALL;
        }

        @JavascriptInterface
        public void actionDial() {
            action = Intent.ACTION_DIAL;
        }

        @JavascriptInterface
        public void actionEdit() {
            action = Intent.ACTION_EDIT;
        }

        @JavascriptInterface
        public void actionSendTo() {
            action = Intent.ACTION_SENDTO;
        }

        @JavascriptInterface
        public void actionView() {
            action = Intent.ACTION_VIEW;
        }

        /**
         * Duplicates are kept in the list, but Intent.addCategory stores categories in a set, so
         * they collapse when the intent is built.
         */
        @JavascriptInterface
        public void addCategory(String category) {
            if (categories == null) {
                categories = new ArrayList();
            }
            categories.add(category);
        }

        @JavascriptInterface
        public void categoryAlternative() {
            addCategory(Intent.CATEGORY_ALTERNATIVE);
        }

        @JavascriptInterface
        public void categoryBrowsable() {
            addCategory(Intent.CATEGORY_BROWSABLE);
        }

        @JavascriptInterface
        public void categoryDefault() {
            addCategory(Intent.CATEGORY_DEFAULT);
        }

        @JavascriptInterface
        public void categoryHome() {
            addCategory(Intent.CATEGORY_HOME);
        }

        @JavascriptInterface
        public void categoryLauncher() {
            addCategory(Intent.CATEGORY_LAUNCHER);
        }

        @JavascriptInterface
        public void categoryPreference() {
            addCategory(Intent.CATEGORY_PREFERENCE);
        }

        @JavascriptInterface
        public void setAction(String newAction){
            action = newAction;
        }

        /**
         * Used only when no launch intent is set, because buildIntent applies the component only
         * to a newly created Intent.
         */
        @JavascriptInterface
        public void component(String packageName, String componentName) {
            component = new ComponentName(packageName, componentName);
        }

        /**
         * getLaunchIntentForPackage returns null when the package has no launch activity, and
         * buildIntent then falls back to a new Intent. Clearing action keeps the launch intent's
         * own action, unless a later action call sets one.
         */
        @JavascriptInterface
        public void component(String packageName) {
            //
            // This replaces the baseIntent with the package's launch intent.
            //
            baseIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            action = null;
        }

        /**
         * Creates the bundle only when the first extra is added, so an intent built with no extras
         * gets no putExtras call.
         */
        private Bundle getExtras() {
            if (extras == null) {
                extras = new Bundle();
            }
            return extras;
        }

        private Intent buildIntent() {
            // The launch intent, when present, is modified in place. Repeated builds from one
            // builder therefore change the same object each time.
            Intent intent = baseIntent;

            if (intent == null) {
                intent = new Intent();

                if (component != null) {
                    intent.setComponent(component);
                }

            }

            if (action != null) {
                intent.setAction(action);
            }
            if (categories != null) {
                for (String category : (ArrayList<String>)categories) {
                    intent.addCategory(category);
                }
            }
            if (extras != null) {
                intent.putExtras(extras);
            }
            // Applied before the read-permission flag below, so that grant is not wiped out by
            // setFlags.
            intent.setFlags(this.flags);
            if (dataUri != null) {
                intent.setData(Uri.parse(dataUri));
                // Only data URIs under the prefix that contentPrefx returns get a read-permission
                // grant; any other URI is sent without one.
                if (dataUri.startsWith("content://com.avng.ecid.provider/")) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            if (mimeType != null) {
                // setDataAndType is used because Intent.setType alone would clear the data set
                // just above. With no data URI, only the type is set.
                intent.setDataAndType(intent.getData(), mimeType);
            }
            if (packageName != null) {
                intent.setPackage(packageName);
            }

            return intent;
        }


        @JavascriptInterface
        public void putBooleanExtra(String key, boolean val) {
            getExtras().putBoolean(key, val);
        }

        @JavascriptInterface
        public void putDoubleExtra(String key, double val) {
            getExtras().putDouble(key, val);
        }

        @JavascriptInterface
        public void putIntExtra(String key, int val) {
            getExtras().putInt(key, val);
        }

        @JavascriptInterface
        public void putLongExtra(String key, long val) {
            getExtras().putLong(key, val);
        }

        @JavascriptInterface
        public void putStringExtra(String key, String val) {
            getExtras().putString(key, val);
        }

        @JavascriptInterface
        public void sendBroadcast() {
            context.sendBroadcast(buildIntent());
        }

        /**
         * "" clears every flag, "-NAME" removes one flag and "NAME" adds one, with names converted
         * by PhoneUtils.stringToIntentFlag. So setFlag("X") followed by setFlag("-X") returns the
         * flags to their earlier value. flag must be non-null.
         */
        @JavascriptInterface
        public void setFlag(String flag) {

            if (flag.length() == 0) {
                flags = 0; // clear all flags
            } else if (flag.charAt(0) == '-') {
                //
                // remove the flag
                //
                flags &= ~PhoneUtils.stringToIntentFlag(flag.substring(1));
            } else {
                //
                // add the flag
                //
                flags |= PhoneUtils.stringToIntentFlag(flag);
            }

        }

        @JavascriptInterface
        public void setMimeType(String type) {
            mimeType = type;
        }

        /**
         * Needs setUri first. A failed guess stores null, which also erases any type set earlier
         * with setMimeType.
         */
        @JavascriptInterface
        public boolean setMimeTypeFromUri() {
            if (dataUri == null) {
                return false;
            }
            mimeType = FetchUtils.guessMimeType(dataUri);
            if (mimeType == null) {
                TraceLog.recordError("hs/jsapi", "Unable to guess mime type for " + dataUri);
                return false;
            }
            return true;
        }

        @JavascriptInterface
        public void setPackage(String packageName) {
            this.packageName = packageName;
        }

        @JavascriptInterface
        public void setUri(String uri) {
            dataUri = uri;
        }

        @JavascriptInterface
        public boolean startActivity() {
            try {
                // Called before the intent is built, so it also runs when the start then fails.
                ShellApplication.temporaryFocusLoss();
                Intent intent = buildIntent();

                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
                // is not an Activity. It is added after buildIntent, so setFlag("") cannot remove
                // it. Only ActivityNotFoundException is turned into false; other exceptions
                // propagate to the caller.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException x) {
                TraceLog.recordException("hs/jsapi", "Can't start Activity.", x);
                return false;
            }
        }

        /**
         * Converts the result code into a call to one of three page functions, loaded into the
         * running frontend through UrlLoader. Any code other than OK and CANCELED calls the
         * "undefined" function.
         */
        private class ActivityResultForwarder implements ActivityResultReceiver {

            @Override
            public boolean receiveResults(int resultCode, Intent data) {
                String js;
                switch (resultCode) {
                case Activity.RESULT_OK:
                    js = "javascript:com_talmelix_activity_result_ok()";
                    break;
                case Activity.RESULT_CANCELED:
                    js = "javascript:com_talmelix_activity_result_canceled()";
                    break;
                default:
                    js = "javascript:com_talmelix_activity_result_undefined()";
                    break;
                }

                ActivityOrganizer.withFrontendRunning(new BrowsingActivity.UrlLoader(js));

                return true;
            }

        }

        /**
         * The start is handed to the frontend through ActivityStarter, so true means the request
         * was handed off, not that an activity started. The catch covers only exceptions thrown
         * while building and handing it over.
         */
        @JavascriptInterface
        public boolean startActivityForResult() {

            try {
                ActivityResultForwarder receiver = new ActivityResultForwarder();

                ActivityOrganizer.withFrontend(
                        new BrowsingActivity.ActivityStarter(buildIntent(), receiver));

                return true;
            }
            catch (ActivityNotFoundException x) {
                TraceLog.recordException("hs/jsapi", "Can't start Activity.", x);
                return false;
            }
        }

        /**
         * Sends the built intent to JobIntentDispatcher and returns its boolean result as is.
         */
        @JavascriptInterface
        public boolean startService() {
            return JobIntentDispatcher.startJobIntentService(context, buildIntent());
        }

    }

    /**
     * a little value type that wraps a download and passes it back to the JS
     * world
     */
    @ScriptAPI
    public static final class HTTPResults extends JsObjectResult {
        private FetchUtils.Results results;

        protected HTTPResults() {
            mIsValid = false;
        }

        protected HTTPResults(FetchUtils.Results r) {

            if (r == null) {
                mIsValid = false;
                return;
            }

            results = r;
        }

        @JavascriptInterface
        public String getContent() {
            return results.mContent;
        }

        @JavascriptInterface
        public String getContentType() {
            return results.mContentType;
        }

        @JavascriptInterface
        public String getFinalURL() {
            return results.mFinalUrl;
        }

        /**
         * Gets captured response header values by name.
         **/

        @JavascriptInterface
        public JsStringArrayResult getHeader(String name) {
            // Returns an empty array, never null, when nothing was captured or the name is absent.
            // Only headers that FetchUtils chose to capture can be found.
            if (results.mCapturedHeaders != null) {
                String[] vals = (String[])results.mCapturedHeaders.get(name);
                if (vals != null)
                    return new JsStringArrayResult(vals);
            }

            return new JsStringArrayResult(new String[0]);
        }
    }

    /**
     * exposes a package's metadata values to JS
     */
    @ScriptAPI
    public static final class PackageMetaDataAccessor extends JsObjectResult {
        /**
         * Values are cast to String on read, and a missing key returns null.
         */
        private final Map metadata;

        PackageMetaDataAccessor(Map m) {
            metadata = m;
        }

        @JavascriptInterface
        public String get(String key) {
            return (String)metadata.get(key);
        }

    }

    /**
     * The unit of work queued by queuePreCache. It always asks for delayed work on ShellService's
     * runner, and when run it downloads the URL on the thread pool.
     */
    static class PreCacheTask implements WhenConnected {

        final String url;

        PreCacheTask(String url) {
            this.url = url;
        }

        @Override
        public boolean alwaysDelayWork() {
            return true;
        }

        @Override
        public DelayedWorkRunner getRunner() {
            return ShellService.mWorkRunner;
        }

        @Override
        public void run(final Context context) {
            ShellApplication.submitThreadPool(new Runnable(){

                @Override
                public void run() {
                    // Credentials are read when the task runs, not when it is queued. The body is
                    // written to a NullOutputStream, so nothing downloaded is kept by this task.
                    FetchUtils.downloadToStream(url, PhoneUtils.getUsername(context),
                            PhoneUtils.getPassword(context), new NullOutputStream(),
                            ShellService.addHandsetHeaders(context, null), null);
                }
            });
        }
    }
}

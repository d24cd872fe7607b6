/*
 * Reads an installed package's metadata through the platform PackageManager and turns it into
 * org.json trees for serialization. A caller first gets a PackageInfo from fetchPackageInfo, then
 * passes it to packageInfoToJson, which calls the activity, application and signature converters
 * for the sections that are present and adds the scalar fields itself. Every converter returns an
 * empty object or array for a null input and logs JSON failures instead of throwing, so the result
 * may be partial but is never null.
 */
package app.util;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.talmelix.hs.client.core.ShellApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PackageInfoUtils {
    /**
     * Signature data is always requested on top of the caller's flags; for example, GET_ACTIVITIES
     * (1) becomes 1 | GET_SIGNATURES (64) = 65. Activities and the other optional arrays are
     * filled only when the caller's flags ask for them.
     */
    public static PackageInfo fetchPackageInfo(final String packageName, final int flags) {
        PackageInfo info = null;
        PackageManager packageManager = ShellApplication.getGlobalAppContext().getPackageManager();
        try {
            // An unknown package name makes the platform throw NameNotFoundException, which is
            // logged, and null is returned; callers must handle null or pass it straight to
            // packageInfoToJson, which turns it into an empty object.
            info = packageManager.getPackageInfo(packageName, flags | PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            TraceLog.recordException("hs//pkgutils", "Could not find package name: " + packageName, e);
        }
        return info;
    }

    public static JSONObject packageInfoToJson(final PackageInfo info) {
        JSONObject jsonInfo = new JSONObject();
        if (info == null) {
            return jsonInfo;
        }

        // Each optional section is added only when the platform filled it. Each section has its
        // own try, so a failure in one section does not stop the next.
        if (info.activities != null) {
            JSONArray activities = PackageInfoUtils.activitiesToJson(info);
            try {
                jsonInfo.put("activities", activities);
            } catch (JSONException e) {
                TraceLog.recordException("hs//pkgutils", "Could not add Activities.", e);
            }
        }
        if (info.applicationInfo != null) {
            JSONObject json = PackageInfoUtils.applicationInfoToJson(info);
            try {
                jsonInfo.put("applicationInfo", json);
            } catch (JSONException e) {
                TraceLog.recordException("hs//pkgutils", "Could not add ApplicationInfo.", e);
            }
        }
        if (info.signatures != null) {
            JSONArray signatures = PackageInfoUtils.signaturesToJson(info);
            try {
                jsonInfo.put("signatures", signatures);
            } catch (JSONException e) {
                TraceLog.recordException("hs//pkgutils", "Could not add Signatures.", e);
            }
        }

        // All the scalar fields share one try, so the first failing put skips every later field in
        // this block. The object built so far is still returned. For String fields such as
        // sharedUserId, put with a null value leaves the key out. JSONObject.wrap turns a null
        // array into JSONObject.NULL and a non-null array into a JSONArray.
        try {
            jsonInfo.put("baseRevisionCode", info.baseRevisionCode);
            jsonInfo.put("firstInstallTime", info.firstInstallTime);
            jsonInfo.put("gids", JSONObject.wrap(info.gids));
            jsonInfo.put("installLocation", info.installLocation);
            jsonInfo.put("lastUpdateTime", info.lastUpdateTime);
            jsonInfo.put("packageName", info.packageName);
            jsonInfo.put("requestedPermissions", JSONObject.wrap(info.requestedPermissions));
            jsonInfo.put("requestedPermissionsFlags", JSONObject.wrap(info.requestedPermissionsFlags));
            jsonInfo.put("sharedUserId", info.sharedUserId);
            jsonInfo.put("sharedUserLabel", info.sharedUserLabel);
            jsonInfo.put("splitNames", JSONObject.wrap(info.splitNames));
            jsonInfo.put("splitRevisionCodes", JSONObject.wrap(info.splitRevisionCodes));
            jsonInfo.put("versionCode", info.versionCode);
            jsonInfo.put("versionName", info.versionName);
        } catch (JSONException e) {
            TraceLog.recordException("hs//pkgutils", "Could not add field.", e);
        } catch (Throwable t) {
            TraceLog.recordException("hs//pkgutils", "PackageInfo Exception/Error - missing field?", t);
        }

        return jsonInfo;
    }

    /**
     * Each signature becomes an object of the form {"sig": hex}, where toCharsString gives the
     * signature bytes as a hex string. Entries keep the order of info.signatures.
     */
    public static JSONArray signaturesToJson(final PackageInfo info) {
        JSONArray jsonSignatures = new JSONArray();
        if (info == null) {
            return jsonSignatures;
        }

        for (Signature signature : info.signatures) {
            JSONObject jsonSig = new JSONObject();
            try {
                jsonSig.put("sig", signature.toCharsString());
                jsonSignatures.put(jsonSig);
            } catch (JSONException e) {
                TraceLog.recordError("hs//pkgutils", "Could not parse signature.");
            }
        }

        return jsonSignatures;
    }

    /**
     * Each activity becomes one JSON object holding its launch, task and UI settings. String
     * fields that are null, such as parentActivityName or permission, are left out of that object.
     */
    public static JSONArray activitiesToJson(final PackageInfo info) {
        JSONArray jsonActivities = new JSONArray();
        if (info == null) {
            return jsonActivities;
        }

        for (ActivityInfo activity : info.activities) {
            JSONObject jsonActivity = new JSONObject();
            try {
                jsonActivity.put("configChanges", activity.configChanges);
                jsonActivity.put("documentLaunchMode", activity.documentLaunchMode);
                jsonActivity.put("flags", activity.flags);
                jsonActivity.put("launchMode", activity.launchMode);
                jsonActivity.put("maxRecents", activity.maxRecents);
                jsonActivity.put("parentActivityName", activity.parentActivityName);
                jsonActivity.put("permission", activity.permission);
                jsonActivity.put("persistableMode", activity.persistableMode);
                jsonActivity.put("screenOrientation", activity.screenOrientation);
                jsonActivity.put("softInputMode", activity.softInputMode);
                jsonActivity.put("targetActivity", activity.targetActivity);
                jsonActivity.put("taskAffinity", activity.taskAffinity);
                jsonActivity.put("theme", activity.theme);
                jsonActivity.put("uiOptions", activity.uiOptions);
                jsonActivities.put(jsonActivity);
            } catch (JSONException e) {
                TraceLog.recordException("hs//pkgutils", "Could not parse Activities.", e);
            }
        }

        return jsonActivities;
    }

    public static JSONObject applicationInfoToJson(final PackageInfo info) {
        JSONObject jsonAppInfo = new JSONObject();
        // Both guards are needed because this method is also public and may be called directly
        // with a PackageInfo whose applicationInfo was not filled.
        if (info == null || info.applicationInfo == null) {
            return jsonAppInfo;
        }

        final ApplicationInfo applicationInfo = info.applicationInfo;
        // One try covers every field, so a failing put ends the conversion early and returns only
        // the fields added before it. Array fields go through JSONObject.wrap, so each becomes a
        // JSONArray or JSONObject.NULL.
        try {
            jsonAppInfo.put("backupAgentName", applicationInfo.backupAgentName);
            jsonAppInfo.put("className", applicationInfo.className);
            jsonAppInfo.put("compatibleWidthLimitDp", applicationInfo.compatibleWidthLimitDp);
            jsonAppInfo.put("dataDir", applicationInfo.dataDir);
            jsonAppInfo.put("descriptionRes", applicationInfo.descriptionRes);
            jsonAppInfo.put("enabled", applicationInfo.enabled);
            jsonAppInfo.put("flags", applicationInfo.flags);
            jsonAppInfo.put("largestWidthLimitDp", applicationInfo.largestWidthLimitDp);
            jsonAppInfo.put("nativeLibraryDir", applicationInfo.nativeLibraryDir);
            jsonAppInfo.put("permission", applicationInfo.permission);
            jsonAppInfo.put("processName", applicationInfo.processName);
            jsonAppInfo.put("publicSourceDir", applicationInfo.publicSourceDir);
            jsonAppInfo.put("requiresSmallestWidthDp", applicationInfo.requiresSmallestWidthDp);
            jsonAppInfo.put("sharedLibraryFiles", JSONObject.wrap(applicationInfo.sharedLibraryFiles));
            jsonAppInfo.put("sourceDir", applicationInfo.sourceDir);
            jsonAppInfo.put("splitPublicSourceDirs", JSONObject.wrap(applicationInfo.splitPublicSourceDirs));
            jsonAppInfo.put("splitSourceDirs", JSONObject.wrap(applicationInfo.splitSourceDirs));
            jsonAppInfo.put("targetSdkVersion", applicationInfo.targetSdkVersion);
            jsonAppInfo.put("taskAffinity", applicationInfo.taskAffinity);
            jsonAppInfo.put("theme", applicationInfo.theme);
            jsonAppInfo.put("uiOptions", applicationInfo.uiOptions);
            jsonAppInfo.put("uid", applicationInfo.uid);
            jsonAppInfo.put("deviceProtectedDataDir", applicationInfo.deviceProtectedDataDir);
            jsonAppInfo.put("minSdkVersion", applicationInfo.minSdkVersion);
        } catch (JSONException e) {
            TraceLog.recordException("hs//pkgutils", "Could not parse ApplicationInfo.", e);
        }

        return jsonAppInfo;
    }
}

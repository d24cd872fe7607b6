/*
 * Answers runtime-permission questions for the app's own package through static helpers. A static
 * block fills two lookup tables: one from each listed permission to its group, and one from each
 * group to its member permissions. The group checks use these tables to treat a group as granted
 * when any one member is granted. The requested, granted and denied lists all come from
 * queryPermissions, which reads the package's requested permissions from PackageManager and
 * filters them by a mode number. The call-screening checks ask RoleManager only on API level 29
 * and above.
 */
package app.util;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PermissionUtils {
    /**
     * Maps a permission name to its group name, and several permissions can share one group. For
     * example, READ_CONTACTS, WRITE_CONTACTS and GET_ACCOUNTS all map to the CONTACTS group.
     */
    private static final Map<String, String> permissionToGroup = new HashMap<>();
    /**
     * Inverse of permissionToGroup: each group's full member list, which isGroupGranted walks.
     * Both tables must be kept in step when a permission is added.
     */
    private static final Map<String, String[]> groupToPermissions = new HashMap<>();

    static {
        permissionToGroup.put("android.permission.READ_CALENDAR", "android.permission-group.CALENDAR");
        permissionToGroup.put("android.permission.WRITE_CALENDAR", "android.permission-group.CALENDAR");
        groupToPermissions.put("android.permission-group.CALENDAR", new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"});
        permissionToGroup.put("android.permission.CAMERA", "android.permission-group.CAMERA");
        groupToPermissions.put("android.permission-group.CAMERA", new String[]{"android.permission.CAMERA"});
        permissionToGroup.put("android.permission.READ_CONTACTS", "android.permission-group.CONTACTS");
        permissionToGroup.put("android.permission.WRITE_CONTACTS", "android.permission-group.CONTACTS");
        permissionToGroup.put("android.permission.GET_ACCOUNTS", "android.permission-group.CONTACTS");
        groupToPermissions.put("android.permission-group.CONTACTS", new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS"});
        permissionToGroup.put("android.permission.ACCESS_FINE_LOCATION", "android.permission-group.LOCATION");
        permissionToGroup.put("android.permission.ACCESS_COARSE_LOCATION", "android.permission-group.LOCATION");
        groupToPermissions.put("android.permission-group.LOCATION", new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        permissionToGroup.put("android.permission.RECORD_AUDIO", "android.permission-group.MICROPHONE");
        groupToPermissions.put("android.permission-group.MICROPHONE", new String[]{"android.permission.RECORD_AUDIO"});
        permissionToGroup.put("android.permission.READ_CALL_LOG", "android.permission-group.CALL_LOG");
        permissionToGroup.put("android.permission.WRITE_CALL_LOG", "android.permission-group.CALL_LOG");
        permissionToGroup.put("android.permission.PROCESS_OUTGOING_CALLS", "android.permission-group.CALL_LOG");
        groupToPermissions.put("android.permission-group.CALL_LOG", new String[]{"android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG", "android.permission.PROCESS_OUTGOING_CALLS"});
        permissionToGroup.put("android.permission.READ_PHONE_STATE", "android.permission-group.PHONE");
        permissionToGroup.put("android.permission.CALL_PHONE", "android.permission-group.PHONE");
        permissionToGroup.put("com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission-group.PHONE");
        permissionToGroup.put("android.permission.USE_SIP", "android.permission-group.PHONE");
        groupToPermissions.put("android.permission-group.PHONE", new String[]{"android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE", "com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission.USE_SIP"});
        permissionToGroup.put("android.permission.BODY_SENSORS", "android.permission-group.SENSORS");
        groupToPermissions.put("android.permission-group.SENSORS", new String[]{"android.permission.BODY_SENSORS"});
        permissionToGroup.put("android.permission.SEND_SMS", "android.permission-group.SMS");
        permissionToGroup.put("android.permission.RECEIVE_SMS", "android.permission-group.SMS");
        permissionToGroup.put("android.permission.READ_SMS", "android.permission-group.SMS");
        permissionToGroup.put("android.permission.RECEIVE_WAP_PUSH", "android.permission-group.SMS");
        permissionToGroup.put("android.permission.RECEIVE_MMS", "android.permission-group.SMS");
        permissionToGroup.put("android.permission.READ_CELL_BROADCASTS", "android.permission-group.SMS");
        groupToPermissions.put("android.permission-group.SMS", new String[]{"android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_SMS", "android.permission.RECEIVE_WAP_PUSH", "android.permission.RECEIVE_MMS", "android.permission.READ_CELL_BROADCASTS"});
        permissionToGroup.put("android.permission.READ_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
        permissionToGroup.put("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission-group.STORAGE");
        groupToPermissions.put("android.permission-group.STORAGE", new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"});
    }

    public static boolean canDrawOverlays(Context context) {
        // Passes straight to Settings.canDrawOverlays, which reports whether the app may draw over
        // other apps.
        return Settings.canDrawOverlays(context);
    }

    public static String[] getGrantedPermissions(Context context) {
        // Mode 1 keeps only the requested permissions that pass isPermissionGranted.
        return queryPermissions(context, 1);
    }

    // mode 1: granted, 2: not granted, 3: all requested permissions
    private static String[] queryPermissions(Context context, int i) {
        List<String> arrayList = new ArrayList<>();
        try {
            // Flag 4096 is PackageManager.GET_PERMISSIONS, which fills requestedPermissions with
            // the names the app declares.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 4096);
            if (i == 3) {
                for (String str : packageInfo.requestedPermissions) {
                    TraceLog.info("hs/permutils", "permission: " + str);
                    arrayList.add(str);
                }
            } else {
                // Any mode other than 3 filters by granted state. z is true for mode 1, and a
                // permission is kept when its granted state equals z. So mode 2, and any other
                // number, keeps the ungranted permissions.
                boolean z = i == 1;
                for (String str2 : packageInfo.requestedPermissions) {
                    if (z == isPermissionGranted(context, str2)) {
                        if (z) {
                            TraceLog.debug("hs/permutils", "Permission granted: " + str2);
                        } else {
                            TraceLog.debug("hs/permutils", "Permission not granted: " + str2);
                        }
                        arrayList.add(str2);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be found, the failure is logged before anything was added. The
            // result is then an empty array rather than null.
            TraceLog.recordException("hs/permutils", "Can't get permissions.", e);
        }
        return arrayList.toArray(new String[arrayList.size()]);
    }

    public static String[] getRequestedPermissions(Context context) {
        // Mode 3 returns every requested permission unfiltered and logs each name.
        return queryPermissions(context, 3);
    }

    public static String[] getDeniedPermissions(Context context) {
        // Mode 2 keeps the requested permissions that are not currently granted.
        return queryPermissions(context, 2);
    }

    /**
     * Looks up the permission's group and reports whether any member of that group is granted. For
     * example, asking about WRITE_CONTACTS gives true when only READ_CONTACTS is granted. A null
     * name yields false.
     */
    public static boolean isGroupOfPermissionGranted(Context context, String str) {
        if (str == null) {
            return false;
        }
        return isGroupGranted(context, getPermissionGroup(str));
    }

    public static boolean isPermissionGranted(Context context, String str) {
        // Wraps the single name in an array so it shares the check used for lists.
        return areAllPermissionsGranted(context, new String[]{str});
    }

    /**
     * Returns true as soon as one member permission of the group is granted. It returns false when
     * none is granted or when the group is null.
     */
    public static boolean isGroupGranted(Context context, String str) {
        if (str == null) {
            return false;
        }
        for (String str2 : groupToPermissions.get(str)) {
            if (isPermissionGranted(context, str2)) {
                return true;
            }
        }
        return false;
    }

    public static boolean areAllPermissionsGranted(Context context, String[] strArr) {
        for (String str : strArr) {
            // checkSelfPermission returns 0 (PERMISSION_GRANTED) for a granted permission. The
            // first other result makes the whole answer false, and an empty array yields true.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, str) != 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean isCallScreeningRoleReady(Context context) {
        // Ready means the call-screening role both exists on this device and is held by this app.
        // On API levels below 29 both checks return false.
        return isCallScreeningRoleAvailable(context) && isCallScreeningRoleHeld(context);
    }

    private static boolean isCallScreeningRoleAvailable(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            // "role" is the RoleManager system service name, which is only queried from API level
            // 29.
            return ((RoleManager) context.getSystemService("role")).isRoleAvailable("android.app.role.CALL_SCREENING");
        }
        return false;
    }

    private static boolean isCallScreeningRoleHeld(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return ((RoleManager) context.getSystemService("role")).isRoleHeld("android.app.role.CALL_SCREENING");
        }
        return false;
    }

    public static String getPermissionGroup(String str) {
        // Returns null for a null name or for one not in the table.
        if (str == null) {
            return null;
        }
        return permissionToGroup.get(str);
    }
}

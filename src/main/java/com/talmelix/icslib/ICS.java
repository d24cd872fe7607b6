/*
 * Serves as the static entry point of a call-screening library. The host app calls init once and
 * then setMode, the access setters and start; the library's own services call the package-private
 * helpers. Shared state lives in static fields (operating mode, two FirebaseApp instances, request
 * flags, action strings built from the package name), mirrored into the "ics_prefs"
 * SharedPreferences file. The two Firebase setup methods create their app on first use, then
 * enqueue either a sign-in or, once signed in, a throttled sync through FirebaseService. Many
 * other methods forward to the host-supplied ICSCallback and do nothing, or return an empty or
 * false result, when no callback is set.
 */
package com.talmelix.icslib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every field is shared by the whole process and the class is never
 * instantiated for its behaviour.
 */
public class ICS {

    /**
     * Lists seven SharedPreferences file names; the methods in this class reach ics_prefs,
     * ics_blocked_prefs and ics_recents_prefs by literal string rather than through this array.
     */
    public static final String[] prefsNames = new String[] {"ics_prefs",
                                                            "ics_blocked_prefs",
                                                            "ics_calls_prefs",
                                                            "ics_not_spam_prefs",
                                                            "ics_recents_prefs",
                                                            "ics_spam_prefs",
                                                            "ics_branded_images_prefs"};

    /**
     * Modes are stored in ics_prefs under "current_mode" by name through toString and read back
     * with valueOf, so renaming a constant makes a previously stored name throw
     * IllegalArgumentException on load. setMode never stores PENDING: it keeps the previous mode
     * and sets pendingMode instead.
     */
    public enum OperatingMode { DISABLED, PARTIAL_FEATURE, TRIAL, PENDING, FULL_FEATURE }

    /**
     * Holds PARTIAL_FEATURE only until loadCurrentMode replaces it with the stored value, whose
     * default is DISABLED; setupFirebase2, setupStoredListFirebase2, cacheNeighborSpoof and start
     * all branch on it.
     */
    static OperatingMode currentMode = OperatingMode.PARTIAL_FEATURE;
    /**
     * Created once by setupFirebase2; while it is non-null later calls skip app creation, and
     * setMode only enqueues the spam-list sign-out when it exists.
     */
    static FirebaseApp firebaseApp = null;
    /**
     * Created by setupStoredListFirebase2 under its own name; signOutStoredlistFirebase enqueues a
     * stored-list sign-out only when this is non-null.
     */
    static FirebaseApp storedListFirebaseApp = null;
    /**
     * setMode signs out through this client, when it is non-null, on the DISABLED and
     * PARTIAL_FEATURE paths.
     */
    static GoogleSignInClient googleSignInClient = null;
    static ICSCallback callback = null;
    static boolean debugLogging = false;
    /**
     * Set by setupFirebase2 just before it enqueues a sign-in; while true, setupFirebase2 and
     * setMode do not enqueue another spam-list sign-in. Volatile so the flag is visible across
     * threads.
     */
    static volatile boolean signInRequested = false;
    static volatile boolean storedListPending = false;
    /**
     * The stored-list counterpart of signInRequested, set by setupStoredListFirebase2 and checked
     * by setMode.
     */
    static volatile boolean storedListSignInRequested = false;
    static volatile boolean notificationPending = false;
    /**
     * Set by updateRequired2; while true both Firebase setup methods return false and start opens
     * nothing.
     */
    static volatile boolean updateRequired = false;
    /**
     * Set by authorizationRequired2 and cleared in memory by start once the host reports it is
     * authenticated; while true both Firebase setup methods return false.
     */
    static volatile boolean authorizationRequired = false;
    /**
     * True after setMode received PENDING, false after any other requested mode.
     */
    static boolean pendingMode = false;
    /**
     * Guards init so its setup runs once per process; it is set before the setup work starts.
     */
    static boolean initialized = false;

    /**
     * Holds the most recent lookup thread; startSpamLookup2 interrupts it before replacing it.
     */
    private static Thread spamLookupThread = null;

    //Intent actions for ICS
    static String callAction = null;
    /**
     * Each action string is null until init builds it from the host package name plus a fixed
     * suffix, so intents built before init carry a null action; the package prefix keeps actions
     * distinct between apps that embed the library.
     */
    static String firebaseCacheAction = null;
    static String neighborSpoofCacheAction = null;
    static String ratingAction = null;
    static String resetAction = null;
    static String settingsAction = null;
    static String signInAction = null;
    static String signOutAction = null;
    static String storedListSignInAction = null;
    static String storedListSignOutAction = null;
    static String storedListSyncAction = null;
    static String storedListAddAction = null;
    static String hangupAction = null;
    static String killActivityAction = null;
    static String notificationClearedAction = null;
    static String notifyAction = null;
    static String notifyPermissionAutoResetAction = null;
    static String refreshWebviewAction = null;
    static String runJavascriptAction = null;
    static String permissionAutoResetAction = null;
    static String updateRecentsAction = null;

    /**
     * Created by init; startSpamLookup2 reads a cached entry from it before falling back to the
     * network lookup.
     */
    static public CachedFirebaseDbHelper spamDatabase = null;
    static public CachedFirebaseNsDbHelper storedListCache = null;

    /**
     * Forwards the event to the host callback; with no callback the event is dropped and only a
     * debug log line records it. The other forwarding helpers below follow the same pattern.
     */
    static void addCallerEvent3(String displayString, String event) {
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "addCallerEvent()::: calling apk");
            callback.addCallerEvent(displayString, event);
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "addCallerEvent()::: callback is null");
        }
    }

    /**
     * Turns the ICSPhoneEventReceiver manifest component off through PackageManager; DONT_KILL_APP
     * applies the change without stopping the app process. The component state persists until
     * enableIcsPhoneEventReceiver2 runs; reset calls this.
     */
    private static void disableIcsPhoneEventReceiver2(Context context){
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "disableIcsPhoneEventReceiver()");

        ComponentName phoneEventReceiver = new ComponentName(context, ICSPhoneEventReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(phoneEventReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Called by loadCurrentMode on each init run and by setMode for PARTIAL_FEATURE, TRIAL and
     * FULL_FEATURE, so a disable done by reset is undone once the library starts again.
     */
    private static void enableIcsPhoneEventReceiver2(Context context){
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "enableIcsPhoneEventReceiver()");

        ComponentName phoneEventReceiver = new ComponentName(context, ICSPhoneEventReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(phoneEventReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns "" without a callback; setupHandsetSettings and signOutStoredlistFirebase treat ""
     * as a request to start from an empty JSON object.
     */
    static String getAccountJson2() {
        String result = "";
        if (callback != null) {
            result = callback.getAccountJson();
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "getAccountJson()::: " + result);
        }
        return result;
    }

    /**
     * Returns "" without a callback; setMode passes the result to cacheNeighborSpoof, where an
     * empty guid skips storing but the cache request is still made.
     */
    static String getNeighborSpoofGuid2() {
        String result = "";
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "getNeighborSpoofGuid()::: calling apk");
            result = callback.getNeighborSpoofGuid();
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "getNeighborSpoofGuid()::: callback is null");
        }
        return result;
    }

    /**
     * True both when no callback is set and when the callback reports not authenticated, so start
     * opens nothing before setICSCallback has been called.
     */
    static boolean isNotAuthenticated() {
        return callback == null || !callback.isAuthenticated();
    }

    /**
     * Returns false without a callback, so a caller cannot tell a missing callback from a callback
     * that returned false.
     */
    static boolean reportCallerEvent3() {
        boolean result = false;
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportCallerEvent()::: calling apk");
            result = callback.reportCallerEvent();
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportCallerEvent()::: callback is null");
        }
        return result;
    }

    /**
     * setMode calls this right after setAllowedFeatures2 on each call, including the calls that
     * return early.
     */
    static void setupAlsParameters2() {
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setupAlsParameters()::: calling apk");
            callback.setupAlsParameters();
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setupAlsParameters()::: callback is null");
        }
    }

    static void showAccountStatus2() {
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "showAccountStatus()::: calling apk");
            callback.showAccountStatus();
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "showAccountStatus()::: callback is null");
        }
    }

    static void showPurchasePage2() {
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "showPurchasePage()::: calling apk");
            callback.showPurchasePage();
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "showPurchasePage()::: callback is null");
        }
    }

    /**
     * Unlike addCallerEvent3, passes the CallerDetails serialized to a JSON string by
     * buildCallerDetailsContent2; the serialization happens only when a callback exists, and a
     * failed serialization passes an empty string.
     */
    static void addCallerEventWithDetails(String displayString, String event, CallerDetails callerDetails, String tncat) {
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "addCallerEvent()::: calling apk");
            String contentString = buildCallerDetailsContent2(callerDetails);
            callback.addCallerEvent(displayString, event, contentString, tncat);
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "addCallerEvent()::: callback is null");
        }
    }

    static void enableNeighborSpoof2() {
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "enableNeighborSpoof()::: calling apk");
            callback.enableNeighborSpoof();
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "enableNeighborSpoof()::: callback is null");
        }
    }

    /**
     * Returns "" without a callback; getStorelistItemJson2 then yields "" and, passed as mdn, it
     * makes setupStoredListFirebase2 return false.
     */
    static String getAccountId2() {
        String result = "";
        if (callback != null) {
            result = callback.getAccountId();
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "getAccountId()::: " + result);
        }
        return result;
    }

    /**
     * Reads the item id from the JSON object stored as the name-service headers, under
     * "x-ceq-itemid". Returns "" when the headers are unset, lack the key or are not valid JSON,
     * and that "" makes setupFirebase2 skip all Firebase work.
     */
    private static String getItemId2(Context context) {
        String result = "";
        String nameServiceHeaders = IcsConfig.getInstance(context).getString("ics_name_service_headers");
        if (TextUtils.isEmpty(nameServiceHeaders)){
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "getItemId()::: item id not supplied");
        } else {
            try {
                JSONObject headers = new JSONObject(nameServiceHeaders);
                if (headers.has("x-ceq-itemid")){
                    result = headers.getString("x-ceq-itemid");
                } else {
                    if (debugLogging) Log.d("com.talmelix.icslib.ICS", "getItemId()::: item id not supplied in name service headers");
                }
            } catch (JSONException e) {
                if (debugLogging) Log.d("com.talmelix.icslib.ICS", "exception in getItemId()::: " + e.toString());
            }
        }
        return result;
    }

    /**
     * Sets the in-memory flag and persists "authorization_required" with a synchronous commit, so
     * the value is on disk before the method returns.
     */
    static void authorizationRequired2(Context context) {
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "authorizationRequired() set flag to post notification after call");
        authorizationRequired = true;
        context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("authorization_required", true).commit();
    }

    /**
     * Restores the mode written by setMode, defaulting to DISABLED when none is stored; an unknown
     * stored name makes valueOf throw IllegalArgumentException out of init. The phone event
     * receiver is then enabled whatever the mode.
     */
    private static void loadCurrentMode(Context context){
        String modeText = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getString("current_mode", OperatingMode.DISABLED.toString());
        currentMode = OperatingMode.valueOf(modeText);
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "Current Mode=" + modeText);

        enableIcsPhoneEventReceiver2(context);
    }

    /**
     * Synchronized on the ICS class, a lock shared with setupStoredListFirebase2 and
     * cacheNeighborSpoof, so two callers cannot both see firebaseApp as null and create it twice.
     * Returns false in DISABLED mode, while an update or authorization is required, when no item
     * id is configured, or when app creation fails; otherwise true, even if enqueueing the
     * follow-up work fails.
     */
    static synchronized boolean setupFirebase2(Context context){
        // No need to setup if in disabled mode exit now
        if (currentMode == OperatingMode.DISABLED) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setupFirebase() current mode is DISABLED no need to setup Firebase");
            return false;
        }
        //Skip while an update or authorization is required
        if (updateRequired || authorizationRequired){
            return false;
        }

        boolean firebaseReady = false;
        try {
            String item_id = getItemId2(context);
            IcsConfig.getInstance(context).loadPreferences();
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setupFirebase() item_id=" + item_id);

            if (!TextUtils.isEmpty(item_id)) {
                // The derived client version and the raw item id are committed before any Firebase
                // work, so both update even when app creation then fails.
                storeClientVersion(context, item_id);
                context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putString("item_id", item_id).commit();

                if (firebaseApp == null) {
                    try {
                        IcsConfig prefs = IcsConfig.getInstance(context);

                        // The four connection values come from IcsConfig keys; a failure in the
                        // builder or in initializeApp is caught below, returns false and leaves
                        // firebaseApp null so the next call tries again.
                        FirebaseOptions options = new FirebaseOptions.Builder()
                                .setApiKey(prefs.getString("ics_firebase_api_key") )
                                .setDatabaseUrl(prefs.getString("ics_firebase_database_url") )
                                .setApplicationId(prefs.getString("ics_firebase_application_id") )
                                .setGcmSenderId(prefs.getString("ics_firebase_gcm_sender_id") )
                                .build();

                        // Use a named app when a default app already exists
                        boolean found = false;
                        // Firebase allows a single app named "[DEFAULT]" per process and creating
                        // a second one throws, which is why an existing default app, such as one
                        // the host set up, sends the library to the name in
                        // R.string.ics_firebase_name.
                        List<FirebaseApp> apps = FirebaseApp.getApps(context);
                        for (FirebaseApp item : apps) {
                            if (item.getName().equalsIgnoreCase("[DEFAULT]")) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "FirebaseApp.initializedApp() with name=[DEFAULT]");
                            firebaseApp = FirebaseApp.initializeApp(context, options);
                        } else {
                            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "FirebaseApp.initializedApp() with name="+ context.getResources().getString(R.string.ics_firebase_name) );
                            firebaseApp = FirebaseApp.initializeApp(context, options,  context.getResources().getString(R.string.ics_firebase_name) );
                        }
                    } catch( Exception e){
                        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "exception in setupFirebase()::: " + e.toString());
                        return false;
                    }
                }

                // From here every path returns true, including those where enqueueWork throws.
                firebaseReady = true;
                if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setupFirebase()::: firebase has been initialized.");

                // Already signed in: refresh the spam list cache when it is due
                if (context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).contains("firebase_signed_in")) {
                    // A missing schedule reads as 1 ms after the epoch, which is always past, so
                    // the first call after sign-in always enqueues a sync; after that work waits
                    // until the stored time passes, e.g. a stored time 5,000 ms ahead returns true
                    // with nothing enqueued.
                    long nextUpdateTime = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getLong("firebase_next_spam_list_sync", 1L);
                    if (System.currentTimeMillis() <= nextUpdateTime) {
                        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setupFirebase()::: not time to update firebase cache");
                        return true;
                    }

                    try {
                        // The sync intent carries the same item id just committed to ics_prefs.
                        Intent syncIntent = new Intent( firebaseCacheAction );
                        syncIntent.putExtra("item_id", item_id);
                        FirebaseService.enqueueWork( context, syncIntent);
                    } catch (IllegalArgumentException e) {
                        if (debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in setupFirebase()::: enqueueWork failed, " + e);
                    } catch (Throwable t) {
                        if (debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in setupFirebase()::: some other error happened! " + t, t);
                    }
                } else {
                    // Without the "firebase_signed_in" marker the sign-in branch runs, and this
                    // flag stops init, onCreate, setNameServiceAccess and setMode from each
                    // queueing another sign-in.
                    if (signInRequested) {
                        return true;
                    }

                    try {
                        // The flag is set before enqueueing, so it stays true even if enqueueWork
                        // throws, and later calls then return true without retrying.
                        signInRequested = true;
                        Intent signinIntent = new Intent( signInAction );
                        signinIntent.putExtra("item_id", item_id);
                        FirebaseService.enqueueWork( context, signinIntent);
                    } catch (IllegalArgumentException e) {
                        if (debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in setupFirebase()::: enqueueWork failed, " + e);
                    } catch (Throwable t) {
                        if (debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in setupFirebase()::: some other error happened! " + t, t);
                    }
                }
                return true;
            }
        } catch (Exception e) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "exception in setupFirebase()::: " + e.toString());
        }
        return firebaseReady;
    }

    /**
     * Does nothing unless a Google account signed in earlier. Otherwise the host's account JSON,
     * or an empty object when that is "", gets a "signIn" object with the account's ID token and
     * goes, with the account id, to setupStoredListFirebase2.
     */
    public static void setupHandsetSettings(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        if (account != null) {
            String id_token = account.getIdToken();
            String mdn = getAccountId2();
            String accountJson = getAccountJson2();

            JSONObject accountObject = null;
            JSONObject signInObject = new JSONObject();
            try {
                if (!accountJson.isEmpty()) {
                    accountObject = new JSONObject(accountJson);
                } else {
                    accountObject = new JSONObject();
                }

                signInObject.put("provider", "Google");
                // getIdToken returns null when the sign-in did not request an ID token, in which
                // case "identifier" is dropped like the null fields below.
                signInObject.put("identifier", id_token);
                // org.json's put removes a key when given null, so email, appleAuthCode and
                // appleJwtToken are absent from the result rather than set to JSON null.
                signInObject.put("email", null);
                signInObject.put("appleAuthCode", null);
                signInObject.put("appleJwtToken", null);
                accountObject.put("signIn", signInObject);
            } catch (JSONException e) {
                Log.e("com.talmelix.icslib.ICS", "setupHandsetSettings::: exeption " + e);
            }

            // Whether this leads to a sign-in, a sync or nothing is decided by the stored-list
            // setup, which returns at once in DISABLED and PARTIAL_FEATURE mode.
            setupStoredListFirebase2(context, mdn, accountObject.toString());
        }
    }

    /**
     * Throttles token refreshes through "fcm_next_update", whose default of 1 makes the first call
     * due. The next time is written before the callback runs, so a failing callback is not retried
     * until the interval passes; without a callback nothing is written and the next call is still
     * due.
     */
    static void updateFcmToken2(Context context) {
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "updateFcmToken()");

        long nextUpdateTime = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getLong("fcm_next_update", 1L);
        if (callback != null && System.currentTimeMillis() > nextUpdateTime) {
            int fcmUpdateInterval = IcsConfig.getInstance(context).getInt("ics_fcm_update_interval");
            // The interval is in minutes; 1440 schedules the next update 1440 × 60,000 =
            // 86,400,000 ms (one day) later. The long literal keeps the product from overflowing
            // int, which 40,000 minutes (2,400,000,000 ms) would do.
            context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putLong("fcm_next_update", System.currentTimeMillis() + (fcmUpdateInterval*60000L)).commit();

            callback.updateFcmToken();
        }
    }

    /**
     * Same pattern as authorizationRequired2 with the "upgrade_required" key; start returns early
     * while this flag is set, and no method in this class clears it.
     */
    static void updateRequired2(Context context) {
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "updateRequired() set flag to post notification after call");
        updateRequired = true;
        context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("upgrade_required", true).commit();
    }

    /**
     * Builds the stored-list record for one number and enqueues it with the add action; when the
     * builder yields nothing the "listItemJson" extra is an empty string rather than absent.
     * Unlike the setup methods, an exception from enqueueWork reaches the caller.
     */
    static void sendListItem(Context context, String mdn) {
        String firebaseListItem = getStorelistItemJson2(context, mdn);
        Intent intent = new Intent(storedListAddAction);
        intent.putExtra("listItemMdn", mdn);
        intent.putExtra("listItemJson", firebaseListItem);
        FirebaseService.enqueueWork(context, intent);
    }

    /**
     * Needs at least eight semicolon-separated fields; the client version is fields 5 and 7
     * (zero-based) joined with no separator, so "a;b;c;d;e;f;g;h" stores "fh". String.split drops
     * trailing empty fields, so "a;b;c;d;e;f;g;" counts as seven and only logs, leaving any
     * earlier client_version in place.
     */
    private static void storeClientVersion(Context context, String item_id){
        String pieces[] = item_id.split(";");
        if (pieces.length < 8){
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "invalid itemid = " + item_id );
        } else {
            context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit()
                    .putString("client_version", pieces[5] + pieces[7]).commit();
        }
    }

    /**
     * Turns the recents entry stored under the number in ics_recents_prefs into the stored-list
     * record. Returns "" without an account id, and also when the entry is missing (new
     * JSONObject("") throws), malformed, or holds a non-numeric time or risk level, since every
     * failure lands in the Throwable catch.
     */
    static String getStorelistItemJson2(Context context, String mdn) {
        String result = "";

        if (!TextUtils.isEmpty(getAccountId2())) {
            try {
                SharedPreferences recentsPrefs = context.getSharedPreferences("ics_recents_prefs", Context.MODE_PRIVATE);
                JSONObject source = new JSONObject(recentsPrefs.getString(mdn, ""));

                JSONObject destination = new JSONObject();
                List<Long> timesList = new ArrayList<>();

                boolean isFilterBlocked = false;
                boolean isReported = RecentsManager.isReported2(context, mdn);
                // Boolean.valueOf is true only for the text "true" in any letter case, so any
                // other stored value counts as not blocked.
                if (!source.isNull("block_by_filter")) {  //block_by_filter is flag and type bool
                    isFilterBlocked = Boolean.valueOf(source.getString("block_by_filter"));
                }
                boolean isUserBlocked = false;
                if (!source.isNull("is_blocked")) {  //is_blocked is flag and type bool
                    isUserBlocked = Boolean.valueOf(source.getString("is_blocked"));
                }
                String dateBlocked = null;
                String timeBlocked = "block_set_time";
                // Filter blocks take their time from "time_received", user blocks from
                // "block_set_time"; a stored zero counts as no time and leaves dateBlocked null.
                if (isFilterBlocked) {
                    if (!source.isNull("time_received") && Long.valueOf(source.getString("time_received")) != 0) {
                        timesList.add(Long.valueOf(source.getString("time_received")));
                        timeBlocked = "time_received";
                        dateBlocked = source.getString(timeBlocked);
                    }
                } else {
                    if (!source.isNull(timeBlocked) && Long.valueOf(source.getString(timeBlocked)) != 0) {
                        timesList.add(Long.valueOf(source.getString(timeBlocked)));
                        dateBlocked = source.getString(timeBlocked);
                    }
                }
                // The not-spam and spam flags come from BlockedNumberCache while their dates come
                // from the recents entry, so a flag can be true with no date beside it.
                boolean isUserMarkedNotSpam = BlockedNumberCache.isAllowed(context, mdn);

                String dateUserMarkedAsNotSpam = null;
                if (!source.isNull("not_spam_set_time") && Long.valueOf(source.getString("not_spam_set_time")) != 0) {
                    timesList.add(Long.valueOf(source.getString("not_spam_set_time")));
                    dateUserMarkedAsNotSpam = source.getString("not_spam_set_time");
                }
                boolean isUserMarkedSpam = BlockedNumberCache.contains(context, mdn);

                String dateAddedToUserSpamList = null;
                if (!source.isNull("spam_set_time") && Long.valueOf(source.getString("spam_set_time")) != 0) {
                    timesList.add(Long.valueOf(source.getString("spam_set_time")));
                    dateAddedToUserSpamList = source.getString("spam_set_time");
                }
                // Ascending order makes the first element the earliest collected time and the last
                // the latest. Example: block_set_time "300" and spam_set_time "100" give [100,
                // 300]; a reported number gets dateReported "100", and without "time_updated" the
                // record's updated is "300".
                Collections.sort(timesList);

                String dateReported = null;
                if (isReported && timesList.size() > 0) {
                    dateReported = timesList.get(0).toString();
                }

                int callCategory = 0;
                // The spam label wins when the user marked the number as spam; the block label is
                // used only for a user block without that; no usable label leaves category 0.
                if (isUserMarkedSpam && !source.isNull("spam_label")) {
                    String label = source.getString("spam_label");
                    callCategory = mapCategory(label);
                } else if (isUserBlocked && !source.isNull("block_label")) {
                    String label = source.getString("block_label");
                    callCategory = mapCategory(label);
                }

                int reputation = 0;
                // The risk level must parse as an int: a missing or empty value gives 0, while
                // text such as "high" throws NumberFormatException and the whole record becomes
                // "".
                if (!source.isNull("nidb_risk_level") && !TextUtils.isEmpty(source.getString("nidb_risk_level"))) {
                    reputation = Integer.valueOf(source.getString("nidb_risk_level"));
                }

                String updated = null;
                if (!source.isNull("time_updated")) {
                    updated = source.getString("time_updated");

                } else if (timesList.size() > 0) {
                    updated = timesList.get(timesList.size() - 1).toString();
                }

                // Null dates and a null updated are dropped by put, so readers of this JSON must
                // treat a missing key as no date.
                destination.put("callCategory", callCategory);
                destination.put("number", mdn);
                destination.put("dateAddedToUserSpamList", dateAddedToUserSpamList);
                destination.put("dateUserMarkedAsNotSpam", dateUserMarkedAsNotSpam);
                destination.put("dateBlocked", dateBlocked);
                destination.put("dateReported", dateReported);
                destination.put("hasBeenReported", isReported);
                destination.put("isFilterBlocked", isFilterBlocked);
                destination.put("isUserBlocked", isUserBlocked);
                destination.put("isUserMarkedAsNotSpam", isUserMarkedNotSpam);
                destination.put("isUserMarkedSpam", isUserMarkedSpam);
                destination.put("reputation", reputation);
                destination.put("updated", updated);

                result = destination.toString();
                if (debugLogging)
                    Log.e("com.talmelix.icslib.ICS", "getStorelistItemJson()::: " + result);
            } catch (Throwable e) {
                if (debugLogging) Log.e("com.talmelix.icslib.ICS", "throwable exception in getStorelistItemJson() " + e);
            }
        }

        return result;
    }

    /**
     * Builds the account JSON with an emptied "signIn" object and, once the stored-list app
     * exists, enqueues a stored-list sign-out carrying resetFirebase as "eraseStoredlist". The
     * signed-in marker and next-sync time are removed either way, so the next
     * setupStoredListFirebase2 takes its sign-in branch unless storedListSignInRequested is
     * already set.
     */
    static void signOutStoredlistFirebase(Context context, String resetFirebase) {
        String mdn = getAccountId2();
        String accountJson = getAccountJson2();

        JSONObject accountObject = null;
        JSONObject signInObject = new JSONObject();
        try {
            if (!accountJson.isEmpty()) {
                accountObject = new JSONObject(accountJson);
            }else{
                accountObject = new JSONObject();
            }

            signInObject.put("provider", "");
            signInObject.put("identifier","");
            signInObject.put("email", null);
            signInObject.put("appleAuthCode", null);
            signInObject.put("appleJwtToken", null);
            accountObject.put("signIn", signInObject);
        } catch (JSONException e) {
            Log.e("com.talmelix.icslib.ICS", "signOutStoredlistFirebase::: exeption "+e);
        }

        if (storedListFirebaseApp != null) {
            Intent intent = new Intent(storedListSignOutAction);
            intent.putExtra("eraseStoredlist", resetFirebase);
            intent.putExtra("accountId", mdn);
            intent.putExtra("accountJson", accountObject.toString());
            FirebaseService.enqueueWork(context,intent);
        }

        context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit()
                .remove("firebase_storedlist_signed_in")
                .remove("firebase_next_storedlist_sync")
                .commit();
    }

    /**
     * Interrupts any running lookup and starts a thread for this number. The lookup runs only for
     * numbers with no ics_recents_prefs entry or that are contacts: it tries the local cache, then
     * the identify service, writes the merged details through RecentsManager.updateRecents2, and
     * finally broadcasts a handleSpamLookup call for lookup.html; other numbers go straight to the
     * broadcast.
     */
    static void startSpamLookup2(final Context context, final String phone){
        if ( spamLookupThread != null ) {
            spamLookupThread.interrupt();
        }

        final String mdn = phone;
        spamLookupThread = new Thread(new Runnable() {
            public void run() {
                JSONObject recentDetail;
                String fcmResult = "";

                boolean hasContact = ContactsUtil.hasContact( context, mdn );

                if( !context.getSharedPreferences("ics_recents_prefs", Context.MODE_PRIVATE).contains(mdn) || hasContact){
                    Log.d("com.talmelix.icslib.ICS", "startSpamLookup()::start");
                    final long start = System.currentTimeMillis();
                    // Each check reads the interrupted flag of whichever thread spamLookupThread
                    // holds at that moment; when set, the runnable returns before writing recents
                    // or broadcasting.
                    if( getSpamLookupThread().isInterrupted()) return;
                    PhoneNumberKey phonerecord = ICSUtils.getLocation2(context, mdn);

                    if( getSpamLookupThread().isInterrupted()) return;
                    try {
                        // Before init runs spamDatabase is null; the resulting exception is caught
                        // here and leaves fcmResult empty, so the network lookup below runs
                        // instead.
                        SQLiteDatabase db = spamDatabase.getReadableDatabase();
                        fcmResult = spamDatabase.queryCachedNidb(context, db, mdn);
                    }catch( Exception e) {
                        if (ICS.debugLogging) Log.d("com.talmelix.icslib.ICS", "exception in startSpamLookup()::: " + e.toString());
                    }
                    if( getSpamLookupThread().isInterrupted()) return;

                    //we have cached details so use them
                    LookupEntry lookupEntry = null;
                    if (!TextUtils.isEmpty(fcmResult)) {
                        try {
                            JSONObject item = new JSONObject(fcmResult);
                            // The cached entry must hold the keys c, cr, l and r; if one is
                            // missing the JSONException is only logged, lookupEntry stays null,
                            // and the recents entry is written without reputation, carrier or spam
                            // fields.
                            FirebaseNidbEntry fcmItem = new FirebaseNidbEntry(item.getString("c"), item.getString("cr"), item.getString("l"), item.getString("r"));
                            lookupEntry = new NidbLookupEntry(mdn, fcmItem);
                        } catch (JSONException e) {
                            Log.d("com.talmelix.icslib.ICS", "startSpamLookup()::exception=" + e);
                        }
                    } else {
                        NidbManager manager = new NidbManager();
                        // This network call runs on the background thread, and the interrupt
                        // checks around it let a newer lookup's start cut the write-back short.
                        lookupEntry = manager.lookupMdn2(context, mdn, IcsConfig.getInstance(context).getString("ics_identify_service_api") );
                    }
                    Log.d("com.talmelix.icslib.ICS", "startSpamLookup()::end=" + (System.currentTimeMillis()-start) );
                    if( getSpamLookupThread().isInterrupted()) return;

                    try {
                        recentDetail = new JSONObject();
                        // For contacts the contact info object is the starting point, so the
                        // fields put below replace any keys of the same name it already holds.
                        if (hasContact) {
                            recentDetail = ContactsUtil.getContactsInfo2(context, mdn);
                        }
                        recentDetail.put("phone_number", mdn);
                        recentDetail.put("formatted_phone_number", ICSUtils.formatPhoneNumberAuto(mdn));

                        recentDetail.put("notify", true);

                        if (lookupEntry != null) {
                            // Only a STATUS_FOUND entry adds fields, each only when non-empty;
                            // spam_category is the label from NidbManager.getSpamCategoryLabel and
                            // is added only for spam-risk entries.
                            if (lookupEntry.status == LookupEntry.STATUS_FOUND) {
                                if (!TextUtils.isEmpty(lookupEntry.reputation)) {
                                    recentDetail.put("nidb_risk_level", lookupEntry.reputation);
                                }
                                if (!TextUtils.isEmpty(lookupEntry.carrier)) {
                                    recentDetail.put("carrier", lookupEntry.carrier);
                                }
                                if (!TextUtils.isEmpty(lookupEntry.lineType)) {
                                    recentDetail.put("line_type", lookupEntry.lineType);
                                }
                                if (lookupEntry.isSpamRisk()) {
                                    recentDetail.put("is_spam", lookupEntry.isSpamRisk());
                                    if (!TextUtils.isEmpty(lookupEntry.category)) {
                                        String categoryName = NidbManager.getSpamCategoryLabel(context, lookupEntry.category);
                                        recentDetail.put("spam_category",categoryName);
                                    }
                                }
                            }
                        }

                        // The location record's normalized number is written under "city" and its
                        // country code under "state"; both are left out when no record came back.
                        if( phonerecord != null){
                            if( !TextUtils.isEmpty( phonerecord.getNormalizedNumber() ) ) {
                                recentDetail.put("city", phonerecord.getNormalizedNumber() );
                            }
                            if( !TextUtils.isEmpty( phonerecord.getCountryCode() ) ) {
                                recentDetail.put("state", phonerecord.getCountryCode() );
                            }
                        }
                        RecentsManager.updateRecents2(context, recentDetail);
                    } catch (JSONException e) {
                        if (ICS.debugLogging)
                            Log.e("com.talmelix.icslib.ICS", "exception in startSpamLookup()::: " + e.toString());
                    }
                }
                // Escape the number so it stays a single JavaScript string argument
                String escapedMdn = mdn == null ? null : mdn.replace("\\", "\\\\").replace("'", "\\'");
                // Backslashes are doubled before quotes are escaped; in the other order the
                // backslash added for each quote would be doubled too. Example: 12'3 becomes
                // handleSpamLookup('12\'3'). A null number becomes the text null inside the
                // quotes, and the broadcast stays inside the app process.
                Intent localIntent = new Intent(runJavascriptAction);
                localIntent.putExtra("method","handleSpamLookup('"+escapedMdn+"')").putExtra("web_page","lookup.html");
                LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
            }

        });
        spamLookupThread.start();
    }

    /**
     * The lookup runnable calls this for its interrupt checks, so once startSpamLookup2 runs again
     * it returns the newer thread.
     */
    static Thread getSpamLookupThread() {
        return spamLookupThread;
    }

    /**
     * Later checks overwrite earlier ones: callType starts as "normal", becomes "spammer" for user
     * spam and "branded" when resolved, so a resolved user-spam caller reports "branded"; a
     * website likewise replaces lookupId as callerName. urep defaults to "0", and every other
     * field is copied under its key only when non-empty.
     */
    private static String buildCallerDetailsContent2(CallerDetails callerDetailsObj){
        String result = "";
        try {
            JSONObject contentDetails = new JSONObject();
            contentDetails.put("callType", "normal");
            if (callerDetailsObj.userSpam) {
                contentDetails.put("callType", "spammer");
            }

            if (callerDetailsObj.resolved) {
                contentDetails.put("callType", "branded");
            }

            if ( !TextUtils.isEmpty(callerDetailsObj.lookupId) ) {
                contentDetails.put("callerName", callerDetailsObj.lookupId);
            }

            if ( !TextUtils.isEmpty(callerDetailsObj.website) ) {
                contentDetails.put("callerName", callerDetailsObj.website);
            }

            String urep = "0";
            if ( !TextUtils.isEmpty(callerDetailsObj.photoRef) ) {
                urep = callerDetailsObj.photoRef;
            }
            contentDetails.put("urep", urep);

            if ( !TextUtils.isEmpty(callerDetailsObj.phoneNumber) ) {
                contentDetails.put("ucat", callerDetailsObj.phoneNumber);
            }

            if ( !TextUtils.isEmpty(callerDetailsObj.state) ) {
                contentDetails.put("entName", callerDetailsObj.state);
            }

            if ( !TextUtils.isEmpty(callerDetailsObj.city) ) {
                contentDetails.put("enterpriseId", callerDetailsObj.city);
            }

            if ( !TextUtils.isEmpty(callerDetailsObj.country) ) {
                contentDetails.put("providerId", callerDetailsObj.country);
            }
            result = contentDetails.toString();
        } catch (JSONException e) {
            if (ICS.debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in buildCallerDetailsContent()::: " + e.toString());
        }
        return result;
    }

    static void reportCustomEvent2(String key, String value){
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportCustomEvent()::: calling apk");
            callback.reportCustomEvent(key, value);
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportCustomEvent()::: callback is null");
        }
    }

    /**
     * Runs one-time data migrations when the resource ics_version exceeds the stored
     * "ics_running_version" (default 1, so a store without the key runs every step), then records
     * the new version so each step runs once. Steps are cumulative: running version 5 with update
     * version 8 runs only the below-6 and below-8 steps.
     */
    private static void checkVersion2(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        int runningVersion = prefs.getInt("ics_running_version", 1);
        int updateVersion = context.getResources().getInteger(R.integer.ics_version);
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "checkVersion()::: update_version=" + updateVersion + "  running_version=" + runningVersion);

        if ( updateVersion > runningVersion ) {
            // Only a store still at running version 1 has the country code removed from the block,
            // blocked-number and recents stores.
            if ( runningVersion == 1 ) {
                BlockManager.removeCountryCodeFromPrefs2(context);
                BlockedNumberCache.removeCountryCodeFromPrefs(context);
                RecentsManager.removeCountryCodeFromPrefs2(context);
            }

            // Existing recents in TRIAL or FULL_FEATURE mode are marked as already initialized.
            if ( runningVersion < 3 && RecentsManager.hasRecents2(context) &&
                    ( currentMode == OperatingMode.FULL_FEATURE || currentMode == OperatingMode.TRIAL ) ) {
                prefs.edit().putBoolean("recents_initialized", true).commit();
            }

            // Below version 4, a signed-in marker with no "firebase_user_key" is removed, sending
            // setupFirebase2 down its sign-in branch again.
            if ( runningVersion < 4 && !prefs.contains("firebase_user_key") ) {
                prefs.edit().remove("firebase_signed_in").commit();
            }

            if ( runningVersion < 6 ) {
                RecentsManager.deleteNonDisplayable2(context);
            }

            if ( runningVersion < 8 ){
                // Re-reads the stored mode instead of using currentMode, then picks a mask: none
                // for DISABLED, the three-feature mask for PARTIAL_FEATURE, and one fixed mask for
                // all remaining modes.
                currentMode = OperatingMode.valueOf(context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getString("current_mode",OperatingMode.DISABLED.toString()));
                if (debugLogging) Log.d("com.talmelix.icslib.ICS", "checkVersion()::: need to update allowable features for mode=" + currentMode.toString() );

                long licenseFeatures;
                if (currentMode == OperatingMode.DISABLED) {
                    licenseFeatures = 0L;
                } else if (currentMode == OperatingMode.PARTIAL_FEATURE) {
                    licenseFeatures = 286720L; //SPAM_DETECTION, BRANDED_CALLER, PERSONAL_SPAM_LISTS
                } else {
                    licenseFeatures = 516099L;
                }
                setAllowedFeatures2(context, licenseFeatures);
            }
            // Written only after every step has run; an exception from a step leaves it out of
            // init with the old version stored, so the steps run again on the next process start.
            prefs.edit().putInt("ics_running_version", updateVersion).commit();
        }
    }

    /**
     * Returns false without a callback; the license mask and sourceOfTruth are passed through
     * unchanged.
     */
    static boolean reportMdnUnBlocked2(String number, long licenseFeatures, String sourceOfTruth){
        boolean result = false;

        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportMdnUnBlocked()::: calling apk");
            result = callback.reportMdnUnBlocked(number, licenseFeatures, sourceOfTruth );
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportMdnUnBlocked()::: callback is null");
        }
        return result;
    }

    static void disableNeighborSpoof2() {
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "disableNeighborSpoof()::: calling apk");
            callback.disableNeighborSpoof();
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "disableNeighborSpoof()::: callback is null");
        }
    }

    static boolean reportMdnUndoNotSpam2(String number, long licenseFeatures, String mdn, String sourceOfTruth){
        boolean result = false;

        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportMdnUndoNotSpam()::: calling apk");
            result = callback.reportMdnUndoNotSpam(number, licenseFeatures, mdn, sourceOfTruth);
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportMdnUndoNotSpam()::: callback is null");
        }
        return result;
    }

    /**
     * Matches labels exactly and case-sensitively: "Scammer" gives 5, while "scammer" or any
     * unknown label gives 0, the same value as no label in getStorelistItemJson2.
     */
    private static int mapCategory(String category){
        int result = 0;
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "mapCategory::: " + category);

        if (category.equals("Spammer") ) {
            result = 2;
        } else if (category.equals("Robocaller") ) {
            result = 4;
        } else if (category.equals("Scammer") ) {
            result = 5;
        } else if (category.equals("Telemarketer") ) {
            result = 6;
        } else if (category.equals("Spoofed Number") ) {
            result = 7;
        } else if (category.equals("Survey") ) {
            result = 9;
        } else if (category.equals("Charity") ) {
            result = 10;
        } else if (category.equals("Other") ) {
            result = 11;
        }
        return result;
    }

    public static void setProductNotifications(boolean productNotifications){
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "productNotifications()::: calling apk");
            callback.setMarketingNotifications(productNotifications);
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "productNotifications()::: callback is null");
        }
    }

    static boolean reportMdn3(String number, long licenseFeatures, String sourceOfTruth, String reportType, String tncat){
        boolean result = false;

        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportMdn()::: calling apk");
            result = callback.reportMdn(number, licenseFeatures, sourceOfTruth, reportType, tncat);
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportMdn()::: callback is null");
        }
        return result;
    }

    static boolean reportMdnBlocked2(String number, long licenseFeatures, String category, String sourceOfTruth){
        boolean result = false;

        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportMdnBlocked()::: calling apk");
            result = callback.reportMdnBlocked(number, licenseFeatures, category, sourceOfTruth);
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportMdnBlocked()::: callback is null");
        }
        return result;
    }

    static boolean reportMdnNotSpam2(String number, long licenseFeatures, String sourceOfTruth){
        boolean result = false;

        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportMdnNotSpam()::: calling apk");
            result = callback.reportMdnNotSpam(number, licenseFeatures, sourceOfTruth);
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "reportMdnNotSpam()::: callback is null");
        }
        return result;
    }

    /**
     * Each feature is one bit of the mask, from bit 0 (city id) to bit 22 (neighbor spoof); bits 2
     * to 12, bit 15 and bits above 22 are ignored. All eleven config flags are rewritten on each
     * call. Example: 24,578 = 16,384 + 8,192 + 2 sets branded_caller, spam_detection and caller_id
     * and clears the other eight.
     */
    public static  void setAllowedFeatures2(Context context, long licenseFeaturesBitMask){
        // Math.pow is exact for these small powers of two, so each cast gives the exact bit value,
        // e.g. 2^13 = 8,192.
        long FEATURE_CITY_ID = (long)Math.pow( 2.0d, 0.0d);
        long FEATURE_CALLER_ID = (long)Math.pow( 2.0d, 1.0d);
        long FEATURE_SPAM_DETECTION = (long)Math.pow( 2.0d, 13.0d);
        long FEATURE_BRANDED_CALLER = (long)Math.pow( 2.0d, 14.0d);
        long FEATURE_BLOCK_NUISANCE = (long)Math.pow( 2.0d, 16.0d);
        long FEATURE_PERSONAL_BLOCK_LISTS = (long)Math.pow( 2.0d, 17.0d);
        long FEATURE_PERSONAL_SPAM_LISTS = (long)Math.pow( 2.0d, 18.0d);
        long FEATURE_TN_FEEDBACK = (long)Math.pow( 2.0d, 19.0d);
        long FEATURE_NOT_BILLED = (long)Math.pow( 2.0d, 20.0d);
        long FEATURE_CLOUD_BACKUP = (long)Math.pow( 2.0d, 21.0d);
        long FEATURE_BLOCK_NEIGHBOR_SPOOF = (long)Math.pow( 2.0d, 22.0d); 
        
        if (debugLogging) {
            Log.d("com.talmelix.icslib.ICS", "setAllowedFeatures()::: licenseFeaturesBitMask=" + licenseFeaturesBitMask);
            Log.d("com.talmelix.icslib.ICS", "    FEATURE_BRANDED_CALLER=" + ((licenseFeaturesBitMask & FEATURE_BRANDED_CALLER) == FEATURE_BRANDED_CALLER) );
            Log.d("com.talmelix.icslib.ICS", "    FEATURE_CALLER_ID=" + ((licenseFeaturesBitMask & FEATURE_CALLER_ID) == FEATURE_CALLER_ID) );
            Log.d("com.talmelix.icslib.ICS", "    FEATURE_CITY_ID=" + ((licenseFeaturesBitMask & FEATURE_CITY_ID) == FEATURE_CITY_ID) );
            Log.d("com.talmelix.icslib.ICS", "    FEATURE_SPAM_DETECTION=" + ((licenseFeaturesBitMask & FEATURE_SPAM_DETECTION) == FEATURE_SPAM_DETECTION) );
            Log.d("com.talmelix.icslib.ICS", "    FEATURE_BLOCK_NUISANCE=" + ((licenseFeaturesBitMask & FEATURE_BLOCK_NUISANCE) == FEATURE_BLOCK_NUISANCE) );
            Log.d("com.talmelix.icslib.ICS", "    FEATURE_PERSONAL_BLOCK_LISTS=" + ((licenseFeaturesBitMask & FEATURE_PERSONAL_BLOCK_LISTS) == FEATURE_PERSONAL_BLOCK_LISTS) );
            Log.d("com.talmelix.icslib.ICS", "    FEATURE_PERSONAL_SPAM_LISTS=" + ((licenseFeaturesBitMask & FEATURE_PERSONAL_SPAM_LISTS) == FEATURE_PERSONAL_SPAM_LISTS) );
            Log.d("com.talmelix.icslib.ICS", "    FEATURE_TN_FEEDBACK=" + ((licenseFeaturesBitMask & FEATURE_TN_FEEDBACK) == FEATURE_TN_FEEDBACK) );
            Log.d("com.talmelix.icslib.ICS", "    FEATURE_NOT_BILLED=" + ((licenseFeaturesBitMask & FEATURE_NOT_BILLED) == FEATURE_NOT_BILLED) );
            Log.d("com.talmelix.icslib.ICS", "    FEATURE_CLOUD_BACKUP=" + ((licenseFeaturesBitMask & FEATURE_CLOUD_BACKUP) == FEATURE_CLOUD_BACKUP) );
            Log.d("com.talmelix.icslib.ICS", "    FEATURE_BLOCK_NEIGHBOR_SPOOF=" + ((licenseFeaturesBitMask & FEATURE_BLOCK_NEIGHBOR_SPOOF) == FEATURE_BLOCK_NEIGHBOR_SPOOF) );
        }
        IcsConfig.getInstance(context).setBoolean( "branded_caller", (licenseFeaturesBitMask & FEATURE_BRANDED_CALLER) == FEATURE_BRANDED_CALLER );
        IcsConfig.getInstance(context).setBoolean( "caller_id", (licenseFeaturesBitMask & FEATURE_CALLER_ID) == FEATURE_CALLER_ID );
        IcsConfig.getInstance(context).setBoolean( "city_id", (licenseFeaturesBitMask & FEATURE_CITY_ID) == FEATURE_CITY_ID );
        IcsConfig.getInstance(context).setBoolean( "spam_detection", (licenseFeaturesBitMask & FEATURE_SPAM_DETECTION) == FEATURE_SPAM_DETECTION );
        IcsConfig.getInstance(context).setBoolean( "block_nuisance", (licenseFeaturesBitMask & FEATURE_BLOCK_NUISANCE) == FEATURE_BLOCK_NUISANCE );
        IcsConfig.getInstance(context).setBoolean( "personal_block_lists",(licenseFeaturesBitMask & FEATURE_PERSONAL_BLOCK_LISTS) == FEATURE_PERSONAL_BLOCK_LISTS );
        IcsConfig.getInstance(context).setBoolean( "personal_spam_lists",(licenseFeaturesBitMask & FEATURE_PERSONAL_SPAM_LISTS) == FEATURE_PERSONAL_SPAM_LISTS );
        IcsConfig.getInstance(context).setBoolean( "tn_feedback",(licenseFeaturesBitMask & FEATURE_TN_FEEDBACK) == FEATURE_TN_FEEDBACK );
        IcsConfig.getInstance(context).setBoolean( "not_billed",(licenseFeaturesBitMask & FEATURE_NOT_BILLED) == FEATURE_NOT_BILLED );
        IcsConfig.getInstance(context).setBoolean( "cloud_backup",(licenseFeaturesBitMask & FEATURE_CLOUD_BACKUP) == FEATURE_CLOUD_BACKUP );
        IcsConfig.getInstance(context).setBoolean( "block_neighbor_spoof",(licenseFeaturesBitMask & FEATURE_BLOCK_NEIGHBOR_SPOOF) == FEATURE_BLOCK_NEIGHBOR_SPOOF );
    }

    /**
     * Mirrors setupFirebase2 for the stored-list project, but acts only outside DISABLED and
     * PARTIAL_FEATURE and needs a non-empty account id rather than an item id. The app always gets
     * the name from R.string.ics_firebase_storedlist_name, so it cannot clash with a default app.
     * Returns false for those modes, a pending update or authorization, an empty mdn or a creation
     * failure; otherwise true.
     */
    static synchronized boolean setupStoredListFirebase2(Context context, String mdn, String accountJson){
        // No need to setup if in disabled or freemium mode exit now
        if (currentMode == OperatingMode.DISABLED || currentMode == OperatingMode.PARTIAL_FEATURE ) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setupStoredListFirebase() no need to setup Firebase in current mode: " + currentMode );
            return false;
        }

        //Skip while an update or authorization is required
        if (updateRequired || authorizationRequired){
            return false;
        }

        if(!TextUtils.isEmpty(mdn)) {
            try {
                if (storedListFirebaseApp == null) {
                    // The config is reloaded only when the app is about to be created, the one
                    // time these options are read.
                    IcsConfig.getInstance(context).loadPreferences();
                    IcsConfig prefs = IcsConfig.getInstance(context);
                    FirebaseOptions options = new FirebaseOptions.Builder()
                            .setProjectId(prefs.getString("ics_firebase_storedlist_project_id") )
                            .setApplicationId(prefs.getString("ics_firebase_storedlist_app_id") )
                            .setApiKey(prefs.getString("ics_firebase_storedlist_api_key") )
                            .build();

                    if (debugLogging) Log.d("com.talmelix.icslib.ICS", "FirebaseApp.initializedApp() with name = " + context.getResources().getString(R.string.ics_firebase_storedlist_name));
                    storedListFirebaseApp = FirebaseApp.initializeApp(context, options, context.getResources().getString(R.string.ics_firebase_storedlist_name));
                }
            } catch (Exception e) {
                if (debugLogging) Log.d("com.talmelix.icslib.ICS", "exception in setupStoredListFirebase()::: " + e.toString());
                return false;
            }

            final SharedPreferences sharedPreferences = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setupStoredListFirebase()::: Stored list firebase has been initialized.");
            // Already signed in: sync the stored lists when it is due
            if( sharedPreferences.contains("firebase_storedlist_signed_in") ) {
                // Same schedule rule as the spam list: the default of 1 makes a missing time due,
                // and the sync intent carries no extras.
                long nextUpdateTime = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getLong("firebase_next_storedlist_sync", 1L);
                if (System.currentTimeMillis() <= nextUpdateTime) {
                    if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setupStoredListFirebase()::: not time to update firebase lists");
                    return true;
                }

                try {
                    FirebaseService.enqueueWork(context, new Intent(storedListSyncAction));
                } catch( IllegalArgumentException e ){
                    if (debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in setupStoredListFirebase()::: enqueueWork failed, " + e);
                } catch( Throwable t ){
                    if (debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in setupStoredListFirebase()::: some other error happened! "+ t, t);
                }
            } else {
                if(storedListSignInRequested) {
                    return true;
                }

                try {
                    // Set before enqueueing; while true neither this method nor setMode issues
                    // another stored-list sign-in, even if this enqueue threw.
                    storedListSignInRequested = true;
                    Intent intent = new Intent(storedListSignInAction);
                    intent.putExtra("accountId", mdn);
                    intent.putExtra("accountJson", accountJson);
                    FirebaseService.enqueueWork(context, intent);
                } catch (IllegalArgumentException e) {
                    if (debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in setupStoredListFirebase()::: enqueueWork failed, " + e);
                } catch (Throwable t) {
                    if (debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in setupStoredListFirebase()::: some other error happened! " + t, t);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Stores a neighbor spoof GUID, if given, and requests the neighbor spoof cache from Firebase
     * @param context
     * @param guid
     */
    public static synchronized void cacheNeighborSpoof(Context context, String guid) {
        // No need to setup if in disabled or partial-feature mode exit now
        if (currentMode == OperatingMode.DISABLED || currentMode == OperatingMode.PARTIAL_FEATURE ) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "cacheNeighborSpoof() no need to setup Firebase in current mode: " + currentMode );
            return;
        }

        // A non-empty guid is stored, its filter switched on in ics_blocked_prefs and the stored
        // neighbor-spoof sync time cleared; an empty guid skips all that. The cache request is
        // then enqueued only when the main "firebase_signed_in" marker exists.
        SharedPreferences sharedPreferences = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        if (!guid.isEmpty()) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "cacheNeighborSpoof::: " + guid);
            sharedPreferences.edit().remove("firebase_next_neighbor_spoof_list_sync").putString("firebase_neighbor_spoof_guid", guid).commit();
            // The filter flag is stored as the string "true", not as a boolean.
            context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE).edit().putString("neighbor_spoof_filter", "true").commit();
        }

        try {
            if( sharedPreferences.contains("firebase_signed_in") ) {
                FirebaseService.enqueueWork(context, new Intent(neighborSpoofCacheAction));
            } else {
                if (debugLogging) Log.d("com.talmelix.icslib.ICS", "Firebase is not signed in");
            }
        } catch( IllegalArgumentException e ){
            if (debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in cacheNeighborSpoof()::: enqueueWork failed, " + e);
        } catch( Throwable t ){
            if (debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in cacheNeighborSpoof()::: some other error happened! "+ t, t);
        }
    }

    public static String getLibraryVersion() {
        return "5.9.1";
    }

    /**
     * Returns the raw headers string that getItemId2 parses for the item id.
     */
    public static String getNameServiceHeaders(Context context) {
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "ICS.getNameServiceHeaders()");
        return IcsConfig.getInstance(context).getString("ics_name_service_headers");
    }

    /**
     * API 33 and above get seven permissions, including POST_NOTIFICATIONS, which became a runtime
     * permission at that level; API 30 to 32 get six, adding READ_PHONE_NUMBERS to the base set;
     * lower levels get the base five.
     */
    public static String[] getPermissions() {
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "ICS.getPermissions()");
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion > 32) {
            return new String[] {"android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS",
                    "android.permission.READ_CONTACTS", "android.permission.CALL_PHONE",
                    "android.permission.READ_CALL_LOG", "android.permission.POST_NOTIFICATIONS",
                    "android.permission.ANSWER_PHONE_CALLS"};
        }
        if (sdkVersion > 29) {
            return new String[] {"android.permission.READ_PHONE_STATE", "android.permission.READ_PHONE_NUMBERS",
                    "android.permission.READ_CONTACTS", "android.permission.CALL_PHONE",
                    "android.permission.READ_CALL_LOG", "android.permission.ANSWER_PHONE_CALLS"};
        }
        return new String[] {"android.permission.READ_PHONE_STATE", "android.permission.READ_CONTACTS",
                "android.permission.CALL_PHONE", "android.permission.READ_CALL_LOG",
                "android.permission.ANSWER_PHONE_CALLS"};
    }

    /**
     * The raw details string goes straight to PhoneEventService without being parsed here.
     */
    public static void ingestCallDetails(Context context, String callDetails) {
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "ICS.ingestCallDetails():::" + callDetails);
        PhoneEventService.setBrandedCallerId2(context, callDetails);
    }

    /**
     * The action strings are built first because setupFirebase2 puts signInAction or
     * firebaseCacheAction into the intents it enqueues, and loadCurrentMode runs before
     * setupFirebase2 because that method returns at once in DISABLED mode; checkVersion2 runs
     * last, with the stored mode loaded.
     */
    public static void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        spamDatabase = new CachedFirebaseDbHelper(context);
        storedListCache = new CachedFirebaseNsDbHelper(context);
        IcsConfig prefs = IcsConfig.getInstance(context);
        if (debugLogging) {
            Log.d("com.talmelix.icslib.ICS", "ICS Library Version = " + getLibraryVersion());
            Log.d("com.talmelix.icslib.ICS", prefs.describe());
        }

        String packageName = context.getPackageName();
        callAction = packageName + ".icslib.CALL";
        firebaseCacheAction = packageName + ".icslib.FIREBASE_CACHE";
        neighborSpoofCacheAction = packageName + ".icslib.FIREBASE_NEIGHBORSPOOF_CACHE";
        ratingAction = packageName + ".icslib.FIREBASE_RATING";
        resetAction = packageName + ".icslib.FIREBASE_RESET";
        settingsAction = packageName + ".icslib.FIREBASE_SETTINGS";
        signInAction = packageName + ".icslib.FIREBASE_SIGNIN";
        signOutAction = packageName + ".icslib.FIREBASE_SIGNOUT";
        storedListSignInAction = packageName + ".icslib.FIREBASE_STOREDLIST_SIGNIN";
        storedListSignOutAction = packageName + ".icslib.FIREBASE_STOREDLIST_SIGNOUT";
        storedListSyncAction = packageName + ".icslib.FIREBASE_STOREDLIST_SYNC";
        storedListAddAction = packageName + ".icslib.FIREBASE_STOREDLIST_ADD";
        hangupAction = packageName + ".icslib.HANGUP";
        killActivityAction = packageName + ".icslib.KILL_ACTIVITY";
        notificationClearedAction = packageName + ".icslib.NOTIFICATION_CLEARED";
        notifyAction = packageName + ".icslib.NOTIFY";
        notifyPermissionAutoResetAction = packageName + ".icslib.NOTIFY_PERMISSION_AUTO_RESET";
        refreshWebviewAction = packageName + ".icslib.REFRESH_WEBVIEW";
        runJavascriptAction = packageName + ".icslib.RUN_JAVASCRIPT";
        permissionAutoResetAction = packageName + ".icslib.PERMISSION_AUTO_RESET";
        updateRecentsAction = packageName + ".icslib.UPDATE_RECENTS_WITH_FULL_DATA";

        loadCurrentMode(context);
        IcsInitializer.getInstance().initialize(context);
        setupFirebase2(context);
        checkVersion2(context);
    }

    static void startFreemium() {
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "startFreemium()::: calling apk");
            callback.startFreemium();
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "startFreemium()::: callback is null");
        }
    }

    static void startPurchase() {
        if (callback != null) {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "startPurchase()::: calling apk");
            callback.startPurchase();
        } else {
            if (debugLogging) Log.d("com.talmelix.icslib.ICS", "startPurchase()::: callback is null");
        }
    }

    /**
     * Reruns the setup chain: spam-list Firebase setup, stored-list setup from the last Google
     * sign-in, a neighbor spoof cache request with no new guid, and a caller event report; each
     * step checks its own preconditions.
     */
    public static void onCreate(Context context) {
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "ICS.onCreate()");
        setupFirebase2(context);
        setupHandsetSettings(context);
        cacheNeighborSpoof(context, "");
        reportCallerEvent3();
    }

    /**
     * Only the alarm permission auto-reset counter is cleared when the app package is replaced.
     */
    public static void packageReplaced(Context context) {
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "ICS.packageReplaced()");
        context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit()
                .remove("alarm_permission_auto_reset_count").commit();
    }

    /**
     * Clears every ics_prefs key, including the stored mode, and disables the phone event
     * receiver. The other stores in prefsNames and in-memory fields such as currentMode and
     * firebaseApp keep their values; the next init reads DISABLED and re-enables the receiver.
     */
    public static void reset(Context context) {
        context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().clear().commit();
        disableIcsPhoneEventReceiver2(context);
    }

    /**
     * Every forwarding helper reads this field at call time, so calls made before it is set are
     * dropped or return "" or false.
     */
    public static void setICSCallback(ICSCallback callback) {
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "ICS.setICSCallback()");
        ICS.callback = callback;
    }

    /**
     * Only non-empty arguments overwrite stored config, so null or "" keeps the previous value. A
     * new URL first selects the Firebase environment and applies tracing, then is stored; no
     * Firebase setup follows, unlike setNameServiceAccess.
     */
    public static void setIdentifyServiceAccess(Context context, String url, String headers, String api, String batchApi, String repOnlyApi) {
        if (!TextUtils.isEmpty(url)) {
            IcsConfig.getInstance(context).selectFirebaseEnvironment();
            IcsConfig.getInstance(context).applyTracingForEnvironment(url);
            IcsConfig.getInstance(context).setString("ics_identify_service_url", url);
        }
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "ICS.setIdentifyServiceAccess()");
        if (!TextUtils.isEmpty(headers)) {
            IcsConfig.getInstance(context).setString("ics_identify_service_headers", headers);
        }
        if (!TextUtils.isEmpty(api)) {
            IcsConfig.getInstance(context).setString("ics_identify_service_api", api);
        }
        if (!TextUtils.isEmpty(batchApi)) {
            IcsConfig.getInstance(context).setString("ics_identify_service_batch_api", batchApi);
        }
        if (!TextUtils.isEmpty(repOnlyApi)) {
            IcsConfig.getInstance(context).setString("ics_identify_service_rep_only_api", repOnlyApi);
        }
    }

    /**
     * Persists the mode, rewrites the feature flags, then runs the transition for the new mode:
     * signing out and wiping sync state for DISABLED, moving to the free Firebase cache for
     * PARTIAL_FEATURE, or refreshing recents and both Firebase projects for TRIAL and
     * FULL_FEATURE. Always returns true; exceptions from the transitions are only logged.
     */
    public static boolean setMode(Context context, OperatingMode mode, long licenseFeatures, String mdn) {
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "ICS.setMode()::: mode= " + mode.toString() + " licenseFeatures=" + licenseFeatures);

        SharedPreferences sharedPreferences = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        // No stored mode marks the first call, which forces the transition work even when the
        // requested mode equals the default previous mode below.
        boolean firstTime = !sharedPreferences.contains("current_mode");
        // Example: with no stored mode, a PENDING request keeps PARTIAL_FEATURE and sets
        // pendingMode.
        OperatingMode previousMode = OperatingMode.valueOf(sharedPreferences.getString("current_mode", OperatingMode.PARTIAL_FEATURE.toString()));

        // A pending mode keeps the previously stored mode
        OperatingMode newMode = mode;
        if (mode == OperatingMode.PENDING) {
            pendingMode = true;
            newMode = previousMode;
        } else {
            pendingMode = false;
        }
        // currentMode changes before any transition work, so the setup methods called below, which
        // branch on it, see the new mode.
        currentMode = newMode;

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("current_mode", newMode.toString());
        if (!TextUtils.isEmpty(mdn)) {
            // The mode is committed here only when an mdn is given; otherwise one of the later
            // commit calls on the same editor writes it.
            editor.putString("mdn", mdn).commit();
        }
        // Feature flags and the host parameters are refreshed on each call, before the early
        // returns below.
        setAllowedFeatures2(context, licenseFeatures);
        setupAlsParameters2();

        try {
            switch (newMode) {
                case DISABLED:
                    // Signs out of both Firebase projects (erasing the stored list) and Google,
                    // then removes the sync schedules, sign-in markers, rating and transition
                    // state and the item id, so a later mode starts from a fresh sign-in.
                    if (firebaseApp != null) {
                        FirebaseService.enqueueWork(context, new Intent(signOutAction));
                    }
                    signOutStoredlistFirebase(context, "true");
                    if (googleSignInClient != null) {
                        googleSignInClient.signOut();
                    }
                    editor.remove("app_rated").remove("app_rating_prompt_count").remove("next_app_rate_prompt")
                            .remove("recents_initialized").remove("firebase_next_spam_list_sync")
                            .remove("firebase_next_neighbor_spoof_list_sync").remove("firebase_next_settings_sync")
                            .remove("firebase_signed_in").remove("firebase_settings_retrieved")
                            .remove("recents_server_error_state").remove("recents_no_connection_state")
                            .remove("item_id").remove("show_freemium_transition").remove("show_premium_transition")
                            .remove("tool_tip_count").remove("global_overlay").commit();
                    NotificationService.resetNotificationState(context);
                    RecentsManager.applyMode(context, newMode);
                    break;
                case PARTIAL_FEATURE:
                    // previousMode is compared with the already updated currentMode, the new mode,
                    // so repeating a stored mode only refreshes the feature flags.
                    if (previousMode == currentMode && !firstTime) {
                        return true;
                    }
                    if (debugLogging) Log.d("com.talmelix.icslib.ICS", "ICS.setMode()::: setting " + newMode.toString());
                    signOutStoredlistFirebase(context, "true");
                    if (googleSignInClient != null) {
                        googleSignInClient.signOut();
                    }
                    editor.remove("firebase_next_neighbor_spoof_list_sync").remove("show_premium_transition").commit();
                    // The freemium transition is flagged only when coming from DISABLED; any
                    // premium transition flag was removed just above.
                    if (previousMode == OperatingMode.DISABLED) {
                        editor.putBoolean("show_freemium_transition", true).commit();
                    }
                    NotificationService.resetNotificationState(context);
                    enableIcsPhoneEventReceiver2(context);
                    RecentsManager.applyMode(context, newMode);
                    // When already signed in, the sync time is cleared so the cache action fetches
                    // now, and the return skips the sign-in path below.
                    if (sharedPreferences.contains("firebase_signed_in")) {
                        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setMode()::: must get freemium firebase cache");
                        editor.remove("firebase_next_spam_list_sync").commit();
                        FirebaseService.enqueueWork(context, new Intent(firebaseCacheAction));
                        return true;
                    }
                    if (!signInRequested) {
                        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setMode()::: freemium not signed in need to setupFirebase");
                        editor.remove("firebase_next_spam_list_sync").commit();
                        setupFirebase2(context);
                    }
                    break;
                case TRIAL:
                case FULL_FEATURE:
                    if (previousMode == currentMode && !firstTime) {
                        return true;
                    }
                    if (debugLogging) Log.d("com.talmelix.icslib.ICS", "ICS.setMode()::: setting " + newMode.toString());
                    editor.remove("show_freemium_transition").remove("show_premium_transition").commit();
                    // Example: PARTIAL_FEATURE to FULL_FEATURE flags the premium transition and
                    // queues a full recents refresh; TRIAL to FULL_FEATURE does neither; a
                    // first-ever call flags no transition.
                    if (previousMode != OperatingMode.TRIAL && previousMode != OperatingMode.FULL_FEATURE && !firstTime) {
                        editor.putBoolean("show_premium_transition", true).commit();
                    }
                    if (previousMode == OperatingMode.PARTIAL_FEATURE) {
                        // Leaving the partial mode asks CallerIdService to refresh recents with
                        // full data without refreshing the web view.
                        Intent intent = new Intent(updateRecentsAction);
                        intent.putExtra("refresh_webview", false);
                        CallerIdService.enqueueLookup(context, intent);
                    }
                    enableIcsPhoneEventReceiver2(context);
                    if (sharedPreferences.contains("firebase_signed_in")) {
                        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setMode()::: must get premium firebase cache");
                        editor.remove("firebase_next_spam_list_sync").commit();
                        FirebaseService.enqueueWork(context, new Intent(firebaseCacheAction));
                    } else if (!signInRequested) {
                        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setMode()::: subscribed/trial not signed in need to setupFirebase");
                        editor.remove("firebase_next_spam_list_sync").commit();
                        setupFirebase2(context);
                    }
                    if (sharedPreferences.contains("firebase_storedlist_signed_in")) {
                        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setMode()::: must get freemium firebase cache");
                        editor.remove("firebase_next_storedlist_sync").commit();
                        FirebaseService.enqueueWork(context, new Intent(storedListSyncAction));
                    } else if (!storedListSignInRequested) {
                        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "setMode()::: freemium not signed in need to setupHandsetSettings");
                        editor.remove("firebase_next_storedlist_sync").commit();
                        setupHandsetSettings(context);
                    }
                    // The guid comes from the host callback; an empty result still enqueues the
                    // neighbor spoof cache when signed in.
                    cacheNeighborSpoof(context, getNeighborSpoofGuid2());
                    break;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
            // An exception, such as one from enqueueWork, stops the transition part way, yet
            // setMode still returns true.
            if (debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in setMode()::: enqueueWork failed, " + e);
        } catch (Throwable t) {
            if (debugLogging) Log.e("com.talmelix.icslib.ICS", "exception in setMode()::: some other error happened! " + t, t);
        }
        return true;
    }

    /**
     * Stores non-empty values, then runs the same chain as onCreate; the headers are stored first
     * because setupFirebase2 reads the item id from them and skips all Firebase work without it.
     */
    public static void setNameServiceAccess(Context context, String url, String headers, String combinedApi, String batchApi, String combinedBatchApi) {
        if (!TextUtils.isEmpty(url)) {
            IcsConfig.getInstance(context).setString("ics_name_service_url", url);
            IcsConfig.getInstance(context).selectFirebaseEnvironment();
            IcsConfig.getInstance(context).applyTracingForEnvironment(url);
        }
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "ICS.setNameServiceAccess()");
        if (!TextUtils.isEmpty(headers)) {
            IcsConfig.getInstance(context).setString("ics_name_service_headers", headers);
        }
        if (!TextUtils.isEmpty(batchApi)) {
            IcsConfig.getInstance(context).setString("ics_name_service_batch_api", batchApi);
        }
        if (!TextUtils.isEmpty(combinedApi)) {
            IcsConfig.getInstance(context).setString("ics_name_service_combined_api", combinedApi);
        }
        if (!TextUtils.isEmpty(combinedBatchApi)) {
            IcsConfig.getInstance(context).setString("ics_name_service_combined_batch_api", combinedBatchApi);
        }
        setupFirebase2(context);
        setupHandsetSettings(context);
        cacheNeighborSpoof(context, "");
        reportCallerEvent3();
    }

    /**
     * All six channel values are stored as given, with no emptiness checks, unlike the access
     * setters.
     */
    public static void setNotificationChannels(Context context, String systemId, String systemName, String systemDescription,
                                               String marketingId, String marketingName, String marketingDescription) {
        if (debugLogging) {
            Log.d("com.talmelix.icslib.ICS", "ICS.setNotificationChannels()::: System Channel  system_id=" + systemId
                    + "  system_name=" + systemName + "  system_description=" + systemDescription);
            Log.d("com.talmelix.icslib.ICS", "ICS.setNotificationChannels()::: Marketing Channel  marketing_id=" + marketingId
                    + "  marketing_name=" + marketingName + "  marketing_description=" + marketingDescription);
        }
        IcsConfig.getInstance(context).setString("ics_notification_system_channel_id", systemId);
        IcsConfig.getInstance(context).setString("ics_notification_system_channel_name", systemName);
        IcsConfig.getInstance(context).setString("ics_notification_system_channel_description", systemDescription);
        IcsConfig.getInstance(context).setString("ics_notification_product_channel_id", marketingId);
        IcsConfig.getInstance(context).setString("ics_notification_product_channel_name", marketingName);
        IcsConfig.getInstance(context).setString("ics_notification_product_channel_description", marketingDescription);
    }

    /**
     * Returns silently while an update is required or the host is not authenticated. Passing those
     * checks clears authorizationRequired in memory only; the persisted "authorization_required"
     * key stays as it was.
     */
    public static void start(Context context, String snackbarText, String deeplinkPath) {
        if (debugLogging) Log.d("com.talmelix.icslib.ICS", "ICS.start() snackbar text = " + (TextUtils.isEmpty(snackbarText) ? "empty" : snackbarText));

        if (updateRequired) {
            return;
        }
        if (isNotAuthenticated()) {
            return;
        }
        authorizationRequired = false;

        Intent intent = new Intent(context, ICSActivity.class);
        if (!TextUtils.isEmpty(snackbarText)) {
            intent.putExtra("ics_show_snackbar", snackbarText);
        }
        if (!TextUtils.isEmpty(deeplinkPath)) {
            intent.putExtra("ics_deeplink_path", deeplinkPath);
        }

        // Every branch below points the activity at the same recents page; they differ only in the
        // extras they add.
        if (currentMode == OperatingMode.DISABLED) {
            intent.putExtra("ics_source_file", context.getString(R.string.ics_asset_path) + "/" + context.getString(R.string.ics_recents_page));
        } else {
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                intent.putExtra("ics_show_notifications_disabled", true);
            }
            // The dialog marker is cleared first, so it is true only when this launch decides the
            // permission dialog should show.
            context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().remove("ics_show_permission_dialog").commit();
            if (!ICSUtils.hasAllPermissions2(context)) {
                if (ICSUtils.shouldShowPermissionDialog(context)) {
                    intent.putExtra("ics_source_file", context.getString(R.string.ics_asset_path) + "/" + context.getString(R.string.ics_recents_page));
                    context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("ics_show_permission_dialog", true).commit();
                } else {
                    intent.putExtra("ics_source_file", context.getString(R.string.ics_asset_path) + "/" + context.getString(R.string.ics_recents_page));
                    // The fix-it extra is added when any one of these four permissions is missing.
                    if (!ICSUtils.hasPermission2(context, "android.permission.READ_PHONE_STATE")
                            || !ICSUtils.hasPermission2(context, "android.permission.READ_CALL_LOG")
                            || !ICSUtils.hasPermission2(context, "android.permission.CALL_PHONE")
                            || !ICSUtils.hasPermission2(context, "android.permission.POST_NOTIFICATIONS")) {
                        intent.putExtra("ics_show_fixit", true);
                    }
                }
            } else {
                intent.putExtra("ics_source_file", context.getString(R.string.ics_asset_path) + "/" + context.getString(R.string.ics_recents_page));
            }
        }
        // NEW_TASK | CLEAR_TOP | EXCLUDE_FROM_RECENTS
        intent.setFlags(343932928);
        context.startActivity(intent);
    }

}

/*
 * Handles debug requests that arrive as intents through a JobIntentService queue. Each request
 * names its action in the "debugaction" extra and usually carries a "pendingintent" extra, which
 * is the only way an answer gets back. Depending on the action, the handler reads or changes
 * IcsConfig values and raw SharedPreferences stores, simulates calls and hangups by enqueueing
 * work for PhoneEventService, or restarts FirebaseService when connection settings change. Most
 * query actions send their own reply and return early. The others fall through to one shared reply
 * that carries a result code and uses the action string as the reply intent's action.
 */
package com.talmelix.icslib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Work runs on JobIntentService's background worker, one request at a time, so the blocking
 * commit() calls below do not stall the sender.
 */
public class DebugService extends JobIntentService {
    /**
     * Used only by log calls, and each of those is guarded by ICS.debugLogging, so nothing is
     * logged while that flag is off.
     */
    private static final String TAG = "com.talmelix.icslib.DebugService";

    /**
     * Entry point for senders: queues the intent under a fixed job id. JobIntentService expects
     * the same id for all work enqueued for one service class.
     */
    public static void enqueueDebugRequest(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, DebugService.class, 2998, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // JobIntentService can deliver a null intent; in that case it is only logged, so no reply
        // is ever sent.
        if (intent != null) {
            handleRequest2(this, intent);
        } else {
            if (ICS.debugLogging) Log.w(TAG, "onHandleWork()::: Intent is null");
        }
    }

    // clearing the firebase info on a reset request is disabled
    private boolean shouldClearFirebaseInfo(Context context, IcsConfig prefs) {
        // Because this always returns false, a "reset" of "firebaseinfo" leaves the stored values
        // untouched and only reports them back.
        return false;
    }

    private boolean firebaseInfoChanged(IcsConfig prefs, Intent intent) {
        // Returns true as soon as any of the six stored strings differs from its matching extra.
        // equals is called on the stored value, so an absent extra (null) counts as a change
        // whenever the stored value is non-null; for example, stored "a" against a missing extra
        // gives !"a".equals(null), which is true.
        return !prefs.getString("ics_firebase_api_key").equals(intent.getStringExtra("firebaseapikey"))
                || !prefs.getString("ics_firebase_application_id").equals(intent.getStringExtra("firebaseapplicationid"))
                || !prefs.getString("ics_firebase_database_url").equals(intent.getStringExtra("firebasedatabaseurl"))
                || !prefs.getString("ics_firebase_gcm_sender_id").equals(intent.getStringExtra("firebasegcmsenderid"))
                || !prefs.getString("ics_firebase_token_url").equals(intent.getStringExtra("firebasetokenurl"))
                || !prefs.getString("ics_firebase_storage_url").equals(intent.getStringExtra("firebasestorageurl"));
    }

    private boolean sharedPrefsExist(String prefsName) {
        // Checks for the XML file that Android keeps under dataDir/shared_prefs for each named
        // store. getSharedPreferences alone would quietly open an empty store for any name, and a
        // later commit would create its file.
        String basePathStr = getApplicationContext().getApplicationInfo().dataDir;
        String specificPathStr = basePathStr + "/shared_prefs/" + prefsName + ".xml";

        File specificFile = new File(specificPathStr);
        return specificFile.exists();
    }

    private void handleRequest2(Context context, Intent intent) {
        // One IcsConfig instance serves every branch; its setters and restore calls change the
        // cached library settings that the replies below read back.
        IcsConfig prefs = IcsConfig.getInstance(context);

        if (intent != null) {
            String action = intent.getStringExtra("debugaction");
            // May be null; "get", "logging", "getprefs" and "togglelogging" test for it, and the
            // shared reply at the end is skipped without it.
            PendingIntent pi = intent.getParcelableExtra("pendingintent");

            // The reply's action repeats the request's action so the receiver can match the answer
            // to its request.
            Intent result = new Intent(action);
            // Stays RESULT_CANCELED when the action is null or empty. In that case no branch runs
            // and, if a PendingIntent was given, only the cancelled reply is sent.
            int code = Activity.RESULT_CANCELED;

            if (ICS.debugLogging) Log.d(TAG, "handleRequest(action=" + action + ")");

            if (!TextUtils.isEmpty(action)) {
                code = Activity.RESULT_OK;
                if (action.equals("authrequired")) {
                    // After ICS.authorizationRequired2, a hangup event is queued for
                    // PhoneEventService, the same event that "icssimulatehangup" sends.
                    ICS.authorizationRequired2(this);
                    Intent serviceIntent=new Intent(context, PhoneEventService.class);
                    serviceIntent.setAction(ICS.hangupAction);
                    PhoneEventService.enqueueCallEvent(context, serviceIntent);
                } else if (action.equals("updaterequired")) {
                    // Same sequence as "authrequired", but it calls ICS.updateRequired2 before
                    // queuing the hangup event.
                    ICS.updateRequired2(this);
                    Intent serviceIntent=new Intent(context, PhoneEventService.class);
                    serviceIntent.setAction(ICS.hangupAction);
                    PhoneEventService.enqueueCallEvent(context, serviceIntent);
                } else if (action.equals("icssimulatecall")) {
                    // simulate the receipt of a call and pass the caller input
                    Intent serviceIntent=new Intent(context, PhoneEventService.class);
                    serviceIntent
                            .setAction(ICS.callAction)
                            .putExtra("incoming_number",intent.getStringExtra("simulatephonenumber"));
                    // The simulated number is stored on PhoneEventService before the call event is
                    // queued, in addition to travelling in the "incoming_number" extra.
                    PhoneEventService.setMdn(intent.getStringExtra("simulatephonenumber"));
                    PhoneEventService.enqueueCallEvent(context, serviceIntent);
                } else if (action.equals("icssimulatehangup")) {
                    Intent serviceIntent=new Intent(context, PhoneEventService.class);
                    serviceIntent.setAction(ICS.hangupAction);
                    PhoneEventService.enqueueCallEvent(context, serviceIntent);
                } else if (action.equals("get") && pi != null ||
                           action.equals("set") ||
                           action.equals("reset")) {
                    // This branch runs for "get" only when a PendingIntent was supplied, but for
                    // "set" and "reset" either way, so changes still apply when no one receives
                    // the reply.
                    String name = intent.getStringExtra("name");
                    if (ICS.debugLogging) {
                        if (action.equals("set")) {
                            Log.d(TAG, "handleRequest()::: set action: name=" + name);
                        } else if (action.equals("reset")) {
                            Log.d(TAG, "handleRequest():::  reset action: name=" + name);
                        } else {
                            Log.d(TAG, "handleRequest()::: name=" + name);
                        }
                    }
                    // A missing "name" still leads to the shared reply, now marked RESULT_CANCELED
                    // and with no value extras.
                    if (name == null) {
                        code = Activity.RESULT_CANCELED;
                    } else {
                        // Only "icssettings" and "firebaseinfo" are recognized here. Any other
                        // name still replies RESULT_OK, but with no value extras.
                        if (name.equals("icssettings")) {
                            if (action.equals("set")) {
                                // Each setter uses the current stored value as the extra's
                                // default, so absent extras leave that setting as it was. For
                                // example, sending only showhistorycount=5 changes the history
                                // count to 5 and rewrites the other four settings with their own
                                // values.
                                prefs.setInt("ics_show_history_count", intent.getIntExtra("showhistorycount", prefs.getInt("ics_show_history_count")));
                                prefs.setInt("ics_show_recents_count", intent.getIntExtra("showrecentscount", prefs.getInt("ics_show_recents_count")));
                                prefs.setLong("ics_city_id_update_check_interval", intent.getLongExtra("cityidupdatecheckinterval", prefs.getLong("ics_city_id_update_check_interval")));
                                prefs.setInt("ics_delay_caller_id_seconds", intent.getIntExtra("delaycalleridseconds", prefs.getInt("ics_delay_caller_id_seconds")));
                                prefs.setInt("ics_max_thread_wait_seconds", intent.getIntExtra("maxthreadwaitseconds", prefs.getInt("ics_max_thread_wait_seconds")));
                                // Records in "ics_prefs" that these settings were set through a
                                // debug request; the reset path below removes the same flags.
                                context.getSharedPreferences("ics_prefs", 0).edit()
                                    .putBoolean("debug_show_history_count_set", true)
                                    .putBoolean("debug_show_recents_count_set", true)
                                    .putBoolean("debug_city_id_update_check_interval_set", true)
                                    .putBoolean("debug_max_thread_wait_set", true)
                                    .commit();
                            } else if (action.equals("reset")) {
                                prefs.restoreIntDefault("ics_show_history_count");
                                prefs.restoreIntDefault("ics_show_recents_count");
                                // Unlike the int settings, this long interval is not restored with
                                // restoreIntDefault. Its value is parsed from the string resource,
                                // with the literal as the fallback.
                                prefs.setLong("ics_city_id_update_check_interval", ICSUtils.parseIntervalOrDefault("ics_city_id_update_check_interval", getString(R.string.ics_cityid_update_check_interval), 1209600000L));
                                prefs.restoreIntDefault("ics_delay_caller_id_seconds");
                                prefs.restoreIntDefault("ics_max_thread_wait_seconds");
                            }

                            // Runs for get, set and reset alike, so the reply always shows the
                            // values as they stand after any change above.
                            result.putExtra("showhistorycount", prefs.getInt("ics_show_history_count"));
                            result.putExtra("showrecentscount", prefs.getInt("ics_show_recents_count"));
                            result.putExtra("cityidupdatecheckinterval", prefs.getLong("ics_city_id_update_check_interval"));
                            result.putExtra("delaycalleridseconds", prefs.getInt("ics_delay_caller_id_seconds"));
                            result.putExtra("maxthreadwaitseconds", prefs.getInt("ics_max_thread_wait_seconds"));

                            if (action.equals("reset")) {
                                // The override flags are cleared only after the restored values
                                // have been copied into the reply.
                                context.getSharedPreferences("ics_prefs", 0).edit()
                                    .remove("debug_show_history_count_set")
                                    .remove("debug_show_recents_count_set")
                                    .remove("debug_city_id_update_check_interval_set")
                                    .remove("debug_max_thread_wait_set")
                                    .commit();
                            }
                        } else if (name.equals("firebaseinfo")) {
                            if (action.equals("set")) {
                                // Values are written only when something differs, so sending
                                // identical settings again does not restart FirebaseService.
                                if (firebaseInfoChanged(prefs, intent)) {
                                    prefs.setString("ics_firebase_api_key", intent.getStringExtra("firebaseapikey"));
                                    prefs.setString("ics_firebase_application_id", intent.getStringExtra("firebaseapplicationid"));
                                    prefs.setString("ics_firebase_database_url", intent.getStringExtra("firebasedatabaseurl"));
                                    prefs.setString("ics_firebase_gcm_sender_id", intent.getStringExtra("firebasegcmsenderid"));
                                    prefs.setString("ics_firebase_token_url", intent.getStringExtra("firebasetokenurl"));
                                    prefs.setString("ics_firebase_storage_url", intent.getStringExtra("firebasestorageurl"));
                                    // initialize new firebase context
                                    if (ICS.currentMode == ICS.OperatingMode.PARTIAL_FEATURE || ICS.currentMode == ICS.OperatingMode.FULL_FEATURE || ICS.currentMode == ICS.OperatingMode.TRIAL) {
                                        // FirebaseService is re-initialised only in
                                        // PARTIAL_FEATURE, FULL_FEATURE or TRIAL mode; in any
                                        // other mode the new values are just stored.
                                        Intent initFirebaseIntent = new Intent(context, FirebaseService.class);
                                        initFirebaseIntent.setAction(ICS.resetAction);
                                        FirebaseService.enqueueWork(context, initFirebaseIntent);
                                    }
                                }
                            } else if (action.equals("reset")) {
                                // The restore-and-restart steps below never run, because
                                // shouldClearFirebaseInfo returns false.
                                if (shouldClearFirebaseInfo(context, prefs)) {
                                    prefs.restoreStringDefault("ics_firebase_api_key");
                                    prefs.restoreStringDefault("ics_firebase_application_id");
                                    prefs.restoreStringDefault("ics_firebase_database_url");
                                    prefs.restoreStringDefault("ics_firebase_gcm_sender_id");
                                    prefs.restoreStringDefault("ics_firebase_token_url");
                                    prefs.restoreStringDefault("ics_firebase_storage_url");
                                    if (ICS.currentMode == ICS.OperatingMode.PARTIAL_FEATURE || ICS.currentMode == ICS.OperatingMode.FULL_FEATURE || ICS.currentMode == ICS.OperatingMode.TRIAL) {
                                        Intent initFirebaseIntent = new Intent(context, FirebaseService.class);
                                        initFirebaseIntent.setAction(ICS.resetAction);
                                        FirebaseService.enqueueWork(context, initFirebaseIntent);
                                    }
                                }
                            }
                            // Whatever the action, the reply reports the six Firebase values
                            // currently held by IcsConfig.
                            result.putExtra("firebaseapikey", prefs.getString("ics_firebase_api_key"));
                            result.putExtra("firebaseapplicationid", prefs.getString("ics_firebase_application_id"));
                            result.putExtra("firebasedatabaseurl", prefs.getString("ics_firebase_database_url"));
                            result.putExtra("firebasegcmsenderid", prefs.getString("ics_firebase_gcm_sender_id"));
                            result.putExtra("firebasetokenurl", prefs.getString("ics_firebase_token_url"));
                            result.putExtra("firebasestorageurl", prefs.getString("ics_firebase_storage_url"));
                        }
                    }
                } else if (action.equals("handleravailable")) {
                    // Answers true so the sender can tell that a debug handler exists. Like the
                    // other early replies, it sends result code 0 (the value of
                    // Activity.RESULT_CANCELED), so its outcome is carried only in the extras.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("currentvalue", true);

                    try {
                        pi.send(context, 0, resultIntent);
                    } catch (Exception e) {
                        if (ICS.debugLogging) Log.e(TAG, "exception in handleRequest()::: failed checking for debug handler, ", e);
                    }
                    return;
                } else if (action.equals("logging") && pi != null) {
                    try {
                        // Reports the persisted tracing setting, falling back to the current
                        // ICS.debugLogging when nothing is stored.
                        boolean loggingEnabled = prefs.getBoolean("ics_tracing_enabled", ICS.debugLogging);
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("currentvalue", loggingEnabled);
                        pi.send(context, 0, resultIntent);
                    } catch (Exception e) {
                        if (ICS.debugLogging) Log.e(TAG, "exception in handleRequest()::: failed logging, ", e);
                    }
                    return;
                } else if (action.equals("getprefs") && pi != null) {
                    // The sender chooses which store to dump; a null name skips the dump and falls
                    // through to a cancelled shared reply.
                    String prefs_name = intent.getStringExtra("prefsname");

                    if (ICS.debugLogging) Log.d(TAG, "handleRequest()::: prefs_name=" + prefs_name);

                    if (prefs_name != null) {
                        Intent prefs_result = new Intent();
                        prefs_result.putExtra("prefsname", prefs_name);
                        // Any store name is accepted here. For an unknown name, getAll returns an
                        // empty map and the reply carries only "prefsname".
                        SharedPreferences sharedPrefs = context.getSharedPreferences(prefs_name, 0);
                        Map<String,?> keys = sharedPrefs.getAll();

                        // compose response in the format of key-value pairs and the datatype of the value
                        for(Map.Entry<String,?> entry : keys.entrySet()) {
                            String key = entry.getKey();
                            Object val = entry.getValue();

                            if (val != null) {
                                // Each value is sent as text, with a type tag stored under key +
                                // "-data_type". For example, an Integer 5 under
                                // "ics_show_history_count" yields "5" and "int". Null values are
                                // skipped, and any class other than Integer, Boolean or Long is
                                // tagged "string".
                                prefs_result.putExtra(key, val.toString());
                                String data_type = "string";

                                if (!val.getClass().equals(String.class)) {
                                    if (val.getClass().equals(Integer.class)) {
                                        data_type = "int";
                                    } else if (val.getClass().equals(Boolean.class)) {
                                        data_type = "boolean";
                                    } else if (val.getClass().equals(Long.class)) {
                                        data_type = "long";
                                    }
                                }

                                prefs_result.putExtra(key + "-data_type", data_type);
                            }
                        }

                        try {
                            // Returning right after this send keeps the shared RESULT_OK reply
                            // from also firing for this action.
                            pi.send(context, 0, prefs_result);
                        } catch (Exception e) {
                            if (ICS.debugLogging) Log.e(TAG, "exception in handleRequest()::: failed getting " + prefs_name + " preferences, ", e);
                        }
                        return;
                    }
                    // Reached only when "prefsname" was missing, because the success path returns
                    // above.
                    code = Activity.RESULT_CANCELED;
                } else if (action.equals("removepref")) {
                       // Sends no reply even when a PendingIntent was given; the return at the end
                       // of this branch bypasses the shared reply.
                       String prefs_name = intent.getStringExtra("prefsname");
                       String remove_name = intent.getStringExtra("removename");

                       if (ICS.debugLogging) Log.d(TAG, "handleRequest()::: remove pref = " + remove_name + " from shared preferences " + prefs_name);
                       if (prefs_name != null && remove_name != null) {
                           // The existence check means only stores that already have a file on
                           // disk can be edited; other names are just logged.
                           if (sharedPrefsExist(prefs_name)) {
                               SharedPreferences sharedPrefs = context.getSharedPreferences(prefs_name, 0);
                               // commit() writes synchronously, so the removal is on disk before
                               // the worker moves to the next request.
                               sharedPrefs.edit().remove(remove_name).commit();
                           } else {
                               if (ICS.debugLogging) Log.d(TAG, "handleRequest()::: shared preferences, " + prefs_name + ", not supported");
                           }
                       } else {
                           if (ICS.debugLogging) Log.d(TAG, "handleRequest()::: missing shared preferences name or pref name");
                       }
                       // Returning here skips the shared reply, so whether the removal happened
                       // can be seen only in the log.
                       return;
                } else if (action.equals("putpref")) {
                    // put a pref with a new value into the indicated shared preferences
                    String prefs_name = intent.getStringExtra("prefsname");
                    // Names the value type. It is matched case-insensitively against boolean,
                    // string, int and long.
                    String type = intent.getStringExtra("preftype");
                    String put_name = intent.getStringExtra("name");

                    if (ICS.debugLogging) {
                        Log.d(TAG, "handleRequest()::: put pref = " + put_name + " into shared preferences " + prefs_name);
                        Log.d(TAG, "handleRequest()::: pref type = " + type);
                    }
                    // All three extras are required; if any is missing, only a log line results
                    // and no reply is sent.
                    if (prefs_name != null && type != null && put_name != null) {
                        if (sharedPrefsExist(prefs_name)) {
                            // need to check type and call correct method to put pref value
                            SharedPreferences.Editor customPrefs = context.getSharedPreferences(prefs_name, 0).edit();

                            // A missing "value" extra falls back to false, null, 0 or 0L depending
                            // on the type. An unrecognised type puts nothing, and the commit below
                            // then has nothing to write.
                            if (type.equalsIgnoreCase("boolean")) {
                                boolean val = intent.getBooleanExtra("value", false);
                                customPrefs.putBoolean(put_name, val);
                            } else if (type.equalsIgnoreCase("string")) {
                                String val = intent.getStringExtra("value");
                                customPrefs.putString(put_name, val);
                            } else if (type.equalsIgnoreCase("int")) {
                                int val = intent.getIntExtra("value", 0);
                                customPrefs.putInt(put_name, val);
                            } else if (type.equalsIgnoreCase("long")) {
                                long val = intent.getLongExtra("value", 0L);
                                customPrefs.putLong(put_name, val);
                            }
                            customPrefs.commit();
                            // The library's own config store caches its values: reload them.
                            if (prefs_name.equals("ics_prefs")) IcsConfig.getInstance(context).loadPreferences();
                        } else {
                            if (ICS.debugLogging) Log.d(TAG, "handleRequest()::: shared preferences, " + prefs_name + ", not supported");
                        }
                    } else {
                        if (ICS.debugLogging) Log.d(TAG, "handleRequest()::: missing shared preferences name, pref type, or pref name");
                    }
                    return;
                } else if (action.equals("icsstate")) {
                    try {
                        Intent returnICSState = new Intent();
                        // Reports the name of the current ICS.OperatingMode value.
                        returnICSState.putExtra("state", ICS.currentMode.toString());
                        pi.send(context, 0, returnICSState);
                    } catch (Exception e) {
                          if (ICS.debugLogging) Log.e(TAG, "exception in handleRequest()::: failed getting ICS state, ", e);
                    }
                    return;
                } else if (action.equals("icsfirebaseuserkey")) {
                    try {
                        SharedPreferences myPrefs;
                        myPrefs = this.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);

                        // Read directly from the "ics_prefs" store rather than through IcsConfig,
                        // and returned as "" when absent.
                        String firebaseUserKey = myPrefs.getString("firebase_user_key", "");
                        Intent returnKey = new Intent();
                        returnKey.putExtra("firebaseuserkey", firebaseUserKey);
                        pi.send(context, 0, returnKey);
                    } catch (Exception e) {
                        if (ICS.debugLogging) Log.e(TAG, "exception in handleRequest()::: failed getting ICS firebase user key, ", e);
                    }
                    return;
                } else if (action.equals("getprefsnames")) {
                    try {
                        // Copied into an ArrayList because putStringArrayListExtra accepts only
                        // that type.
                        ArrayList<String> prefsXmlList = new ArrayList<String>(Arrays.asList(ICS.prefsNames));
                        Intent returnXmlList = new Intent();
                        returnXmlList.putStringArrayListExtra("allprefsnames", prefsXmlList);
                        pi.send(context, 0, returnXmlList);
                    } catch (Exception e) {
                        if (ICS.debugLogging) Log.e(TAG, "exception in handleRequest()::: failed getting ICS prefs names", e);
                    }
                    return;
                } else if (action.equals("getappandroidid")) {
                    try {
                        // Returns the device's Settings.Secure.ANDROID_ID as read through this
                        // app's ContentResolver.
                        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                        Intent returnANDROIDID = new Intent();
                        returnANDROIDID.putExtra("appandroidid", ANDROID_ID);
                        pi.send(context, 0, returnANDROIDID);
                    } catch (Exception e) {
                        if (ICS.debugLogging) Log.e(TAG, "exception in handleRequest()::: failed getting app android id, ", e);
                    }
                    return;
                } else if (action.equals("icsversion")) {
                    try {
                        // The version string comes from the library's string resource, not from
                        // the host app's package info.
                        String version = context.getResources().getString(R.string.ics_version_name);

                        Intent returnICSVersion = new Intent();
                        returnICSVersion.putExtra("version", version);
                        pi.send(context, 0, returnICSVersion);
                    } catch (Exception e) {
                        if (ICS.debugLogging) Log.e(TAG, "exception in handleRequest()::: failed getting ICS version, ", e);
                    }
                    return;
                } else if (action.equals("togglelogging") && pi != null) {
                    try {
                        // Flips the in-memory flag first, so the persisted value and the reply
                        // both carry the new setting. Because the flag has already changed, the
                        // error log at the end of this branch depends on the new value.
                        boolean currentSetting = ICS.debugLogging;
                        ICS.debugLogging = !currentSetting;
                        // Marks in "ics_prefs" that tracing was set by a debug request, then
                        // persists the new value through IcsConfig.
                        context.getSharedPreferences("ics_prefs", 0).edit()
                            .putBoolean("debug_tracing_set", true)
                            .commit();
                        prefs.setBoolean("ics_tracing_enabled", ICS.debugLogging);

                        Intent result_intent = new Intent();
                        // return the new current value
                        result_intent.putExtra("currentvalue", !currentSetting);
                        pi.send(context, 0, result_intent);
                    } catch (Exception e) {
                        if (ICS.debugLogging) Log.e(TAG, "exception in handleRequest()::: failed toggling logging, ", e);
                    }
                    return;
                } else {
                    // An unrecognised action, or a recognised one missing its required
                    // PendingIntent, ends here. The reply is then cancelled.
                    if (ICS.debugLogging) Log.d(TAG, "handleRequest()::: bad action=" + action);
                    code = Activity.RESULT_CANCELED;
                }
            }
            // Activity result has been set up, so send it off and get out.
            if (pi != null) {
                try {
                    // The shared reply: set, reset, get, the simulation and auth/update actions,
                    // and the failure cases all arrive here. They are told apart by the code and
                    // by the reply's action string.
                    pi.send(context, code, result);
                } catch (Exception e) {
                    if (ICS.debugLogging) Log.e(TAG, "exception in handleRequest()::: failed sending response, ", e);
                }
            }
        } else {
            // Reached only when handleRequest2 is called directly with null, because onHandleWork
            // already filters null intents.
            if (ICS.debugLogging) Log.d(TAG, "handleRequest()::: intent is null");
        }
    }
}

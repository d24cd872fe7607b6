/*
 * Handles phone-state work for incoming calls. On ringing it tries the personal block list, then
 * starts spam, caller-name and neighbor-spoof lookups on worker threads joined by a CountDownLatch
 * with a timeout, and then either tries to end the call or shows a floating overlay. On answer it
 * logs answered events; on idle it replays the per-call JSON records into recents, events and
 * notifications. Per-call records live in ics_calls_prefs keyed by number, and cached lookups sit
 * in ics_prefs under caller_info and spam_info keys. Flags such as call_answered, call_blocked and
 * idle_state tell later phases what already happened. Static fields hold the overlay window state,
 * the number from setMdn and branded data from setBrandedCallerId2, and late workers patch a
 * visible overlay through the PendingOverlay handler.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.core.view.MotionEventCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Work arrives through enqueueCallEvent and reaches onHandleWork one intent at a time. Instance
 * fields hold the lookup results of the current call and are reset at each ringing event. Static
 * fields outlive a service instance, so a later idle or block-notify job still sees the overlay
 * window, the pending branded data and the stored number.
 */
public class PhoneEventService extends JobIntentService {

    /**
     * Incoming number as handed to setMdn, possibly URL-encoded and carrying a country code;
     * handleRingingState2 decodes and strips it. The IDLE branch of onHandleWork resets it to
     * empty, and from then on onHandleWork ignores every action until setMdn supplies a new
     * number.
     */
    private static String mdn = "";
    /**
     * Set to the service itself at the start of each onHandleWork. Inner workers, overlay setup
     * code and helpers such as the screening check read it, so it is null until the first job has
     * started.
     */
    private Context context;
    /**
     * Monitor held around most reads and writes of overlayView and pendingOverlay. Those two are
     * touched from the service thread, the lookup worker threads and the UI thread that adds,
     * updates and removes the window.
     */
    private static final Object overlayLock = new Object();
    /**
     * Handler created on the UI thread when a name or robo overlay is shown with lookupStatus
     * STATUS_DEFAULT. Workers that finish later post their view updates to it, and they skip the
     * update while it is null. It is cleared at the start of each ringing event and at idle.
     */
    private static PendingOverlay pendingOverlay;
    /**
     * Branded caller data delivered by setBrandedCallerId2. Whichever lookup consumes it next
     * merges it into brandedCallerInfo or into the cached caller info, then resets it to null so
     * it is merged only once.
     */
    private static CallerLookupEntry pendingBrandedCaller;
    /**
     * Root of the overlay currently inflated by UiAccess, or null when nothing is on screen. Each
     * path in this class that calls removeView on it also sets it to null, and later code relies
     * on that null to decide whether a removal is still needed.
     */
    private static View overlayView;
    /**
     * Set by showToolTip when the tip was made visible. onTouch reads it to hide the tip as soon
     * as the overlay is dragged.
     */
    private static boolean toolTipVisible;
    /**
     * Obtained in UiAccess.onProgressUpdate each time an overlay is shown, so it stays null until
     * the first overlay ever appears. removeExistingOverlay, the close listener and onHandleWork
     * test it before removing views.
     */
    private static WindowManager windowManager;
    /**
     * Window parameters built in onProgressUpdate. onTouch changes x and y while dragging, and the
     * late-update runnables pass the same object back to updateViewLayout.
     */
    private WindowManager.LayoutParams overlayParams;
    /**
     * True once the user closed or flung away the overlay. The idle handler then skips removeView.
     * It is reset at each ringing event and whenever removeExistingOverlay runs.
     */
    private static boolean overlayDismissed;

    /**
     * Location of the incoming number. CityIdWorker fills it before the latch wait, and the
     * overlay redraw code and late updaters may replace it. processIncomingNumber passes it into
     * CallerDetails; its getNormalizedNumber and getCountryCode values are displayed as city and
     * state.
     */
    private PhoneNumberKey callLocation = null;
    /**
     * Caller-name result. A CallerIdWorker thread writes it during ringing and
     * processIncomingNumber reads it after the latch. doBlockNotify2 and the idle handler run a
     * synchronous lookup into the same field, and the offhook handler falls back to it.
     */
    private CallerLookupEntry brandedCallerInfo = null;
    /**
     * Runnable most recently built by a worker for posting to pendingOverlay. Each worker
     * overwrites it before posting, so it holds only the latest update.
     */
    private Runnable overlayUpdater = null;

    //  constants
    private enum BlockResult {BLOCKED, CANNOT_BLOCKED, UNBLOCKED};

    //  state variables
    private boolean networkConnected = false;
    /**
     * Telephony state seen on the previous broadcast. It is loaded from ics_prefs at the start of
     * each phone-state job and saved back at the end, so it survives a new service instance. A
     * RINGING that follows OFFHOOK is treated as a second line.
     */
    private String lastPhoneState = "";
    /**
     * True while a second call rings during an active one. blockByFilterCheck2,
     * blockByNeighborSpoofCheck and blockCallCheck2 all test it through isLine2Active2, and none
     * of them calls endCall2 while it is set.
     */
    private boolean line2Active = false;
    /**
     * Upper bound in seconds for the latch wait in handleRingingState2, read from configuration on
     * each job. Lookups still running when it expires keep going and patch the overlay afterwards.
     */
    private int maxThreadWaitSeconds = 0;

    /**
     * Spam lookup result for the current call, set by SpamWorker or by afterCall. It stays null
     * when the worker got neither STATUS_FOUND nor STATUS_NO_RESULT, or when no spam worker ran.
     */
    private NidbLookupEntry spamCallerInfo = null;
    /**
     * Set to true by NeighborSpoofWorker when the number appears in the stored neighbor spoof
     * cache. processIncomingNumber and blockByNeighborSpoofCheck branch on it.
     */
    private boolean neighborSpoofCached = false;

    /**
     * Tries to end a call whose spam data matches the user's nuisance filter. It returns UNBLOCKED
     * and touches nothing unless all of these hold: nuisance blocking is on, the caller is marked
     * spam, the number is not a contact, call screening is off, photoRef is present and no second
     * line is active. On a filter match it sets call_blocked, logs a blocked event and stores a
     * JSON record in ics_calls_prefs. The idle handler and the cannot-block overlay read that
     * record later.
     */
    private BlockResult blockByFilterCheck2(String p_mdn, CallerDetails callerDetails) {
        // This starting value is returned by every early exit; only a filter match replaces it
        // with the answer from endCall2.
        BlockResult results = BlockResult.UNBLOCKED;

//  dont block call if not global block nuisance or just blocking contacts or contact
        if (IcsConfig.getInstance(this).getBoolean("block_nuisance", false) == false)
            return results;
        // processIncomingNumber calls this method only when userSpam is true; the test repeats
        // that condition inside the method.
        if (callerDetails.userSpam == false)
            return results;
        // Contacts are never ended by the filter, even when the lookup marks them as spam.
        if (ContactsUtil.hasContact(this, p_mdn) == true)
            return results;
        // When call screening is enabled, this method leaves the decision to
        // ICSCallScreeningService and does not end the call itself.
        if (ICSCallScreeningService.isScreeningEnabled(context) == true)
            return results;
        // The filter compares against photoRef, the same value written to the record as
        // nidb_risk_level, so an empty value leaves nothing to match.
        if (TextUtils.isEmpty(callerDetails.photoRef) == true)
            return results;

//  dont block call if line 2 is active
        if (isLine2Active2() == false )  {


//  finally attempt to block call
            if (BlockManager.isBlockedByFilter(this, callerDetails.photoRef) == true) {

                // BLOCKED comes back only when the platform ended the call. CANNOT_BLOCKED still
                // builds the full record below with could_not_block true, so the caller can show
                // the cannot-block overlay from it.
                results = endCall2();
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "blockByFilterCheck()::: " + (results == BlockResult.BLOCKED ? "number blocked " : "number cannot be blocked"));

                // One timestamp taken after the end-call attempt and used as time_received in
                // whichever record shape is built.
                long tstamp = System.currentTimeMillis();

                // The category code is turned into its display label once here and written into
                // both record shapes.
                String spam_category = NidbManager.getSpamCategoryLabel(this, callerDetails.spamCategory);

                SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                // The idle handler consumes this flag: with call_blocked present and no
                // call_answered, it removes the flag instead of logging a voicemail event. commit
                // writes synchronously, so the value is on disk before this job continues.
                prefs.edit().putBoolean("call_blocked", true).commit();

                try {
                    JSONObject obj = new JSONObject();
                    // Whether a recent already exists for the number decides the record shape.
                    // With one, the display fields the user already saw are copied over the fresh
                    // lookup data. Without one, the record is built only from callerDetails and
                    // also carries method=call and a formatted number.
                    JSONObject rec = RecentsManager.getRecent2(this, p_mdn);
                    // The same id goes into the record and the blocked event. The answered or
                    // voicemail events logged later from this record reuse it through
                    // call_event_id.
                    String id = UUID.randomUUID().toString();

                    // isNull is true both for a missing key and for a JSON null, so a recent
                    // without phone_number counts as absent.
                    if (rec.isNull("phone_number") == false ) {
                        obj.put("phone_number", p_mdn).put("is_blocked", true)
                                .put("block_by_filter",true).put("block_by_spoof_filter",false)
                                .put("is_spam", true)
                                .put("time_received", tstamp)
                                .put("city", callerDetails.cachedName)
                                .put("state", callerDetails.localName)
                                .put("line_type", callerDetails.label)
                                .put("carrier", callerDetails.companyName)
                                .put("spam_category", spam_category)
                                .put("nidb_risk_level", callerDetails.photoRef)
                                .put("name", callerDetails.lookupId)
                                .put("call_log_entry", false)
                                .put("call_event_id", id);

                        if (results == BlockResult.CANNOT_BLOCKED)
                            obj.put("could_not_block",true);
                        else
                            obj.put("could_not_block",false);

                        // These copies run after the lookup values were put, so JSONObject.put
                        // overwrites name and line_type with what the recent already holds.
                        // Example: a lookup name "A" and a recent name "B" end up as "B".
                        if (rec.isNull("formatted_phone_number") == false )
                            obj.put("formatted_phone_number",rec.getString("formatted_phone_number"));
                        if (rec.isNull("valid_phone_number") == false )
                            obj.put("valid_phone_number",rec.getBoolean("valid_phone_number"));
                        if (rec.isNull("name") == false )
                            obj.put("name", rec.getString("name"));
                        if (rec.isNull("spam_label") == false )
                            obj.put("spam_label", rec.getString("spam_label"));
                        if (rec.isNull("line_type") == false )
                            obj.put("line_type", rec.getString("line_type"));
                    }
                    else {
                        obj.put("phone_number", p_mdn).put("is_blocked", true)
                                .put("block_by_filter",true).put("block_by_spoof_filter",false)
                                .put("is_spam", true)
                                .put("time_received", tstamp)
                                .put("valid_phone_number", callerDetails.verified )
                                .put("city", callerDetails.cachedName)
                                .put("state", callerDetails.localName)
                                .put("line_type", callerDetails.label)
                                .put("carrier", callerDetails.companyName)
                                .put("spam_category", spam_category)
                                .put("nidb_risk_level", callerDetails.photoRef)
                                .put("method", "call")
                                .put("formatted_phone_number", ICSUtils.formatPhoneNumber(callerDetails.verified, p_mdn))
                                .put("name", callerDetails.lookupId)
                                .put("call_log_entry", false)
                                .put("call_event_id", id);

                        if (results == BlockResult.CANNOT_BLOCKED)
                            obj.put("could_not_block",true);
                        else
                            obj.put("could_not_block",false);
                    }

                    // The event is logged as blocked even when endCall2 returned CANNOT_BLOCKED;
                    // only the record's could_not_block flag tells the two apart.
                    ICS.addCallerEventWithDetails(p_mdn, "blocked", callerDetails, id);

//  persist call data in shared prefs until call terminates
                    SharedPreferences callPrefs = getSharedPreferences("ics_calls_prefs", Context.MODE_PRIVATE);
                    // Keyed by number, so another record for the same number during this call
                    // replaces this one. The idle handler walks every key, and clearCallerCache
                    // empties the file afterwards.
                    callPrefs.edit().putString(p_mdn, obj.toString()).commit();

                }
                catch (JSONException e) {
                    // A JSON failure only skips storing the record. endCall2 has already run and
                    // call_blocked is already set at that point.
                    if (ICS.debugLogging == true)
                        Log.d("com.talmelix.icslib.PhoneEventService", "exception in blockByFilterCheck()::: " + e.toString());
                }


            }
        }
        // processIncomingNumber treats BLOCKED as final and CANNOT_BLOCKED as a reason to show the
        // cannot-block overlay.
        return results;
    }

    /**
     * Tries to end a call whose number NeighborSpoofWorker found in the neighbor spoof cache. The
     * gates differ from the filter check: it needs block_neighbor_spoof, and it passes when the
     * caller is spam or the spoof flag is set, but only an actual spoof match reaches endCall2.
     * The record has block_by_spoof_filter true and, unlike the filter record, no is_spam field.
     */
    private BlockResult blockByNeighborSpoofCheck(String p_mdn, CallerDetails callerDetails) {
        BlockResult results = BlockResult.UNBLOCKED;

//  dont block call if not global block neighbor spoof
        if (IcsConfig.getInstance(this).getBoolean("block_neighbor_spoof", false) == false)
            return results;

//  dont block call if not spam and not neighbor spoof cached, or contact exists in the users contact db
        if (callerDetails.userSpam == false && neighborSpoofCached == false)
            return results;
        // Contacts are exempt here as well, regardless of the spoof match.
        if (ContactsUtil.hasContact(this, p_mdn) == true)
            return results;
        if (ICSCallScreeningService.isScreeningEnabled(context) == true)
            return results;

//  dont block call if line 2 is active
        if (isLine2Active2() == false) {

//  finally attempt to block call
            if (neighborSpoofCached == true) {

                // Only a BLOCKED result is reported through ICS.reportCustomEvent2; a failed
                // attempt is logged but not reported.
                results = endCall2();
                if (results == BlockResult.BLOCKED)
                    ICS.reportCustomEvent2("block_incomingcall_neighborspoof", "");
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "blockByNeighborSpoofFilterCheck()::: " + (results == BlockResult.BLOCKED ? "number blocked " : "number cannot be blocked"));

                // One timestamp taken after the end-call attempt, shared by both record shapes.
                long tstamp = System.currentTimeMillis();

                String spam_category = NidbManager.getSpamCategoryLabel(this, callerDetails.spamCategory);

                SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                // Shares the call_blocked flag with the filter check, so the idle handler sees the
                // same flag either way; which filter fired is recorded only in the JSON record.
                prefs.edit().putBoolean("call_blocked",true).commit();

                try {
                    JSONObject obj = new JSONObject();
                    JSONObject rec = RecentsManager.getRecent2(this, p_mdn);
                    String id = UUID.randomUUID().toString();

                    // Same two shapes as in blockByFilterCheck2: with an existing recent, its
                    // display fields overwrite the lookup values put just before.
                    if (rec.isNull("phone_number") == false ) {
                        obj.put("phone_number", p_mdn).put("is_blocked", true)
                                .put("block_by_spoof_filter", true).put("block_by_filter", false)
                                .put("time_received", tstamp)
                                .put("city", callerDetails.cachedName)
                                .put("state", callerDetails.localName)
                                .put("line_type", callerDetails.label)
                                .put("carrier", callerDetails.companyName)
                                .put("spam_category", spam_category)
                                .put("nidb_risk_level", callerDetails.photoRef)
                                .put("name", callerDetails.lookupId)
                                .put("call_log_entry", false)
                                .put("call_event_id", id);

                        if (results == BlockResult.CANNOT_BLOCKED)
                            obj.put("could_not_block",true);
                        else
                            obj.put("could_not_block",false);

                        // Copied after the lookup values, so name and line_type from the recent
                        // replace those from callerDetails.
                        if (rec.isNull("formatted_phone_number") == false )
                            obj.put("formatted_phone_number",rec.getString("formatted_phone_number"));
                        if (rec.isNull("valid_phone_number") == false )
                            obj.put("valid_phone_number",rec.getBoolean("valid_phone_number"));
                        if (rec.isNull("name") == false )
                            obj.put("name", rec.getString("name"));
                        if (rec.isNull("spam_label") == false )
                            obj.put("spam_label", rec.getString("spam_label"));
                        if (rec.isNull("line_type") == false )
                            obj.put("line_type", rec.getString("line_type"));
                    }
                    else {
                        obj.put("phone_number", p_mdn).put("is_blocked", true)
                                .put("block_by_spoof_filter", true).put("block_by_filter", false)
                                .put("time_received", tstamp)
                                .put("valid_phone_number", callerDetails.verified )
                                .put("city", callerDetails.cachedName)
                                .put("state", callerDetails.localName)
                                .put("line_type", callerDetails.label)
                                .put("carrier", callerDetails.companyName)
                                .put("spam_category", spam_category)
                                .put("nidb_risk_level", callerDetails.photoRef)
                                .put("method", "call")
                                .put("formatted_phone_number", ICSUtils.formatPhoneNumber(callerDetails.verified, p_mdn))
                                .put("name", callerDetails.lookupId)
                                .put("call_log_entry", false)
                                .put("call_event_id", id);

                        if (results == BlockResult.CANNOT_BLOCKED)
                            obj.put("could_not_block", true);
                        else
                            obj.put("could_not_block", false);
                    }

                    // Logged as blocked whether or not endCall2 succeeded; could_not_block in the
                    // record carries the difference.
                    ICS.addCallerEventWithDetails(p_mdn, "blocked", callerDetails, id);

//  persist call data in shared prefs until call terminates
                    SharedPreferences callPrefs = getSharedPreferences("ics_calls_prefs", Context.MODE_PRIVATE);
                    // Stored under the number in ics_calls_prefs. handleOverlayCannotBlock2 reads
                    // this same entry when the attempt failed.
                    callPrefs.edit().putString(p_mdn, obj.toString()).commit();

                }
                catch (JSONException e) {
                    // Only the record is lost on a JSON failure; the end-call attempt and the
                    // call_blocked flag have already happened.
                    if (ICS.debugLogging == true)
                        Log.d("com.talmelix.icslib.PhoneEventService", "exception in blockByNeighborSpoofFilterCheck()::: " + e.toString());
                }


            }
        }
        // UNBLOCKED here does not mean the number is harmless. It also covers every disabled
        // setting, contact, screening, second-line and no-spoof-match exit.
        return results;
    }

    /**
     * Housekeeping at the end of an idle phase that was not cut short by a server action. It
     * enqueues due list syncs, calls ICS.updateFcmToken2, deletes logos no recent uses, rebuilds
     * recents if they were never initialised, arms the permission auto-reset alarm once and
     * flushes pending caller events. The steps are independent, and each one handles its own
     * failures.
     */
    private void doPostIdleProcessing2() {
//  do other important firebase things if necessary
        firebaseChecks2();

        // Runs on every idle phase, with no due-time check like the sync jobs above.
        ICS.updateFcmToken2(this);

//  delete branded caller logos that no recent uses any more
        BrandedCallerManager.deleteOrphanedImages(this);

//  clear recents if initialized is false and reload recent calls
        if (RecentsManager.isRecentsInitialized(this) == false) {
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "doPostIdleProcessing()::: not initialized go check current recents");

            // Call-log entries are deleted first, so loadInitialRecents starts from recents
            // without them.
            RecentsManager.deleteCallLogEntries2(this);
            RecentsManager.loadInitialRecents(this);
        }

//  check if we need to set auto permission alarm - if necessary
        setAlarmPermissionAutoReset2();

//  check for analytic event reporting - if necessary
        ICS.reportCallerEvent3();
    }

   /**
    * Enqueues up to four FirebaseService jobs, each only when the current time is past its stored
    * next-sync time in ics_prefs. The default of 1 ms makes an unwritten key always due. For
    * example, on a first run all four jobs are enqueued. This method only reads those times and
    * never writes them.
    */
   private void firebaseChecks2() {
        try {
            SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
//  update spam hash list
            if (System.currentTimeMillis() > prefs.getLong("firebase_next_spam_list_sync", 1)) {
                // The spam-list intent carries an empty item_id extra; the other three intents
                // carry no extras.
                Intent intent = new Intent(ICS.firebaseCacheAction);
                intent.putExtra("item_id", "");
                FirebaseService.enqueueWork(this, intent);
            }
            else {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "firebaseChecks()::: not time to update firebase cache");
            }

//  update neighbor spoof list
            if (System.currentTimeMillis() > prefs.getLong("firebase_next_neighbor_spoof_list_sync", 1)) {
                // Neighbor spoof list sync, due independently of the spam list.
                Intent intent = new Intent(ICS.neighborSpoofCacheAction);
                FirebaseService.enqueueWork(this, intent);
            }
            else {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "firebaseChecks()::: not time to update neighbor spoof cache");
            }

//  update db with stored list value sync
            if (System.currentTimeMillis() > prefs.getLong("firebase_next_storedlist_sync", 1)) {
                // Stored-list sync, checked against its own next-sync time.
                Intent intent = new Intent(ICS.storedListSyncAction);
                FirebaseService.enqueueWork(this, intent);
            }
            else {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "firebaseChecks()::: not time to sync stored list data");
            }

//  check for new firebase settings
            if (System.currentTimeMillis() > prefs.getLong("firebase_next_settings_sync", 1)) {
                // Settings sync, the last of the four checks.
                Intent intent = new Intent(ICS.settingsAction);
                FirebaseService.enqueueWork(this, intent);
            }
            else {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "firebaseChecks()::: not time to look for new firebase settings");
            }

        } catch (IllegalArgumentException iae){
            // An IllegalArgumentException from any enqueue ends the remaining checks in this
            // method. The caller still goes on with the rest of its housekeeping.
            if (ICS.debugLogging == true)
                Log.e("com.talmelix.icslib.PhoneEventService", "exception in firebaseChecks()::: enqueueWork failed, " + iae);
        }
        catch(Throwable t){
            // Any other failure is handled the same way: logged when debugging, and the later
            // checks are skipped.
            if (ICS.debugLogging == true)
                Log.e("com.talmelix.icslib.PhoneEventService", "exception in firebaseChecks()::: some other error happened! " + t, t);
        }
    }

    /**
     * Handles a block_notify job. It takes the JSON in block_data and adds validity, a formatted
     * number, could_not_block=false and a fresh event id. For a personal-list block it also adds
     * block_label and block_name. The record then goes into recents, a caller and location lookup
     * builds CallerDetails, a blocked event is logged, and a notification is enqueued if settings
     * allow. Unlike the ringing path, nothing is written to ics_calls_prefs.
     */
    private void doBlockNotify2(String notify_mdn, String block_data) {
        if (ICS.debugLogging == true)
            Log.d("com.talmelix.icslib.PhoneEventService", "doBlockNotify()::: mdn=" + notify_mdn + "  data=" + block_data);

        try {
            // With a configured code of 1, "+15551234567" becomes "5551234567"; the number is used
            // in that stripped form for every lookup below.
            String mdn = stripCountryCode(this, notify_mdn);
            // Validity decides both the valid_phone_number field and how formatPhoneNumber renders
            // the number.
            boolean isValid = ICSUtils.isValidNumber2(mdn);

            // Fresh id shared by the record and the blocked event below.
            String callID = UUID.randomUUID().toString();
            // A malformed or missing block_data throws here, and the catch-all at the end exits
            // with nothing recorded.
            JSONObject obj = new JSONObject(block_data);
            obj.put("valid_phone_number", isValid)
                    .put("formatted_phone_number", ICSUtils.formatPhoneNumber(isValid, mdn))
                    .put("could_not_block",false)
                    .put("call_event_id", callID);

            // Both filter flags absent or false means the block came from a personal list. Only in
            // that case are the list's label and name added.
            if (obj.has("block_by_filter") == false || obj.getBoolean("block_by_filter") == false) {
                if (obj.has("block_by_spoof_filter") == false || obj.getBoolean("block_by_spoof_filter") == false) {
                    JSONObject blockInfo = BlockManager.getBlock2(this, mdn);
                    String contactName = ContactsUtil.getContactName(this, mdn);

                    // getString throws when the block entry has no label, which ends the method
                    // through the catch-all before recents are touched.
                    obj.put("block_label", blockInfo.getString("label"));
                    if (TextUtils.isEmpty(contactName))
                        obj.put("block_name", contactName);
                    else {
                        String private_label = "";
                        if (blockInfo.isNull("name") == false)
                            private_label = blockInfo.getString("name");

                        obj.put("block_name", private_label);
                    }
                }
            }

            // The record goes into recents before the lookup, so the block is listed even if the
            // lookup below throws.
            RecentsManager.updateRecents2(context, obj);

            // Runs before the caller lookup, with the stripped number.
            ICS.sendListItem(context, mdn);

//  perform caller id lookup in order to properly update recents
            CallerIdWorker idWorker = new CallerIdWorker(context, mdn);
            // Synchronous lookup on this job's thread. It writes the outer brandedCallerInfo
            // field, which the CallerDetails below reads.
            idWorker.lookupCallerInfo();
            // Consumes branded data pushed through setBrandedCallerId2, so it is merged into this
            // call once and not reused for a later one.
            if (pendingBrandedCaller != null) {
                brandedCallerInfo =  CallerLookupEntry.merge(pendingBrandedCaller, brandedCallerInfo);
                pendingBrandedCaller = null;
            }
            String canonicalNumber = ICSUtils.normalizePhoneNumber(this,mdn);
            // The index passed to getLocation depends only on whether the canonical number starts
            // with +.
            int index = canonicalNumber.startsWith("+") ? 2 : -1;
            PhoneNumberKey loc = CityIdCache.getInstance().getLocation(canonicalNumber, index);
            // No spam entry is passed, so these details carry only location and branded data.
            CallerDetails callerDetails = new  CallerDetails(this, mdn, loc, null, brandedCallerInfo);
            ICS.addCallerEventWithDetails(mdn, "blocked", callerDetails, callID );
//  check for analytic event reporting - if necessary
            ICS.reportCallerEvent3();

            // Second recents write, adding the looked-up details to the record stored above.
            RecentsManager.updateRecent2(this, mdn, callerDetails);

            SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            // shouldShowNotification reads the recent just written. A record with is_blocked true
            // is therefore checked against global_block_notifications.
            if (shouldShowNotification(prefs, mdn)) {
                Intent intent = new Intent(ICS.notifyAction);
                intent.putExtra("phone_number", mdn);
                NotificationService.enqueue(context, intent);
            }
        }
        catch (IllegalArgumentException iae){
            if (ICS.debugLogging == true)
                Log.e("com.talmelix.icslib.PhoneEventService", "exception in doBlockNotify()::: enqueueWork failed on NotificationService, " + iae);
        }
        catch(Throwable t){
            if (ICS.debugLogging == true)
                Log.e("com.talmelix.icslib.PhoneEventService", "exception in doBlockNotify()::: some other error happened! " + t, t);
        }
    }

    /**
     * Runs when the call ends. It marks idle_state, stops if an update or authorization is
     * required, and removes any overlay. It then replays every record in ics_calls_prefs: each
     * goes into recents, is completed from cached or fresh lookups, gets a voicemail event when it
     * was neither answered nor blocked, and may raise a notification. Finally it broadcasts a
     * refresh, wipes the per-call caches and runs the post-idle housekeeping.
     */
    private void handleIdleState2() {
        // Dropping the pending overlay first means a worker that finishes after this point finds
        // nothing to patch.
        synchronized (overlayLock) { pendingOverlay = null; }

 //  call has ended
        SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        // idle_state stays set until the next ringing event removes it. While it is present,
        // processIncomingNumber only updates recents and shows nothing.
        prefs.edit().putBoolean("idle_state", true).commit();

//  is an update or authorization required?
        if (handleServerAction(this) == true)
            return;

        // Reached only when handleServerAction found nothing pending; otherwise that method has
        // already cleared the per-call caches and every record was discarded.
        synchronized (overlayLock) {
            try {
                // Errors from removeView are logged and ignored. The finally block clears the
                // reference in every case, so no later path tries to remove the same view.
                if (overlayDismissed == false && overlayView != null)
                    windowManager.removeView(overlayView);
            } catch (Throwable t) {
                if (ICS.debugLogging == true)
                    Log.e("com.talmelix.icslib.PhoneEventService", "exception in handleIdleState() removing views - ignoring::: " + t.toString());
            } finally {
                overlayView = null;
            }
        }

//  after phone call - update any recents still cached && any calls that came in while on the phone (e.g. call_waiting)
        SharedPreferences callPrefs = getSharedPreferences("ics_calls_prefs", Context.MODE_PRIVATE);
        // getAll returns every record written during the call, one per number. With call waiting
        // there can be more than one.
        Map<String, ?> keys = callPrefs.getAll();
        if (keys.isEmpty() == false ) {
            try {
                for (Map.Entry<String, ?> entry : keys.entrySet()) {
                    // Values are the JSON strings written by the block checks and overlay
                    // handlers. Invalid JSON aborts the whole loop through the JSONException
                    // catch, which skips the refresh broadcast but still reaches the cleanup
                    // below.
                    JSONObject obj = new JSONObject((String) entry.getValue());
                    String mdn      = obj.getString("phone_number");
                    String id       = "";
                    String city     = "";
                    String state    = "";

                    if (obj.isNull("city") == false )
                        city = obj.getString("city");
                    if (obj.isNull("state") == false )
                        state = obj.getString("state");
                    if (obj.isNull("call_event_id") == false )
                        id = obj.getString("call_event_id");

                    // The record's city and state strings become the PhoneNumberKey that
                    // CallerDetails receives as its location.
                    PhoneNumberKey callLoc = new PhoneNumberKey(city, state);
                    boolean isBlocked = obj.optBoolean("is_blocked", false);

                    String category = "";
                    if (obj.isNull("spam_category") == false )
                        category = obj.getString("spam_category");
                    String carrier = "";
                    if (obj.isNull("carrier") == false )
                        carrier = obj.getString("carrier");
                    String line_type = "";
                    if (obj.isNull("line_type") == false )
                        line_type = obj.getString("line_type");
                    String level = "";
                    if (obj.isNull("nidb_risk_level") == false )
                        level = obj.getString("nidb_risk_level");

                    // Rebuilt from the record's flat spam fields. Only the caller_id branch below
                    // uses it, when no cached lookup exists.
                    NidbLookupEntry nidbInfo = new NidbLookupEntry(mdn, category, carrier, line_type, level);
                    CallerDetails callerDetails;
                    // The raw record reaches recents first; each branch below then refines it with
                    // updateRecent2.
                    RecentsManager.updateRecents2(this, obj);

                    // Cached results from the ringing phase take priority. If a worker stored
                    // caller_info or spam_info for this number, those are used and no new lookup
                    // is made.
                    if (prefs.contains("caller_info" + mdn) == true || prefs.contains("spam_info" + mdn) == true) {
                        if (ICS.debugLogging == true)
                            Log.d("com.talmelix.icslib.PhoneEventService", "handleIdleState()::: call finished during phone call go ahead and update recent");

                        CallerLookupEntry callerInfo = null;
                        // caller_info holds the JSON that CallerIdWorker stored. spam_info holds
                        // the JSON stored by a live SpamWorker check.
                        if (prefs.contains("caller_info" + mdn) == true) {
                            if (ICS.debugLogging == true)
                                Log.d("com.talmelix.icslib.PhoneEventService", "handleIdleState()::: have prefs_caller_info");

                            JSONObject callerObj = new JSONObject(prefs.getString("caller_info" + mdn, ""));
                            callerInfo = new CallerLookupEntry(this, "caller", mdn, callerObj);
                        }
                        // Pending branded data is merged even when no caller_info was cached, in
                        // which case it is merged with null.
                        if (pendingBrandedCaller != null) {
                            callerInfo =  CallerLookupEntry.merge(pendingBrandedCaller, callerInfo);
                            pendingBrandedCaller = null;
                        }

                        NidbLookupEntry nidbEntry = null;
                        if (prefs.contains("spam_info" + mdn) == true) {
                            if (ICS.debugLogging == true)
                                Log.d("com.talmelix.icslib.PhoneEventService", "handleIdleState()::: have prefs_spam_info");

                            // A spam_info value that is not valid JSON throws here and aborts the
                            // loop for all remaining records.
                            JSONObject spamObj = new JSONObject(prefs.getString("spam_info" + mdn, ""));
                            nidbEntry = new NidbLookupEntry(this, mdn, spamObj);
                        }
                        callerDetails = new CallerDetails(this, mdn, callLoc, nidbEntry, callerInfo);

                        // The answer and block flags choose the event. call_answered present means
                        // an answered event was logged at offhook, so the flag is only removed.
                        // call_blocked present means a blocked event exists. Neither means the
                        // call rang out, and a voicemail event is logged with the record's id.
                        // Neither flag is keyed by number, so the first record that reaches this
                        // test consumes it.
                        if (prefs.contains("call_answered") == true)
                            prefs.edit().remove("call_answered").commit();
                        else if (prefs.contains("call_blocked") == false )
                            ICS.addCallerEventWithDetails(mdn, "voicemail", callerDetails, id);
                        else
                            prefs.edit().remove("call_blocked").commit();

                        // Completes the recent written above with the details just built.
                        RecentsManager.updateRecent2(this, mdn, callerDetails);
                    }
                    else if (IcsConfig.getInstance(this).getBoolean("caller_id") ) {
                        if (ICS.debugLogging == true)
                            Log.d("com.talmelix.icslib.PhoneEventService", "handleIdleState()::: could not make calls or blocked - name or branded wanted, update recent with caller_details");

                        // Two-argument form: synchronous use with no latch.
                        CallerIdWorker idWorker = new CallerIdWorker(getApplicationContext(), mdn);
                        idWorker.lookupCallerInfo();
                        if (pendingBrandedCaller != null) {
                            brandedCallerInfo = CallerLookupEntry.merge(pendingBrandedCaller, brandedCallerInfo);
                            pendingBrandedCaller = null;
                        }
                        // nidbInfo, rebuilt from the record, supplies the spam data for this path.
                        callerDetails = new CallerDetails(this, mdn, callLoc, nidbInfo, brandedCallerInfo);

                        if (prefs.contains("call_answered") == true) {
                            prefs.edit().remove("call_answered").commit();
                        }
                        else if (prefs.contains("call_blocked") == false) {
                            ICS.addCallerEventWithDetails(mdn, "voicemail", callerDetails, id);
                        }
                        else {
                           prefs.edit().remove("call_blocked").commit();
                        }
                        RecentsManager.updateRecent2(this , mdn, callerDetails);
                    }
                    else if (IcsConfig.getInstance(this).getBoolean("spam_detection") || IcsConfig.getInstance(this).getBoolean("branded_caller")) {

                        // Last fallback: spam detection or branded caller on, but caller ID off.
                        if (ICS.debugLogging == true)
                            Log.d("com.talmelix.icslib.PhoneEventService", "handleIdleState()::: could not make calls or blocked - just spam and business data wanted");

                        // afterCall keeps a server entry that is found and a spam risk, and
                        // substitutes a scammer entry for an invalid number. For a valid number
                        // without a spam hit, it leaves spamCallerInfo as it was.
                        SpamWorker spamWorker = new SpamWorker(getApplicationContext(), mdn);
                        spamWorker.afterCall();
                        // spamCallerInfo may still hold the ringing-phase result when afterCall
                        // changed nothing.
                        callerDetails = new CallerDetails(this, mdn, callLoc, spamCallerInfo, brandedCallerInfo);

                        if (prefs.contains("call_answered") == true)
                            prefs.edit().remove("call_answered").commit();
                        else if (prefs.contains("call_blocked") == false )
                            ICS.addCallerEventWithDetails(mdn, "voicemail", callerDetails, id);
                        else
                            prefs.edit().remove("call_blocked").commit();

                        // Same event choice as the branches above, then the recents update.
                        RecentsManager.updateRecent2(this, mdn, callerDetails);
                   }

//  check for automatic server actions
                    if (handleServerAction(this) == true)
                        return;

                    // Reached only when no server action is pending; a pending action returns just
                    // above and skips the rest of the idle phase after handleServerAction has
                    // cleared the caches. The notification check follows the recents update, so
                    // its category matches the final blocked or spam state.
                    if (shouldShowNotification(prefs, mdn) ) {
                        try {
                            Intent intent = new Intent(ICS.notifyAction);
                            intent.putExtra("phone_number", mdn);
                            NotificationService.enqueue(this, intent);
                        }
                        catch (IllegalArgumentException iae){
                            if (ICS.debugLogging == true)
                                Log.e("com.talmelix.icslib.PhoneEventService", "exception in handleIdleState()::: enqueueWork failed, " + iae);
                        }
                        catch(Throwable t){
                            if (ICS.debugLogging == true)
                                Log.e("com.talmelix.icslib.PhoneEventService", "exception in handleIdleState()::: some other error happened! " + t, t);
                        }
                    }
//  remove call after handling
                    prefs.edit().remove("caller_info" + mdn).remove("spam_info" + mdn).commit();
                }

                // Sent once, after all records are processed, to local receivers of
                // ICS.refreshWebviewAction.
                Intent intent = new Intent(ICS.refreshWebviewAction);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            }
            catch (JSONException je) {
                // The JSON failure is logged. The cache cleanup and housekeeping below still run.
                if (ICS.debugLogging == true)
                    Log.e("com.talmelix.icslib.PhoneEventService", "exception in handleIdleState()::: " + je.toString());
            }
        }
//  clear out any call information cached
        clearCallerCache();
        // Reached only without a pending server action. The per-call caches were wiped on the line
        // above, and the housekeeping runs last.
        doPostIdleProcessing2();
   }

    /**
     * Runs when a call is answered. It sets call_answered, which the idle handler later consumes,
     * and logs an answered event for each cached call record, reusing that record's event id.
     * Records with lookups cached during ringing use those; the rest use the record's own spam
     * fields and the current brandedCallerInfo. The records stay in ics_calls_prefs for the idle
     * phase.
     */
    private void handleOffhookState2() {

//  call has been answered
        SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        // Written before the records are read, so the idle handler sees it even if record
        // processing fails below.
        prefs.edit().putBoolean("call_answered", true).commit();

        SharedPreferences callPrefs = getSharedPreferences("ics_calls_prefs", Context.MODE_PRIVATE);
        // With no cached record, for example a contact or an overlay-free call, no answered event
        // is logged.
        Map<String, ?> keys = callPrefs.getAll();
        if (keys.isEmpty() == false ) {
            try {
                for (Map.Entry<String, ?> entry : keys.entrySet() ) {
                    // The same record format the idle handler reads; a parse failure stops the
                    // loop for all remaining records.
                    JSONObject obj = new JSONObject((String)entry.getValue());
                    String mdn      = obj.getString("phone_number");
                    String city     = "";
                    String state    = "";
                    String id       = "";

                    if (obj.isNull("city") == false )
                        city = obj.getString("city");
                    if (obj.isNull("state") == false )
                        state = obj.getString("state");
                    if (obj.isNull("call_event_id") == false )
                        id = obj.getString("call_event_id");

                    // City and state from the record become the location passed to CallerDetails.
                    PhoneNumberKey callLoc =  new PhoneNumberKey(city, state);

                    String category = "";
                    if (obj.isNull("spam_category") == false )
                        category = obj.getString("spam_category");
                    String carrier = "";
                    if (obj.isNull("carrier") == false )
                        carrier = obj.getString("carrier");
                    String line_type = "";
                    if (obj.isNull("line_type") == false )
                        line_type = obj.getString("line_type");
                    String level = "";
                    if (obj.isNull("nidb_risk_level") == false )
                        level = obj.getString("nidb_risk_level");

                    // Used only when neither caller_info nor spam_info is cached for the number.
                    NidbLookupEntry nidbInfo = new NidbLookupEntry(mdn, category, carrier, line_type , level);

                    // A cached caller_info or spam_info from the ringing workers takes precedence
                    // over the record's fields.
                    if (prefs.contains("caller_info" + mdn) == true || prefs.contains("spam_info" + mdn) == true) {
                        CallerLookupEntry callerInfo = null;
                        if (prefs.contains("caller_info" + mdn) == true) {

                            if (ICS.debugLogging == true)
                                Log.d("com.talmelix.icslib.PhoneEventService", "handleOffhookState()::: have prefs_caller_info");

                            JSONObject callerObj = new JSONObject(prefs.getString("caller_info" + mdn, ""));
                            callerInfo = new CallerLookupEntry(this, "caller", mdn, callerObj);
                        }
                        NidbLookupEntry nidbEntry = null;
                        if (prefs.contains("spam_info" + mdn) == true) {

                            if (ICS.debugLogging == true)
                                Log.d("com.talmelix.icslib.PhoneEventService", "handleOffhookState()::: have prefs_spam_info");

                            JSONObject spamObj = new JSONObject(prefs.getString("spam_info" + mdn, ""));
                            nidbEntry = new NidbLookupEntry(this, mdn, spamObj);
                        }
                        // Either cached part may be null here when only the other one was stored.
                        CallerDetails callerDetails = new CallerDetails(this, mdn, callLoc, nidbEntry, callerInfo);
                        ICS.addCallerEventWithDetails(mdn, "answered", callerDetails, id);
                    }
                    else {
                        // brandedCallerInfo is still the value from the ringing phase of this
                        // service instance.
                        CallerDetails callerDetails = new CallerDetails(this, mdn, callLoc, nidbInfo, brandedCallerInfo);
                        ICS.addCallerEventWithDetails(mdn, "answered", callerDetails, id);
                    }
                }
            }
            catch (JSONException je) {
                if (ICS.debugLogging == true)
                    Log.e("com.talmelix.icslib.PhoneEventService", "exception in handleOffhookState()::: " + je.toString());
            }
        }
    }

    /**
     * Ringing phase on the service thread. It clears idle_state, resets per-call state, decodes
     * and strips the stored number, tries a personal-list block and skips contacts. It then starts
     * the configured lookup workers, looks up the city synchronously, waits on the latch for at
     * most maxThreadWaitSeconds, and passes the results to processIncomingNumber.
     */
    private void handleRingingState2(Intent intent) {
          SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
          // processIncomingNumber checks idle_state after the lookups. Clearing it here keeps a
          // flag left by the previous call's idle phase from turning this call into a recents-only
          // update.
          prefs.edit().remove("idle_state").commit();

        // Without authentication nothing else runs for this call; authorizationRequired2 takes
        // over.
        if (ICS.isNotAuthenticated()) {
            ICS.authorizationRequired2(this);
            return;
        }

        // Connectivity is decided once per call. It picks live or cached spam checks, decides
        // whether CallerIdWorker looks anything up, and changes the text UiAccess shows.
        networkConnected = ICSUtils.isDataCallPossible2(this);
        // Per-call results are reset here, so nothing from the previous call leaks into this one's
        // CallerDetails or overlay.
        overlayDismissed = false;
        callLocation = null;
        brandedCallerInfo = null;
        pendingOverlay = null;
        spamCallerInfo = null;

//  get phone number of incoming caller
        String incoming_number = null;
        // Local copy of the static number from setMdn.
        String m = mdn;

        if (ICS.debugLogging == true)
            Log.d("com.talmelix.icslib.PhoneEventService", "handleRingingState()::: incoming number = " + m);

        // After decoding, a null number is the only case that skips all processing below.
        if (m != null) {
            // urlDecode turns encoded characters such as %2B back into + before the country code
            // is stripped.
            incoming_number = ICSUtils.urlDecode(m);
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "handleRingingState()::: decoded incoming_number = " + incoming_number);
        }

//  only a potential NANP number is processed
        if (incoming_number != null) {
            // With a configured code of 1, "+15551234567" and "15551234567" both become
            // "5551234567"; every check below uses this form.
            String working_mdn = stripCountryCode(this, incoming_number);
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "handleRingingState()::: working_mdn=" + working_mdn);

// this is for call block feature
            BlockResult results = blockCallCheck2(working_mdn);
            // The personal block list is checked before any lookup. BLOCKED ends processing.
            // CANNOT_BLOCKED shows the cannot-block overlay from the record blockCallCheck2 has
            // just stored.
            if (results != BlockResult.UNBLOCKED ) {
                if (results == BlockResult.BLOCKED)
                    return;
                if (results == BlockResult.CANNOT_BLOCKED)
                    handleOverlayCannotBlock2(working_mdn);
                return;
            }

            // Contacts get no overlay unless they are also in BlockedNumberCache; in that case
            // processing continues so a spam overlay can appear.
            if (ContactsUtil.hasContact(this, working_mdn) == true && BlockedNumberCache.contains(this, working_mdn) == false) {
//  number or name is not shown to the end user if they are a contact
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "handleRingingState()::: incoming phone number exists in contacts");
                return;
            }

//  perform spam/id lookup
            CountDownLatch latch = null;
            // The count has to equal the number of workers started below, because each worker
            // counts down once when it ends. Too high a count makes await run the full timeout;
            // too low lets processing start before a worker is done. Example: connected,
            // spam_detection and caller_id on, and a non-empty spoof filter gives 2: one
            // CallerIdWorker and one NeighborSpoofWorker.
            latch = new CountDownLatch(determineServiceThreadCount2(networkConnected));

            // Reused for each worker started; nothing joins the threads, and the latch is the only
            // synchronisation.
            Thread worker;
            // Connected with both features on: only a CallerIdWorker starts and no SpamWorker,
            // matching the count of 1 from determineServiceThreadCount2.
            if (networkConnected == true && IcsConfig.getInstance(this).getBoolean("spam_detection") && IcsConfig.getInstance(this).getBoolean("caller_id") ) {
// ask for spam and caller info
                worker = new Thread(new CallerIdWorker(this, working_mdn, networkConnected, latch));
                worker.start();
            }
            else {
                if (IcsConfig.getInstance(this).getBoolean("spam_detection") ) {
// just look for spam numbers
                    worker = new Thread(new SpamWorker(this, working_mdn, networkConnected, latch));
                    // The spam worker gets MAX_PRIORITY. It does a live lookup when connected and
                    // a local cache query otherwise.
                    worker.setPriority(Thread.MAX_PRIORITY);
                    worker.start();
                }
                if (IcsConfig.getInstance(this).getBoolean("caller_id") ) {
// just look for caller id
                    worker = new Thread(new CallerIdWorker(this, working_mdn, networkConnected, latch));
                    // When offline, this CallerIdWorker makes no lookup and only counts down the
                    // latch.
                    worker.start();
                }
            }
//  check neighbor spoof if required
            if (IcsConfig.getInstance(this).getBoolean("block_neighbor_spoof") && BlockManager.getNeighborSpoofFilter(this).isEmpty() == false) {
                // This condition has to stay identical to the neighbor spoof term in
                // determineServiceThreadCount2, or the latch count and the number of workers drift
                // apart.
                worker = new Thread(new NeighborSpoofWorker(this, working_mdn, latch));
                worker.start();
            }
//  lookup city info run in same thread
            if (IcsConfig.getInstance(this).getBoolean("city_id") ) {
                // Runs on this thread before the wait, so it overlaps with the workers and sets
                // callLocation directly.
                CityIdWorker locWorker = new CityIdWorker(this, working_mdn);
                locWorker.lookupCity();
            }

//  wait for thread to finish
            try {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "handleRingingState()::: before latch.await");

                // The boolean result is ignored. After a timeout, processing continues with
                // whatever the workers have written so far, and late workers patch the overlay
                // through pendingOverlay. Example: with a 3 s limit and a 5 s lookup, the overlay
                // appears after about 3 s with a progress bar and is filled in 2 s later.
                latch.await(maxThreadWaitSeconds, TimeUnit.SECONDS);
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "handleRingingState()::: after latch.await");

                // Runs whether the latch reached zero or timed out.
                processIncomingNumber(working_mdn);
            }
            catch (InterruptedException e) {
                // An interrupt skips processIncomingNumber, so no overlay is shown and no block by
                // filter is tried for this call.
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "exception in handleRingingState()::: " + e.toString());
            }
            return;
        }
        // Reached only when the stored number was null.
        if (ICS.debugLogging == true)
            Log.d("com.talmelix.icslib.PhoneEventService", "handleRingingState()::: incoming phone number not a potential NANP number");
    }

    /**
     * Counts the worker threads that handleRingingState2 starts, so the latch matches them; the
     * parameter is the connectivity flag. Connected with spam_detection and caller_id gives 1, and
     * the same settings offline give 2. An enabled, non-empty neighbor spoof filter adds 1 to
     * either case. With every feature off the count is 0, and await returns at once.
     */
    private int determineServiceThreadCount2(boolean called_in_thread) {
        // Stays 0 when neither lookup feature is on and no spoof check applies.
        int count = 0;

//  need a thread to potentially do caller name lookup
        if (called_in_thread == true && IcsConfig.getInstance(this).getBoolean("spam_detection") && IcsConfig.getInstance(this).getBoolean("caller_id") )
            count = 1;
        else {
//  need a thread for spam lookup
            if (IcsConfig.getInstance(this).getBoolean("spam_detection"))
                count++;
//  need a thread for caller lookup
            if (IcsConfig.getInstance(this).getBoolean("caller_id"))
                count++;
        }

//  need a thread for neighbor spoof lookup
        if (IcsConfig.getInstance(this).getBoolean("block_neighbor_spoof") && BlockManager.getNeighborSpoofFilter(this).isEmpty() == false)
                count++;

        if (ICS.debugLogging == true)
            Log.d("com.talmelix.icslib.PhoneEventService", "determineServiceThreadCount()::: CountDownLatch service count = " + count);

        // Logged before returning, so a mismatch with the started workers can be spotted in debug
        // output.
        return count;
    }

    /**
     * Builds the per-call record for a resolved branded caller and stores it in ics_calls_prefs.
     * It starts a branded_caller overlay when overlays are permitted and enabled, then logs an
     * incoming_call event with the record's id. The field-to-key mapping has to match what
     * setupBrandedCallerOverlay reads back. For example, website is written as branded_caller_name
     * and photoUrl as branded_caller_logo_path.
     */
    private void handleOverlayBrandedCaller(String mdn, CallerDetails callerDetails) {
        try {
            // Formatting depends on the verified flag, the same value stored as
            // valid_phone_number.
            String formatted_number =  ICSUtils.formatPhoneNumber(callerDetails.verified, mdn);
            // New id per incoming call; the offhook and idle handlers reuse it through
            // call_event_id.
            String callID = UUID.randomUUID().toString();

            JSONObject obj = new JSONObject();
            obj.put("phone_number", mdn)
                    .put("time_received", System.currentTimeMillis())
                    .put("valid_phone_number", callerDetails.verified )
                    .put("city", callerDetails.cachedName)
                    .put("state", callerDetails.localName)
                    .put("line_type", callerDetails.label)
                    .put("carrier", callerDetails.companyName)
                    .put("method", "call")
                    .put("formatted_phone_number", formatted_number)
                    .put("is_spam", callerDetails.userSpam)
                    .put("name", callerDetails.lookupId)
                    .put("call_log_entry", false)
                    .put("is_branded_caller", true)
                    .put("branded_caller_name", callerDetails.website)
                    .put("branded_caller_type", callerDetails.zipCode)
                    .put("branded_caller_tagline", callerDetails.address)
                    .put("branded_caller_email", callerDetails.secondaryName)
                    .put("branded_caller_url", callerDetails.pictureCategory)
                    .put("branded_caller_logo_url", callerDetails.email)
                    .put("branded_caller_logo_path", callerDetails.photoUrl)
                    .put("branded_caller_city", callerDetails.displayName)
                    .put("branded_caller_state", callerDetails.alternateName)
                    .put("branded_enterprise_name", callerDetails.state)
                    .put("branded_enterprise_id", callerDetails.city)
                    .put("branded_provider_id", callerDetails.country)
                    .put("call_event_id", callID)
                    .put("is_blocked", false)
                    .put("block_by_filter", false)
                    .put("block_by_spoof_filter", false)
                    .put("nidb_risk_level",callerDetails.photoRef)
                    .put("spam_label",callerDetails.phoneNumber);

            // Drops any spam_category left in the stored recent for this number; the record built
            // here carries none.
            RecentsManager.removeRecentField2(context, mdn, "spam_category");
            String json_data = obj.toString();

//  persist call data
            SharedPreferences callPrefs = getSharedPreferences("ics_calls_prefs", Context.MODE_PRIVATE);
            // Written before the overlay starts, so the offhook and idle handlers find the record
            // even if the overlay fails.
            callPrefs.edit().putString(mdn, json_data).commit();

        	SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            // global_overlay defaults to true, so only an explicit false or missing overlay
            // permission suppresses the window. The third argument is the CallerDetails category
            // as a string; UiAccess parses it into lookupStatus.
            if (ICSUtils.hasOverlayPermission(this) == true && prefs.getBoolean("global_overlay", true) == true)
                 new UiAccess().execute(new String[] {"branded_caller", json_data, String.valueOf(callerDetails.category)});
//  Create Incoming Call event
            ICS.addCallerEventWithDetails(mdn, "incoming_call", callerDetails, callID);

        }
        catch (JSONException je) {
            // Only JSON building errors are caught here; an error after the record was stored
            // leaves it for the idle phase.
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "exception in handleOverlayBrandedCaller()::: " + je.toString());
        }
    }

    /**
     * Same record and flow as handleOverlayBrandedCaller, except that is_branded_caller follows
     * isResolved() and the overlay type is name. UiAccess turns that into the full or the partial
     * name layout, depending on caller_id. This method catches any Exception.
     */
    private void handleOverlayCaller(String mdn, CallerDetails callerDetails) {
        try {
            // The same verified flag drives valid_phone_number and the formatting.
            String formatted_number =  ICSUtils.formatPhoneNumber(callerDetails.verified, mdn);
            String callID = UUID.randomUUID().toString();

            JSONObject obj = new JSONObject();
            obj.put("phone_number", mdn)
                    .put("time_received", System.currentTimeMillis())
                    .put("valid_phone_number", callerDetails.verified )
                    .put("city", callerDetails.cachedName)
                    .put("state", callerDetails.localName)
                    .put("line_type", callerDetails.label)
                    .put("carrier", callerDetails.companyName)
                    .put("method", "call")
                    .put("formatted_phone_number", formatted_number)
                    .put("is_spam", callerDetails.userSpam)
                    .put("name", callerDetails.lookupId)
                    .put("call_log_entry", false)
                    .put("is_branded_caller", callerDetails.isResolved())
                    .put("branded_caller_name", callerDetails.website)
                    .put("branded_caller_type", callerDetails.zipCode)
                    .put("branded_caller_tagline", callerDetails.address)
                    .put("branded_caller_email", callerDetails.secondaryName)
                    .put("branded_caller_url", callerDetails.pictureCategory)
                    .put("branded_caller_logo_url", callerDetails.email)
                    .put("branded_caller_logo_path", callerDetails.photoUrl)
                    .put("branded_caller_city", callerDetails.displayName)
                    .put("branded_caller_state", callerDetails.alternateName)
                    .put("branded_enterprise_name", callerDetails.state)
                    .put("branded_enterprise_id", callerDetails.city)
                    .put("branded_provider_id", callerDetails.country)
                    .put("call_event_id", callID)
                    .put("is_blocked", false)
                    .put("block_by_filter", false)
                    .put("block_by_spoof_filter", false)
                    .put("nidb_risk_level",callerDetails.photoRef)
                    .put("spam_label",callerDetails.phoneNumber);

                        // Like the branded handler, it clears spam_category in the stored recent
                        // because this record carries none.
                        RecentsManager.removeRecentField2(context, mdn, "spam_category");
            String json_data = obj.toString();

//  persist call data
            SharedPreferences callPrefs = getSharedPreferences("ics_calls_prefs", Context.MODE_PRIVATE);
            // Persisted under the number before the overlay is started.
            callPrefs.edit().putString(mdn, json_data).commit();

        	SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            // A name overlay with STATUS_DEFAULT shows a progress bar and registers
            // pendingOverlay, so the late workers can complete it.
            if (ICSUtils.hasOverlayPermission(this) == true && prefs.getBoolean("global_overlay", true) == true)
                 new UiAccess().execute(new String[] {"name", json_data, String.valueOf(callerDetails.category)});
//  Create Incoming Call event
            ICS.addCallerEventWithDetails(mdn, "incoming_call", callerDetails, callID);

        } catch(Exception e) {
            // Any failure is logged; the incoming_call event may then be missing for this call.
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "exception in handleOverlayCaller()::: " + e.toString());
        }
    }

    /**
     * Builds the record and robo overlay for a caller flagged as spam. spam_category holds the
     * label from NidbManager. When the details resolve to a branded caller, the branded name
     * (website) replaces lookupId. Unlike the other two overlay handlers, it leaves spam_category
     * in the stored recent.
     */
    private void handleOverlaySpam(String mdn, CallerDetails callerDetails) {
        try {
            // The category code becomes its display label, the form the robo layouts show.
            String spamLabel = NidbManager.getSpamCategoryLabel(this, callerDetails.spamCategory);
            String formatted_number =  ICSUtils.formatPhoneNumber(callerDetails.verified, mdn);

//  show assigned company name and not the spam label
            String name = callerDetails.lookupId;
            // Example: a resolved caller with website "X" stores name "X" even though lookupId
            // differs.
            if (callerDetails.isResolved()){
                name = callerDetails.website;
            }

            // Fresh event id, reused later through call_event_id.
            String callID = UUID.randomUUID().toString();

            JSONObject obj = new JSONObject();
            obj.put("phone_number", mdn)
                    .put("time_received", System.currentTimeMillis())
                    .put("valid_phone_number", callerDetails.verified)
                    .put("city", callerDetails.cachedName)
                    .put("state", callerDetails.localName)
                    .put("line_type", callerDetails.label)
                    .put("carrier", callerDetails.companyName)
                    .put("spam_category", spamLabel)
                    .put("nidb_risk_level", callerDetails.photoRef)
                    .put("method", "call")
                    .put("formatted_phone_number", formatted_number)
                    .put("is_spam", callerDetails.userSpam)
                    .put("spam_label", callerDetails.phoneNumber)
                    .put("name", name)
                    .put("call_log_entry", false)
                    .put("is_branded_caller", callerDetails.isResolved())
                    .put("branded_caller_name", callerDetails.website)
                    .put("branded_caller_type", callerDetails.zipCode)
                    .put("branded_caller_tagline", callerDetails.address)
                    .put("branded_caller_email", callerDetails.secondaryName)
                    .put("branded_caller_url", callerDetails.pictureCategory)
                    .put("branded_caller_logo_url", callerDetails.email)
                    .put("branded_caller_logo_path", callerDetails.photoUrl)
                    .put("branded_caller_city", callerDetails.displayName)
                    .put("branded_caller_state", callerDetails.alternateName)
                    .put("branded_enterprise_name", callerDetails.state)
                    .put("branded_enterprise_id", callerDetails.city)
                    .put("branded_provider_id", callerDetails.country)
                    .put("call_event_id", callID)
                    .put("is_blocked", false)
                    .put("block_by_filter", false)
                    .put("block_by_spoof_filter", false);

            // Serialized once and used both for storage and for the overlay.
            String json_data = obj.toString();

//  persist call data
            SharedPreferences callPrefs = getSharedPreferences("ics_calls_prefs", Context.MODE_PRIVATE);
            // Stored under the number, replacing any earlier record for it during this call.
            callPrefs.edit().putString(mdn, json_data).commit();

        	SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            // The robo overlay shows the spam layout, full or partial depending on caller_id.
            if (ICSUtils.hasOverlayPermission(this) == true && prefs.getBoolean("global_overlay", true) == true)
                 new UiAccess().execute(new String[] {"robo", json_data, String.valueOf(callerDetails.category)});
//  Create Incoming Call event
            ICS.addCallerEventWithDetails(mdn, "incoming_call", callerDetails, callID);

        }
        catch (Exception e) {
            // Errors are only logged; nothing is retried.
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "exception in handleOverlaySpam()::: " + e.toString());
        }
    }

    /**
     * Removes the configured country calling code from the front of the trimmed number, with or
     * without a leading plus. With a code of 1: " +15551234567" gives "5551234567", "15551234567"
     * gives "5551234567", and "5551234567" is returned trimmed but unchanged. A local number that
     * itself begins with the code's digits loses them as well, for example "1234" becomes "234".
     * Static, so checkForBlock2 can call it without a service instance.
     */
    private static String stripCountryCode(Context context, String number) {
        // Read on every call, so a configuration change applies to the next number.
        String countryCode = IcsConfig.getInstance(context).getString("ics_default_country_calling_code");
        String in_number = number.trim();

        // Number of leading characters to cut: the code length, plus one for a plus sign.
        int index = 0;
        if (in_number.startsWith("+" + countryCode))
            index = 1 + countryCode.length();
        else if (in_number.startsWith(countryCode))
            index = countryCode.length();
        else
            return in_number;

        in_number = in_number.substring(index);
        return in_number;
    }

    /**
     * Redraws an already inflated overlay as a spam warning from a lookup entry. The late-update
     * runnables call it on the UI thread while holding overlayLock. The title states spam, the
     * name line follows caller_id, the third line follows city_id, and the lower robo block shows
     * the user's own spam label or the category. It expects the inflated layout to contain both
     * the name and robo view ids.
     */
    protected void setupSpamOverlay(LookupEntry nidbInfo) {
        TextView line1              = (TextView) overlayView.findViewById(R.id.ics_name_t1);
        TextView line2              = (TextView) overlayView.findViewById(R.id.ics_name_t2);
        TextView line3              = (TextView) overlayView.findViewById(R.id.ics_name_t3);
        ImageView callerImageView   = (ImageView) overlayView.findViewById(R.id.ics_name_i1);

        View titleContainer         = (RelativeLayout) overlayView.findViewById(R.id.ics_name_title_container);
        View muteContainer          = (RelativeLayout) overlayView.findViewById(R.id.ics_name_content_container);

        TextView robo_line1             = (TextView) overlayView.findViewById(R.id.ics_robo_b1);
        TextView robo_line2             = (TextView) overlayView.findViewById(R.id.ics_robo_b2);
        TextView robo_line3             = (TextView) overlayView.findViewById(R.id.ics_robo_b3);
        ImageView riskLevelView         = (ImageView) overlayView.findViewById(R.id.ics_robo_i3);
        View roboContainer              = (RelativeLayout) overlayView.findViewById(R.id.ics_robo_content_container);

        // The title bar and close button take the robo border, so a name overlay that turns out to
        // be spam changes its look.
        titleContainer.setBackgroundResource(R.drawable.ics_robo_overlay_top_border);
        ImageButton close           = (ImageButton) overlayView.findViewById(R.id.ics_name_close);
        close.setBackgroundResource(R.drawable.ics_robo_overlay_top_border);

        // Formatted once and used both as the name-line fallback and on the robo block's second
        // line.
        String formatted_phone_number = ICSUtils.formatPhoneNumber(nidbInfo.isValid(), nidbInfo.getNumber());

        String lineType     = nidbInfo.getLineType();
        String carrier      = nidbInfo.getCarrier();

        // Shows the spam avatar in place of the default caller image.
        callerImageView.setImageResource(R.drawable.ics_overlay_avatar_spam);
        line1.setText(getString(R.string.ics_identified_spam));

// if caller id on, show name and lineage
        if (IcsConfig.getInstance(context).getBoolean("caller_id", false) == false)
            line2.setText(formatted_phone_number);
        else {
            // A parsed entry shows its display name; otherwise the caller name, or the formatted
            // number when there is no caller name.
            if (nidbInfo.isParsed() == true )
                line2.setText(nidbInfo.getDisplayName());
            else if (TextUtils.isEmpty(nidbInfo.getCallerName()) == true)
                line2.setText(formatted_phone_number);
            else
                line2.setText(nidbInfo.getCallerName());
        }

// if caller city ID on, show city state, else show line type and carrier
        if (IcsConfig.getInstance(context).getBoolean("city_id", false) == false) {
            if (TextUtils.isEmpty(lineType) == false || TextUtils.isEmpty(carrier) == false ) {
                line3.setText(ICSUtils.combineLabel(context, lineType, carrier));
                line3.setVisibility(View.VISIBLE);
            }
            else
                line3.setVisibility(View.GONE);
        }
        else {
            String city     = "";
            String state    = "";

            // Parsed entries carry their own city and state, so no extra lookup is needed.
            if (nidbInfo.isParsed() == true) {
                city    = nidbInfo.getCity();
                state   = nidbInfo.getState();
            }
            else {
                // Without parsed data the location is looked up again and stored in callLocation,
                // replacing the value CityIdWorker found.
                callLocation = ICSUtils.getLocation2(context, nidbInfo.getNumber());
                if (callLocation != null ) {
                    city    = callLocation.getNormalizedNumber();
                    state   = callLocation.getCountryCode();
                }
            }

            if (TextUtils.isEmpty(city) == false || TextUtils.isEmpty(state) == false ) {
                line3.setText(ICSUtils.joinWithComma(context, city, state));
                line3.setVisibility(View.VISIBLE);
            }
            else
                line3.setVisibility(View.GONE);
        }

        String user_spam = "";
        // A label the user assigned, from a block-list entry or a recent marked as spam, wins over
        // the lookup category.
        UserSpamEntry userSpam = userDesignatedSpam2(context, nidbInfo.getNumber());
        if (userSpam != null)
            user_spam = userSpam.getLabel();

        // In PARTIAL_FEATURE mode no lookup category is shown, only the user's label or the
        // generic spam caller text.
        if (ICS.currentMode == ICS.OperatingMode.PARTIAL_FEATURE) {
            if (TextUtils.isEmpty(user_spam) == true)
                robo_line1.setText(getString(R.string.ics_robo_spam_caller));
            else
                robo_line1.setText(user_spam);
        }
        else {
            // Full mode: the category label replaces the generic text only when the entry is a
            // spam risk.
            if (TextUtils.isEmpty(user_spam) == true) {
                String category_label = getString(R.string.ics_robo_spam_caller);
                if (nidbInfo.isSpamRisk() == true)
                    category_label = NidbManager.getSpamCategoryLabel(this, nidbInfo.getCategory());
                robo_line1.setText(category_label);
            }
            else
                robo_line1.setText(user_spam);
        }

        // The number always appears on the robo block's second line, whatever the name line shows.
        robo_line1.setVisibility(View.VISIBLE);
        robo_line2.setText(formatted_phone_number);
        robo_line2.setVisibility(View.VISIBLE);

        // Line type and carrier appear in the robo block only with caller_id on.
        if (IcsConfig.getInstance(context).getBoolean("caller_id", false) == true) {
            if (TextUtils.isEmpty(lineType) == false || TextUtils.isEmpty(carrier) == false ) {
                robo_line3.setText(ICSUtils.combineLabel(context, lineType, carrier));
                robo_line3.setVisibility(View.VISIBLE);
            }
            else
                robo_line3.setVisibility(View.GONE);
        }

// if caller id on, show risk level icon
        if (IcsConfig.getInstance(context).getBoolean("caller_id", false) == true ) {
            // The risk icon appears only for a spam-risk entry with caller_id on, and the bottom
            // padding is removed only in that case.
            if (nidbInfo.isSpamRisk() == true) {
                roboContainer.setPadding(roboContainer.getPaddingLeft(), roboContainer.getPaddingTop(), roboContainer.getPaddingRight(), 0);
                riskLevelView.setImageDrawable(NidbManager.getSpamRiskIcon(context, nidbInfo.getReputation()));
                riskLevelView.setVisibility(View.VISIBLE);
            }
        }

        // Swaps the name content block for the robo block; the title lines above stay in place.
        muteContainer.setVisibility(View.GONE);
        roboContainer.setVisibility(View.VISIBLE);
    }

    protected void setupBrandedOverlay(LookupEntry nidbInfo) {
        TextView line1              = (TextView) overlayView.findViewById(R.id.ics_name_t1);
        TextView line2              = (TextView) overlayView.findViewById(R.id.ics_name_t2);
        TextView line3              = (TextView) overlayView.findViewById(R.id.ics_name_t3);
        TextView line4              = (TextView) overlayView.findViewById(R.id.ics_name_b1);

        View titleContainer         = (RelativeLayout) overlayView.findViewById(R.id.ics_name_title_container);
        View muteContainer          = (RelativeLayout) overlayView.findViewById(R.id.ics_name_content_container);

        TextView brandedContainer          = (TextView) overlayView.findViewById(R.id.ics_branded_caller_b1);
        TextView brandedContainerLine2          = (TextView) overlayView.findViewById(R.id.ics_branded_caller_b2);
        ImageView bussinessImgView  = (ImageView) overlayView.findViewById(R.id.ics_name_i1);

        View bContentCont              = (RelativeLayout) overlayView.findViewById(R.id.ics_branded_caller_content_container);

        // The title bar and close button switch to the branded border.
        titleContainer.setBackgroundResource(R.drawable.ics_branded_caller_overlay_top_border);
        ImageButton close           = (ImageButton) overlayView.findViewById(R.id.ics_name_close);
        close.setBackgroundResource(R.drawable.ics_branded_caller_overlay_top_border);

        boolean city_state_visible = false;

        line1.setText(getString(R.string.ics_identified_business));
        line2.setText(nidbInfo.getDisplayName());
        nidbInfo.getOrganizationType();
        String city     = nidbInfo.getCity();
        String state    = nidbInfo.getState();
        nidbInfo.getTagLine();
        String lineType = nidbInfo.getLineType();
        String carrier  = nidbInfo.getCarrier();

        if (TextUtils.isEmpty(city) == false || TextUtils.isEmpty(state) == false ) {
            line3.setText(ICSUtils.joinWithComma(context, city, state));
            line3.setVisibility(View.VISIBLE);
        }
        else if (TextUtils.isEmpty(lineType) == false || TextUtils.isEmpty(carrier) == false) {
            line3.setText(ICSUtils.combineLabel(context, lineType, carrier));
            line3.setVisibility(View.VISIBLE);
            city_state_visible = true;
        }
        else
            line3.setVisibility(View.GONE);

        // Path to a logo file. A path containing the default logo file name falls back to the
        // default avatar like an empty one.
        String strUrl = nidbInfo.getBrandedImage(context);
        if (TextUtils.isEmpty(strUrl) == false && strUrl.contains(getString(R.string.ics_default_logo_file_name)) == false ) {
            // decodeFile returns null for an unreadable file, and that leaves the image view empty
            // instead of showing the default avatar.
            Bitmap bitrmap = BitmapFactory.decodeFile(strUrl);
            bussinessImgView.setImageBitmap(bitrmap);
        }
        else {
            // Shows the default-avatar frame and hides the logo frame, as
            // setupBrandedCallerOverlay also does.
            FrameLayout frameLayout = (FrameLayout) overlayView.findViewById(R.id.ics_branded_default_frame);
            frameLayout.setVisibility(View.VISIBLE);
            ImageView defaultIcon = (ImageView) overlayView.findViewById(R.id.ics_branded_default_i1);
            defaultIcon.setImageDrawable(context.getDrawable(R.drawable.ics_avatar_business_default ));
            FrameLayout frame = (FrameLayout) overlayView.findViewById(R.id.ics_branded_frame);
            frame.setVisibility(View.GONE);
        }

        // Copies whatever text ics_name_b1 currently holds into the first line of the branded
        // block.
        brandedContainer.setText(line4.getText());
        if ( (TextUtils.isEmpty(lineType) == false || TextUtils.isEmpty(carrier) == false) && city_state_visible == false) {
            brandedContainerLine2.setText(ICSUtils.combineLabel(context, lineType, carrier));
            brandedContainerLine2.setVisibility(View.VISIBLE);
        }
        else
            brandedContainerLine2.setVisibility(View.GONE);

        // Hides the name content block and shows the branded block in its place.
        muteContainer.setVisibility(View.GONE);
        bContentCont.setVisibility(View.VISIBLE);

    }

    /**
     * Reports line2Active, which onHandleWork loads from ics_prefs and updates per telephony
     * state, and logs when a block is skipped because of it.
     */
    private boolean isLine2Active2() {
        if (line2Active == true) {
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "isLine2Active()::: line 2 is active");
            return true;
        }
        return false;
    }

    /**
     * Schedules the permission auto-reset alarm at most once. When auto-revoke is enabled and the
     * stored count is 0, it schedules ICS.permissionAutoResetAction resetTimes[0] minutes from now
     * and stores 1, so later idle phases skip it. Example: a first reset time of 30 gives now + 30
     * × 60 × 1000 = now + 1,800,000 ms.
     */
    private void setAlarmPermissionAutoReset2() {
        if (ICSUtils.isAutoRevokeEnabled(this) == true ) {
            SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            // The count works as a once-only marker; this method only writes the value 1.
            int requestCount = prefs.getInt("alarm_permission_auto_reset_count", 0);
            if (requestCount == 0) {
                 // Minutes per step, read from configuration. Only the first element is used here.
                 int[] resetTimes = IcsConfig.getInstance(this).getIntArray("ics_permission_auto_reset_times");

                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "setAlarmPermissionAutoReset()::: set first permission auto-reset alarm time (ms) = " + (System.currentTimeMillis() + (resetTimes[requestCount] * 60 * 1000L)));

                // The multiplication uses 1000L, so the product is computed as a long.
                ICSUtils.scheduleAlarm(this, ICS.permissionAutoResetAction, System.currentTimeMillis() + (resetTimes[0] * 60 * 1000L));
                // Stored only after scheduling, so a failure in scheduleAlarm leaves the count at
                // 0 and the next idle phase tries again.
                prefs.edit().putInt("alarm_permission_auto_reset_count", 1).commit();
            }
        }
    }

 //  call endCall
    public BlockResult endCall2() {
        // Tries to end the ringing call and reports the outcome. On Q and later it returns
        // CANNOT_BLOCKED without trying. On P it calls TelecomManager.endCall and returns BLOCKED
        // only when that returns true. Below P, the reflection path ends in a thrown exception and
        // CANNOT_BLOCKED. So BLOCKED can come back only on P, and every caller has to handle
        // CANNOT_BLOCKED.
        int os = Build.VERSION.SDK_INT;

// ending a call is not attempted on Android Q and later
        if (os >= Build.VERSION_CODES.Q)
            return BlockResult.CANNOT_BLOCKED;

//  Android P
        if (os == Build.VERSION_CODES.P) {
           // A SecurityException, for example when the app lacks the permission endCall requires,
           // falls into the first catch. Every failure leads to CANNOT_BLOCKED.
           try {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "endCall()::: trying to block call according to policy or filter");

                TelecomManager tm = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                // A false result means the platform did not end the call, and execution falls
                // through to CANNOT_BLOCKED.
                boolean result = tm.endCall();
                if (result == true)
                    return BlockResult.BLOCKED;
            } catch (SecurityException e) {
                if (ICS.debugLogging == true)
                    Log.e("com.talmelix.icslib.PhoneEventService", "security exception in endCall()::: " + e.toString());
            } catch (Throwable t) {
                if (ICS.debugLogging == true)
                    Log.e("com.talmelix.icslib.PhoneEventService", "exception in endCall()::: " + t.toString());
            }
            // Reached on a false result or any exception.
            return BlockResult.CANNOT_BLOCKED;
        }

// Android versions earlier than P - use older method
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Get the getITelephony() method
        Class classTelephony;
        // Looks up getITelephony on the runtime TelephonyManager class by name and makes it
        // accessible; any reflection failure lands in the catch below.
        Method methodGetITelephony;

        try {
            classTelephony = Class
                    .forName(telephonyManager.getClass().getName());
            methodGetITelephony = classTelephony
                    .getDeclaredMethod("getITelephony");

            // It is private
            methodGetITelephony.setAccessible(true);

            // Get the telephony interface
            TelephonyInterface.asInterface(methodGetITelephony.invoke(telephonyManager));

            // the call cannot be ended through the interface
            throw new NullPointerException();

        } catch (Throwable t) {
            if (ICS.debugLogging == true)
                Log.e("com.talmelix.icslib.PhoneEventService", "exception in endCall()::: " + t.toString());
            // Every exception from this block, including the unconditional throw, ends here.
            return BlockResult.CANNOT_BLOCKED;
        }
    }

    /**
     * Tries to end calls from numbers on the user's block list before any lookup runs. It does
     * nothing unless nuisance blocking or personal block lists are enabled, call screening is off
     * and no second line is active. For a listed number it stores the record from
     * buildUserBlockRecent2 under the number in ics_calls_prefs, for both BLOCKED and
     * CANNOT_BLOCKED. handleOverlayCannotBlock2 displays that record.
     */
    private BlockResult blockCallCheck2(String working_mdn) {
        // UNBLOCKED covers both disabled features and numbers that are not on the list.
        BlockResult result = BlockResult.UNBLOCKED;


//  if global block or personal block is not enabled dont bother checking for a call block
        if (IcsConfig.getInstance(this).getBoolean("block_nuisance", false) == false &&
                IcsConfig.getInstance(this).getBoolean("personal_block_lists", false) == false)
            return result;

        // With call screening enabled, blocking is left to the screening service.
        if (ICSCallScreeningService.isScreeningEnabled(context) == true)
            return result;

//  dont block call if line 2 is active
        if (isLine2Active2() == false )  {

//  finally attempt to block call
            if (BlockManager.hasBlock(this, working_mdn) == true) {

                // Only reached when hasBlock is true, so the record below always describes a
                // listed number.
                result = endCall2();
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "blockCallCheck()::: " + (result == BlockResult.BLOCKED ? "number blocked " : "number cannot be blocked"));

                // The result decides could_not_block in the record.
                String json_data = buildUserBlockRecent2(this, working_mdn, result);
                SharedPreferences callPrefs = getSharedPreferences("ics_calls_prefs", Context.MODE_PRIVATE);
                // Keyed by the stripped number, the same key handleOverlayCannotBlock2 reads
                // immediately afterwards.
                callPrefs.edit().putString(working_mdn, json_data).commit();
            }
        }
        return result;
    }

    /**
     * Builds the JSON record for a personal-list block. When a recent already exists, its display
     * fields (formatted number, name, spam data, location, labels) are copied. Otherwise the
     * record is assembled from the block entry, a CityIdCache location, number validity and a
     * formatted number, plus method=call. A JSONException keeps whatever was already put, and that
     * partial object is still returned as a string.
     */
    private String buildUserBlockRecent2(Context context, String mdn, BlockResult results) {
        JSONObject rec = new JSONObject();
        long tstamp = System.currentTimeMillis();

        // Read before the try block, so a failing contact lookup is not caught by this method.
        String contactName = ContactsUtil.getContactName(context, mdn);

        try {

            // getString on a block entry without label throws, and that leaves the record with
            // only the fields put before that point.
            JSONObject blockInfo = BlockManager.getBlock2(context, mdn);
            JSONObject recent = RecentsManager.getRecent2(context, mdn);

            String name = "";

            // This uses has, unlike the isNull tests elsewhere, so a phone_number stored as JSON
            // null still counts as an existing recent.
            if (recent.has("phone_number") == true ) {
                rec.put("phone_number", mdn).put("is_blocked", true)
                        .put("block_by_filter", false).put("block_by_spoof_filter", false)
                        .put("block_label", blockInfo.getString("label"))
                        .put("time_received", tstamp)
                        .put("call_log_entry", false);

                if (TextUtils.isEmpty(contactName))
                    rec.put("block_name", contactName);
                else  {
                    name = "";
                    if (blockInfo.isNull("name") == false )
                        name = blockInfo.getString("name");

                    rec.put("block_name", name);
                }
                if (results == BlockResult.CANNOT_BLOCKED)
                    rec.put("could_not_block", true);
                else
                    rec.put("could_not_block", false);

                if (recent.isNull("formatted_phone_number") == false )
                    rec.put("formatted_phone_number", recent.getString("formatted_phone_number"));
                if (recent.isNull("valid_phone_number") == false )
                    rec.put("valid_phone_number", recent.getBoolean("valid_phone_number"));
                if (recent.isNull("name") == false )
                    rec.put("name", recent.getString("name"));
                if (recent.isNull("spam_category") == false )
                    rec.put("spam_category", recent.getString("spam_category"));
                if (recent.isNull("nidb_risk_level") == false )
                    rec.put("nidb_risk_level", recent.getString("nidb_risk_level"));
                if (recent.isNull("city") == false )
                    rec.put("city", recent.getString("city"));
                if (recent.isNull("state") == false )
                    rec.put("state", recent.getString("state"));
                if (recent.isNull("spam_label") == false )
                    rec.put("spam_label", recent.getString("spam_label"));
                if (recent.isNull("line_type") == false )
                    rec.put("line_type", recent.getString("line_type"));
            }
            else {

                // Block label for a number with no recent.
                String block_label = blockInfo.getString("label");
                if (TextUtils.isEmpty(contactName) == false) {
                    name = "";
                    if (blockInfo.isNull("name") == false )
                        name = blockInfo.getString("name");
                }
                else
                    name = contactName;

                String city  = "";
                String state = "";

                // Location failures are caught separately, so a failed lookup still produces a
                // record with empty city and state.
                try {
                    // The index depends only on a leading plus sign.
                    int index = mdn.startsWith("+") ? 2 : -1;
                    PhoneNumberKey loc = CityIdCache.getInstance().getLocation(mdn, index);

                    if (loc != null) {
                        city = loc.getNormalizedNumber();
                        state = loc.getCountryCode();
                    }
                } catch (Exception e) {
                    if (ICS.debugLogging == true)
                        Log.d("com.talmelix.icslib.PhoneEventService", "exception in buildUserBlockRecent()::: " + e.toString());
                }
                // Validity decides the stored flag and the formatting.
                boolean isValid = ICSUtils.isValidNumber2(mdn);

                rec.put("phone_number", mdn).put("is_blocked", true)
                        .put("block_by_filter", false).put("block_by_spoof_filter", false)
                        .put("block_name", name)
                        .put("block_label", block_label)
                        .put("time_received", tstamp)
                        .put("valid_phone_number", isValid)
                        .put("city", city)
                        .put("state", state)
                        .put("method", "call")
                        .put("formatted_phone_number", ICSUtils.formatPhoneNumber(isValid, mdn))
                        .put("call_log_entry", false);

                if (results == BlockResult.CANNOT_BLOCKED)
                    rec.put("could_not_block", true);
                else
                    rec.put("could_not_block", false);
            }
        } catch (JSONException e) {
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "exception in buildUserBlockRecent()::: " + e.toString());
        }

        // Returns "{}" when nothing was put, for example when the block entry lookup threw at
        // once.
        return rec.toString();
    }

    /**
     * Shows the cannot-block overlay from the record stored in ics_calls_prefs for the number. It
     * therefore has to run after the block check that wrote the record. Nothing is shown when
     * there is no record, when overlays are off or when permission is missing. STATUS_FOUND is
     * passed as the status; the cannot-block layout does not read it and registers no
     * PendingOverlay.
     */
    private void handleOverlayCannotBlock2(String mdn) {
        try {
//  show overlay only if overlays are on
        	SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            // Both the permission and the global_overlay setting are needed; global_overlay
            // defaults to true.
            if (ICSUtils.hasOverlayPermission(this) == false || prefs.getBoolean("global_overlay", true) == false )
                return;

            SharedPreferences callPrefs = getSharedPreferences("ics_calls_prefs", Context.MODE_PRIVATE);
            // Reads the record the most recent block check stored for this number during the call.
            String json_data = callPrefs.getString(mdn, "");
            // An empty record means no block check stored anything, so no overlay is started.
            if (TextUtils.isEmpty(json_data) == false)
                new UiAccess().execute(new String[] {"cannot_block", json_data, String.valueOf(LookupEntry.STATUS_FOUND)});
        }
        catch (Exception e) {
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "exception in handleOverlayCannotBlock()::: " + e.toString());
        }
    }

    /**
     * Finds a spam label the user set for the number. A BlockedNumberCache entry is checked first
     * and supplies its label; after that a recent marked is_spam with a nonzero spam_set_time
     * supplies its spam_label. Returns null when neither applies or a required JSON field is
     * missing. Example: a recent with is_spam true but spam_set_time 0 does not count as
     * user-designated.
     */
    private UserSpamEntry userDesignatedSpam2(Context context, String mdn) {
        try {
            // getString on a cache entry without phone_number or label throws, which leads to the
            // null return below.
            JSONObject blocked = BlockedNumberCache.findEntry(context, mdn);
            if (blocked != null)
                return new UserSpamEntry(blocked.getString("phone_number"), blocked.getString("label"));

            // Checked only when the block cache has no entry for the number.
            JSONObject recent = RecentsManager.getRecent2(context, mdn);
            if (recent != null) {
                // optLong and optBoolean give 0 and false for missing keys, so older recents
                // without these fields are treated as not designated.
                long spam_set_time = recent.optLong("spam_set_time", 0);
                boolean is_spam =  recent.optBoolean("is_spam", false);
                // Both conditions are needed: an is_spam flag without a set time does not count.
                if ( is_spam == true && spam_set_time != 0)
                    return new UserSpamEntry(recent.getString("phone_number"), recent.optString("spam_label", ""));
            }
        }
        catch (JSONException e) {
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "exception in userDesignatedSpam()::: " + e.toString());
        }
        // Also the result after any JSON error above.
        return null;
    }

    /**
     * Turns the lookup results into what the user sees, after the latch wait. It builds one
     * CallerDetails from callLocation, spamCallerInfo and brandedCallerInfo, and only updates
     * recents when the call has already ended. Spam callers go through the filter block and then
     * the neighbor spoof block, and get the spam overlay unless an attempt failed. Other callers
     * get the branded or name overlay unless a spoof match needs a block attempt. A failed attempt
     * falls through to the cannot-block overlay.
     */
    private void processIncomingNumber(String working_mdn) {
//  do not process if an update or authorization is required
        if (ICS.updateRequired == true || ICS.authorizationRequired == true)
            return;

        // All three inputs may be null, depending on which workers ran and what they found in
        // time.
        CallerDetails details = new CallerDetails(this, working_mdn, callLocation, spamCallerInfo, brandedCallerInfo );
        SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);

        // idle_state present means the idle phase already ran, so no overlay or block is tried.
        if (prefs.contains("idle_state") == true) {
            RecentsManager.updateRecent2(this, working_mdn , details);
            return;
        }

        // userSpam decides the branch; both block checks below also depend on their own settings.
        if (details.userSpam == true ) {

//  check for filter block
          BlockResult results = blockByFilterCheck2(working_mdn, details);
            // A successful filter block ends processing, and no overlay appears.
            if (results == BlockResult.BLOCKED)
                return;


//   check for neighbor spoof block
            BlockResult spoofResults = blockByNeighborSpoofCheck(working_mdn, details);
            // Also consulted for a spam caller, because the spoof check accepts spam or a spoof
            // match.
            if (spoofResults == BlockResult.BLOCKED )
                return;

            // Removes an earlier overlay, such as one left from the second line's ringing event,
            // before a new one is inflated.
            removeExistingOverlay();
// allow overlay call name on the screen
            if (results != BlockResult.CANNOT_BLOCKED && spoofResults != BlockResult.CANNOT_BLOCKED) {
                // Example: filter UNBLOCKED and spoof UNBLOCKED give the spam overlay. A filter
                // result of CANNOT_BLOCKED instead falls through to the cannot-block overlay built
                // from the filter's record.
                handleOverlaySpam(working_mdn, details);
                return;
            }
        }
        else {
            // With no spoof match, or with the number explicitly allowed, the caller is shown at
            // once. The branded layout also needs the branded_caller setting.
            if (neighborSpoofCached == false || BlockedNumberCache.isAllowed(context, working_mdn) == true) {
                removeExistingOverlay();
                // A resolved caller without the branded_caller setting gets the name overlay,
                // which still marks is_branded_caller from isResolved().
                if (IcsConfig.getInstance(this).getBoolean("branded_caller") && details.isResolved())
                    handleOverlayBrandedCaller(working_mdn, details);
                else
                    handleOverlayCaller(working_mdn, details);
                return;
            }

            // Reached only for a non-spam caller with a spoof match that is not on the allowed
            // list.
            BlockResult results = blockByNeighborSpoofCheck(working_mdn, details);
            if (results == BlockResult.BLOCKED)
                return;
            // A spoof match that ended in UNBLOCKED, for example because a setting, contact or
            // screening gate stopped the check, returns here with no overlay. Only CANNOT_BLOCKED
            // reaches the cannot-block overlay below.
            if (results != BlockResult.CANNOT_BLOCKED)
                return;
        }
//  cannot block
        handleOverlayCannotBlock2(working_mdn);
    }

    /**
     * Removes the current overlay window, if there is one, and resets overlayDismissed for the
     * next overlay. It does nothing while windowManager is still null, that is before the first
     * overlay has been shown.
     */
    private void removeExistingOverlay() {
        if (ICS.debugLogging == true)
            Log.d("com.talmelix.icslib.PhoneEventService", "checkForExistingOverlay()");

        // windowManager stays null until the first overlay is shown, so there is nothing to remove
        // before that.
        if (windowManager != null) {
            if (overlayView != null)
                windowManager.removeView(overlayView);
            // Cleared even when there was no view, so later code sees a consistent null.
            overlayView = null;
            overlayDismissed = false;
        }
    }

    /**
     * Wipes every per-call record and every cached lookup stored in ics_prefs. Keys are matched by
     * substring, so any ics_prefs key containing caller_info or spam_info is removed, not only the
     * per-number ones. Keys are collected first and then removed through one editor, so the map
     * returned by getAll is never modified.
     */
    private void clearCallerCache() {
//  remove all chached callerInfo from calls
        SharedPreferences callPrefs = getSharedPreferences("ics_calls_prefs", Context.MODE_PRIVATE);
        // Removes all numbers' records at once, including those of a waiting call.
        callPrefs.edit().clear().commit();

//  remove any leftover call from hashmaps
        ArrayList<String> keys = new ArrayList<>();
        // The flags call_answered, call_blocked and idle_state live in the same file but do not
        // match the substrings, so they survive.
        SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        Map<String, ?> initial_values = prefs.getAll();

        // A key containing both substrings is added twice; removing it twice has no further
        // effect.
        for(Map.Entry<String, ?> entry : initial_values.entrySet()){
            String key = entry.getKey();
            if (key.contains("caller_info") == true)
                keys.add(key);
            if (key.contains("spam_info") == true)
                keys.add(key);
        }

        // One commit for all removals.
        SharedPreferences.Editor editor = prefs.edit();
       for (String key: keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * Reloads authorization_required and upgrade_required from ics_prefs into ICS. When either is
     * set, it clears the per-call caches and notifies ICS.callback, with an update taking
     * precedence over authorization; the handled flag is removed from prefs before the callback
     * fires. Returns true whenever either flag was set, even with no callback, and callers then
     * abandon the rest of the idle phase. Example: with both set, the update is handled now and
     * authorization_required stays stored for the next call.
     */
    private boolean handleServerAction(Context context) {
        boolean handled = false;
        SharedPreferences prefs = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        // Overwrites the ICS fields on every call, so processIncomingNumber sees the latest stored
        // values.
        ICS.authorizationRequired = prefs.getBoolean("authorization_required", false);
        ICS.updateRequired = prefs.getBoolean("upgrade_required", false);

        // Both flags trigger the same cache clearing.
        if (ICS.updateRequired == true || ICS.authorizationRequired == true) {
            clearCallerCache();

            if (ICS.callback != null) {
                // The update branch wins when both flags are set.
                if (ICS.updateRequired == true) {
                    if (ICS.debugLogging == true)
                        Log.d("com.talmelix.icslib.PhoneEventService", "update required::: calling apk");

                    // Removed only from prefs; ICS.updateRequired stays true in memory until the
                    // next reload.
                    prefs.edit().remove("upgrade_required").commit();
                    ICS.callback.updateRequired();
                }
                else if (ICS.authorizationRequired == true) {
                    if (ICS.debugLogging == true)
                        Log.d("com.talmelix.icslib.PhoneEventService", "authorization required::: calling apk");

                    prefs.edit().remove("authorization_required").commit();
                    ICS.callback.authorizationRequired();
                }
            }
            else if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "server action required but callback object not set");

            // Set even when no callback exists, so the caller still stops.
            handled = true;
        }
        return handled;
    }

    /**
     * Decides from the stored recent whether to notify. A blocked call uses
     * global_block_notifications; otherwise a spam call uses global_spam_notifications; otherwise
     * global_name_notifications is used. All three default to true. A per-number do-not-notify
     * mark overrides an enabled setting. Example: a recent with both is_blocked and is_spam only
     * consults the block setting.
     */
    private boolean shouldShowNotification(SharedPreferences prefs, String mdn) {
        // The recent has to exist before this runs; callers update recents first.
        JSONObject recent = RecentsManager.getRecent2(this, mdn);
        boolean show = false;
        // opt methods give false for missing flags, so a recent without flags counts as a name
        // call.
        boolean isBlocked = recent.optBoolean("is_blocked", false);
        boolean isSpam = recent.optBoolean("is_spam", false);

//  check notification settings for the kind of call
        boolean notify = true;
        // The first matching category decides the result; the other settings are not consulted.
        if (isBlocked == true) {
            if (prefs.getBoolean("global_block_notifications", true) == false)
                notify = false;
        }
        else if (isSpam == true) {
            if (prefs.getBoolean("global_spam_notifications", true) == false)
                notify = false;
        }
        else {
            if (prefs.getBoolean("global_name_notifications", true) == false)
                notify = false;
        }

        // The do-not-notify check runs only when the setting allows notifying; it can only turn a
        // notification off.
        if (notify == true && RecentsManager.isDoNotNotify(this, mdn) == true) {
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "showNotification()::: do not notify was set for this mdn");
        }
        else
            show = notify;

        return show;
    }

    /**
     * Looks up the caller name for one number. The two-argument form is used synchronously after a
     * call through lookupCallerInfo. The four-argument form runs as a thread during ringing: it
     * writes brandedCallerInfo and the caller_info pref, patches a pending overlay, and counts
     * down the shared latch.
     */
    public class CallerIdWorker implements Runnable
    {
        private String mdn;
        private Context context;
        private CountDownLatch latch;
        /**
         * Holds the connectivity flag; when false the threaded lookup is skipped entirely.
         */
        private boolean delayLookup;

        /**
         * No latch is set, and delayLookup keeps its default of false.
         */
        public CallerIdWorker(Context p_context, String p_mdn) {
            this.context    = p_context;
            this.mdn        = p_mdn;
            this.latch      = null;
        }


        /**
         * The connectivity flag becomes delayLookup, so an offline worker only counts down the
         * latch.
         */
        public CallerIdWorker(Context p_context, String p_mdn, boolean p_connected, CountDownLatch p_latch) {
            this.context    = p_context;
            this.mdn        = p_mdn;
            this.latch      = p_latch;
            delayLookup     = p_connected;
        }


        /**
         * Writes the outer service's brandedCallerInfo directly. The pending branded merge is left
         * to the caller.
         */
        public void lookupCallerInfo() {
            brandedCallerInfo = CallerIdService.getCallerId2(context, mdn);
        }

        /**
         * Body of the threaded lookup. Its steps, in order: clear the stale pref, look up, merge
         * branded data, patch any pending overlay, store the result for the offhook and idle
         * phases.
         */
        private void lookupCallerId() throws InterruptedException {
            SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            // Removes a result from an earlier call, so the idle handler cannot pick up stale data
            // if this lookup fails.
            prefs.edit().remove("caller_info" + mdn).commit();

            // Phone and network type are read only for the debug log.
            int phone_type      = ICSUtils.getPhoneType2(context);
            String network_type = ICSUtils.getNetworkGeneration(context);

            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "CallerIdWorker.incomingCall()::: phone type=" + phone_type + " network type=" + network_type);

            // The configured delay is applied only when debug logging is on.
            if (delayLookup == true ) {
                if (ICS.debugLogging == true) {
                    int delay = IcsConfig.getInstance(context).getInt("ics_delay_caller_id_seconds", 0);
                    Log.d("com.talmelix.icslib.PhoneEventService", "CallerIdWorker.incomingCall()::: sleeping for " + delay + " seconds");
                    Thread.sleep(delay * 1000);
                }
                // Written from this worker thread; processIncomingNumber reads it after the latch
                // wait.
                brandedCallerInfo = CallerIdService.getCallerId2(context, mdn);

                // The merge happens only when this lookup returned something. Otherwise
                // pendingBrandedCaller is kept for the idle handler or doBlockNotify2.
                if (pendingBrandedCaller != null && brandedCallerInfo != null) {
                    brandedCallerInfo =  CallerLookupEntry.merge(pendingBrandedCaller, brandedCallerInfo);
                    pendingBrandedCaller = null;
                }
//  check if overlay is showing
                if (pendingOverlay != null && brandedCallerInfo != null) {
                    // This worker has not counted down yet, so an overlay can only exist here if
                    // the latch wait already timed out and processIncomingNumber showed it with
                    // STATUS_DEFAULT. In the normal case nothing is posted, and
                    // processIncomingNumber uses brandedCallerInfo directly.
                    synchronized (overlayLock) {
                        if (overlayView != null) {
                            // Runs on the UI thread through the PendingOverlay handler. It
                            // rechecks both references under the lock, because the overlay may
                            // have been closed or the call ended between posting and running.
                            overlayUpdater = new Runnable() {
                                @Override
                                public void run() {
                                  synchronized (overlayLock) {
                                    // Either reference may have been cleared by the close
                                    // listener, a fling, a new ringing event or the idle phase.
                                    if (overlayView == null || pendingOverlay == null)
                                        return;
                                    TextView line1              = (TextView)  overlayView.findViewById(R.id.ics_name_t1);
                                    TextView line2              = (TextView)  overlayView.findViewById(R.id.ics_name_t2);
                                    TextView line3              = (TextView)  overlayView.findViewById(R.id.ics_name_t3);
                                    TextView line4              = (TextView)  overlayView.findViewById(R.id.ics_name_b1);
                                    TextView line5              = (TextView)  overlayView.findViewById(R.id.ics_name_b2);
                                    ImageView callerImageView   = (ImageView) overlayView.findViewById(R.id.ics_name_i1);
                                    ImageView robo_bar_icon     = (ImageView) overlayView.findViewById(R.id.ics_robo_i1);
                                    TextView roboTextView2      = (TextView) overlayView.findViewById(R.id.ics_robo_t2);
                                    TextView roboTextView3      = (TextView) overlayView.findViewById(R.id.ics_robo_t3);

                                    // The number is formatted from the lookup entry, not from the
                                    // overlay record.
                                    String number =  ICSUtils.formatPhoneNumber(brandedCallerInfo.isValid(), brandedCallerInfo.getNumber());
                                    String city     = "";
                                    String state    = "";

                                    callLocation = ICSUtils.getLocation2(context, brandedCallerInfo.getNumber());
                                    if (callLocation != null ) {
                                        city    = callLocation.getNormalizedNumber();
                                        state   = callLocation.getCountryCode();
                                    }

                                    // Name overlay: the progress bar is hidden and the avatar,
                                    // shrunk to 40dp while identifying, goes back to its natural
                                    // size before the content is chosen.
                                    if (pendingOverlay.overlayType.equals("name") == true) {
                                        ProgressBar bar = (ProgressBar) overlayView.findViewById(R.id.ics_identifying_bar);
                                        bar.setVisibility(View.GONE);
                                        callerImageView.getLayoutParams().height    = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                        callerImageView.getLayoutParams().width     = RelativeLayout.LayoutParams.WRAP_CONTENT;

                                        // A lookup without STATUS_FOUND shows the number view.
                                        if (brandedCallerInfo.getStatus() == LookupEntry.STATUS_FOUND ) {

                                            // Identified content is shown when the number is
                                            // allowed or is no spam risk, and is not in the
                                            // blocked cache; otherwise the overlay becomes a spam
                                            // warning. Example: an allowed number with a spam risk
                                            // still gets name content, while a number in
                                            // BlockedNumberCache gets the spam layout.
                                            if ( (BlockedNumberCache.isAllowed(outerService().context, mdn) ==  true || brandedCallerInfo.isSpamRisk() == false) &&
                                                    BlockedNumberCache.contains(outerService().context, mdn) == false ) {

                                                // A parsed entry gets the branded business layout;
                                                // otherwise the caller name or the number is shown.
                                                if (brandedCallerInfo.isParsed() == true) {
                                                    setupBrandedOverlay(brandedCallerInfo);
                                                } else {
                                                    // No caller name falls back to the formatted number.
                                                    if (TextUtils.isEmpty(brandedCallerInfo.getCallerName()) == true)
                                                        showNumberOverlayOf(number, city, state);
                                                    else {
                                                        line1.setText(getString(R.string.ics_identified_number));
                                                        line2.setText(brandedCallerInfo.getCallerName());

                                                        if (TextUtils.isEmpty(city) == false || TextUtils.isEmpty(state) == false) {
                                                            // The city and state captured in PendingOverlay when
                                                            // the overlay first appeared are displayed; the
                                                            // fresh values only decide visibility.
                                                            line3.setText(ICSUtils.joinWithComma(context, pendingOverlay.city, pendingOverlay.state));
                                                        } else
                                                            line3.setVisibility(View.GONE);

                                                        line4.setText(number);

                                                        String lineType = brandedCallerInfo.getLineType();
                                                        String carrier = brandedCallerInfo.getCarrier();
                                                        if (TextUtils.isEmpty(lineType) == false || TextUtils.isEmpty(carrier) == false) {
                                                            line5.setVisibility(View.VISIBLE);
                                                            line5.setText(ICSUtils.combineLabel(PhoneEventService.this.context, lineType, carrier));
                                                        }
                                                        else
                                                            line5.setVisibility(View.GONE);

                                                        // Brings back the lower content block that was
                                                        // hidden while identifying.
                                                        overlayView.findViewById(R.id.ics_name_content_container).setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                            else
                                                setupSpamOverlay(brandedCallerInfo);
                                        }
                                        else
                                            showNumberOverlayOf(number, city, state);
                                    }
                                    else if (pendingOverlay.overlayType.equals("robo") == true) {
                                        // Robo overlay: same progress-bar and icon reset as the
                                        // name branch.
                                        ProgressBar bar = (ProgressBar) overlayView.findViewById(R.id.ics_identifying_bar);
                                        bar.setVisibility(View.GONE);
                                        robo_bar_icon.getLayoutParams().height    = RelativeLayout.LayoutParams.WRAP_CONTENT;
                                        robo_bar_icon.getLayoutParams().width     = RelativeLayout.LayoutParams.WRAP_CONTENT;

                                        // Parsed entries show their own display name and location;
                                        // others show the caller name or number with the freshly
                                        // looked-up location.
                                        if (brandedCallerInfo.isParsed() == true) {
                                            roboTextView2.setText(brandedCallerInfo.getDisplayName());
                                            if (TextUtils.isEmpty(brandedCallerInfo.getCity()) == false || TextUtils.isEmpty(brandedCallerInfo.getState()) == false ) {
                                                roboTextView3.setText(ICSUtils.joinWithComma(CallerIdWorker.this.context, brandedCallerInfo.getCity(), brandedCallerInfo.getState()));
                                            }
                                            else
                                                roboTextView3.setVisibility(View.GONE);
                                        } else {
                                            // No caller name falls back to the formatted number.
                                            if (TextUtils.isEmpty(brandedCallerInfo.getCallerName()) == true) {
                                                roboTextView2.setText(number);
                                            } else {
                                                roboTextView2.setText(brandedCallerInfo.getCallerName());
                                            }

                                            if (TextUtils.isEmpty(city) == false || TextUtils.isEmpty(state) == false) {
                                                roboTextView3.setText(ICSUtils.joinWithComma(CallerIdWorker.this.context, city, state));
                                            } else
                                                roboTextView3.setVisibility(View.GONE);
                                        }
                                    }
                                    else
                                        return;

                                    // Reapplies the stored parameters, so the window resizes to
                                    // the new content.
                                    windowManager.updateViewLayout(overlayView, overlayParams);
                                  }
                                }
                            };
                            // Queues the update on the handler's UI thread; the lock held here is
                            // released before it runs.
                            pendingOverlay.post(overlayUpdater);
                        }
                    }
                }

                // Stored after the overlay work, so the offhook and idle phases reuse this result
                // instead of repeating the lookup.
                if (brandedCallerInfo != null)
                    prefs.edit().putString("caller_info" + mdn, brandedCallerInfo.toJsonString()).commit();
            }
            else if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "CallerIdWorker.incomingCall()::: device is not connected to network, skipping call for name do when idle");
        }

        private void showNumberOverlayOf(String nameStr, String city, String state) {
            TextView line1          = (TextView)  overlayView.findViewById(R.id.ics_name_t1);
            TextView line2          = (TextView)  overlayView.findViewById(R.id.ics_name_t2);
            TextView line3          = (TextView)  overlayView.findViewById(R.id.ics_name_t3);
            TextView line4          = (TextView)  overlayView.findViewById(R.id.ics_name_b1);
            TextView line5          = (TextView)  overlayView.findViewById(R.id.ics_name_b2);

            line1.setText(getString(R.string.ics_identified_number));
            line2.setText(nameStr);
            if (TextUtils.isEmpty(city) == false || TextUtils.isEmpty(state) == false ) {
                // Uses the PendingOverlay values, not the parameters, for the text; the parameters
                // only decide visibility.
                line3.setText(ICSUtils.joinWithComma(context, pendingOverlay.city, pendingOverlay.state));
            }
            else
                line3.setVisibility(View.GONE);

            // Hides the lower block, so only the title lines remain.
            overlayView.findViewById(R.id.ics_name_content_container).setVisibility(View.GONE);
        }

         /**
          * The latch is counted down in finally, even when the lookup throws, so a failing worker
          * never holds handleRingingState2 for the full timeout.
          */
         @Override
        public void run() {
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "starting CallerIdWorker.run()");

            // Only InterruptedException is caught; other exceptions leave this thread after the
            // finally block.
            try {
//  perform lookup
                    lookupCallerId();
            }
            catch (InterruptedException e) {
                 if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "exception in CallerIdWorker.run()::: " + e.toString());
            }
            finally {
                // A null latch means the two-argument form, which is not meant to be run as a
                // thread.
                if (latch != null)
                    latch.countDown();
            }
        }

        final PhoneEventService outerService() {
                return PhoneEventService.this;
                }
    }

    /**
     * Checks one number for spam during ringing: live through NidbManager when connected, or in
     * the local spam database otherwise. It publishes the result to spamCallerInfo before counting
     * down the latch. afterCall is the synchronous form the idle handler uses.
     */
    public class SpamWorker implements Runnable
    {
        private String mdn;
        private Context context;
        private CountDownLatch latch;
        /**
         * Holds the connectivity flag; it selects the live check in run.
         */
        private boolean liveCheck;

        /**
         * No latch or liveCheck is set; the idle handler uses this form only with afterCall.
         */
        public SpamWorker(Context p_context, String p_mdn) {
            this.context    = p_context;
            this.mdn        = p_mdn;
        }

        /**
         * Threaded form used during ringing. The latch must be non-null, because returnSpamResult
         * counts it down unconditionally.
         */
        public SpamWorker(Context p_context, String p_mdn, boolean p_connected, CountDownLatch p_latch) {
            this.context    = p_context;
            this.mdn        = p_mdn;
            this.latch      = p_latch;
            liveCheck       = p_connected;
        }

        /**
         * Synchronous server lookup used by the idle handler. It keeps only an entry that is found
         * and is a spam risk, substitutes a scammer entry for an invalid number, and otherwise
         * leaves spamCallerInfo unchanged.
         */
        public void afterCall() {
            NidbManager nidb = new NidbManager();
            // The service API name comes from configuration on every call.
            NidbLookupEntry entry = nidb.lookupMdn2(context, mdn, IcsConfig.getInstance(context).getString("ics_identify_service_api"));
            // Both conditions are needed; a found entry without spam risk is discarded here.
            if (entry.isMdnFound() == true && entry.isSpamRisk() == true)
                spamCallerInfo = entry;
            else {
                // Invalid numbers get the same fixed scammer entry used by the other two fallbacks
                // in this class.
                if (ICSUtils.isValidNumber2(mdn) == false) {
                    if (ICS.debugLogging == true)
                        Log.d("com.talmelix.icslib.PhoneEventService", "SpamWorker.afterCall()::: mdn not found by server and is invalid");

                    FirebaseNidbEntry cache = new FirebaseNidbEntry("scammer", null, null, "-4");
                    NidbLookupEntry invalid = new NidbLookupEntry(mdn, cache);
                    spamCallerInfo = invalid;
                }
                else if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "SpamWorker.afterCall()::: mdn not found by server and is valid");
            }
        }

        /**
         * Publishes an entry whose status is STATUS_FOUND or STATUS_NO_RESULT. For live checks
         * only, it also stores the entry under spam_info so the offhook and idle phases reuse it.
         * Every check path calls this method exactly once, and the countDown in finally runs
         * whether or not the entry is kept.
         */
        private void returnSpamResult(String mdn, NidbLookupEntry entry) {
            try {
                // Any other status leaves spamCallerInfo as it was, usually null after the ringing
                // reset.
                if (entry.getStatus() == LookupEntry.STATUS_FOUND || entry.getStatus() == LookupEntry.STATUS_NO_RESULT)   {
                    spamCallerInfo = entry;
     // put spam info in preferences if live check
                    if (liveCheck == true) {
                        SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                        prefs.edit().putString("spam_info" + mdn, spamCallerInfo.toJsonString()).commit();
                    }
                    else if (ICS.debugLogging == true)
                        Log.d("com.talmelix.icslib.PhoneEventService", "SpamWorker.returnedSpamCallerDetails()::: checked cached spam but will make call after call");
                }
            }
            finally {
                // In finally, so the latch is released even if storing the pref throws.
                latch.countDown();
            }
        }

        /**
         * Debug helper that prints the cached fields c, cr, l and r as category, carrier, line
         * type and risk level.
         */
        private void logNidbEntry(String prefix, FirebaseNidbEntry cacheEntry) {
            StringBuilder str = new StringBuilder();
            if (cacheEntry != null) {
                str.append("carrier=");
                str.append(cacheEntry.getCr());
                str.append("  line_type=");
                str.append(cacheEntry.getL());
                str.append("  category=");
                str.append(cacheEntry.getC());
                str.append("  risk_level=");
                str.append(cacheEntry.getR());
            }
            else
                str.append("is null");

            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", prefix + " nidb entry = " + str.toString());
        }

        /**
         * Offline path. It queries the cached spam database for the number. A hit is parsed from
         * its c, cr, l and r fields into a NidbLookupEntry, an unparseable hit becomes an empty
         * entry, and a miss becomes the scammer entry for an invalid number or an empty entry for
         * a valid one. Each outcome ends with exactly one returnSpamResult call.
         */
        private void checkCachedSpamList() {

            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "SpamWorker.checkCachedSpamList()::: start query time = " +  ICSUtils.formatReadableTime(System.currentTimeMillis()));

            // ICS.spamDatabase must be set up before ringing work runs; a null reference throws
            // before the latch is counted down.
            SQLiteDatabase sqliteDb = ICS.spamDatabase.getReadableDatabase();
            // An empty result means the number is not in the cache.
            String tmp = ICS.spamDatabase.queryCachedNidb(context, sqliteDb, mdn);

            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "SpamWorker.checkCachedSpamList()::: end query time = " +  ICSUtils.formatReadableTime(System.currentTimeMillis()));

            // A hit returns straight after publishing, so the validity fallback below is skipped.
            if (TextUtils.isEmpty(tmp) == false) {
                try {
                    JSONObject json = new JSONObject(tmp);
                    // All four keys are required; one missing key throws and lands in the catch
                    // below.
                    FirebaseNidbEntry cacheEntry = new FirebaseNidbEntry(json.getString("c"), json.getString("cr"), json.getString("l"), json.getString("r"));

                    if (ICS.debugLogging == true)
                        logNidbEntry("SpamWorker.checkCachedSpamList()::: found mdn spam entry = ", cacheEntry);

                    // Built from the cached fields only; no server call is made on this path.
                    NidbLookupEntry found = new NidbLookupEntry(mdn, cacheEntry);
                    returnSpamResult(mdn , found);
                    return;
                }
                catch (JSONException je) {
                    // A malformed cache row still counts down the latch, via an empty entry.
                    NidbLookupEntry entry = new NidbLookupEntry();
                    returnSpamResult(mdn , entry);
                    return;
                }
            }

            // A miss on an invalid number is reported as spam with the fixed scammer entry.
            if (ICSUtils.isValidNumber2(mdn) == false) {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "SpamWorker.checkCachedSpamList()::: mdn not found in cache and is invalid");

                FirebaseNidbEntry cacheEntry = new FirebaseNidbEntry("scammer", null, null, "-4");
                NidbLookupEntry invalid = new NidbLookupEntry(mdn, cacheEntry);
                returnSpamResult(mdn , invalid);
            } else {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "SpamWorker.checkCachedSpamList()::: mdn not found in cache and is valid");

                // A valid number missing from the cache gets an empty entry, so
                // processIncomingNumber treats it as not spam.
                NidbLookupEntry noResult = new NidbLookupEntry();
                returnSpamResult(mdn , noResult);
            }
        }

        /**
         * Online path. It clears the old spam_info pref, calls the server, replaces a non-spam or
         * empty answer with the scammer entry when the number is invalid, and publishes the
         * result, which counts the latch down. Only after that does it patch a pending overlay, so
         * handleRingingState2 can continue while this thread prepares the update.
         */
        private void checkLiveSpamList() {
            SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            // Removed first, so a failed lookup cannot leave an earlier call's result for the idle
            // phase.
            prefs.edit().remove("spam_info" + mdn).commit();

            // The debug-only delay uses the same setting as CallerIdWorker.
            if (ICS.debugLogging == true) {
                int delay = IcsConfig.getInstance(context).getInt("ics_delay_caller_id_seconds", 0);
                Log.d("com.talmelix.icslib.PhoneEventService", "SpamWorker.checkLiveSpamList()::: sleeping for " + delay + " seconds");
                try {
                    Thread.sleep(delay * 1000);
                } catch (Exception e2) { }
            }

            NidbManager nidb = new NidbManager();
            // Synchronous network call on this worker thread.
            NidbLookupEntry nidbInfo = nidb.lookupMdn2(context, mdn, IcsConfig.getInstance(context).getString("ics_identify_service_api"));

            // Example: a valid number with no server result keeps the NO_RESULT entry and is shown
            // as not spam. The same answer for an invalid number is replaced by the scammer entry.
            if (nidbInfo.getStatus() == LookupEntry.STATUS_NO_RESULT || nidbInfo.isSpamRisk() == false) {
                if (ICSUtils.isValidNumber2(mdn) == false ) {
                    if (ICS.debugLogging == true)
                        Log.d("com.talmelix.icslib.PhoneEventService", "SpamWorker.checkLiveSpamList()::: mdn not found by server and is invalid");

                    FirebaseNidbEntry nidbEntry = new FirebaseNidbEntry("scammer", null, null, "-4");
                    nidbInfo = new NidbLookupEntry(mdn, nidbEntry);
                }
                else if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "SpamWorker.checkLiveSpamList()::: mdn not found by server and is valid");
            }
            // Counts the latch down before the overlay check below.
            returnSpamResult(mdn , nidbInfo);

//  check if overlay is showing
            if (pendingOverlay == null )
                return;

            // pendingOverlay was null-checked outside the lock, so the runnable checks it again
            // before using it.
            synchronized (overlayLock) {
                if (overlayView == null )
                    return;

                // Same pattern as CallerIdWorker's updater: posted to the UI thread and rechecked
                // under overlayLock when it runs.
                overlayUpdater = new Runnable() {
                    @Override
                    public void run() {
                      synchronized (overlayLock) {
                        // Either reference may have been cleared between posting and running.
                        if (overlayView == null || pendingOverlay == null)
                            return;
                        TextView     line1               = (TextView)  overlayView.findViewById(R.id.ics_name_t3);
                        TextView     roboTextView2       = (TextView) overlayView.findViewById(R.id.ics_robo_t2);
                        TextView     roboTextView3       = (TextView) overlayView.findViewById(R.id.ics_robo_t3);
                        TextView     robo_line1          = (TextView) overlayView.findViewById(R.id.ics_robo_b1);

                        ImageView    line2               = (ImageView) overlayView.findViewById(R.id.ics_name_i1);
                        ImageView    robo_bar_icon       = (ImageView) overlayView.findViewById(R.id.ics_robo_i1);

                        // spamCallerInfo was set by returnSpamResult just before this was posted,
                        // unless the status was neither FOUND nor NO_RESULT.
                        String number =  ICSUtils.formatPhoneNumber(spamCallerInfo.isValid(), spamCallerInfo.getNumber());
                        String city     = "";
                        String state    = "";

                        // Fresh location lookup, which also replaces callLocation.
                        callLocation = ICSUtils.getLocation2(context, spamCallerInfo.getNumber());
                        if (callLocation != null ) {
                            city    = callLocation.getNormalizedNumber();
                            state   = callLocation.getCountryCode();
                        }

                        // Name overlay: hide the progress bar, restore the avatar size, then
                        // decide between identified content and a spam warning.
                        if (pendingOverlay.overlayType.equals("name") == true) {
                             ProgressBar bar = (ProgressBar) overlayView.findViewById(R.id.ics_identifying_bar);
                            bar.setVisibility(View.GONE);
                            line2.getLayoutParams().height  = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            line2.getLayoutParams().width   = RelativeLayout.LayoutParams.WRAP_CONTENT;

                            // Same allow and risk rule as CallerIdWorker's updater: an allowed or
                            // non-risk number outside the blocked cache stays a name overlay.
                            if ( (BlockedNumberCache.isAllowed(outerService().context, mdn) ==  true || spamCallerInfo.isSpamRisk() == false) &&
                                    BlockedNumberCache.contains(outerService().context, mdn) == false ) {

                                // Parsed entries switch to the branded business layout.
                                if (spamCallerInfo.isParsed() == true) {
                                    setupBrandedOverlay(spamCallerInfo);
                                }

                                else {
                                    if (TextUtils.isEmpty(spamCallerInfo.getLineType()) && TextUtils.isEmpty(spamCallerInfo.getCarrier()))
                                        line1.setVisibility(View.GONE);
                                    else {
                                        line1.setText(ICSUtils.combineLabel(PhoneEventService.this.context, spamCallerInfo.getLineType(), spamCallerInfo.getCarrier()));
                                        line1.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            else {
                                setupSpamOverlay(spamCallerInfo);
                            }
                        }
                        else if (pendingOverlay.overlayType.equals("robo") == true ) {
                            // Robo overlay: same progress-bar and icon reset.
                            ProgressBar bar = (ProgressBar) overlayView.findViewById(R.id.ics_identifying_bar);
                            bar.setVisibility(View.GONE);
                            robo_bar_icon.getLayoutParams().height  = RelativeLayout.LayoutParams.WRAP_CONTENT;
                            robo_bar_icon.getLayoutParams().width   = RelativeLayout.LayoutParams.WRAP_CONTENT;

                            // Parsed entries show their display name and location on the robo
                            // lines.
                            if (spamCallerInfo.isParsed() == true) {

                                TextView roboText = (TextView) overlayView.findViewById(R.id.ics_robo_t2);
                                roboText.setText(spamCallerInfo.getDisplayName());

                                if (TextUtils.isEmpty(spamCallerInfo.getCity()) == true && TextUtils.isEmpty(spamCallerInfo.getState()) == true )
                                    roboTextView3.setVisibility(View.GONE);
                                else
                                    roboTextView3.setText(ICSUtils.joinWithComma(SpamWorker.this.context, spamCallerInfo.getCity(), spamCallerInfo.getState()));
                            }
                            else {
                                // Without caller_id: the number, line type and carrier, and the
                                // user's label or the generic spam caller text. With caller_id:
                                // caller name or number, location, and the category label when the
                                // entry is a spam risk.
                                if (IcsConfig.getInstance(PhoneEventService.this.context).getBoolean("caller_id", false) == false) {
                                    roboTextView2.setText(number);

                                    if (TextUtils.isEmpty(spamCallerInfo.getLineType()) && TextUtils.isEmpty(spamCallerInfo.getCarrier()))
                                        roboTextView3.setVisibility(View.GONE);
                                    else {
                                        roboTextView3.setVisibility(View.VISIBLE);
                                        roboTextView3.setText(ICSUtils.combineLabel(PhoneEventService.this.context, spamCallerInfo.getLineType(), spamCallerInfo.getCarrier()));
                                    }
                                    String user_spam = "";
                                    UserSpamEntry userSpam = userDesignatedSpam2(PhoneEventService.this.context, spamCallerInfo.getNumber());
                                    if (userSpam != null )
                                        user_spam = userSpam.getLabel();

                                    if (TextUtils.isEmpty(user_spam) == true)
                                        user_spam = getString(R.string.ics_robo_spam_caller);
                                    robo_line1.setText(user_spam);
                                }
                                else {
                                    // No caller name falls back to the formatted number.
                                    if (TextUtils.isEmpty(spamCallerInfo.getCallerName()) == true) {
                                        roboTextView2.setText(number);
                                    } else {
                                        roboTextView2.setText(spamCallerInfo.getCallerName());
                                    }

                                    if (TextUtils.isEmpty(city) == false || TextUtils.isEmpty(state) == false) {
                                        roboTextView3.setText(ICSUtils.joinWithComma(SpamWorker.this.context, city, state));
                                    } else
                                        roboTextView3.setVisibility(View.GONE);

                                    String user_spam = "";
                                    UserSpamEntry userSpam = userDesignatedSpam2(PhoneEventService.this.context, spamCallerInfo.getNumber());
                                    if (userSpam != null )
                                        user_spam = userSpam.getLabel();

                                    // The generic text is replaced by the category only for a
                                    // spam-risk entry; a user label always wins.
                                    if (TextUtils.isEmpty(user_spam) == true) {
                                        user_spam = getString(R.string.ics_robo_spam_caller);
                                        if (spamCallerInfo.isSpamRisk() == true)
                                            user_spam = NidbManager.getSpamCategoryLabel(PhoneEventService.this.context, spamCallerInfo.getCategory());

                                        robo_line1.setText(user_spam);
                                    } else
                                        robo_line1.setText(user_spam);
                                }
                            }
                        }
                        else
                            return;

                        // Reapplies the layout so the window fits the new content.
                        windowManager.updateViewLayout(overlayView, overlayParams);
                      }
                    }
                 };
                // Queued on the UI thread; the lock is released before it runs.
                pendingOverlay.post(overlayUpdater);
            }
        }

        @Override
        public void run() {
            // Connectivity, fixed at construction, picks the path; both paths count down the latch
            // through returnSpamResult.
            if (liveCheck == true) {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "SpamWorker.run()::: check live spam list for mdn = " + mdn);
                checkLiveSpamList();
            }
            else {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "SpamWorker.run()::: check cached spam list for mdn = " + mdn);
                checkCachedSpamList();
            }
        }
        final PhoneEventService outerService() {
                        return PhoneEventService.this;
                }
    }

    /**
     * Checks the stored neighbor spoof cache for the number and sets neighborSpoofCached on a hit.
     * The latch is counted down in finally, whatever the query does.
     */
    public class NeighborSpoofWorker implements Runnable
    {
        private String mdn;
        private Context context;
        private CountDownLatch latch;

        public NeighborSpoofWorker(Context p_context, String p_mdn, CountDownLatch p_latch) {
            context     = p_context;
            mdn         = p_mdn;
            latch       = p_latch;
        }

        /**
         * Local database query only, no network call.
         */
        private void checkCachedNeighborSpoofList() {

            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "NeighborSpoofWorker.checkCachedNeighborSpoofList()::: start query time = " +  ICSUtils.formatReadableTime(System.currentTimeMillis()));

//  check for number in neighbor spoof cache
            SQLiteDatabase sqliteDb = ICS.storedListCache.getReadableDatabase();
            // ICS.storedListCache must be ready; an exception still reaches the finally in run.
            String tmp = ICS.storedListCache.queryCachedNs(context, sqliteDb, mdn);

            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "NeighborSpoofWorker.checkCachedNeighborSpoofList()::: end query time = " +  ICSUtils.formatReadableTime(System.currentTimeMillis()));

            // Any non-empty row counts as a spoof match; its content is only logged.
            if (TextUtils.isEmpty(tmp) == false) {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "NeighborSpoofWorker.checkCachedNeighborSpoofList()::: cached mdn = " + tmp.toString());

                // Written from this worker thread and read after the latch wait.
                neighborSpoofCached = true;

            }
        }

        @Override
        public void run() {
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "NeighborSpoofWorker.run()::: check cached neighbor spoof list for mdn = " + mdn);

            try {
                checkCachedNeighborSpoofList();
            }
            finally {
                // Counted down in finally, so a failed query cannot stall the ringing thread until
                // the timeout.
                if (latch != null)
                    latch.countDown();
            }
        }
    }

    /**
     * Synchronous location lookup for the normalized number, run on the ringing thread before the
     * latch wait. It overwrites callLocation. The field becomes null if the lookup returns null,
     * and keeps its value, null after the ringing reset, if the lookup throws.
     */
    public class CityIdWorker
    {
        private Context context;
        private String mdn;
        private String canonicalNumber;

        public CityIdWorker(Context p_context, String p_mdn) {
            context         = p_context;
            mdn             = p_mdn;
            // Normalized once in the constructor; the raw number is kept but not used by
            // lookupCity.
            canonicalNumber = ICSUtils.normalizePhoneNumber(p_context, p_mdn);
        }

        public void lookupCity() {
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "CityIdWorker.run()");

            try {
                // Assigned directly to the outer field, which processIncomingNumber passes into
                // CallerDetails.
                callLocation = ICSUtils.getLocation2(context, canonicalNumber);
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", callLocation == null
                            ? "CityIdWorker.run()::: mCallLocation=null"
                            : "CityIdWorker.run()::: city=" + callLocation.getNormalizedNumber() + " state=" + callLocation.getCountryCode());
            }
            catch (Exception e) {
                if (ICS.debugLogging == true)
                    Log.e("com.talmelix.icslib.PhoneEventService", "exception in CityIdWorker.run()::: " + e.toString());
            }
        }
    }

    /**
     * Inflates and shows one overlay. execute takes three strings: the type (name, robo,
     * branded_caller or cannot_block), the call record JSON and a numeric status. doInBackground
     * parses them and inflates the layout on a background thread under overlayLock.
     * publishProgress then hands over to the UI thread, where onProgressUpdate builds the window
     * parameters and the matching setup method fills the views and adds the window.
     */
    public class UiAccess extends AsyncTask<String, String, String> {
        /**
         * Parsed call record; each setup method reads its fields with isNull checks.
         */
        public JSONObject obj = null;
        /**
         * Chooses the layout in doInBackground and the setup method in onProgressUpdate.
         */
        public String overlayType = "";
        /**
         * Only the name and robo setups read it; STATUS_DEFAULT turns on the identifying state.
         */
        public int lookupStatus;

        @Override
        protected String doInBackground(String... contactInfo) {
            synchronized (overlayLock) {
                try {
                    // The three arguments are read by position: type, JSON, status.
                    overlayType = contactInfo[0];
                    obj = new JSONObject(contactInfo[1]);
                    // A status that is not a number throws NumberFormatException, which the
                    // RuntimeException catch logs; publishProgress is then skipped and nothing is
                    // shown.
                    lookupStatus = Integer.parseInt(contactInfo[2]);

                    // An unrecognised type inflates nothing and leaves overlayView as it was.
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    if (overlayType.equals("name") ) {
                        overlayView = inflater.inflate(R.layout.ics_name_overlay, null);
                    }
                    else if (overlayType.equals("robo") ) {
                        overlayView = inflater.inflate(R.layout.ics_robo_overlay, null);
                    }
                    else if (overlayType.equals("branded_caller")) {
                        overlayView = inflater.inflate(R.layout.ics_branded_caller_overlay, null);
                    }
                    else if (overlayType.equals("cannot_block") ) {
                        overlayView = inflater.inflate(R.layout.ics_cannot_block_overlay, null);
                    }
                    // onProgressUpdate runs on the UI thread, where the window is added.
                    publishProgress();
                } catch (RuntimeException re) {
                    if (ICS.debugLogging == true)
                        Log.e("com.talmelix.icslib.PhoneEventService", "runtime exception in UiAccess.doInBackground()::: " + re.toString());
                } catch (Exception e) {
                    if (ICS.debugLogging == true)
                        Log.d("com.talmelix.icslib.PhoneEventService", "exception in UiAccess.doInBackground()::: " + e.toString());
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... text) {
            // Fetched from the application context and reassigned for every overlay.
            windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
            // Full width, height wrapping the content. The flags let the overlay appear over the
            // lock screen, receive outside-touch events while touches outside pass to other
            // windows, and dim what lies behind it.
            overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    2038,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    -3);

            // With the default of 0.0, FLAG_DIM_BEHIND has no visible effect.
            overlayParams.dimAmount = IcsConfig.getInstance(context).getFloat("ics_overlay_dim_amount", 0.0f);

            SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            // A position saved by an earlier drag is reused; without one the overlay is centered.
            // Both keys are written together in onTouch, so the -1 defaults do not normally apply.
            if (prefs.contains("overlay_lastx")) {
                overlayParams.x = prefs.getInt("overlay_lastx", -1);
                overlayParams.y = prefs.getInt("overlay_lasty", -1);
            }
            else
                overlayParams.gravity = Gravity.CENTER;

            // Checked under the lock, because the call may have ended and the view been cleared
            // between inflation and this UI callback.
            synchronized (overlayLock) {
                if (overlayView == null )
                    return;

                // caller_id chooses between the full and partial layouts for name and robo;
                // branded and cannot-block each have one layout.
                if (overlayType.equals("name") ) {
                    if (IcsConfig.getInstance(context).getBoolean("caller_id",false))
                        setupNameOverlay();
                    else
                        setupNamePartialOverlay();
                }
                else if (overlayType.equals("robo") ) {
                    if (IcsConfig.getInstance(context).getBoolean("caller_id",false))
                        setupRoboOverlay();
                    else
                        setupRoboPartialOverlay();
                }
                else if (overlayType.equals("branded_caller")) {
                    setupBrandedCallerOverlay();
                }
                else if (overlayType.equals("cannot_block") ) {
                    setupCannotBlockOverlay();
                }
            }
        }

        /**
         * Name layout without caller ID. It shows the incoming-call title, the formatted number
         * and line type/carrier, and never a name. With STATUS_DEFAULT it also shows the progress
         * bar, shrinks the avatar to 40dp and registers a PendingOverlay so a late lookup can
         * complete it. Other statuses hide the content block directly.
         */
        private void setupNamePartialOverlay() {
            try {
                String loc                  = "";
                String line_type            = "";
                String carrier              = "";
                String city                 = "";
                String state                = "";

                if (obj.isNull("formatted_phone_number") == false )
                    loc = obj.getString("formatted_phone_number");
                if (obj.isNull("city") == false )
                    city = obj.getString("city");
                if (obj.isNull("state") == false )
                    state = obj.getString("state");
                if (obj.isNull("line_type") == false )
                    line_type = obj.getString("line_type");
                if (obj.isNull("carrier") == false )
                    carrier = obj.getString("carrier");

                TextView line1          = (TextView)  overlayView.findViewById(R.id.ics_name_t1);
                TextView line2          = (TextView)  overlayView.findViewById(R.id.ics_name_t2);
                TextView line3          = (TextView)  overlayView.findViewById(R.id.ics_name_t3);
                ImageView line4         = (ImageView) overlayView.findViewById(R.id.ics_name_i1);

                // Only this status sets up the identifying state; both branches otherwise show the
                // same text.
                if (lookupStatus == LookupEntry.STATUS_DEFAULT) {
                    line1.setText(getString(R.string.ics_incoming_call));

                    line2.setText(loc);
                    if (TextUtils.isEmpty(line_type) == false || TextUtils.isEmpty(carrier) == false)
                        line3.setText(ICSUtils.combineLabel(context, line_type, carrier));
                    else
                        line3.setVisibility(View.GONE);

                    ProgressBar bar = (ProgressBar) overlayView.findViewById(R.id.ics_identifying_bar);
                    bar.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams params = line4.getLayoutParams();
                    // 40dp converted to pixels, for example 120 px at a density of 3.0. The late
                    // updaters reset it to WRAP_CONTENT.
                    params.height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                    params.width = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                    line4.setLayoutParams(params);
                    overlayView.findViewById(R.id.ics_name_content_container).setVisibility(View.GONE);
                    // Created here on the UI thread, so the Handler is bound to the main looper
                    // and posted updates run there.
                    pendingOverlay = new PendingOverlay(overlayType, city, state);
                }
                else {
                    line1.setText(getString(R.string.ics_incoming_call));

                    line2.setText(loc);
                    if (TextUtils.isEmpty(line_type) == false || TextUtils.isEmpty(carrier) == false)
                        line3.setText(ICSUtils.combineLabel(context, line_type, carrier));
                    else
                        line3.setVisibility(View.GONE);

                    overlayView.findViewById(R.id.ics_name_content_container).setVisibility(View.GONE);
                }

//  show tool tip if count less than three times
                showToolTip(R.id.ics_name_tool_tip);

//  attach listeners to action buttons
                attachOverlayListeners(R.id.ics_name_close);

                // addView makes the overlay visible. Any exception from it is caught below, and
                // then no overlay appears.
                windowManager.addView(overlayView, overlayParams);
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "UiAccess.setupNamePartialOverlay()::: now showing");

            } catch (Exception e) {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "exception in UiAccess.setupNamePartialOverlay()::: " + e.toString());
            }
        }

        /**
         * Robo layout without caller ID. The top shows the number and line type/carrier; below
         * come the record's spam_label or the generic spam caller text, with no risk icon and no
         * lower carrier line. STATUS_DEFAULT adds the progress bar, the small icon and a
         * PendingOverlay, as in the name layout.
         */
        private void setupRoboPartialOverlay() {
            try {
                String loc                  = "";
                String line_type            = "";
                String carrier              = "";
                String city                 = "";
                String state                = "";

                String spam_label           = "";

                if (obj.isNull("formatted_phone_number") == false )
                    loc = obj.getString("formatted_phone_number");
                if (obj.isNull("line_type") == false )
                    line_type = obj.getString("line_type");
                if (obj.isNull("carrier") == false )
                    carrier = obj.getString("carrier");
                if (obj.isNull("spam_label") == false )
                    spam_label = obj.getString("spam_label");
                if (obj.isNull("city") == false )
                    city = obj.getString("city");
                if (obj.isNull("state") == false )
                    state = obj.getString("state");

                TextView line1              = (TextView)  overlayView.findViewById(R.id.ics_robo_t2);
                TextView line3              = (TextView)  overlayView.findViewById(R.id.ics_robo_t3);

                TextView robo_line1              = (TextView)  overlayView.findViewById(R.id.ics_robo_b1);
                TextView line2                  = (TextView)  overlayView.findViewById(R.id.ics_robo_b2);
                TextView line4                  = (TextView)  overlayView.findViewById(R.id.ics_robo_b3);
                ImageView line5                  = (ImageView)  overlayView.findViewById(R.id.ics_robo_i1);
                ImageView line6                 = (ImageView)  overlayView.findViewById(R.id.ics_robo_i3);

                // Only this status registers a PendingOverlay; the text is the same in both
                // branches.
                if (lookupStatus == LookupEntry.STATUS_DEFAULT) {
                    line1.setText(loc);
                    if (TextUtils.isEmpty(line_type) && TextUtils.isEmpty(carrier))
                        line3.setVisibility(View.GONE);
                    else {
                        line3.setText(ICSUtils.combineLabel(context, line_type, carrier));
                    }

                    if (TextUtils.isEmpty(spam_label) == false)
                        robo_line1.setText(spam_label);
                    else
                        robo_line1.setText(getString(R.string.ics_robo_spam_caller));

                    line2.setText(loc);
                    line4.setVisibility(View.GONE);
                    // The risk icon is always hidden in the partial layout.
                    line6.setVisibility(View.GONE);

                    ProgressBar bar = (ProgressBar) overlayView.findViewById(R.id.ics_identifying_bar);
                    bar.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = line5.getLayoutParams();

                    params.height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                    params.width = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                    line5.setLayoutParams(params);
                    // Registered on the UI thread so late updates can complete this overlay.
                    pendingOverlay = new PendingOverlay(overlayType, city, state);
                }
                else {
                    line1.setText(loc);
                    if (TextUtils.isEmpty(line_type) && TextUtils.isEmpty(carrier))
                        line3.setVisibility(View.GONE);
                    else {
                        line3.setText(ICSUtils.combineLabel(context, line_type, carrier));
                    }

                    if (TextUtils.isEmpty(spam_label) == false)
                        robo_line1.setText(spam_label);
                    else
                        robo_line1.setText(getString(R.string.ics_robo_spam_caller));

                    line2.setText(loc);
                    line4.setVisibility(View.GONE);
                    line6.setVisibility(View.GONE);
                }

//  show tool tip if count less than three times
                showToolTip(R.id.ics_robo_tool_tip);

//  attach listeners to action buttons
                attachOverlayListeners(R.id.ics_robo_close);

                windowManager.addView(overlayView, overlayParams);
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "UiAccess.setupRoboPartialOverlay()::: now showing");

            } catch (Exception e) {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "exception in UiAccess.setupRoboPartialOverlay()::: " + e.toString());
            }
        }

        private void setupNameOverlay() {
            try {
                String name                 = "";
                String loc                  = "";
                String line_type            = "";
                String carrier              = "";
                String city                 = "";
                String state                = "";

                if (obj.isNull("name") == false )
                    name = obj.getString("name");
               if (obj.isNull("formatted_phone_number") == false )
                    loc = obj.getString("formatted_phone_number");
                if (obj.isNull("city") == false )
                    city = obj.getString("city");
                if (obj.isNull("state") == false )
                    state = obj.getString("state");
                if (obj.isNull("line_type") == false )
                    line_type = obj.getString("line_type");
                if (obj.isNull("carrier") == false )
                    carrier = obj.getString("carrier");

                TextView line1          = (TextView)  overlayView.findViewById(R.id.ics_name_t1);
                TextView line2          = (TextView)  overlayView.findViewById(R.id.ics_name_t2);
                TextView line3          = (TextView)  overlayView.findViewById(R.id.ics_name_t3);
                TextView line4          = (TextView)  overlayView.findViewById(R.id.ics_name_b1);
                TextView line5          = (TextView)  overlayView.findViewById(R.id.ics_name_b2);
                ImageView line6         = (ImageView) overlayView.findViewById(R.id.ics_name_i1);

                // Connectivity is checked before the status, so an offline call never registers a
                // PendingOverlay, even with STATUS_DEFAULT.
                if (networkConnected == false ) {
                    line2.setText(loc);

                    if (TextUtils.isEmpty(city) == false || TextUtils.isEmpty(state) == false)
                        line3.setText(ICSUtils.joinWithComma(context, city, state));
                    else
                        line3.setVisibility(View.GONE);

                    // The message text gets 16sp instead of the layout's size.
                    line4.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                    line4.setText(getString(R.string.ics_need_data_wifi));

                    if (TextUtils.isEmpty(line_type) == false || TextUtils.isEmpty(carrier) == false)
                        line5.setText(ICSUtils.combineLabel(context, line_type, carrier));
                    else
                        line5.setVisibility(View.GONE);
                }
                else if (lookupStatus == LookupEntry.STATUS_DEFAULT) {
                    // Identifying state: title, number and a placeholder line while lookups
                    // continue.
                    line1.setText(getString(R.string.ics_incoming_call));

                    line2.setText(loc);
                    line3.setText(getString(R.string.ics_identifying_name));

                    ProgressBar bar = (ProgressBar) overlayView.findViewById(R.id.ics_identifying_bar);
                    bar.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams params = line6.getLayoutParams();
                    params.height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                    params.width = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                    line6.setLayoutParams(params);

                    overlayView.findViewById(R.id.ics_name_content_container).setVisibility(View.GONE);
                    // Lets CallerIdWorker or SpamWorker fill in the name later.
                    pendingOverlay = new PendingOverlay(overlayType, city, state);
                }
                else {
                    if (TextUtils.isEmpty(name) == true) {
                        line2.setText(loc);

                        overlayView.findViewById(R.id.ics_name_content_container).setVisibility(View.GONE);
                    }
                    else {
                        line2.setText(name);
                        line4.setText(loc);
                    }

                    if (TextUtils.isEmpty(city) == false || TextUtils.isEmpty(state) == false)
                        line3.setText(ICSUtils.joinWithComma(context, city, state));
                    else
                        line3.setVisibility(View.GONE);

                    if (TextUtils.isEmpty(line_type) == false || TextUtils.isEmpty(carrier) == false)
                        line5.setText(ICSUtils.combineLabel(context, line_type, carrier));
                    else
                        line5.setVisibility(View.GONE);
                }

//  show tool tip if count less than three times
                showToolTip(R.id.ics_name_tool_tip);

//  attach listeners to action buttons
                attachOverlayListeners(R.id.ics_name_close);

                windowManager.addView(overlayView, overlayParams);
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "UiAccess.setupNameOverlay()::: now showing");

            } catch (Exception e) {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "exception in UiAccess.setupNameOverlay()::: " + e.toString());
            }
        }

        /**
         * Full robo layout with caller ID. The spam label is preferred over the category name, the
         * risk icon appears when a risk level is present, and line type/carrier fill the bottom
         * line. Offline and STATUS_DEFAULT follow the same split as setupNameOverlay. In the found
         * case, the top line prefers the branded name, then the record name, then the number.
         */
        private void setupRoboOverlay() {
            try {
                String name                 = "";
                String loc                  = "";
                String line_type            = "";
                String carrier              = "";
                String city                 = "";
                String state                = "";

                String spam_label           = "";
                String cat_name             = "";
                String nidb_risk_level     = "";
                String display_name = "";

                if (obj.isNull("name") == false )
                    name = obj.getString("name");
                if (obj.isNull("formatted_phone_number") == false )
                    loc = obj.getString("formatted_phone_number");
                if (obj.isNull("city") == false )
                    city = obj.getString("city");
                if (obj.isNull("state") == false )
                    state = obj.getString("state");
                if (obj.isNull("line_type") == false )
                    line_type = obj.getString("line_type");
                if (obj.isNull("carrier") == false )
                    carrier = obj.getString("carrier");
                if (obj.isNull("spam_label") == false )
                    spam_label = obj.getString("spam_label");
                if (obj.isNull("spam_category") == false )
                    cat_name = obj.getString("spam_category");
                if (obj.isNull("nidb_risk_level") == false )
                    nidb_risk_level = obj.getString("nidb_risk_level");
                if (obj.isNull("branded_caller_name") == false )
                    display_name = obj.getString("branded_caller_name");

                TextView line1              = (TextView)  overlayView.findViewById(R.id.ics_robo_t2);
                TextView line2              = (TextView)  overlayView.findViewById(R.id.ics_robo_t3);

                TextView line3                  = (TextView)  overlayView.findViewById(R.id.ics_robo_b1);
                TextView line4                  = (TextView)  overlayView.findViewById(R.id.ics_robo_b2);
                TextView line5                  = (TextView)  overlayView.findViewById(R.id.ics_robo_b3);
                ImageView line6                  = (ImageView)  overlayView.findViewById(R.id.ics_robo_i1);
                ImageView line7                 = (ImageView)  overlayView.findViewById(R.id.ics_robo_i3);

                // Offline: shows the stored record only; no PendingOverlay is registered.
                if (networkConnected == false ) {
                    line1.setText(loc);

                    if (TextUtils.isEmpty(city) == false || TextUtils.isEmpty(state) == false)
                        line2.setText(ICSUtils.joinWithComma(context, city, state));
                    else
                        line2.setVisibility(View.GONE);

//  attempt to show spam label, then category name
                    if (TextUtils.isEmpty(spam_label) == false)
                        line3.setText(spam_label);
                    else
                        line3.setText(cat_name);

                    line4.setText(loc);

                    if (TextUtils.isEmpty(line_type) == false || TextUtils.isEmpty(carrier) == false)
                        line5.setText(ICSUtils.combineLabel(context, line_type, carrier));
                    else
                        line5.setVisibility(View.GONE);

//  show nidb risk level if caller ID set to On
                    if (TextUtils.isEmpty(nidb_risk_level) == false) {
                        // The bottom padding is removed only when the risk icon is shown.
                        View roboContainer = (RelativeLayout) overlayView.findViewById(R.id.ics_robo_content_container);
                        roboContainer.setPadding(roboContainer.getPaddingLeft(), roboContainer.getPaddingTop(), roboContainer.getPaddingRight(), 0);
                        line7.setImageDrawable(NidbManager.getSpamRiskIcon(context, nidb_risk_level));
                    }
                    else
                        line7.setVisibility(View.GONE);
                }
                else if (lookupStatus == LookupEntry.STATUS_DEFAULT) {

                    // Identifying state, with the risk level already shown when the record has
                    // one.
                    line1.setText(loc);
                    line2.setText(getString(R.string.ics_identifying_name));

//  attempt to show spam label, then category name
                    if (TextUtils.isEmpty(spam_label) == false)
                        line3.setText(spam_label);
                    else
                        line3.setText(cat_name);

                    line4.setText(loc);

//  show nidb risk level if caller ID set to On
                    if (TextUtils.isEmpty(nidb_risk_level) == false) {
                        View roboContainer = (RelativeLayout) overlayView.findViewById(R.id.ics_robo_content_container);
                        roboContainer.setPadding(roboContainer.getPaddingLeft(), roboContainer.getPaddingTop(), roboContainer.getPaddingRight(), 0);
                        line7.setImageDrawable(NidbManager.getSpamRiskIcon(context, nidb_risk_level));
                    }
                    else
                        line7.setVisibility(View.GONE);

                    if (TextUtils.isEmpty(line_type) == false || TextUtils.isEmpty(carrier) == false)
                        line5.setText(ICSUtils.combineLabel(context, line_type, carrier));
                    else
                        line5.setVisibility(View.GONE);

                    ProgressBar bar = (ProgressBar) overlayView.findViewById(R.id.ics_identifying_bar);
                    bar.setVisibility(View.VISIBLE);

                    ViewGroup.LayoutParams params = line6.getLayoutParams();
                    params.height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                    params.width = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                    line6.setLayoutParams(params);
                    pendingOverlay = new PendingOverlay(overlayType, city, state);
                }
                else {
                    // The two sub-branches differ only in the bottom label: the spam label when
                    // there is one, otherwise the category name.
                    if (TextUtils.isEmpty(spam_label) == false) {
//  show branded_caller name first, show raw mdn if name is empty
                        if ( TextUtils.isEmpty(display_name) == false )
                            line1.setText(display_name );
                        else if ( TextUtils.isEmpty(name) == false )
                            line1.setText(name);
                        else
                            line1.setText(loc);

                        if (TextUtils.isEmpty(city) == false || TextUtils.isEmpty(state) == false)
                            line2.setText(ICSUtils.joinWithComma(context, city, state));
                        else
                            line2.setVisibility(View.GONE);

                        line3.setText(spam_label);
                        line4.setText(loc);

//  show nidb risk level if caller ID set to On
                        if (TextUtils.isEmpty(nidb_risk_level) == false) {
                            View roboContainer = (RelativeLayout) overlayView.findViewById(R.id.ics_robo_content_container);
                            roboContainer.setPadding(roboContainer.getPaddingLeft(), roboContainer.getPaddingTop(), roboContainer.getPaddingRight(), 0);
                            line7.setImageDrawable(NidbManager.getSpamRiskIcon(context, nidb_risk_level));
                        }
                        else
                            line7.setVisibility(View.GONE);

                        if (TextUtils.isEmpty(line_type) == false || TextUtils.isEmpty(carrier) == false)
                            line5.setText(ICSUtils.combineLabel(context, line_type, carrier));
                        else
                            line5.setVisibility(View.GONE);

                    } else {

//  show branded_caller name first, show raw mdn if name is empty
                        if ( TextUtils.isEmpty(display_name) == false || TextUtils.isEmpty(name) == false)
                          line1.setText( TextUtils.isEmpty(display_name) == false ?  display_name : name);
                        else
                            line1.setText(loc);

                        // Location line, hidden when both parts are empty.
                        if (TextUtils.isEmpty(city) == false || TextUtils.isEmpty(state) == false)
                            line2.setText(ICSUtils.joinWithComma(context, city, state));
                        else
                            line2.setVisibility(View.GONE);

                        line3.setText(cat_name);
                        line4.setText(loc);

//  show nidb risk level if caller ID set to On
                        if (TextUtils.isEmpty(nidb_risk_level) == false) {
                            View roboContainer = (RelativeLayout) overlayView.findViewById(R.id.ics_robo_content_container);
                            roboContainer.setPadding(roboContainer.getPaddingLeft(), roboContainer.getPaddingTop(), roboContainer.getPaddingRight(), 0);
                            line7.setImageDrawable(NidbManager.getSpamRiskIcon(context, nidb_risk_level));
                        }
                        else
                            line7.setVisibility(View.GONE);

                        if (TextUtils.isEmpty(line_type) == false || TextUtils.isEmpty(carrier) == false)
                            line5.setText(ICSUtils.combineLabel(context, line_type, carrier));
                        else
                            line5.setVisibility(View.GONE);
                    }
                }

//  show tool tip if count less than three times
                showToolTip(R.id.ics_robo_tool_tip);

//  attach listeners to action buttons
                attachOverlayListeners(R.id.ics_robo_close);

                windowManager.addView(overlayView, overlayParams);
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "UiAccess.setupRoboOverlay()::: now showing");

            } catch (Exception e) {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "exception in UiAccess.setupRoboOverlay()::: " + e.toString());
            }
        }

        /**
         * Warns that a call could not be ended. The title line prefers the block name, then the
         * record name, then the number. The location line is hidden only for a valid number
         * without city and state, so an invalid number shows it even when both are empty. The
         * label prefers the block label, then the spam label, then the category, then the literal
         * SPAM.
         */
        private void setupCannotBlockOverlay() {
            try {
                String block_name           = "";
                String private_label        = "";
                String name                 = "";
                String loc                  = "";
                String line_type            = "";
                String carrier              = "";
                String city                 = "";
                String state                = "";

                String spam_label           = "";
                String cat_name             = "";
                String nidb_risk_level      = "";
                boolean valid_mdn           = true;

                // Block fields come from buildUserBlockRecent2 or from the filter records.
                if (obj.isNull("block_name") == false )
                    block_name = obj.getString("block_name");
                if (obj.isNull("block_label") == false )
                    private_label = obj.getString("block_label");
                if (obj.isNull("name") == false )
                    name = obj.getString("name");
                if (obj.isNull("formatted_phone_number") == false )
                    loc = obj.getString("formatted_phone_number");
                // valid_phone_number is stored as a boolean. getString turns it into "true" or
                // "false", and parseBoolean reads that back.
                if (obj.isNull("valid_phone_number") == false )
                    valid_mdn = Boolean.parseBoolean(obj.getString("valid_phone_number"));
                if (obj.isNull("city") == false )
                    city = obj.getString("city");
                if (obj.isNull("state") == false )
                    state = obj.getString("state");
                if (obj.isNull("line_type") == false )
                    line_type = obj.getString("line_type");
                if (obj.isNull("carrier") == false )
                    carrier = obj.getString("carrier");
                if (obj.isNull("spam_label") == false )
                    spam_label = obj.getString("spam_label");
                if (obj.isNull("spam_category") == false )
                    cat_name = obj.getString("spam_category");
                if (obj.isNull("nidb_risk_level") == false )
                    nidb_risk_level = obj.getString("nidb_risk_level");

//  attempt to show block name, then name second, finally number
                if (TextUtils.isEmpty(block_name) == false)
                    ((TextView)overlayView.findViewById(R.id.ics_cannot_block_t2)).setText(block_name);
                else if (TextUtils.isEmpty(name) == false)
                    ((TextView)overlayView.findViewById(R.id.ics_cannot_block_t2)).setText(name);
                else
                    ((TextView)overlayView.findViewById(R.id.ics_cannot_block_t2)).setText(loc);

                // Example: a valid number with no city or state hides the line; an invalid number
                // shows the joined, possibly empty, text.
                if (valid_mdn == true && TextUtils.isEmpty(city) == true && TextUtils.isEmpty(state) == true)
                    overlayView.findViewById(R.id.ics_cannot_block_t3).setVisibility(View.GONE);
                else
                    ((TextView)overlayView.findViewById(R.id.ics_cannot_block_t3)).setText(ICSUtils.joinWithComma(context, city, state));

//  attempt to show block label, then spam label, then category name
                if (TextUtils.isEmpty(private_label) == false)
                        ((TextView)overlayView.findViewById(R.id.ics_cannot_block_b1)).setText(private_label);
                else {
                    // Used only when the record has no block label, which is the case for filter
                    // and spoof blocks.
                    if (TextUtils.isEmpty(spam_label) == false)
                        ((TextView)overlayView.findViewById(R.id.ics_cannot_block_b1)).setText(spam_label);
                    else if (TextUtils.isEmpty(cat_name) == false)
                        ((TextView)overlayView.findViewById(R.id.ics_cannot_block_b1)).setText(cat_name);
                    else
                        ((TextView)overlayView.findViewById(R.id.ics_cannot_block_b1)).setText("SPAM");
                }

                ((TextView)overlayView.findViewById(R.id.ics_cannot_block_b2)).setText(loc);

                // Line type and carrier line, hidden when both are empty.
                if (TextUtils.isEmpty(line_type) == true && TextUtils.isEmpty(carrier) == true )
                    overlayView.findViewById(R.id.ics_cannot_block_b3).setVisibility(View.GONE);
                else
                    ((TextView)overlayView.findViewById(R.id.ics_cannot_block_b3)).setText(ICSUtils.combineLabel(context, line_type, carrier));

                // The risk icon appears only when the record has a risk level.
                if (TextUtils.isEmpty(nidb_risk_level) == false)
                    ((ImageView)overlayView.findViewById(R.id.ics_cannot_block_i3)).setImageDrawable(NidbManager.getSpamRiskIcon(context, nidb_risk_level ));
                else
                    overlayView.findViewById(R.id.ics_cannot_block_i3).setVisibility(View.GONE);

//  show tool tip if count less than three times
                showToolTip(R.id.ics_cannot_block_tool_tip);

//  attach listeners to action buttons
                attachOverlayListeners(R.id.ics_cannot_block_close);

                // Shown with no PendingOverlay, so late lookups never change this overlay.
                windowManager.addView(overlayView, overlayParams);
            }
            catch (Exception e) {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "exception in setupCannotBlockOverlay()::: " + e.toString());
        }
        }

        private void setupBrandedCallerOverlay() {
            try {
                String loc                      = "";
                String line_type            = "";
                String carrier              = "";
                String display_name = "";
                String category             = "";
                String address              = "";
                String city                 = "";
                String state                = "";

                String strUrl               = "";
                boolean city_state_visible  = false;

                if (obj.isNull("formatted_phone_number") == false )
                    loc = obj.getString("formatted_phone_number");
                if (obj.isNull("branded_caller_name") == false )
                    display_name = obj.getString("branded_caller_name");
                if (obj.isNull("branded_caller_type") == false )
                    category = obj.getString("branded_caller_type");
                if (obj.isNull("branded_caller_tagline") == false )
                    address = obj.getString("branded_caller_tagline");
                if (obj.isNull("branded_caller_city") == false )
                    city = obj.getString("branded_caller_city");
                if (obj.isNull("branded_caller_state") == false )
                    state = obj.getString("branded_caller_state");
                if (obj.isNull("line_type") == false )
                    line_type = obj.getString("line_type");
                if (obj.isNull("carrier") == false )
                    carrier = obj.getString("carrier");

                TextView line2          = (TextView)  overlayView.findViewById(R.id.ics_branded_caller_t2);
                TextView line3          = (TextView)  overlayView.findViewById(R.id.ics_branded_caller_t3);
                TextView line4          = (TextView)  overlayView.findViewById(R.id.ics_branded_caller_b1);
                TextView line5          = (TextView)  overlayView.findViewById(R.id.ics_branded_caller_b2);

                // A missing or null logo path shows the default business avatar frame and hides
                // the logo frame.
                if (obj.isNull("branded_caller_logo_path") == true ) {
                    FrameLayout frameLayout = (FrameLayout) overlayView.findViewById(R.id.ics_branded_default_frame);
                    frameLayout.setVisibility(View.VISIBLE);
                    ImageView defaultIcon = (ImageView) overlayView.findViewById(R.id.ics_branded_default_i1);
                    defaultIcon.setImageDrawable(context.getDrawable(R.drawable.ics_avatar_business_default ));
                    FrameLayout frame = (FrameLayout) overlayView.findViewById(R.id.ics_branded_frame);
                    frame.setVisibility(View.GONE);
                }
                else {
                    // The stored path is a local file, decoded directly below.
                    strUrl = obj.getString("branded_caller_logo_path");
                    // A path naming the default logo file is treated like an empty path.
                    if (TextUtils.isEmpty(strUrl) == false && strUrl.contains(getString(R.string.ics_default_logo_file_name)) == false) {
                        Bitmap bitrmap      = BitmapFactory.decodeFile(strUrl);
                        ImageView logo      = (ImageView) overlayView.findViewById(R.id.ics_branded_caller_i1);
                        logo.setImageBitmap(bitrmap);
                    } else {
                        FrameLayout frameLayout = (FrameLayout) overlayView.findViewById(R.id.ics_branded_default_frame);
                        frameLayout.setVisibility(View.VISIBLE);
                        ImageView defaultIcon = (ImageView) overlayView.findViewById(R.id.ics_branded_default_i1);
                        defaultIcon.setImageDrawable(context.getDrawable(R.drawable.ics_avatar_business_default ));
                        FrameLayout frame = (FrameLayout) overlayView.findViewById(R.id.ics_branded_frame);
                        frame.setVisibility(View.GONE);
                    }
                }

                // Display name from branded_caller_name, written from the website field of
                // CallerDetails.
                line2.setText(display_name);

                if (TextUtils.isEmpty(city) == false || TextUtils.isEmpty(state) == false ) {
                    line3.setText(ICSUtils.joinWithComma(context, city, state));
                }
                else if (TextUtils.isEmpty(line_type) == false || TextUtils.isEmpty(carrier) == false) {
                    line3.setText(ICSUtils.combineLabel(context, line_type, carrier));
                    city_state_visible = true;
                }
                else
                    line3.setVisibility(View.GONE);

                line4.setText(loc);
                if ( (TextUtils.isEmpty(line_type) == false || TextUtils.isEmpty(carrier) == false) && city_state_visible == false)
                    line5.setText(ICSUtils.combineLabel(context, line_type, carrier));
                else
                    line5.setVisibility(View.GONE);

//  show tool tip if count less than three times
                showToolTip(R.id.ics_branded_caller_tool_tip);

//  attach listeners to action buttons
                attachOverlayListeners(R.id.ics_branded_caller_close);

                windowManager.addView(overlayView, overlayParams);

                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "UiAccess.setupBrandedCallerOverLay()::: now showing");

            } catch (Exception e) {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "exception in UiAccess.setupBrandedCallerOverLay()::: " + e.toString());
            }
        }

        /**
         * Shows the tip on the first three overlays ever shown and afterwards hides it with
         * INVISIBLE, which keeps its space. Counts 0, 1 and 2 show it and store 1, 2 and 3; from 3
         * on it stays hidden.
         */
        private void showToolTip(int toolTipId) {
            SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            // The count is shared by all overlay types.
            int tip_count = prefs.getInt("tool_tip_count", 0);
            // The visible flag is set before the count is stored, so onTouch knows to hide the tip
            // while dragging.
            if (tip_count < 3) {
                toolTipVisible = true;
                prefs.edit().putInt("tool_tip_count", tip_count + 1).commit();
                overlayView.findViewById(toolTipId).setVisibility(View.VISIBLE);
            }
            else
                overlayView.findViewById(toolTipId).setVisibility(View.INVISIBLE);
        }

        /**
         * Every overlay type gets the same drag and fling handler on its root and the close
         * listener on its own close button.
         */
        private void attachOverlayListeners(int closeId) {
            // A new listener per overlay, so the drag origin never carries over between overlays.
            overlayView.setOnTouchListener(new OnSwipeTouchListener(context));
            overlayView.findViewById(closeId).setOnClickListener(new OverlayCloseListener());
        }
    }

    /**
     * Drags the overlay with the finger and dismisses it on a fast horizontal fling. onTouch feeds
     * every event to the gesture detector first. On ACTION_MOVE it moves the window and saves the
     * position, which onProgressUpdate reuses for the next overlay.
     */
    public class OnSwipeTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        /**
         * Window position when the finger went down.
         */
        private int     startX;
        private int     startY;
        /**
         * Raw screen coordinates of the finger at ACTION_DOWN; movement is measured from here.
         */
        private float   touchRawX;
        private float   touchRawY;
        Context context;
        GestureDetector detector;

        /**
         * Delegates with no detector, so the second constructor builds one bound to this listener.
         */
        public OnSwipeTouchListener(Context p_context) {
            this(p_context, null);
        }

        public OnSwipeTouchListener(Context p_context, GestureDetector gDetector) {

            // A detector built here reports flings back to onFling below.
            if (gDetector == null)
                gDetector = new GestureDetector(p_context, this);

            this.context    = p_context;
            this.detector   = gDetector;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // GestureDetector can pass a null first event; the fling is ignored in that case.
            if (e1 == null || e2 == null)
                return false;

            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only mostly horizontal flings count. Example: 250 px right and 40 px down at 300
                // px/s dismisses; 150 px right does not, nor does any mostly vertical fling.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 200  && Math.abs(velocityX) > 200) {

                        // Removal and clearing happen under the lock, the same way as in the close
                        // listener.
                        synchronized (overlayLock) {
                            if (overlayView != null) {
                                windowManager.removeView(overlayView);
                                overlayView = null;
                            }
                        }

                        // Set after removal, so the idle handler skips its own removeView.
                        overlayDismissed = true;
                        result = true;
                    }
                }
            } catch (Exception e) {
                // Any failure in removal is logged, and the fling reports false.
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "exception in OnSwipeTouchListener.onFling()::: " + e.toString());
            }
            return result;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Every event also goes to the detector, so a fling can end the drag.
            detector.onTouchEvent(event);
            SharedPreferences prefs;
            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN captures the window position and the raw touch point as the drag
                    // origin. It also saves x and y even without a move, so the next overlay uses
                    // stored coordinates instead of being centered.
                    startX      = overlayParams.x;
                    startY      = overlayParams.y;
                    touchRawX   = event.getRawX();
                    touchRawY   = event.getRawY();

                    prefs = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                    prefs.edit().putInt("overlay_lastx",overlayParams.x).putInt("overlay_lasty",overlayParams.y).commit();
                    return true;
                // Each move recomputes from the origin instead of adding deltas, so small rounding
                // errors do not build up.
                case MotionEvent.ACTION_MOVE:
                    synchronized (overlayLock) {
                        if (overlayView != null) {
                            // The new position is the start position plus the finger's raw travel.
                            // For example, start x 100, touch at 300 and finger now at 350 give x
                            // 150.
                            overlayParams.x = startX + (int)(event.getRawX() - touchRawX);
                            overlayParams.y = startY + (int)(event.getRawY() - touchRawY);

                            prefs = context.getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                            prefs.edit().putInt("overlay_lastx", overlayParams.x).putInt("overlay_lasty", overlayParams.y).commit();

//  hide the tool tip while moving
                            if (toolTipVisible == true) {
                                // Hides the first tool-tip view found in the current layout,
                                // checked in the order robo, name, branded, cannot-block.
                                View rbToolTipView          = overlayView.findViewById(R.id.ics_robo_tool_tip );
                                View brandedToolTipView     = overlayView.findViewById(R.id.ics_branded_caller_tool_tip);
                                View nameToolTipView        = overlayView.findViewById(R.id.ics_name_tool_tip );
                                View cannotBlockToolTipView = overlayView.findViewById(R.id.ics_cannot_block_tool_tip );
                                if (rbToolTipView != null)
                                    rbToolTipView.setVisibility(View.INVISIBLE);
                                else if (nameToolTipView != null)
                                    nameToolTipView.setVisibility(View.INVISIBLE);
                                else if (brandedToolTipView != null)
                                    brandedToolTipView.setVisibility(View.INVISIBLE);
                                else if (cannotBlockToolTipView != null)
                                    cannotBlockToolTipView.setVisibility(View.INVISIBLE);
                            }

                            windowManager.getDefaultDisplay();
                            // Applies the new x and y to the live window.
                            windowManager.updateViewLayout(overlayView, overlayParams);
                        }
                    }
                    break;
            }
            // Returns true only on ACTION_DOWN, so the view keeps receiving the MOVE events of the
            // gesture while other events stay unconsumed.
            return false;
        }
    }

    /**
     * Removes the overlay when one of the four close buttons is tapped, and marks it dismissed so
     * the idle handler skips the removal.
     */
    public class OverlayCloseListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
//  remove overlay
            synchronized (overlayLock) {
                // Nothing to do when no overlay was ever shown or it is already gone.
                if (windowManager == null || overlayView == null)
                    return;

                int id = v.getId();
                // Only the four known close ids remove the overlay; clicks on other views are
                // ignored.
                if (id == R.id.ics_name_close || id == R.id.ics_robo_close
                        || id == R.id.ics_branded_caller_close || id == R.id.ics_cannot_block_close) {
                    windowManager.removeView(overlayView);
                    overlayView = null;
                    overlayDismissed = true;
                }
            }
        }
    }

    public class PendingOverlay extends Handler {
        String overlayType;
        String city;
        String state;

        PendingOverlay(String p_overlayType, String p_city, String p_state) {
            overlayType = p_overlayType;
            city = p_city;
            state = p_state;
        }
     }

    /**
     * Uses job id 2996 for every enqueue, as JobIntentService expects one id per service class.
     */
    public static void enqueueCallEvent(Context context, Intent intent) {
        enqueueWork(context, PhoneEventService.class, 2996, intent);
    }

    /**
     * Entry point for every queued intent, handled one at a time on the service's background
     * thread. The order is: validate the intent and the stored number, route block_notify, load
     * the previous phone state, dispatch on the action, and save the phone state. Any exception
     * ends the job after a log line.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // Set before anything else, because workers and helpers read this field.
        context = this;

        try {
//  check for invalid intent
            if (intent == null || intent.getAction() == null) {
                // Intents without an action are dropped before the number check.
                if (ICS.debugLogging == true)
                    Log.w("com.talmelix.icslib.PhoneEventService", "onHandleWork()::: Intent is null or intent has no action");
                return;
            }

            // Read once and matched against the telephony and ICS action names below.
            String action = intent.getAction();

//  check for empty mdn
            if (mdn.isEmpty() == true ) {
                // With no number from setMdn, every action is ignored, block_notify included.
                if (ICS.debugLogging == true)
                    Log.w("com.talmelix.icslib.PhoneEventService", "onHandleWork()::: incoming call is empty - ignoring");
                return;
            }


            // block_notify runs before the phone-state fields are loaded and returns before they
            // are saved, so it leaves last_phone_state and line2_active unchanged.
            if (action.equalsIgnoreCase("block_notify")) {  //  block notification
                String notify_mdn = intent.getStringExtra("block_notify_mdn");
                String block_data = intent.getStringExtra("block_data");
                doBlockNotify2(notify_mdn, block_data);
                return;
            }

            // Loaded per job, because a new service instance starts with fresh instance fields.
            SharedPreferences prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
            lastPhoneState = prefs.getString("last_phone_state", "");
            line2Active = prefs.getBoolean("line2_active",false);
            // Read per job so the latch timeout follows the current configuration.
            maxThreadWaitSeconds = IcsConfig.getInstance(this).getInt("ics_max_thread_wait_seconds");

            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "onHandleWork(action=" + action + ")");

            // Telephony broadcasts carry the state in EXTRA_STATE; a missing state ends the job
            // without saving.
            if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {   //  called by application registered to handle phone state
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (state == null)
                    return;

                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "onHandleIntent()::: telephony state=" + state);

                // RINGING: compare with the previous state to detect a second line, then run the
                // ringing phase.
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

// check for incoming call while on phone with someone else
                    if (lastPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        // Ringing right after OFFHOOK means a second incoming call during an
                        // active one. line2Active keeps every block check from calling endCall2,
                        // and the old overlay is removed before a new one appears.
                        if (ICS.debugLogging == true)
                            Log.d("com.talmelix.icslib.PhoneEventService", "onHandleWork()::: line2 is ringing");
                        line2Active = true;
                        synchronized (overlayLock) {
                             if (windowManager != null && overlayView != null ) {
                                windowManager.removeView(overlayView);
                                overlayView = null;
                            }
                        }
                    }
                    else
                        line2Active = false;

                    // Runs with line2Active already set for this event.
                    handleRingingState2(intent);
                    lastPhoneState = state;
                }
                else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {  //  phone has just been answered

                    // Answering while a second line rang removes that line's overlay.
                    if (line2Active == true) {
                        synchronized (overlayLock) {
                            if (windowManager != null && overlayView != null ) {
                                windowManager.removeView(overlayView);
                                overlayView = null;
                            }
                        }
                    }
                    // Set before handleOffhookState2, so the next RINGING sees OFFHOOK even if the
                    // handler throws.
                    lastPhoneState = state;

                    handleOffhookState2();
                }
                else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) { //  call has ended - update recents
                    // IDLE ends both lines. line2Active is cleared and the stored number emptied
                    // before handleIdleState2, so further events wait for setMdn.
                    line2Active = false;
                    lastPhoneState = state;
                    mdn = "";

                    handleIdleState2();
                }
            }
            else if (action.equalsIgnoreCase(ICS.callAction)) {
                // ICS.callAction and ICS.hangupAction run the same ringing and idle handlers
                // without a telephony state. They leave lastPhoneState and line2Active as loaded,
                // and hangupAction, unlike IDLE, keeps the stored number.
                handleRingingState2(intent);
            }
            else if (action.equalsIgnoreCase(ICS.hangupAction)) {
                // Idle handling without clearing the stored number or the line-two flag.
                handleIdleState2();
            }
//  just discard any action - cannot handle
            else {
                if (ICS.debugLogging == true)
                    Log.d("com.talmelix.icslib.PhoneEventService", "onHandleWork()::: discard action - cannot handle");
            }
            // Saved after each handled action, so the next job, possibly in a new service
            // instance, sees the previous state. An exception before this line skips the save.
            prefs.edit().putString("last_phone_state", lastPhoneState).putBoolean("line2_active", line2Active).commit();
        }
        catch (Exception e) {
            if (ICS.debugLogging == true)
            Log.e("com.talmelix.icslib.PhoneEventService", "exception in onHandleWork()::: " + e.toString());
        }
    }

    /**
     * Stores the number for the next ringing job. It must run before enqueueCallEvent, because
     * onHandleWork drops all work while the number is empty. Being static, it is visible to
     * whichever service instance handles the job.
     */
    public static void setMdn(String incoming_mdn) {
        if (ICS.debugLogging == true)
            Log.e("com.talmelix.icslib.PhoneEventService", "setMdn::: " + incoming_mdn);

        // Overwrites any number still stored, including one from a call that never reached IDLE.
        mdn = incoming_mdn;
    }

    /**
     * Static, synchronous check that returns a block record as a JSON string, or "{}" when the
     * number should not be blocked. Order: the personal block list; then, for numbers that are
     * neither allowed nor contacts, the spam filter when block_filter exists; then the neighbor
     * spoof cache when neighbor_spoof_filter exists and nothing matched yet. The filter uses the
     * cached database offline, or a live lookup with a 2-second wait online. It does not end the
     * call or write any preferences.
     */
    public static String checkForBlock2(Context context, String mdn ) {
        JSONObject obj = new JSONObject();

        // Block and cache checks use the stripped number.
        String working_mdn = stripCountryCode(context, mdn);
        // The normalized form is passed only to the live lookup below.
        String m = ICSUtils.normalizePhoneNumber(context, working_mdn);

//   dont block call if not global block nuisance or just blocking personal block lists
        if (IcsConfig.getInstance(context).getBoolean("block_nuisance", false) == false &&
                IcsConfig.getInstance(context).getBoolean("personal_block_lists", false) == false)
            return obj.toString();

        // Any exception below is logged, and whatever obj holds at that point is returned.
        try {
//  check for block and update the user recents and caller cache
            if (BlockManager.hasBlock(context, working_mdn) == true) {
                // A personal-list record has no risk level or lookup data; it carries only block
                // flags and timing.
                obj.put("phone_number", working_mdn).put("is_blocked", true)
                        .put("block_by_filter", false).put("block_by_spoof_filter", false)
                        .put("time_received", System.currentTimeMillis())
                        .put("method", "call")
                        .put("call_log_entry", false);
            }
            else if (BlockedNumberCache.isAllowed(context, working_mdn) == false && ContactsUtil.hasContact(context, working_mdn) == false ) {

                // block_filter and neighbor_spoof_filter are only tested for presence in
                // ics_blocked_prefs; their values are not read here.
                SharedPreferences blockPrefs = context.getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
                if (blockPrefs.contains("block_filter") == true) {
//  no data call possible - check the cached spam list
                    if (ICSUtils.isDataCallPossible2(context) == false) {
                        // Offline: a local cache query instead of a network call.
                        CachedFirebaseDbHelper dbHelper = new CachedFirebaseDbHelper(context);
                        String cachedNidb = dbHelper.cacheCheck2(context, working_mdn );
                        if (TextUtils.isEmpty(cachedNidb) == false) {
                            // The same four c, cr, l and r keys as the SpamWorker cache path; a
                            // missing key throws and ends the check with "{}".
                            JSONObject json = new JSONObject(cachedNidb);

                            String  category    = json.getString("c");
                            String  carrier     = json.getString("cr");
                            String  lineType    = json.getString("l");
                            String  risk_level  = json.getString("r");

                            // The cached fields become a lookup entry whose reputation the filter
                            // compares.
                            FirebaseNidbEntry cacheEntry = new FirebaseNidbEntry(category, carrier, lineType, risk_level);
                            LookupEntry cached = new NidbLookupEntry(working_mdn, cacheEntry);

                            // Blocks only when the cached reputation is non-empty and matches the
                            // user's filter.
                            if (TextUtils.isEmpty(cached.getReputation()) == false && BlockManager.isBlockedByFilter(context, cached.getReputation()) == true) {
                                obj.put("phone_number", working_mdn).put("is_blocked", true)
                                        .put("block_by_filter", true).put("block_by_spoof_filter", false)
                                        .put("time_received", System.currentTimeMillis())
                                        .put("method", "call")
                                        .put("call_log_entry", false);
                            }
                        }
                    }
                    else {
//  check whether number is a SPAM number - look up number if possible - this is a live check
                        int timeout_wait = 2;

                        // A latch of one, counted down by the NidbManager runnable when its lookup
                        // completes.
                        CountDownLatch latch = null;
                        latch = new CountDownLatch(1);
                        // Receives both the stripped and the normalized number.
                        NidbManager nidb = new NidbManager(context, working_mdn, m, latch);

                        // The lookup runs on its own thread so the wait below can be bounded.
                        Thread nidb_lookup_thread = new Thread(nidb);
                        nidb_lookup_thread.start();

                        try {
                            // Waits at most 2 seconds. After a timeout a null result, checked
                            // below, leaves the number unblocked.
                            latch.await(timeout_wait, TimeUnit.SECONDS);
                            LookupEntry cached = nidb.getResult();
                            // Example: a result whose reputation BlockManager.isBlockedByFilter
                            // accepts produces a filter record that includes nidb_risk_level. No
                            // reputation, or one that does not match, leaves obj empty so the
                            // spoof check can still run.
                            if (cached != null && cached.hasReputation() == true && BlockManager.isBlockedByFilter(context, cached.getReputation()) == true) {
                                obj.put("phone_number", working_mdn).put("is_blocked", true)
                                        .put("block_by_filter", true).put("block_by_spoof_filter", false)
                                        .put("nidb_risk_level", cached.getReputation())
                                        .put("time_received", System.currentTimeMillis())
                                        .put("method", "call")
                                        .put("call_log_entry", false);
                            }
                        }
                        catch (InterruptedException e) {
                            if (ICS.debugLogging == true)
                                Log.d("com.talmelix.icslib.PhoneEventService", "exception in checkForBlock()::: " + e.toString());
                        }
                    }
                }

//  check whether number is a NEIGHBOR Spoof number
                if (blockPrefs.contains("neighbor_spoof_filter") == true && obj.has("is_blocked") == false) {
                    // Runs only while obj has no is_blocked key, so a number is reported for at
                    // most one filter.
                    CachedFirebaseNsDbHelper spoofCache = new CachedFirebaseNsDbHelper(context);
                    String spoofEntry = spoofCache.cacheCheckNs(context, working_mdn);

                    // Any non-empty cache row counts as a spoof match, and the block is reported
                    // through ICS.reportCustomEvent2.
                    if (TextUtils.isEmpty(spoofEntry) == false) {
                        ICS.reportCustomEvent2("block_incomingcall_neighborspoof", "");
                        obj.put("phone_number", working_mdn).put("is_blocked", true)
                                .put("block_by_spoof_filter", true).put("block_by_filter", false)
                                .put("time_received", System.currentTimeMillis())
                                .put("method", "call")
                                .put("call_log_entry", false);
                    }
                }
            }
        } catch (Exception e) {
            if (ICS.debugLogging == true)
            Log.d("com.talmelix.icslib.PhoneEventService", "exception in checkForBlock()::: " + e.toString());
        }
        // "{}" when nothing matched or a setting gate returned early.
        return obj.toString();
    }

    /**
     * Parses branded caller JSON whose from field holds the number behind one leading character,
     * normally the plus sign. When the entry parses, it is kept in pendingBrandedCaller, and the
     * next lookup for the call merges it in. A later call to this method replaces an entry that
     * was not consumed yet.
     */
    public static void setBrandedCallerId2(Context context, String data) {

        if (ICS.debugLogging == true)
            Log.d("com.talmelix.icslib.PhoneEventService", "setBrandedCallerId():::" + data);

        try {
            // Malformed data throws JSONException, which is logged, and the pending entry stays
            // unchanged.
            JSONObject obj = new JSONObject(data);
            // substring(1) drops the first character whatever it is. For example, "+15551234567"
            // becomes "15551234567".
            String mdn = obj.getString("from").substring(1);    //  skip + sign
            CallerLookupEntry callerInfo = new CallerLookupEntry(context, "caller", mdn, obj);
            // Unparsed entries are discarded and never become pending.
            if (callerInfo.isParsed() == true)
                pendingBrandedCaller = callerInfo;
        }
        catch (JSONException e) {
            if (ICS.debugLogging == true)
                Log.d("com.talmelix.icslib.PhoneEventService", "exception in setBrandedCallerId():::" + e);
        }
   }

}

/*
 * Runs queued Firebase work in the background for two Firebase apps held in static ICS fields: a
 * main app used for settings, spam data, neighbor-spoof data, the city-id file and ratings, and a
 * stored-list app used to back up the user's block, spam and not-spam lists. onHandleWork
 * dispatches each intent action to a handle* method, and sign-in methods first fetch a custom
 * token over blocking HTTP, then continue in Firebase listeners after the handler returns.
 * Downloads are throttled by "next sync" times in milliseconds kept in the "ics_prefs"
 * SharedPreferences, and the Firebase queries run only when the matching "signed in" key exists
 * there. Remote list records are merged into local preference files, and local entries are pushed
 * back when they are newer.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * JobIntentService delivers each queued intent to onHandleWork on a background thread, one at a
 * time, which is why the token requests below can block on HTTP inline; the Firebase listeners
 * they start run later, after onHandleWork has returned.
 */
public class FirebaseService extends JobIntentService {

    private static final String TAG = "com.talmelix.icslib.FirebaseService";

    /**
     * Set to this service at the top of onHandleWork; every helper and every listener callback
     * reads preferences and config through it, so it must be set before any helper is called.
     */
    private Context mContext = null;

    /**
     * JobIntentService requires one fixed job id per service class; all work for this class is
     * queued under 2995, and the intent's action chooses the handler in onHandleWork.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FirebaseService.class, 2995, work);
    }

    /**
     * Replaces each character the Realtime Database rejects in a key (., #, $, [ and ]) with an
     * underscore, so "a.b#c" becomes "a_b_c"; every other character, including '/', passes through
     * unchanged.
     */
    public static String ensureValidFirebasePath(String path) {
        return path.replaceAll("[.#$\\[\\]]", "_");
    }

    /**
     * Signs in to the main Firebase app with a custom token from getFirebaseToken. An empty token,
     * which that method returns on any HTTP or parse failure, ends here with only a log line. On
     * success it records "firebase_signed_in", which getFirebaseSettings, getNeighborSpoofData and
     * getCachedSpamList all require before querying, and then starts those downloads.
     */
    private void doFirebaseSignIn(String firebase_token, final String itemId) {
        if (TextUtils.isEmpty(firebase_token)) {
            if (ICS.debugLogging) Log.d(TAG, "doFirebaseSignIn()::: could not get firebase token");
            return;
        }

        // ICS.firebaseApp is shared static state: handleSignout sets it to null, and handleReset
        // nulls it before calling ICS.setupFirebase2, so a sign-in that arrives while it is null
        // only logs.
        if (ICS.firebaseApp != null) {
            // Sign in to Firebase
            FirebaseAuth auth = FirebaseAuth.getInstance(ICS.firebaseApp);
            Task _result = auth.signInWithCustomToken(firebase_token);
            _result.addOnCompleteListener(
                    new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            if (!task.isSuccessful()) {
                                if (ICS.debugLogging) Log.d(TAG, "doFirebaseSignIn()::: Firebase authentication failed.");
                            } else {
                                if (ICS.debugLogging) Log.d(TAG, "doFirebaseSignIn()::: Firebase authentication success.");
                                // commit() stores the flag before returning; the checks in
                                // getFirebaseSettings and the cache methods called next only test
                                // that the key exists, never its value.
                                mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).edit().putBoolean("firebase_signed_in", true).commit();
                                // All three calls start asynchronous reads and return at once, so
                                // the spam and neighbor-spoof throttles use the sync intervals
                                // already stored in config, not the ones this settings read will
                                // bring.
                                getFirebaseSettings();
                                if (ICS.debugLogging) Log.d(TAG, "doFirebaseSignIn()::: must get firebase cache");
                                handleCache(itemId);
                                handleCacheNeighborSpoof();
                            }
                        }
                    }
            ).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (ICS.debugLogging) Log.d(TAG, "doFirebaseSignIn()::: firebase sign in exception =" + e.toString());
                }
            });
        } else {
            if (ICS.debugLogging) Log.d(TAG, "doFirebaseSignIn()::: firebase is not initialized");
        }
    }

    /**
     * Signs in to the stored-list Firebase app with the token from getStoredListFirebaseToken. An
     * empty token, a missing app and a failed sign-in in the complete listener each also sign out
     * of the Google sign-in client. On success it marks "firebase_storedlist_signed_in", asks the
     * web view to refresh through a local broadcast, schedules the next sync and runs the first
     * sync at once.
     */
    private void doFirebaseStoredlistSignIn(String firebase_token) {
        if (TextUtils.isEmpty(firebase_token)) {
            if (ICS.debugLogging) Log.d(TAG, "doFirebaseStoredlistSignIn()::: could not get firebase token");
            logoutGoogle();
            return;
        }
        if (ICS.storedListFirebaseApp != null) {
            // Sign in to Firebase
            FirebaseAuth auth = FirebaseAuth.getInstance(ICS.storedListFirebaseApp);
            Task _result = auth.signInWithCustomToken(firebase_token);
            _result.addOnCompleteListener(
                    new OnCompleteListener() {
                        @Override
                        public void onComplete(Task task) {
                            if (!task.isSuccessful()) {
                                if (ICS.debugLogging) Log.d(TAG, "doFirebaseStoredlistSignIn()::: Firebase authentication failed.");
                                logoutGoogle();
                            } else {
                                if (ICS.debugLogging) Log.d(TAG, "doFirebaseStoredlistSignIn()::: Firebase authentication success.");
                                mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).edit().putBoolean("firebase_storedlist_signed_in", true).commit();
                                // The broadcast goes through LocalBroadcastManager, so only
                                // receivers registered in this app's process for
                                // ICS.refreshWebviewAction receive it.
                                Intent _broadcast= new Intent(ICS.refreshWebviewAction);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(_broadcast);

                                int interval = IcsConfig.getInstance(mContext).getInt("ics_firebase_stored_list_sync_interval");
                                // The config value is in minutes; multiplying by 60000L gives
                                // milliseconds as a long, so large intervals cannot overflow an
                                // int. For example 30 minutes gives now + 1,800,000 ms. Writing
                                // this before startStoredlistSyncProcess means syncStoredlistData
                                // will not start another sync until that time passes.
                                mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).edit().putLong("firebase_next_storedlist_sync", System.currentTimeMillis() + (interval * 60000L)).commit();
                                startStoredlistSyncProcess();
                            }
                        }
                    }
            ).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    if (ICS.debugLogging) Log.d(TAG, "doFirebaseStoredlistSignIn()::: firebase sign in exception =" + e.toString());
                }
            });
        } else {
            if (ICS.debugLogging) Log.d(TAG, "doFirebaseStoredlistSignIn()::: firebase is not initialized");
            logoutGoogle();
        }
    }

    /**
     * Tells the server the stored-list account is signing out by sending the account JSON with PUT
     * to the same token URL that getStoredListFirebaseToken uses; a 200 body is only parsed and
     * logged. A 303 calls ICS.authorizationRequired2 and a 406 calls ICS.updateRequired2; any
     * other code, and every exception, is logged and otherwise ignored. The finally block
     * disconnects on every exit. It blocks on network I/O, so it has to run on the worker thread.
     */
    private void doFirebaseStoredlistSignout(String accountId, byte[] accountData) {
        String sResult = "";
        HttpURLConnection remoteConnection = null;
        try {
            String headers = IcsConfig.getInstance(mContext).getString("ics_name_service_headers");
            String urlString = IcsConfig.getInstance(this).getString("ics_firebase_storedlist_token_url");
            // The account id is appended as given, so the configured URL must already end where
            // the id belongs.
            urlString += accountId;

            if (ICS.debugLogging) Log.d(TAG, "doFirebaseStoredlistSignout()::: firebase token url=" + urlString);

            URL url = new URL(urlString);
            remoteConnection = (HttpURLConnection)url.openConnection();
            // setDoOutput(true) is what lets getOutputStream below be called; without it
            // HttpURLConnection refuses to write a request body.
            remoteConnection.setDoInput(true);
            remoteConnection.setDoOutput(true);
            remoteConnection.setRequestMethod("PUT");
            remoteConnection.setRequestProperty("Content-type","application/json");
            remoteConnection.setRequestProperty("charset", "UTF-8");
            ICSUtils.setRequestHeaders(remoteConnection, headers);

            // The body has to be written before getResponseCode, which sends the request and ends
            // the chance to write.
            OutputStream os = remoteConnection.getOutputStream();
            os.write(accountData);
            os.flush();


            int returnCode = remoteConnection.getResponseCode();
            if (ICS.debugLogging) Log.d(TAG, "doFirebaseStoredlistSignout()::: returned responseCode=" + returnCode);

            if (returnCode == HttpURLConnection.HTTP_OK) {
                sResult = ICSUtils.readResponseAsString(remoteConnection);
                // A 200 reply whose body is not a JSON object throws here and is logged by the
                // catch below.
                JSONObject jResult = new JSONObject(sResult);
                if (ICS.debugLogging) Log.d(TAG, "doFirebaseStoredlistSignout()::: result=" + jResult.toString());
            } else if (returnCode == HttpURLConnection.HTTP_SEE_OTHER) {
                ICS.authorizationRequired2(mContext);
            } else if (returnCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                ICS.updateRequired2(mContext);
            }

        } catch (Exception ex) {
            if (ICS.debugLogging) Log.e(TAG, "exception in doFirebaseStoredlistSignout()::: " + ex.toString());
        } finally {
            if (remoteConnection != null) remoteConnection.disconnect();
        }
    }

    /**
     * Fetches a custom token for the main Firebase app with a GET to the configured token URL plus
     * itemId. It returns "" unless the reply is 200 with a non-null "firebaseToken"; exceptions,
     * other status codes and a missing key all give "". When the reply also carries "accountId",
     * that value is saved as "firebase_user_key", which handleRating later uses as the user's node
     * in the database.
     */
    private String getFirebaseToken(String itemId) {
        String result = "";
        String sResult = "";
        HttpURLConnection remoteConnection = null;
        try {
            String headers = IcsConfig.getInstance(mContext).getString("ics_name_service_headers");
            String urlString = IcsConfig.getInstance(this).getString("ics_firebase_token_url");
            urlString += itemId;

            if (ICS.debugLogging) Log.d(TAG, "getFirebaseToken()::: firebase token url=" + urlString);

            URL url = new URL(urlString);
            remoteConnection = (HttpURLConnection)url.openConnection();
            remoteConnection.setRequestMethod("GET");
            // HttpURLConnection follows redirects by default; turning that off lets a 303 reach
            // the HTTP_SEE_OTHER branch below instead of being followed silently.
            remoteConnection.setInstanceFollowRedirects(false);
            ICSUtils.setRequestHeaders(remoteConnection, headers);

            int returnCode = remoteConnection.getResponseCode();
            if (ICS.debugLogging) Log.d(TAG, "getFirebaseToken()::: returned responseCode=" + returnCode);

            if (returnCode == HttpURLConnection.HTTP_OK) {
                sResult = ICSUtils.readResponseAsString(remoteConnection);
                JSONObject jResult = new JSONObject(sResult);
                if (ICS.debugLogging) Log.d(TAG, "getFirebaseToken()::: result keys=" + jResult.names());
                // isNull is true both for a missing key and for a JSON null, so either leaves the
                // result empty.
                if (!jResult.isNull("firebaseToken")) result = jResult.getString("firebaseToken");
                if (!jResult.isNull("accountId")) {
                    String userKey = jResult.getString("accountId");
                    // The user key is saved even when firebaseToken is absent and no sign-in will
                    // follow.
                    mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).edit().putString("firebase_user_key", userKey).commit();
                }
            } else if (returnCode == HttpURLConnection.HTTP_SEE_OTHER) {
                ICS.authorizationRequired2(mContext);
            } else if (returnCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                ICS.updateRequired2(mContext);
            }

        } catch (Exception ex) {
            if (ICS.debugLogging) Log.e(TAG, "exception in getFirebaseToken()::: " + ex.toString());
        } finally {
            if (remoteConnection != null) remoteConnection.disconnect();
        }

        return result;
    }

    /**
     * Fetches the stored-list custom token: PUT of the account JSON to the stored-list token URL
     * plus accountId, returning "storedListsToken" from a 200 reply and "" for anything else,
     * exceptions included. Status handling for 303 and 406 matches getFirebaseToken. An empty
     * result makes doFirebaseStoredlistSignIn sign out of Google.
     */
    private String getStoredListFirebaseToken(String accountId, byte[] accountData) {
        String result = "";
        String sResult = "";
        HttpURLConnection remoteConnection = null;
        try {
            String headers = IcsConfig.getInstance(mContext).getString("ics_name_service_headers");
            String urlString = IcsConfig.getInstance(this).getString("ics_firebase_storedlist_token_url");
            urlString += accountId;

            if (ICS.debugLogging) Log.d(TAG, "getStoredListFirebaseToken()::: firebase token url=" + urlString);

            URL url = new URL(urlString);
            remoteConnection = (HttpURLConnection)url.openConnection();
            remoteConnection.setDoInput(true);
            remoteConnection.setDoOutput(true);
            remoteConnection.setRequestMethod("PUT");
            remoteConnection.setRequestProperty("Content-type","application/json");
            remoteConnection.setRequestProperty("charset", "UTF-8");
            ICSUtils.setRequestHeaders(remoteConnection, headers);

            OutputStream os = remoteConnection.getOutputStream();
            os.write(accountData);
            os.flush();


            int returnCode = remoteConnection.getResponseCode();
            if (ICS.debugLogging) Log.d(TAG, "FIREBASE_SIGNIN_ACTION()::: returned responseCode=" + returnCode);

            if (returnCode == HttpURLConnection.HTTP_OK) {
                sResult = ICSUtils.readResponseAsString(remoteConnection);
                JSONObject jResult = new JSONObject(sResult);
                if (ICS.debugLogging) Log.d(TAG, "getStoredListFirebaseToken()::: result keys=" + jResult.names());
                if (!jResult.isNull("storedListsToken")) result = jResult.getString("storedListsToken");
            } else if (returnCode == HttpURLConnection.HTTP_SEE_OTHER) {
                ICS.authorizationRequired2(mContext);
            } else if (returnCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                ICS.updateRequired2(mContext);
            }

        } catch (Exception ex) {
            if (ICS.debugLogging) Log.e(TAG, "exception in getStoredListFirebaseToken()::: " + ex.toString());
        } finally {
            if (remoteConnection != null) remoteConnection.disconnect();
        }

        return result;
    }

    /**
     * Reads the settings node once and copies known values into IcsConfig through updateSettings.
     * "firebase_settings_retrieved" is set when the read is cancelled as well as when
     * updateSettings finishes, so it marks that an attempt ended, not that values arrived; if
     * updateSettings throws it stays unset. The next settings sync time is written before the
     * query, even when the sign-in check below skips the query.
     */
    private void getFirebaseSettings() {
        ValueEventListener _listen = new ValueEventListener () {
            @Override
            public void onCancelled(DatabaseError e) {
                String error = e.toString();
                mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).edit().putBoolean("firebase_settings_retrieved", true).commit();
                if (ICS.debugLogging) Log.d(TAG, "getFirebaseSettings()::: ValueEventListener.DatabaseError=" + error);
            }
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                try {
                    updateSettings(dataSnapshot);
                    mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).edit().putBoolean("firebase_settings_retrieved", true).commit();

                } catch (Exception ex) {
                    if (ICS.debugLogging) Log.d(TAG, "exception in getFirebaseSettings()::: " + ex.toString());
                }
            }
        };

        int interval = IcsConfig.getInstance(mContext).getInt("ics_firebase_settings_sync_interval");
        // Minutes to milliseconds as in the stored-list schedule, e.g. 60 gives now + 3,600,000
        // ms.
        mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).edit().putLong("firebase_next_settings_sync", System.currentTimeMillis() + (interval * 60000L)).commit();

        // contains() only checks that the key exists; its stored value is never read, and
        // handleReset removes the key to stop these queries.
        if (ICS.firebaseApp != null && mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).contains("firebase_signed_in")) {
            String firebaseSettingsChild = getResources().getString(R.string.ics_firebase_settings_child);
            FirebaseDatabase.getInstance(ICS.firebaseApp).getReference().child(firebaseSettingsChild).addListenerForSingleValueEvent(_listen);
        }
    }

    /**
     * Downloads the neighbor-spoof data stored under neighborhood/<guid>/bitSet and rebuilds the
     * local cache from it. Nothing happens without a saved "firebase_neighbor_spoof_guid", though
     * cacheNeighborSpoof has already pushed back the next sync time by then. The stored value is
     * one string: its first 16 characters hold a Base64 prefix and the rest a Base64 bit set, both
     * decoded in the listener below.
     */
    private void getNeighborSpoofData() {
        String guid = mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).getString("firebase_neighbor_spoof_guid", "");
        if (guid.isEmpty()) return;
        String firebaseSpamGuidChild = "neighborhood";
        String firebaseSpamGuidBitSetChild = "bitSet";

        ValueEventListener _contactListener = new ValueEventListener () {
            @Override
            public void onCancelled(DatabaseError e) {
                String error = e.toString();
                if (ICS.debugLogging) Log.d(TAG, "getNeighborSpoofData()::: ValueEventListener.DatabaseError=" + error);
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // String.valueOf turns a missing node into "null", which is shorter than 16
                    // characters, so the substring below throws and the catch logs it.
                    String data = String.valueOf(dataSnapshot.getValue());
                    if (ICS.debugLogging) Log.d(TAG, "getNeighborSpoofData::: data = " + data);
                    // The split is by character count, so the bit-set part starts exactly at index
                    // 16 whatever the prefix decodes to.
                    String prefixPart = data.substring(0, 16);
                    String bitsPart = data.substring(16);
                    // BitSet.valueOf reads the bytes little-endian: bit n is bit n % 8 of byte n /
                    // 8, so byte 0 holds bits 0 to 7.
                    BitSet bits = BitSet.valueOf(Base64.decode(bitsPart, Base64.DEFAULT));
                    // 16 Base64 characters decode to 12 bytes, which the big-endian IntBuffer
                    // reads as three 4-byte ints; a padded prefix decodes to fewer bytes, yields
                    // fewer ints, and reading prefixValues[2] then throws into the catch.
                    IntBuffer intBuf = ByteBuffer.wrap(Base64.decode(prefixPart, Base64.DEFAULT))
                            .order(ByteOrder.BIG_ENDIAN)
                            .asIntBuffer();
                    // %02X pads each value to at least two upper-case hex digits, so ints 1, 10
                    // and 255 give "010AFF"; a value above 255 gives more digits, such as 300
                    // giving "12C", so the prefix is not always six characters.
                    int[] prefixValues = new int[intBuf.remaining()];
                    intBuf.get(prefixValues);
                    // prefix built from the first three values
                    String prefix = String.format("%02X", prefixValues[0]) + String.format("%02X", prefixValues[1]) + String.format("%02X", prefixValues[2]);

                    // start a new thread to import data into a database
                    Thread t = new Thread(new Runnable() {
                        // onDataChange runs on the main thread, so the delete and bulk insert run
                        // on this thread instead. The thread is not joined, so it can still be
                        // writing after onHandleWork has returned.
                        public void run() {
                            // do a bulk insert into a database
                            SQLiteDatabase db = ICS.storedListCache.getWritableDatabase();
                            // Old entries are deleted before the insert, so the cache is replaced
                            // by this download rather than merged with it.
                            ICS.storedListCache.deleteCachedNs(db);
                            long numInserted = ICS.storedListCache.insertNewNsEntries(mContext, db, prefix, bits);
                            db.close();
                            if (ICS.debugLogging) Log.d(TAG, "getNeighborSpoofData()::: entry count = " + numInserted);
                        }
                    });

                    t.start();

                } catch (Exception ex) {
                    if (ICS.debugLogging) Log.d(TAG, "exception in getNeighborSpoofData()::: " + ex.toString());
                }
            }
        };

        if (ICS.firebaseApp != null && mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).contains("firebase_signed_in")) {
            if (ICS.debugLogging) Log.d(TAG, "getNeighborSpoofData()::: got firebase app go do query");
            DatabaseReference child1 = FirebaseDatabase.getInstance(ICS.firebaseApp).getReference().child(firebaseSpamGuidChild);
            DatabaseReference child2 = child1.child(guid);
            DatabaseReference child3 = child2.child(firebaseSpamGuidBitSetChild);
            child3.addListenerForSingleValueEvent(_contactListener);
        } else {
            if (ICS.debugLogging) Log.d(TAG, "getNeighborSpoofData()::: ICS.firebaseApp=" + ((ICS.firebaseApp == null)?"null":"not null"));
            if (ICS.debugLogging) Log.d(TAG, "getNeighborSpoofData()::: FIREBASE_SIGNED_IN=" + mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).contains("firebase_signed_in"));
        }
    }

    /**
     * Replaces the local spam-number table with the contents of the given database child, read
     * once. The child name comes from cacheSpam and depends on the operating mode. Unlike
     * getNeighborSpoofData, the delete and insert run inside onDataChange, on the callback thread.
     */
    private void getCachedSpamList(String firebaseSpamListChild) {
        ValueEventListener _contactListener = new ValueEventListener () {
            @Override
            public void onCancelled(DatabaseError e) {
                String error = e.toString();
                if (ICS.debugLogging) Log.d(TAG, "getCachedSpamList()::: ValueEventListener.DatabaseError=" + error);
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    SQLiteDatabase db = ICS.spamDatabase.getWritableDatabase();
                    ICS.spamDatabase.deleteCachedNidb(db);
                    // The node's value is cast to a raw Map of its children; a node that is not an
                    // object makes the cast or the insert throw, and the catch logs it.
                    Long numInserted = ICS.spamDatabase.insertNewNidbEntries(db, (Map) dataSnapshot.getValue());
                    db.close();
                    if (ICS.debugLogging) Log.d(TAG, "getCachedSpamList()::: total spam list entry count = " + numInserted);
                } catch (Exception ex) {
                    if (ICS.debugLogging) Log.d(TAG, "exception in getCachedSpamList()::: " + ex.toString());
                }
            }
        };

        if (ICS.debugLogging) Log.d(TAG, "getCachedSpamList()::: ");

        if (ICS.firebaseApp != null && mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).contains("firebase_signed_in")) {
            if (ICS.debugLogging) Log.d(TAG, "getCachedSpamList()::: got firebase app go do query");
            FirebaseDatabase.getInstance(ICS.firebaseApp).getReference().child(firebaseSpamListChild).addListenerForSingleValueEvent(_contactListener);
        } else {
            if (ICS.debugLogging) Log.d(TAG, "getCachedSpamList()::: ICS.firebaseApp=" + ((ICS.firebaseApp == null)?"null":"not null"));
            if (ICS.debugLogging) Log.d(TAG, "getCachedSpamList()::: FIREBASE_SIGNED_IN=" + mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).contains("firebase_signed_in"));
        }
    }

    /**
     * Signs out of the Google sign-in client held in ICS without waiting for the returned task; a
     * null client is skipped.
     */
    private void logoutGoogle() {
        if (ICS.googleSignInClient != null) {
            ICS.googleSignInClient.signOut();
        }
    }

    /**
     * Copies the server's settings into IcsConfig. The snapshot is mapped once into a
     * FirebaseSettingsEntry, and the child loop decides which of its values to copy, so a setting
     * missing on the server keeps its current config value. Each copy is skipped when the matching
     * "debug_..._set" preference exists, which keeps locally set debug values. sync_interval and
     * max_thread_wait arrive as strings for Integer.parseInt; a non-number there throws, ends the
     * loop, leaves later settings unapplied and keeps getFirebaseSettings from setting
     * "firebase_settings_retrieved".
     */
    private void updateSettings(DataSnapshot dataSnapshot) {
        if (dataSnapshot == null) return;
        SharedPreferences prefs = mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE);
        IcsConfig icsConfig = IcsConfig.getInstance(mContext);

        // Every case below reads its value from this mapped object, so snap only supplies the key
        // and the logged value.
        FirebaseSettingsEntry entry = dataSnapshot.getValue(FirebaseSettingsEntry.class);
        if (ICS.debugLogging) Log.d(TAG, "Firebase settings:");
        for (DataSnapshot snap : dataSnapshot.getChildren()) {
            String name = snap.getKey();
            if (ICS.debugLogging) Log.d(TAG, "    " + name + "=" + snap.getValue().toString());

            switch (name) {
                case "sync_interval":
                    // Stored in minutes; getFirebaseSettings multiplies it by 60000 to schedule
                    // the next read.
                    if (!prefs.contains("debug_sync_interval_set")) icsConfig.setInt("ics_firebase_settings_sync_interval", Integer.parseInt(entry.getSyncInterval()));
                    break;

                case "max_call_log_lookup":
                    if (!prefs.contains("debug_max_call_log_lookup_set")) icsConfig.setInt("ics_max_call_log_lookup", entry.getMaxCallLogLookup());
                    break;

                case "max_thread_wait":
                    if (!prefs.contains("debug_max_thread_wait_set")) icsConfig.setInt("ics_max_thread_wait_seconds", Integer.parseInt(entry.getMaxThreadWait()));
                    break;

                case "show_history_count":
                    if (!prefs.contains("debug_show_history_count_set")) icsConfig.setInt("ics_show_history_count", entry.getShowHistoryCount());
                    break;

                case "show_recents_count":
                    if (!prefs.contains("debug_show_recents_count_set")) icsConfig.setInt("ics_show_recents_count", entry.getShowRecentsCount());
                    break;

                case "show_freemium_identified_count":
                    if (!prefs.contains("debug_show_freemium_identified_count_set")) icsConfig.setInt("ics_show_freemium_identified_count", entry.getShowFreemiumIdentifiedCount());
                    break;

                case "show_freemium_block_count":
                    if (!prefs.contains("debug_show_freemium_block_count_set")) icsConfig.setInt("ics_show_freemium_block_count", entry.getShowFreemiumBlockCount());
                    break;

                case "show_freemium_spam_count":
                    if (!prefs.contains("debug_show_freemium_spam_count_set")) icsConfig.setInt("ics_show_freemium_spam_count", entry.getShowFreemiumSpamCount());
                    break;

                case "spam_list_sync_interval":
                    if (!prefs.contains("debug_spam_list_sync_interval_set")) icsConfig.setInt("ics_firebase_spam_list_sync_interval", entry.getSpamListSyncInterval());
                    break;

                case "cityid_update_check_interval":
                    // The fallback of 1209600000 ms is 14 days (14 × 86,400,000). This is the one
                    // setting stored as a long, and cacheCityId reads it back with getLong and
                    // adds it to the current time; parseIntervalOrDefault chooses between the
                    // server value and that fallback.
                    if (!prefs.contains("debug_city_id_update_check_interval_set")) icsConfig.setLong(
                            "ics_city_id_update_check_interval",
                            ICSUtils.parseIntervalOrDefault("ics_city_id_update_check_interval", entry.getCityidUpdateCheckInterval(), 1209600000L));
                    break;

                case "init_freemium_identified_count":
                    if (!prefs.contains("debug_init_freemium_identified_count_set")) icsConfig.setInt("ics_init_freemium_identified_count", entry.getInitFreemiumIdentifiedCount());
                    break;

                case "init_freemium_spam_count":
                    if (!prefs.contains("debug_init_freemium_spam_count_set")) icsConfig.setInt("ics_init_freemium_spam_count", entry.getInitFreemiumSpamCount());
                    break;

                case "init_premium_identified_count":
                    if (!prefs.contains("debug_init_premium_identified_count_set")) icsConfig.setInt("ics_init_premium_identified_count", entry.getInitPremiumIdentifiedCount());
                    break;

                case "max_app_rating_prompt":
                    if (!prefs.contains("debug_max_app_rating_prompt_set")) icsConfig.setInt("ics_max_app_rating_prompt", entry.getMaxAppRatingPrompt());
                    break;

                case "max_upgrade_notifications":
                    if (!prefs.contains("debug_max_upgrade_notifications_set")) icsConfig.setInt("ics_max_upgrade_notifications", entry.getMaxUpgradeNotifications());
                    break;

                case "frequency_app_rating_prompt":
                    if (!prefs.contains("debug_frequency_app_rating_prompt_set")) icsConfig.setInt("ics_frequency_app_rating_prompt", entry.getFrequencyAppRatingPrompt());
                    break;

                case "init_premium_spam_count":
                    if (!prefs.contains("debug_init_premium_spam_count_set")) icsConfig.setInt("ics_init_premium_spam_count", entry.getInitPremiumSpamCount());
                    break;

                // A server key that matches no case is only logged, so a new setting on the server
                // has no effect until a case reads it here.
                default:
                    if (ICS.debugLogging) Log.d(TAG, "Firebase setting, " + name + ", is unknown");
                    break;
            }
        }
    }

    /**
     * Applies one remote list record to local storage. Its fields arrive as strings and are parsed
     * here: Boolean.valueOf is true only for "true" in any letter case, so anything else reads as
     * false. The number's entry in "ics_recents_prefs" is updated in place, then the number is
     * filed in the block, spam or not-spam list. Integer.valueOf and Long.valueOf throw
     * NumberFormatException on bad text, which the JSONException catch does not cover, so that
     * error reaches startStoredlistSyncProcess.
     */
    private void addToLists(JSONObject callerDetails) {
        try {
            SharedPreferences recents = mContext.getSharedPreferences("ics_recents_prefs", MODE_PRIVATE);
            JSONObject jRecency = new JSONObject();

            String e164DestMsisdn = callerDetails.getString("number");
            // Starting from the stored entry keeps fields this method does not set, such as
            // time_received from an earlier filter block.
            if (recents.contains(e164DestMsisdn)) {
                jRecency = new JSONObject(recents.getString(e164DestMsisdn, ""));
            }

            boolean isBlockedByFilter        = Boolean.valueOf(callerDetails.getString("isFilterBlocked"));
            boolean isBlockedByUser          = Boolean.valueOf(callerDetails.getString("isUserBlocked"));
            boolean isMarkedAsSpamByUser     = Boolean.valueOf(callerDetails.getString("isUserMarkedSpam"));
            boolean isMarkedAsNotSpamByUser  = Boolean.valueOf(callerDetails.getString("isUserMarkedAsNotSpam"));
            boolean isReported               = Boolean.valueOf(callerDetails.getString("hasBeenReported"));
            int callCategoryMapped           = Integer.valueOf(callerDetails.getString("callCategory"));


            jRecency.put("phone_number",  e164DestMsisdn)
                    .put("formatted_phone_number",  ICSUtils.formatPhoneNumberAuto(e164DestMsisdn))
                    .put("reported", isReported)
                    .put("block_by_filter", isBlockedByFilter)
                    .put("is_blocked", isBlockedByUser)
                    .put("is_spam", isMarkedAsSpamByUser)
                    .put("nidb_risk_level", callerDetails.getString("reputation"))
                    .put("time_updated", Long.valueOf(callerDetails.getString("updated")))
            ;
            // Filter-blocked records keep their block date as time_received, which
            // recentLastUpdated reads when block_by_filter is true.
            if (isBlockedByFilter && !callerDetails.isNull("dateBlocked")) {
                jRecency.put("time_received", Long.valueOf(callerDetails.getString("dateBlocked")));
            }

            if (isBlockedByUser && !callerDetails.isNull("dateBlocked")) {
                jRecency.put("block_set_time", Long.valueOf(callerDetails.getString("dateBlocked")));
                jRecency.put("block_label", mapCategory(callCategoryMapped, true));
            } else {
                // A number no longer user-blocked keeps block_set_time as 0 and block_label as ""
                // instead of losing the keys; recentLastUpdated ignores a block time that is not
                // above 0. The isNull checks reset only keys that already exist.
                if (!jRecency.isNull("block_set_time")) jRecency.put("block_set_time", 0);
                if (!jRecency.isNull("block_label")) jRecency.put("block_label", "");
            }

            if (isMarkedAsSpamByUser && !callerDetails.isNull("dateAddedToUserSpamList")) {
                jRecency.put("spam_set_time", Long.valueOf(callerDetails.getString("dateAddedToUserSpamList")));
                jRecency.put("spam_label", mapCategory(callCategoryMapped, isBlockedByUser));
            } else {
                // Spam and not-spam times are removed outright when their flag is off, unlike the
                // block fields above.
                if (!jRecency.isNull("spam_set_time")) jRecency.remove("spam_set_time");
                if (!jRecency.isNull("spam_label")) jRecency.remove("spam_label");
            }

            if (isMarkedAsNotSpamByUser && !callerDetails.isNull("dateUserMarkedAsNotSpam")) {
                jRecency.put("not_spam_set_time", Long.valueOf(callerDetails.getString("dateUserMarkedAsNotSpam")));
            } else {
                if (!jRecency.isNull("not_spam_set_time")) jRecency.remove("not_spam_set_time");
            }

            // The recency entry is committed before the list calls below, so it is stored even if
            // one of them throws.
            recents.edit().putString(e164DestMsisdn, jRecency.toString()).commit();

            // Each list method removes the number from the other two lists before adding it, so
            // the last call made wins: a record with both isUserBlocked and isUserMarkedSpam true
            // ends up only in the spam list. A filter-blocked number is not put in the user block
            // list even when isUserBlocked is true.
            if (!isBlockedByFilter && isBlockedByUser) addToBlockList(callerDetails);
            if (isMarkedAsSpamByUser) addToSpamList(callerDetails);
            if (isMarkedAsNotSpamByUser) addToNotSpamList(callerDetails);
        } catch (JSONException ex) {
            if (ICS.debugLogging) Log.e(TAG, "exception in addToLists()::: " + ex.toString());
        }
    }

    /**
     * Files the number in "ics_blocked_prefs" with its category label and dateBlocked as "added".
     * A record without dateBlocked throws JSONException before anything is written. This method
     * also catches Throwable, so a bad number in callCategory or dateBlocked is logged here rather
     * than passed up.
     */
    private void addToBlockList(JSONObject callerDetails) {
        try {
            JSONObject jBlock = new JSONObject();
            String e164DestMsisdn = callerDetails.getString("number");
            int callCategoryMapped = Integer.valueOf(callerDetails.getString("callCategory"));

            jBlock.put("name", "")
                    .put("phone_number",  e164DestMsisdn)
                    .put("formatted_phone_number",  ICSUtils.formatPhoneNumberAuto(e164DestMsisdn))
                    .put("added", Long.valueOf(callerDetails.getString("dateBlocked")))
                    .put("label", mapCategory(callCategoryMapped, true));

            if (ICS.debugLogging) Log.d(TAG, "addToBlockList::: " + jBlock);

            // Removing the number from the spam and not-spam lists first keeps it in one list at a
            // time.
            mContext.getSharedPreferences("ics_spam_prefs", MODE_PRIVATE).edit().remove(e164DestMsisdn).commit();
            mContext.getSharedPreferences("ics_not_spam_prefs", MODE_PRIVATE).edit().remove(e164DestMsisdn).commit();
            mContext.getSharedPreferences("ics_blocked_prefs", MODE_PRIVATE).edit().putString(e164DestMsisdn, jBlock.toString()).commit();
        } catch (JSONException ex) {
            if (ICS.debugLogging) Log.e(TAG, "exception in addToBlockList()::: " + ex.toString());
        } catch (Throwable ex) {
            if (ICS.debugLogging) Log.e(TAG, "exception in addToBlockList()::: some other error happened! " + ex, ex);
        }
    }

    /**
     * Files the number in "ics_spam_prefs", dated by dateAddedToUserSpamList, after removing it
     * from the blocked and not-spam lists. The label takes the blocked flag into account, so a
     * category without a name reads "Blocked" for a blocked number and "" otherwise.
     */
    private void addToSpamList(JSONObject callerDetails) {
        try {
            JSONObject jSpam = new JSONObject();
            String e164DestMsisdn = callerDetails.getString("number");
            int callCategoryMapped = Integer.valueOf(callerDetails.getString("callCategory"));
            boolean isBlocked = Boolean.valueOf(callerDetails.getString("isUserBlocked"));

            jSpam.put("phone_number",  e164DestMsisdn)
                    .put("formatted_phone_number",  ICSUtils.formatPhoneNumberAuto(e164DestMsisdn))
                    .put("label", mapCategory(callCategoryMapped, isBlocked))
                    .put("added", Long.valueOf(callerDetails.getString("dateAddedToUserSpamList")))
            ;
            if (ICS.debugLogging) Log.d(TAG, "addToSpamList::: " + jSpam);

            mContext.getSharedPreferences("ics_blocked_prefs", MODE_PRIVATE).edit().remove(e164DestMsisdn).commit();
            mContext.getSharedPreferences("ics_not_spam_prefs", MODE_PRIVATE).edit().remove(e164DestMsisdn).commit();
            mContext.getSharedPreferences("ics_spam_prefs", MODE_PRIVATE).edit().putString(e164DestMsisdn, jSpam.toString()).commit();
        } catch (JSONException ex) {
            if (ICS.debugLogging) Log.e(TAG, "exception in addToSpamList()::: " + ex.toString());
        }
    }

    /**
     * Files the number in "ics_not_spam_prefs", dated by dateUserMarkedAsNotSpam, after removing
     * it from the blocked and spam lists. Passing false to mapCategory gives an empty label for
     * any category without a name.
     */
    private void addToNotSpamList(JSONObject callerDetails) {
        try {
            JSONObject jNotSpam = new JSONObject();
            String e164DestMsisdn = callerDetails.getString("number");
            int callCategoryMapped = Integer.valueOf(callerDetails.getString("callCategory"));

            jNotSpam.put("phone_number",  e164DestMsisdn)
                    .put("formatted_phone_number",  ICSUtils.formatPhoneNumberAuto(e164DestMsisdn))
                    .put("label", mapCategory(callCategoryMapped, false))
                    .put("added", Long.valueOf(callerDetails.getString("dateUserMarkedAsNotSpam")))
            ;
            if (ICS.debugLogging) Log.d(TAG, "addToNotSpamList::: " + jNotSpam);

            mContext.getSharedPreferences("ics_blocked_prefs", MODE_PRIVATE).edit().remove(e164DestMsisdn).commit();
            mContext.getSharedPreferences("ics_spam_prefs", MODE_PRIVATE).edit().remove(e164DestMsisdn).commit();
            mContext.getSharedPreferences("ics_not_spam_prefs", MODE_PRIVATE).edit().putString(e164DestMsisdn, jNotSpam.toString()).commit();
        } catch (JSONException ex) {
            if (ICS.debugLogging) Log.e(TAG, "exception in addToNotSpamList()::: " + ex.toString());
        }
    }

    /**
     * Maps the server's numeric call category to its display label, for example 4 gives
     * "Robocaller" and 10 gives "Charity". Every code without a case, such as 0, 3 or 8, gives
     * "Blocked" when isBlocked is true and "" otherwise.
     */
    private String mapCategory(int callCategory, boolean isBlocked) {
        String result = "";

        switch (callCategory) {
            case 2: result = "Spammer";
                break;
            case 4: result = "Robocaller";
                break;
            case 5: result = "Scammer";
                break;
            case 6: result = "Telemarketer";
                break;
            case 7: result = "Spoofed Number";
                break;
            case 9: result = "Survey";
                break;
            case 10: result = "Charity";
                break;
            case 11: result = "Other";
                break;
            default:
                result = isBlocked?"Blocked":"";
                break;
        }

        return result;
    }

    /**
     * Works out when a local recency entry last changed, for comparison with a remote "updated"
     * value. "time_updated" wins outright when present. Otherwise the start value is time_received
     * for a filter block or block_set_time for a user block, each counted only above 0, and
     * not_spam_set_time or spam_set_time replace it when larger. With block_by_filter false,
     * block_set_time 100 and spam_set_time 250 the result is 250; with none of these keys it is 0.
     * A JSONException returns whatever was found so far.
     */
    private long recentLastUpdated(JSONObject recency) {
        long x = 0;
        try {
            if (!recency.isNull("time_updated")) {
                x = Long.valueOf(recency.getString("time_updated"));
            } else {
                if (!recency.isNull("block_by_filter") && Boolean.valueOf(recency.getString("block_by_filter"))) {
                    if (!recency.isNull("time_received") && Long.valueOf(recency.getString("time_received")) > 0) x = Long.valueOf(recency.getString("time_received"));
                } else {
                    if (!recency.isNull("block_set_time") && Long.valueOf(recency.getString("block_set_time")) > 0) x = Long.valueOf(recency.getString("block_set_time"));
                }

                if (!recency.isNull("not_spam_set_time") && Long.valueOf(recency.getString("not_spam_set_time")) > x) x = Long.valueOf(recency.getString("not_spam_set_time"));
                if (!recency.isNull("spam_set_time") && Long.valueOf(recency.getString("spam_set_time")) > x) x = Long.valueOf(recency.getString("spam_set_time"));
            }
        } catch (JSONException ex) {
            if (ICS.debugLogging) Log.e(TAG, "exception in recentLastUpdated()::: " + ex.toString());
        }

        return x;
    }

    /**
     * Two-way sync of the user's node private_lists/<uid>/spam_list in the stored-list app. The
     * node is read once; the pull phase applies each remote record newer than the local recency
     * entry, and the push phase uploads each local entry newer than its remote copy, so on equal
     * times neither side is overwritten. The recents map is read once before the query, and the
     * listener is attached only when the app exists and "firebase_storedlist_signed_in" is set.
     */
    private void startStoredlistSyncProcess() {
        // uid comes from the currently signed-in stored-list user, so this needs a completed
        // doFirebaseStoredlistSignIn first.
        FirebaseUser user = FirebaseAuth.getInstance(ICS.storedListFirebaseApp).getCurrentUser();
        String uid = user.getUid();

        Map<String, ?> recents = mContext.getSharedPreferences("ics_recents_prefs", MODE_PRIVATE).getAll();
        DatabaseReference privateSpamListDBChild = FirebaseDatabase.getInstance(ICS.storedListFirebaseApp).getReference().child("private_lists").child(uid).child("spam_list");

        ValueEventListener _contactListener = new ValueEventListener () {
            @Override
            public void onCancelled(DatabaseError e) {
                String error = e.toString();
                if (ICS.debugLogging) Log.d(TAG, "startStoredlistSyncProcess()::: ValueEventListener.DatabaseError=" + error);
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        String firebaseKey = ds.getKey();
                        int keyLen = firebaseKey.length();
                        JSONObject jFirebaseData = new JSONObject(ds.getValue().toString());

                        // Keys longer than 10 characters move to their last 10 characters: the old
                        // node is removed, "number" in the record is rewritten, and the record is
                        // saved under the short key. For example "+12223334444" (12 characters)
                        // becomes "2223334444", and the rest of this pass uses the short key.
                        if (keyLen > 10) {// more than 10 characters
                            privateSpamListDBChild.child(firebaseKey).removeValue();
                            firebaseKey = firebaseKey.substring(keyLen - 10);
                            jFirebaseData.put("number", firebaseKey);
                            addStoredlistItem(privateSpamListDBChild.child(firebaseKey), jFirebaseData.toString());
                        }

                        // The remote record is skipped when its "updated" is less than or equal to
                        // the local time, so a tie keeps the local data; local 500 and remote 500
                        // leaves the local entry unchanged.
                        if (recents.containsKey(firebaseKey)) {
                            JSONObject recency = new JSONObject((String)recents.get(firebaseKey));
                            long localRecencyVal = recentLastUpdated(recency);
                            // A remote record without "updated" throws here, and the catch below
                            // ends the whole sync, push phase included.
                            long firebaseUpdateVal = Long.valueOf(jFirebaseData.getString("updated"));
                            if (firebaseUpdateVal <= localRecencyVal) continue;
                        }

                        addToLists(jFirebaseData);

                    }
                    if (ICS.debugLogging) Log.d(TAG, "startStoredlistSyncProcess()::: Finished pulling data");

                    // The push phase only uploads numbers that are caller-ID listed (marked
                    // not-spam), blocked, spam or filter-blocked.
                    Iterator it = recents.entrySet().iterator();
                    while(it.hasNext()) {
                        Map.Entry entry = (Map.Entry)it.next();
                        String recentKey = (String) entry.getKey();
                        JSONObject recency = new JSONObject((String)entry.getValue());
                        // Block, spam and caller-ID state comes from BlockManager and
                        // BlockedNumberCache rather than from the recency JSON; only the
                        // filter-block flag is read from the entry itself.
                        boolean isBlocked = BlockManager.hasBlock(mContext, recentKey);
                        boolean isSpam = BlockedNumberCache.contains(mContext, recentKey);
                        boolean isCallerId = BlockedNumberCache.isAllowed(mContext, recentKey);
                        boolean isFilterBlocked = (!recency.isNull("block_by_filter"))?Boolean.valueOf(recency.getString("block_by_filter")):false;

                        if (isCallerId || isBlocked || isSpam || isFilterBlocked) {
                            // push data to firebase
                            String updatedEntry = ICS.getStorelistItemJson2(mContext, recentKey);

                            // dataSnapshot is the node as read before the pull phase. A local
                            // entry is pushed only when its time is strictly later than the remote
                            // "updated"; a number with no remote node is always pushed.
                            if (dataSnapshot.hasChild(recentKey)) {
                                JSONObject jFirebaseData = new JSONObject(dataSnapshot.child(recentKey).getValue().toString());
                                long localRecencyVal = recentLastUpdated(recency);
                                long firebaseUpdateVal = Long.valueOf(jFirebaseData.getString("updated"));
                                if (localRecencyVal <= firebaseUpdateVal) continue;
                            }

                            // Each push is a separate asynchronous write through
                            // addStoredlistItem, and none is awaited.
                            addStoredlistItem(privateSpamListDBChild.child(recentKey), updatedEntry);
                        }
                    }
                    if (ICS.debugLogging) Log.d(TAG, "startStoredlistSyncProcess()::: Finished pushing data");
                } catch (Exception ex) {
                    if (ICS.debugLogging) Log.d(TAG, "exception in startStoredlistSyncProcess()::: " + ex.toString());
                }
            }
        };

        if (ICS.storedListFirebaseApp != null && mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).contains("firebase_storedlist_signed_in")) {
            if (ICS.debugLogging) Log.d(TAG, "startStoredlistSyncProcess()::: got firebase app go do sync");
            privateSpamListDBChild.addListenerForSingleValueEvent(_contactListener);
        } else {
            if (ICS.debugLogging) Log.d(TAG, "startStoredlistSyncProcess()::: ICS.storedListFirebaseApp=" + ((ICS.storedListFirebaseApp == null)?"null":"not null"));
            if (ICS.debugLogging) Log.d(TAG, "startStoredlistSyncProcess()::: FIREBASE_STOREDLIST_SIGNED_IN=" + mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).contains("firebase_storedlist_signed_in"));
        }
    }

    /**
     * Runs the stored-list sync when "cloud_backup" is on and the stored
     * "firebase_next_storedlist_sync" time has passed; the default of 1 ms makes the first check
     * pass. The next time is written before the sign-in check, so a skipped sync still waits a
     * full interval.
     */
    private void syncStoredlistData() {
        if (IcsConfig.getInstance(this).getBoolean("cloud_backup")) {
            long nextUpdate = getSharedPreferences("ics_prefs", MODE_PRIVATE).getLong("firebase_next_storedlist_sync", 1);

            if (System.currentTimeMillis() > nextUpdate) {
                int interval = IcsConfig.getInstance(mContext).getInt("ics_firebase_stored_list_sync_interval");

                getSharedPreferences("ics_prefs", MODE_PRIVATE).edit().putLong("firebase_next_storedlist_sync", System.currentTimeMillis() + (interval * 60000L)).commit();

                if (ICS.storedListFirebaseApp != null && mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).contains("firebase_storedlist_signed_in")) {
                    startStoredlistSyncProcess();
                }
            } else {
                if (ICS.debugLogging) Log.d(TAG, "syncStoredlistData()::: not time to update firebase lists");
            }
        }
    }

    /**
     * Wraps the item's JSON string in a FirebaseStoredlistEntry and writes it at dbRef, replacing
     * any value there. setValue returns without waiting for the server, and any Throwable from
     * building the entry or starting the write is only logged.
     */
    private void addStoredlistItem(DatabaseReference dbRef, String item) {
        try {
            FirebaseStoredlistEntry entry = new FirebaseStoredlistEntry(item);
            dbRef.setValue(entry);
        } catch (Throwable ex) {
            if (ICS.debugLogging) Log.e(TAG, "throwable exception in addStoredlistItem()::: " + ex);
        }
    }

    /**
     * Keeps the city-id file in the app's files directory current. When "city_id" is on and the
     * check time has passed, it reads the storage object's metadata and downloads the file only
     * when the server's update time is later than "current_city_id_version" (default -1, so the
     * first check downloads). A successful download records the new version and next check time
     * and reloads CityIdCache; an unchanged file only sets the next check time. A failed metadata
     * read or download sets no next time, so the next call tries again.
     */
    private void cacheCityId() {
        if (IcsConfig.getInstance(this).getBoolean("city_id")) {

            if (ICS.debugLogging) Log.d(TAG, "cacheCityId()::: checking to see if new city id file is available");

            if (System.currentTimeMillis() > getSharedPreferences("ics_prefs", MODE_PRIVATE).getLong("city_id_update_check", 1)) {
                FirebaseStorage firebaseStorage = FirebaseStorage.getInstance(ICS.firebaseApp);
                String firebaseStorageUrl = IcsConfig.getInstance(mContext).getString("ics_firebase_storage_url");
                // The storage path is the configured bucket URL plus the city-id child from
                // resources; the reference is final so both listeners can use it.
                final StorageReference firebaseStorageRef = firebaseStorage.getReferenceFromUrl(firebaseStorageUrl).child(getResources().getString(R.string.ics_firebase_city_id_child));

                // get storage file metadata
                firebaseStorageRef.getMetadata()
                        .addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                            @Override
                            public void onSuccess(StorageMetadata storageMetadata) {
                                // check this against what we have... if updated more recently or we don't have the file, get it.
                                long serverLastUpdateDate = storageMetadata.getUpdatedTimeMillis();

                                if (ICS.debugLogging) Log.d(TAG, "cacheCityId()::: city id storage file's update date = " + ICSUtils.formatReadableTime(serverLastUpdateDate));

                                SharedPreferences prefs = getSharedPreferences("ics_prefs", MODE_PRIVATE);

                                if (serverLastUpdateDate > prefs.getLong("current_city_id_version", -1)) {
                                    String filename = mContext.getString(R.string.ics_cityid_file);
                                    File localFile = new File(mContext.getFilesDir(), filename);
                                    // Copied into a final local so the inner download listener can
                                    // read it.
                                    final long finalServerLastUpdateDate = serverLastUpdateDate;

                                    firebaseStorageRef.getFile(localFile)
                                            .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                                                @Override
                                                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                                    if (ICS.debugLogging) Log.d(TAG, "cacheCityId()::: city id storage file downloaded successfully");
                                                    // The interval is the long written by
                                                    // updateSettings, in milliseconds; with the 14-day
                                                    // fallback the next check is now + 1,209,600,000 ms.
                                                    long nextUpdate = System.currentTimeMillis() + IcsConfig.getInstance(mContext).getLong("ics_city_id_update_check_interval");
                                                    SharedPreferences prefs = getSharedPreferences("ics_prefs", MODE_PRIVATE);
                                                    // Version and next check time go in one commit, so
                                                    // both are stored together before the cache reloads
                                                    // from the new file.
                                                    prefs.edit().putLong("current_city_id_version", finalServerLastUpdateDate).putLong("city_id_update_check", nextUpdate).commit();
                                                    CityIdCache.getInstance().reload(mContext);
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception ex2) {
                                            if (ICS.debugLogging) Log.d(TAG, "exception in cacheCityId() getting city id file::: " + ex2.toString());
                                        }
                                    });
                                } else {
                                    if (ICS.debugLogging) Log.d(TAG, "cacheCityId()::: city id storage file has not changed");
                                    // set next update check
                                    long nextUpdate = System.currentTimeMillis() + IcsConfig.getInstance(mContext).getLong("ics_city_id_update_check_interval");
                                    prefs.edit().putLong("city_id_update_check", nextUpdate).commit();
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex1) {
                        if (ICS.debugLogging) Log.d(TAG, "exception in cacheCityId() getting city id metadata::: " + ex1.toString());
                    }
                });

            } else {
                if (ICS.debugLogging) Log.d(TAG, "cacheCityId()::: not time to check for updates");
            }
        } else {
            if (ICS.debugLogging) Log.d(TAG, "cacheCityId()::: feature not enabled");
        }
    }

    /**
     * Refreshes the neighbor-spoof cache when "block_neighbor_spoof" is on, BlockManager reports a
     * non-empty filter, and the next sync time has passed. The next time is written before
     * getNeighborSpoofData runs, so a download that fails or is skipped waits a full interval. The
     * filter value is used only for this check.
     */
    private void cacheNeighborSpoof() {
        String neighborhoodSpoofCountry = BlockManager.getNeighborSpoofFilter(mContext);
        if (!IcsConfig.getInstance(this).getBoolean("block_neighbor_spoof") || neighborhoodSpoofCountry.isEmpty()) {
            if (ICS.debugLogging) Log.d(TAG, "cacheNeighborSpoof()::: feature not enabled");
            return;
        }

        long nextUpdate = getSharedPreferences("ics_prefs", MODE_PRIVATE).getLong("firebase_next_neighbor_spoof_list_sync", 1);
        if (System.currentTimeMillis() > nextUpdate) {
            int interval = IcsConfig.getInstance(mContext).getInt("ics_firebase_spoof_list_sync_interval");
            getSharedPreferences("ics_prefs", MODE_PRIVATE).edit().putLong("firebase_next_neighbor_spoof_list_sync", System.currentTimeMillis() + (interval * 60000L)).commit();

            getNeighborSpoofData();
        } else {
            if (ICS.debugLogging) Log.d(TAG, "cacheNeighborSpoof()::: not time to update firebase cache");
        }
    }

    /**
     * Refreshes the spam list when "spam_detection" is on and "firebase_next_spam_list_sync" has
     * passed; an interval not yet due returns without a log line. The interval is the one
     * updateSettings may have copied from "spam_list_sync_interval".
     */
    private void cacheSpam() {
        if (IcsConfig.getInstance(this).getBoolean("spam_detection")) {
            long nextUpdate = getSharedPreferences("ics_prefs", MODE_PRIVATE).getLong("firebase_next_spam_list_sync", 1);
            if (System.currentTimeMillis() > nextUpdate) {
                int interval = IcsConfig.getInstance(mContext).getInt("ics_firebase_spam_list_sync_interval");
                getSharedPreferences("ics_prefs", MODE_PRIVATE).edit().putLong("firebase_next_spam_list_sync", System.currentTimeMillis() + (interval * 60000L)).commit();

                // which spam list are we supposed to use?
                String firebaseSpamListChild = (ICS.currentMode == ICS.OperatingMode.PARTIAL_FEATURE) ? getResources().getString(R.string.ics_firebase_spam_list_child) : getResources().getString(R.string.ics_firebase_full_spam_list_child);
                // PARTIAL_FEATURE mode reads the child named by
                // R.string.ics_firebase_spam_list_child; every other mode reads the full-list
                // child.
                getCachedSpamList(firebaseSpamListChild);
            }
        } else {
            if (ICS.debugLogging) Log.d(TAG, "cacheSpam()::: feature not enabled");
        }
    }

    /**
     * Starts the spam and city-id downloads when the main app exists and the mode is not DISABLED.
     * While ICS.storedListPending is set the spam list is left alone, but the city-id check still
     * runs. Any Throwable is logged so a cache failure does not end the job.
     */
    private void handleCache(String itemId) {
        try {
            if (ICS.firebaseApp != null && ICS.currentMode != ICS.OperatingMode.DISABLED) {
                if (!ICS.storedListPending) cacheSpam();
                cacheCityId();   // asynch
            } else {
                if (ICS.debugLogging) Log.d(TAG, "handleCache()::: not setting up cache yet because " + ((ICS.firebaseApp == null)?"ICS.firebaseApp is null":"operating mode = disabled"));
            }
        } catch (Throwable ex) {
            if (ICS.debugLogging) Log.e(TAG, "throwable exception in handleCache()" + ex);
        }
    }

    /**
     * Starts the neighbor-spoof download unless the main app is missing or ICS.notificationPending
     * is set; unlike handleCache it does not check the operating mode.
     */
    private void handleCacheNeighborSpoof() {
        try {
            if (ICS.firebaseApp != null && !ICS.notificationPending) {
                cacheNeighborSpoof();     // asynch
            } else {
                if (ICS.debugLogging) Log.d(TAG, "handleCacheNeighborSpoof()::: not setting up cache because " + ((ICS.firebaseApp == null)?"ICS.firebaseApp is null":"cache is in progress"));
            }
        } catch (Throwable ex) {
            if (ICS.debugLogging) Log.e(TAG, "throwable exception in handleCacheNeighborSpoof()" + ex);
        }
    }


    /**
     * Same app and mode check as handleCache, then a settings read, which still needs
     * "firebase_signed_in" inside getFirebaseSettings.
     */
    private void handleFirebaseSettings() {
        try {
            if (ICS.firebaseApp != null && ICS.currentMode != ICS.OperatingMode.DISABLED) {
                getFirebaseSettings();
            } else {
                if (ICS.debugLogging) Log.d(TAG, "handleFirebaseSettings()::: not getting settings yet because " + ((ICS.firebaseApp == null)?"ICS.firebaseApp is null":"operating mode = disabled"));
            }
        } catch (Throwable ex) {
            if (ICS.debugLogging) Log.e(TAG, "throwable exception in handleFirebaseSettings()" + ex);
        }
    }

    /**
     * Writes a rating under <users>/<firebase_user_key>/<rating>/<ratingTrigger>, one child per
     * field, with child names taken from string resources. The date defaults to now when the
     * intent has no timestamp. Each field is a separate write and missing extras are not written,
     * so values saved earlier for the same trigger remain.
     */
    private void handleRating(Intent detail) {
        // get user rating details, get defaults for missing items.
        String ratingTrigger = detail.getStringExtra("rating_trigger");
        String rating = detail.getStringExtra("rating");
        String ratingReaction = detail.getStringExtra("rating_reason");
        String ratingMode = detail.getStringExtra("rating_mode");
        long ratingDate = detail.getLongExtra("rating_timestamp", System.currentTimeMillis());
        String itemId = getSharedPreferences("ics_prefs", MODE_PRIVATE).getString("item_id", "");
        String firebaseUserKey = getSharedPreferences("ics_prefs", MODE_PRIVATE).getString("firebase_user_key", "");

        // Nothing is written without a trigger, since it names the node.
        if (ICS.firebaseApp != null && ratingTrigger != null) {
            String firebaseUsersChild = getResources().getString(R.string.ics_firebase_users_child);
            String firebaseUserRatingChild = getResources().getString(R.string.ics_firebase_user_rating_child);
            String firebaseUserRatingDate = getResources().getString(R.string.ics_firebase_user_rating_date);
            String firebaseUserRatingItemId = getResources().getString(R.string.ics_firebase_user_rating_item_id);
            String firebaseUserRating = getResources().getString(R.string.ics_firebase_user_rating);
            String firebaseUserRatingReason = getResources().getString(R.string.ics_firebase_user_rating_reaction);
            String firebaseUserRatingMode = getResources().getString(R.string.ics_firebase_user_rating_mode);

            DatabaseReference ratingsDbChild = FirebaseDatabase.getInstance(ICS.firebaseApp).getReference().child(firebaseUsersChild).child(firebaseUserKey).child(firebaseUserRatingChild).child(ratingTrigger);
            ratingsDbChild.child(firebaseUserRatingDate).setValue(ratingDate);
            if (itemId != null) ratingsDbChild.child(firebaseUserRatingItemId).setValue(itemId);
            if (rating != null) ratingsDbChild.child(firebaseUserRating).setValue(rating);
            if (ratingReaction != null) ratingsDbChild.child(firebaseUserRatingReason).setValue(ratingReaction);
            if (ratingMode != null) ratingsDbChild.child(firebaseUserRatingMode).setValue(ratingMode);
        } else {
            if (ICS.debugLogging) Log.d(TAG, "handleRating()::: can not log because ICS.firebaseApp is null");
        }
    }

    /**
     * Entry point for every queued intent; the action picks the handler. mContext is set first
     * because every handler depends on it. The firebaseCacheAction test stands apart from the
     * else-if chain, so the chain is still checked for that action. An action that matches nothing
     * does nothing, and any Throwable is logged so one failing job does not crash the service.
     */
    @Override
    protected void onHandleWork(Intent detail) {
        mContext = this;
        try {
            if (detail != null) {
                String action = detail.getAction();
                if (action != null) {
                    if (ICS.debugLogging) Log.d(TAG, "onHandleWork(action=" + action + ")");
                    if (action.equalsIgnoreCase(ICS.firebaseCacheAction)) {
                        handleCache(detail.getStringExtra("item_id"));
                    }
                    if (action.equalsIgnoreCase(ICS.neighborSpoofCacheAction)) {
                        handleCacheNeighborSpoof();
                    } else if (action.equalsIgnoreCase(ICS.resetAction)) {
                        handleReset();
                    } else if (action.equalsIgnoreCase(ICS.signInAction)) {
                        handleSignin(detail);
                    } else if (action.equalsIgnoreCase(ICS.signOutAction)) {
                        handleSignout(detail);
                    } else if (action.equalsIgnoreCase(ICS.ratingAction)) {
                        handleRating(detail);
                    } else if (action.equalsIgnoreCase(ICS.settingsAction)) {
                        handleFirebaseSettings();
                    } else if (action.equalsIgnoreCase(ICS.storedListSignInAction)) {
                        handleStoredListSignin(detail);
                    } else if (action.equalsIgnoreCase(ICS.storedListSignOutAction)) {
                        handleStoredlistSignout(detail);
                    } else if (action.equalsIgnoreCase(ICS.storedListSyncAction)) {
                        handleSyncStoredlist();
                    } else if (action.equalsIgnoreCase(ICS.storedListAddAction)) {
                        handleAddStoredlistItem(detail);
                    }
                } else {
                    if (ICS.debugLogging) Log.w(TAG, "onHandleWork()::: Intent is null or intent has no action");
                }
            } else {
                if (ICS.debugLogging) Log.w(TAG, "onHandleWork()::: Intent is null or intent has no action");
            }
        } catch (Throwable ex) {
            if (ICS.debugLogging) Log.e(TAG, "throwable exception in onHandleWork()" + ex);
        }
    }

    /*
    * Main handler methods
    * */
    private void handleReset() {
        // Resets the main Firebase app: signs out, clears "firebase_signed_in" so the gated
        // queries stop, deletes the app and sets ICS.firebaseApp to null, then asks
        // ICS.setupFirebase2 to build it again. Sign-out comes before delete because a deleted
        // FirebaseApp can no longer be used. Nothing happens when no app exists.
        if (ICS.firebaseApp != null) {
            // Sign out of FirebaseAuth
            if (ICS.debugLogging) Log.d(TAG, "handleReset()::: about to reset Firebase");
            FirebaseAuth.getInstance(ICS.firebaseApp).signOut();
            mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).edit().remove("firebase_signed_in").commit();
            ICS.firebaseApp.delete();
            ICS.firebaseApp = null;
            ICS.setupFirebase2(mContext);

        }
    }

    // Get a firebase token for the item id and sign in to firebase with it
    private void handleSignin(Intent detail) {

        // Fetching the token blocks on the network, and the sign-in then continues in listeners
        // after this method returns. The finally clears ICS.signInRequested on every exit,
        // exceptions included, once sign-in has started rather than when it finishes.
        try {
            final String result = detail.getStringExtra("item_id");
            doFirebaseSignIn(getFirebaseToken(result), result);
        } finally {
            ICS.signInRequested = false;
        }
    }

    /**
     * Signs out of the main app and deletes it, so a later setup can build it again. The
     * "firebase_signed_in" pref is left in place.
     */
    private void handleSignout(Intent detail) {
        // Sign out of FirebaseAuth
        FirebaseAuth.getInstance(ICS.firebaseApp).signOut();
        // Once deleted and nulled, handleCache, handleFirebaseSettings, handleRating and the gated
        // queries skip their work until an app is set up again.
        ICS.firebaseApp.delete();
        ICS.firebaseApp = null;
    }

    /**
     * Gets the stored-list token with the account JSON from the intent and signs in with it;
     * getBytes() uses the platform charset, which is UTF-8 on Android. The finally clears
     * ICS.storedListSignInRequested on every exit and logs even when debug logging is off.
     */
    private void handleStoredListSignin(Intent detail) {
        try {
            final String accountId = detail.getStringExtra("accountId");
            final String accountData = detail.getStringExtra("accountJson");
            String result = getStoredListFirebaseToken(accountId, accountData.getBytes());
            doFirebaseStoredlistSignIn(result);
        } finally {
            ICS.storedListSignInRequested = false;
            Log.d(TAG, "handleStoredListSignin::: Finished");
        }
    }

    /**
     * Signs out of the stored-list app after telling the server through
     * doFirebaseStoredlistSignout. When "eraseStoredlist" is "true" in any letter case, the user's
     * whole private_lists/<uid> node is removed first, and sign-out and deleting the app happen
     * only after the removal succeeds; a failed removal is logged and leaves the user signed in
     * with the app kept. Any other value signs out and deletes at once.
     */
    private void handleStoredlistSignout(Intent detail) {
        // Sign out of FirebaseAuth
        final String accountId = detail.getStringExtra("accountId");
        final String eraseStoredlist = detail.getStringExtra("eraseStoredlist");
        final String accountData = detail.getStringExtra("accountJson");

        // The server request finishes, whatever its result, before the Firebase sign-out below
        // starts.
        doFirebaseStoredlistSignout(accountId, accountData.getBytes());

        final FirebaseAuth auth = FirebaseAuth.getInstance(ICS.storedListFirebaseApp);

        if (eraseStoredlist.equalsIgnoreCase("true")) {

            FirebaseUser user = auth.getCurrentUser();
            String uid = user.getUid();
            DatabaseReference userRef = FirebaseDatabase.getInstance(ICS.storedListFirebaseApp).getReference().child("private_lists").child(uid);
            userRef.removeValue(new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        if (ICS.debugLogging) Log.d(TAG, "User ID Removed::: " + databaseReference + " :::Sign Out");
                        auth.signOut();
                        ICS.storedListFirebaseApp.delete();
                        ICS.storedListFirebaseApp = null;
                    } else {
                        Log.e(TAG, "Remove of " + databaseReference + " failed::: " + databaseError.getMessage());
                    }
                }
            });
        } else {
            auth.signOut();
            ICS.storedListFirebaseApp.delete();
            ICS.storedListFirebaseApp = null;
        }
    }

    /**
     * Stored-list sync runs only in modes other than DISABLED and PARTIAL_FEATURE, and only with a
     * stored-list app present.
     */
    private void handleSyncStoredlist() {
        try {
            if (ICS.storedListFirebaseApp != null && ICS.currentMode != ICS.OperatingMode.DISABLED && ICS.currentMode != ICS.OperatingMode.PARTIAL_FEATURE) {
                syncStoredlistData();
            } else {
                if (ICS.debugLogging) Log.d(TAG, "handleSyncStoredlist()::: Cloud Backup not set up");
            }
        } catch (Throwable ex) {
            if (ICS.debugLogging) Log.e(TAG, "throwable exception in handleSyncStoredlist()" + ex);
        }
    }

    /**
     * Adds one list item from the intent extras to the cloud copy; the finally logs on every exit,
     * even when debug logging is off.
     */
    private void handleAddStoredlistItem(Intent detail) {
        try {
            String listItemMdn = detail.getStringExtra("listItemMdn");
            String listItemJson = detail.getStringExtra("listItemJson");
            doAddStoredlistItem(listItemMdn, listItemJson);
        } finally {
            Log.d(TAG, "handleAddStoredlistItem::: Finished");
        }
    }

    /**
     * Writes one item to private_lists/<uid>/spam_list/<listItemMdn>, the same node
     * startStoredlistSyncProcess syncs, using listItemMdn as the key as given. It does nothing
     * unless "cloud_backup" is on, the stored-list app exists and "firebase_storedlist_signed_in"
     * is set.
     */
    private void doAddStoredlistItem(String listItemMdn, String listItemJson) {
        if (IcsConfig.getInstance(this).getBoolean("cloud_backup") && ICS.storedListFirebaseApp != null && mContext.getSharedPreferences("ics_prefs", MODE_PRIVATE).contains("firebase_storedlist_signed_in")) {
            FirebaseUser user = FirebaseAuth.getInstance(ICS.storedListFirebaseApp).getCurrentUser();
            String uid = user.getUid();

            if (ICS.debugLogging) Log.d(TAG, "Firebase User ID: " + uid);

            FirebaseDatabase db = FirebaseDatabase.getInstance(ICS.storedListFirebaseApp);
            DatabaseReference dbRef = db.getReference();
            String privateListsDBChild = "private_lists";
            String spamListChild = "spam_list";
            DatabaseReference privateDBChild = dbRef.child(privateListsDBChild).child(uid);
            DatabaseReference privateSpamListDBChild = privateDBChild.child(spamListChild);

            DatabaseReference listItemEntry = privateSpamListDBChild.child(listItemMdn);
            addStoredlistItem(listItemEntry, listItemJson);
        }
    }

    /**
     * Logs the entry's toString with the given tag, or a note that it is null; nothing is logged
     * unless ICS.debugLogging is set.
     */
    private void logFirebaseSettingsEntry(String tag, FirebaseSettingsEntry test) {
        if (ICS.debugLogging) Log.d(TAG, (test != null)?"logFirebaseSettingsEntry()::: " + tag + " firebase_settings_entry = " + test.toString():"logFirebaseSettingsEntry()::: " + tag + " firebase_settings_entry is null");
    }


}

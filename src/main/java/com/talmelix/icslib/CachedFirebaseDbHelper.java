/*
 * Caches per-number lookup data in a local SQLite database (CachedFirebase.db, table
 * firebase_nidb), where each row maps an mdn key to a small JSON string. insertNewNidbEntries
 * loads a whole map of entries in one transaction and holds ICS.storedListPending true while it
 * runs. queryCachedNidb fetches one row by the number as normalized through
 * ICSUtils.normalizePhoneNumber. cacheCheck2 is the lookup entry point and goes through the helper
 * held in ICS.spamDatabase rather than through this instance. deleteCachedNidb, onUpgrade and
 * onDowngrade each drop and recreate the table, so any of them empties the cache. Failures are
 * logged only when ICS.debugLogging is set and are otherwise swallowed, so a lookup yields an
 * empty string on a miss or an error.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Map;

public class CachedFirebaseDbHelper extends SQLiteOpenHelper
{
    /**
     * mdn is the primary key, so this matches at most one row, and simpleQueryForString reads its
     * single column.
     */
    private static String selectSql = "SELECT nidb_json_entry FROM firebase_nidb WHERE mdn = ?";
    /**
     * A plain INSERT: a row whose mdn is already stored fails the key constraint, which aborts the
     * batch in insertNewNidbEntries and rolls all of it back.
     */
    private static String insertSql = "INSERT INTO firebase_nidb (mdn, nidb_json_entry) VALUES (?, ?)";

    //=============================================================================

    public String cacheCheck2(final Context context, String phone) {

        if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "cacheCheck()");

        // Starts empty so the caller gets an empty string, not null, when the open or the query
        // throws.
        String response = "";

        try {
            // Opening the database may run onCreate on first use, which creates the table.
            SQLiteDatabase db = ICS.spamDatabase.getReadableDatabase();
            response = ICS.spamDatabase.queryCachedNidb(context, db, phone);
        } catch (Exception e) {
            response = "";
            if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "exception in cacheCheck()::: "+e.toString());
        }

        return response;
    }

    //=============================================================================

    public void deleteCachedNidb(SQLiteDatabase db) {

        if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "deleteCachedFirebaseNidb()");

        try
        {
            // Dropping and recreating empties the table in two statements and also restores the
            // schema if the table was missing or different.
            db.execSQL("DROP TABLE IF EXISTS firebase_nidb");

            db.execSQL ("CREATE TABLE firebase_nidb (" +
                    "mdn TEXT PRIMARY KEY," +
                    "nidb_json_entry TEXT" +
                    ")");

        } catch (Exception e) {
            if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "exception in deleteCachedFirebaseNidb()::: "+e.toString());
        }
    }

    //=============================================================================

    public long insertNewNidbEntries(SQLiteDatabase db, Map<String, Map<String, String>> nidbEntries) {

        if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "insertNewFirebaseNidbEntries()");

        // count is raised before each insert, so after a failure it still includes entries whose
        // rows were rolled back.
        long count = 0;
        SQLiteStatement ps = null;

        // Raised for the whole load and cleared in finally, whether the load commits or not.
        ICS.storedListPending = true;
        // All inserts share one transaction: they commit together, or none do if an exception
        // skips setTransactionSuccessful.
        db.beginTransaction();

        try
        {
            // Compiled once and rebound for each entry; clearBindings drops the previous row's
            // values.
            ps = db.compileStatement(insertSql);

            for (Map.Entry<String, Map<String, String>> entry : nidbEntries.entrySet())
            {
                ++count;

                String key = entry.getKey();
                Map<String, String> value = entry.getValue();

                // The JSON text is built by hand from the keys r, c, l and cr; a key missing from
                // the inner map is appended as the text null, so a missing c gives "c":"null".
                StringBuilder json_entry = new StringBuilder(200);
                json_entry
                        .append("{")
                        .append("\"r\":\"").append(value.get("r")).append("\",")
                        .append("\"c\":\"").append(value.get("c")).append("\",")
                        .append("\"l\":\"").append(value.get("l")).append("\",")
                        .append("\"cr\":\"").append(value.get("cr")).append("\"")
                        .append("}");

                ps.clearBindings();
                ps.bindString(1, key);
                ps.bindString(2, json_entry.toString());
                ps.executeInsert();
            }

            if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "insertNewFirebaseNidbEntries()::: Finished");

            db.setTransactionSuccessful();

        } catch (Exception e) {
            if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "exception in insertNewFirebaseNidbEntries()::: "+e.toString());
        } finally {
            // Commits if the transaction was marked successful, otherwise rolls back every insert
            // of this call.
            db.endTransaction();
            if (ps != null)
                ps.close();

            ICS.storedListPending = false;
        }

        return count;
    }

    //=============================================================================

    public String queryCachedNidb(final Context context, SQLiteDatabase db, String phone) {

        if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "queryCachedFirebaseNidb()");

        String s = "";

        SQLiteStatement ps = null;
        try
        {
            // Rows match only if their stored mdn is in the same form this normalization produces.
            String callerKey = ICSUtils.normalizePhoneNumber(context, phone);

            ps = db.compileStatement(selectSql);
            ps.bindString(1, callerKey);

            // Throws SQLiteDoneException when no row matches; that is caught below as a plain
            // miss, and s stays empty.
            s = ps.simpleQueryForString();

        } catch (SQLiteDoneException e1) {
            // no matches

        } catch (Exception e) {
            if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "exception in queryCachedFirebaseNidb()::: "+e.toString());
        } finally {
            if (ps != null)
                ps.close();
        }

        return s;
    }

    //=============================================================================

    public CachedFirebaseDbHelper(Context context) {
        // Version 1; changing it makes SQLiteOpenHelper call onUpgrade or onDowngrade, and both
        // discard every cached row.
        super(context, "CachedFirebase.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "onCreate()");

        try {
            db.execSQL("CREATE TABLE firebase_nidb (" +
                    "mdn TEXT PRIMARY KEY," +
                    "nidb_json_entry TEXT" +
                    ")");

        } catch (Exception e) {
            if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "exception in onCreate()::: " + e.toString());
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "onDowngrade()");

        // A downgrade is handled like an upgrade, by dropping and recreating the table, instead of
        // the base class default of throwing.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "onUpgrade()");

        try
        {
            db.execSQL("DROP TABLE IF EXISTS firebase_nidb");

            db.execSQL("CREATE TABLE firebase_nidb (" +
                    "mdn TEXT PRIMARY KEY," +
                    "nidb_json_entry TEXT" +
                    ")");

        } catch (Exception e) {
            if (ICS.debugLogging) Log.d(CachedFirebaseDbHelper.class.getName(), "exception in onUpgrade()::: "+e.toString());
        }
    }
}

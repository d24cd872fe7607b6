/*
 * Keeps a local SQLite set of flagged phone numbers (CachedNsFirebase.db, table firebase_spoofer),
 * built from a number prefix and a BitSet whose set bits mark four-digit suffixes.
 * insertNewNsEntries turns each set bit into a full number and leaves out numbers for which
 * ContactsUtil.hasContact reports a contact. It stores each remaining number under a key with a
 * leading 1. While a load runs ICS.notificationPending is true, and until it is cleared both
 * cacheCheckNs and queryCachedNs return an empty string without reading the database. Lookups go
 * through the helper in ICS.storedListCache and match on the normalized caller number. The
 * drop-and-recreate methods empty the table, and errors are logged under ICS.debugLogging and
 * otherwise swallowed.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.BitSet;

public class CachedFirebaseNsDbHelper extends SQLiteOpenHelper
{
    /**
     * mdn is the primary key, so at most one row matches; the value returned is the four-digit
     * suffix stored with it.
     */
    private static String selectSql = "SELECT spoofer_mdn_entry FROM firebase_spoofer WHERE mdn = ?";
    /**
     * A key already in the table makes this insert fail, which rolls back the whole load.
     */
    private static String insertSql = "INSERT INTO firebase_spoofer (mdn, spoofer_mdn_entry) VALUES (?, ?)";

    //=============================================================================

    public String cacheCheckNs(final Context context, String phone) {

        if (ICS.debugLogging) Log.d(CachedFirebaseNsDbHelper.class.getName(), "cacheCheck()");

        // A lookup made while a load is in progress reports a miss instead of reading the table.
        if (!ICS.notificationPending)
        {
            try
            {
                SQLiteDatabase db = ICS.storedListCache.getReadableDatabase();
                return ICS.storedListCache.queryCachedNs(context, db, phone);

            } catch (Exception e) {
                if (ICS.debugLogging) Log.d(CachedFirebaseNsDbHelper.class.getName(), "exception in cacheCheck()::: "+e.toString());
            }
        }

        return "";
    }

    //=============================================================================

    public void deleteCachedNs(SQLiteDatabase db) {

        if (ICS.debugLogging) Log.d(CachedFirebaseNsDbHelper.class.getName(), "deleteCachedFirebaseNs()");

        try
        {
            db.execSQL("DROP TABLE IF EXISTS firebase_spoofer");

            db.execSQL ("CREATE TABLE firebase_spoofer (" +
                    "mdn TEXT PRIMARY KEY," +
                    "spoofer_mdn_entry TEXT" +
                    ")");

        } catch (Exception e) {
            if (ICS.debugLogging) Log.d(CachedFirebaseNsDbHelper.class.getName(), "exception in deleteCachedFirebaseNs()::: "+e.toString());
        }
    }

    //=============================================================================

    public long insertNewNsEntries(Context context, SQLiteDatabase db, String prefix, BitSet nsEntries) {
        // Locks on the database object, so two loads through the same SQLiteDatabase instance run
        // one after the other.
        synchronized (db) {
            if (ICS.debugLogging) Log.d(CachedFirebaseNsDbHelper.class.getName(), "insertNewFirebaseNsEntries()");

            long count = 0;
            SQLiteStatement ps = null;

            // Set before the transaction starts and cleared in finally, so lookups stay blocked
            // for the full load even if it fails.
            ICS.notificationPending = true;
            db.beginTransaction();

            try {
                ps = db.compileStatement(insertSql);

                // BitSet.size() is the allocated bit count, a multiple of 64, so the loop can run
                // past the highest set bit; those indices are unset and skipped. Indices above
                // 9999 format with five digits.
                for (int i = 0; i < nsEntries.size(); ++i) {

                    // numbers that belong to a contact are not stored
                    String numberToCheck = prefix + String.format("%04d", i);
                    // The bit is tested first, so the contact lookup runs only for set bits;
                    // skipped numbers do not add to count.
                    if (!nsEntries.get(i) || ContactsUtil.hasContact(context, numberToCheck))
                        continue;
                    // Logs only the first 15 stored suffixes, which keeps the debug output short.
                    if (ICS.debugLogging && count < 15) {
                        Log.d(CachedFirebaseNsDbHelper.class.getName(), "insertNewFirebaseNsEntries::: 4-digits: " + String.format("%04d", i));
                    }
                    // For prefix 555123 and i = 42, numberToCheck is 5551230042, the key is
                    // 15551230042 and the value is 0042; queryCachedNs matches only when the
                    // normalized caller number carries that leading 1 too.
                    String key = "1" + numberToCheck;
                    ++count;

                    String value = String.format("%04d", i);

                    ps.clearBindings();
                    ps.bindString(1, key);
                    ps.bindString(2, value);
                    ps.executeInsert();
                }

                if (ICS.debugLogging)
                    Log.d(CachedFirebaseNsDbHelper.class.getName(), "insertNewFirebaseNsEntries()::: Finished");

                // Reached only when every insert succeeded; otherwise endTransaction rolls back
                // all rows of this load.
                db.setTransactionSuccessful();

            } catch (Exception e) {
                if (ICS.debugLogging)
                    Log.d(CachedFirebaseNsDbHelper.class.getName(), "exception in insertNewFirebaseNsEntries()::: " + e.toString());
            } finally {
                db.endTransaction();
                if (ps != null)
                    ps.close();

                ICS.notificationPending = false;
            }

            return count;
        }
    }

    //=============================================================================

    public String queryCachedNs(final Context context, SQLiteDatabase db, String phone) {

        if (ICS.debugLogging) Log.d(CachedFirebaseNsDbHelper.class.getName(), "queryCachedFirebaseNs()");

        String s = "";

        // Same guard as in cacheCheckNs, so a direct call also sees a miss during a load.
        if (!ICS.notificationPending)
        {
            SQLiteStatement ps = null;
            try {
                String callerKey = ICSUtils.normalizePhoneNumber(context, phone);

                ps = db.compileStatement(selectSql);
                ps.bindString(1, callerKey);

                // No matching row throws SQLiteDoneException, which is caught below and leaves s
                // empty.
                s = ps.simpleQueryForString();

            } catch (SQLiteDoneException e1) {
                // no matches

            } catch (Exception e) {
                if (ICS.debugLogging)
                    Log.d(CachedFirebaseNsDbHelper.class.getName(), "exception in queryCachedFirebaseNs()::: " + e.toString());
            } finally {
                if (ps != null)
                    ps.close();
            }
        }

        return s;
    }

    //=============================================================================

    public CachedFirebaseNsDbHelper(Context context) {
        // Version 1; any version change routes to onUpgrade, which drops every stored number.
        super(context, "CachedNsFirebase.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (ICS.debugLogging) Log.d(CachedFirebaseNsDbHelper.class.getName(), "onCreate()");

        try {
            db.execSQL("CREATE TABLE firebase_spoofer (" +
                    "mdn TEXT PRIMARY KEY," +
                    "spoofer_mdn_entry TEXT" +
                    ")");

        } catch (Exception e) {
            if (ICS.debugLogging) Log.d(CachedFirebaseNsDbHelper.class.getName(), "exception in onCreate()::: " + e.toString());
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (ICS.debugLogging) Log.d(CachedFirebaseNsDbHelper.class.getName(), "onDowngrade()");

        // Downgrades reuse onUpgrade, so either direction rebuilds an empty table.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (ICS.debugLogging) Log.d(CachedFirebaseNsDbHelper.class.getName(), "onUpgrade()");

        try
        {
            db.execSQL("DROP TABLE IF EXISTS firebase_spoofer");

            db.execSQL("CREATE TABLE firebase_spoofer (" +
                    "mdn TEXT PRIMARY KEY," +
                    "spoofer_mdn_entry TEXT" +
                    ")");

        } catch (Exception e) {
            if (ICS.debugLogging) Log.d(CachedFirebaseNsDbHelper.class.getName(), "exception in onUpgrade()::: "+e.toString());
        }
    }
}

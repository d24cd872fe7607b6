/*
 * Keeps a JSON cache and a drawable store in the SQLite database that ModuleManager provides. The
 * static synchronized methods read, list, delete and write JSON rows keyed by lower-cased id.
 * setCacheItem hashes the new content with calculateHash2, compares it with getCacheItemHash, and
 * writes only when the two differ. The tables made by createSchema2 must exist before any other
 * method runs. The drawable methods are unsynchronized instance methods reached through the
 * singleton.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.hs.client.utils.PhoneUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * USCC cache service. Holds a JSON cache keyed by lower-cased id, where each
 * entry keeps the hash of its content so that unchanged content is not
 * rewritten, and a store of drawables keyed by tag.
 */
final public class UsccCache
{
    // ----------------------------------------------------------------------
    // TRACING
    // ----------------------------------------------------------------------

    private static final boolean tracing = Constants.TRACING;
    private static final String TAG = "hs/modules/uscc/db";

    // ----------------------------------------------------------------------
    // SINGLETON SUPPORT
    // ----------------------------------------------------------------------

    private UsccCache() {}
    /**
     * Lazily creates the single instance. Static synchronized methods lock the class object, so
     * concurrent first calls get the same instance, and this method shares its monitor with the
     * static cache methods.
     */
    public synchronized static UsccCache getInstance() {
        if (instance == null) {
            instance = new UsccCache();
        }
        return instance;
    }
    /**
     * Package-visible and not volatile; it is written only inside getInstance, under the class
     * lock.
     */
    static UsccCache instance;
    private Context context = null;

    // ----------------------------------------------------------------------
    // CREATE SCHEMA
    // ----------------------------------------------------------------------

    /**
     * createSchema2() creates the JSON cache table, its id index and the drawables table.
     */
    static void createSchema2(SQLiteDatabase db)
    {
        if (tracing) Log.d(TAG, "createSchema()::: creating UsccJsonCache");
        // The id is both UNIQUE and the primary key, which lets setCacheItem's CONFLICT_REPLACE
        // overwrite an existing row. IF NOT EXISTS makes a repeated call leave existing tables and
        // data in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS UsccJsonCache("
            + " id            VARCHAR(180)        UNIQUE NOT NULL,"
            + " json          VARCHAR(1024)              NOT NULL,"
            + " expires       INTEGER                    NOT NULL,"
            + " hash          VARCHAR(1024)              NOT NULL,"
            + " PRIMARY KEY   (id));");
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS UsccJsonIdIndex ON UsccJsonCache(id);");

        if (tracing) Log.d(TAG, "createSchema()::: creating UsccDrawables");
        // The UNIQUE tag is what lets replaceOrThrow in storeDrawable swap an existing image for a
        // new one instead of adding a second row.
        db.execSQL("CREATE TABLE IF NOT EXISTS UsccDrawables ("
            + "  tag     CHAR(64) UNIQUE NOT NULL,"
            + "  image   blob"
            + ");");
    }

    /**
     * updateSchema2() only logs the update; the schema itself is left unchanged.
     */
    static void updateSchema2(SQLiteDatabase db, int oldVersion)
    {
        if (tracing) Log.d(TAG, "updateSchema()::: schema update from: " + oldVersion + " to 1");
    }

    public synchronized static void clearCache() {
        if (tracing) Log.d(TAG, "erasCacheClear()");
        SQLiteDatabase db = ModuleManager.getInstance().getDatabase();
        // Empties only the JSON cache; rows in UsccDrawables are kept.
        db.execSQL("DELETE FROM UsccJsonCache;");
    }

    /**
     * Get a particular cached item, or return null.
     */
    public synchronized static String getCacheItem(String id) {
        SQLiteDatabase db = ModuleManager.getInstance().getDatabase();
        // The key is lower-cased the same way setCacheItem stores it, so "News" and "news" find
        // the same row. A null id throws NullPointerException here.
        final Cursor crs = db.rawQuery(
            "SELECT id, json, hash, expires FROM UsccJsonCache WHERE id = ?",
            new String[] { id.toLowerCase() });
        String data;
        // Covers a null cursor: the result is null, the same as a missing row.
        if (crs == null) {
            if (tracing) Log.d(TAG, "erasCacheGetItem()::: key=" + id + " cursor is null");
            data = null;
        }
        else if (crs.moveToFirst()) {
            // Columns are found by name, so the SELECT order does not matter. The hash and expires
            // values are read only for the trace log.
            final int indexId        = crs.getColumnIndex("id");
            final int indexJson      = crs.getColumnIndex("json");
            final int indexHash      = crs.getColumnIndex("hash");
            final int indexExpires   = crs.getColumnIndex("expires");
            final String idR         = crs.getString(indexId);
            final String dataR       = crs.getString(indexJson);
            final String hash        = crs.getString(indexHash);
            final long   expire      = crs.getLong(indexExpires);
            if (tracing) Log.d(TAG, "erasCacheGetItem()::: key=" + id + " returning id=" + idR
                + " json=" + dataR + " hash=" + hash + " expires=" + expire);
            data = dataR;
            // The cursor is closed on both the found and the not-found paths. The null-cursor path
            // has nothing to close.
            crs.close();
        }
        else {
            crs.close();
            if (tracing) Log.d(TAG, "erasCacheGetItem()::: key=" + id + " not found");
            data = null;
        }
        return data;
    }

    /**
     * Get a particular cached item hash, or return null.
     */
    public synchronized static String getCacheItemHash(String id) {
        SQLiteDatabase db = ModuleManager.getInstance().getDatabase();
        // Does the same lower-cased lookup as getCacheItem but returns the stored hash.
        // setCacheItem calls it to decide whether to write.
        final Cursor crs = db.rawQuery(
            "SELECT hash, expires FROM UsccJsonCache WHERE id = ?",
            new String[] { id.toLowerCase() });
        String data;
        if (crs == null) {
            if (tracing) Log.d(TAG, "erasCacheGetItemHash()::: key=" + id + " cursor is null");
            data = null;
        }
        else if (crs.moveToFirst()) {
            final int indexHash      = crs.getColumnIndex("hash");
            final int indexExpires   = crs.getColumnIndex("expires");
            final String hash        = crs.getString(indexHash);
            crs.getLong(indexExpires);
            if (tracing) Log.d(TAG, "erasCacheGetItemHash()::: key=" + id + " returning hash=" + hash);
            data = hash;
            crs.close();
        }
        else {
            crs.close();
            if (tracing) Log.d(TAG, "erasCacheGetItemHash()::: key=" + id + " not found");
            data = null;
        }
        return data;
    }

    public synchronized static String[] getCacheItems() {
        if (tracing) Log.d(TAG, "erasCacheGetItems()");
        SQLiteDatabase db = ModuleManager.getInstance().getDatabase();
        // Reads every row. There is no WHERE clause and no ORDER BY, so rows come back in whatever
        // order SQLite returns them.
        final Cursor crs = db.rawQuery("SELECT id, json, hash, expires FROM UsccJsonCache",
                                       new String[] {});
        List<String> results;
        if (crs == null) {
            results = null;
        }
        else if (crs.moveToFirst()) {
            results = new ArrayList<String>(crs.getCount());
            do {
                final int           indexId        = crs.getColumnIndex("id");
                final int           indexJson      = crs.getColumnIndex("json");
                final int           indexHash      = crs.getColumnIndex("hash");
                final int           indexExpires   = crs.getColumnIndex("expires");
                // Each row becomes "id: json hash expires". For example, id "news", json "{}",
                // hash h and expires -1 give "news: {} h -1".
                final String        found          = String.format("%s: %s %s %d",
                                                                   crs.getString(indexId),
                                                                   crs.getString(indexJson),
                                                                   crs.getString(indexHash),
                                                                   crs.getLong(indexExpires));
                if (tracing) Log.d(TAG, "erasCacheGetItems()::: found=" + found);
                results.add(found);
            } while (crs.moveToNext());
            crs.close();
        }
        else {
            crs.close();
            results = null;
        }
        // An empty table gives null, not an empty array, so callers must check for null.
        return results == null ? null : results.toArray(new String[0]);
    }

    public synchronized static void removeCacheItem(String id) {
        if (tracing) Log.d(TAG, "erasCacheRemoveItem()::: key=" + id);
        SQLiteDatabase db = ModuleManager.getInstance().getDatabase();
        // Lower-cases the key to match stored ids. Deleting a missing id changes nothing.
        db.delete("UsccJsonCache", "id = ?", new String[] { id.toLowerCase() });
    }

    /**
     * Stores an item in the json cache unless its content hash is unchanged.
     *
     * @param id    The cache key.
     * @param data  The json content.
     * @return True if the item in the json cache has been updated, otherwise false.
     */
    public synchronized static boolean setCacheItem(String id, String data) {
        if (tracing) Log.d(TAG, "erasCacheSetItem()::: key=" + id + " data=" + data);

        // If the hashes are the same, then do not write it.
        final String hash         = calculateHash2(data);
        // This is a nested synchronized call on the same class monitor. Java locks are reentrant,
        // so it does not deadlock.
        final String cacheHash    = getCacheItemHash(id);
        // The write is skipped only when both hashes exist and are exactly equal. A first write,
        // or a null hash from calculateHash2, always goes on to the write.
        if (cacheHash != null && hash != null && cacheHash.compareTo(hash) == 0) {
            if (tracing) Log.d(TAG, "erasCacheSetItem()::: key=" + id + " is not updating because the cached value has not changed");
            return false;
        }

        // The hash is not the same (or the cache is empty), so write the object.
        ContentValues cv = new ContentValues();
        cv.put("id",        id.toLowerCase());
        cv.put("json",      data);
        cv.put("hash",      hash);
        // Every row written here gets expires -1.
        cv.put("expires",   -1);
        final SQLiteDatabase db = ModuleManager.getInstance().getDatabase();
        db.beginTransaction();
        try {
            // CONFLICT_REPLACE deletes any row with the same id and inserts this one, so an update
            // needs no separate UPDATE path.
            final long result = db.insertWithOnConflict(
                    "UsccJsonCache",
                    null,
                    cv,
                    SQLiteDatabase.CONFLICT_REPLACE);
            // The method returns before setTransactionSuccessful, so endTransaction in the finally
            // block rolls the transaction back.
            if (result == -1) {
                if (tracing) Log.d(TAG, "erasCacheSetItem()::: key=" + id
                                   + " insert returned -1, not updating");
                return false;
            }
            if (tracing) Log.d(TAG, "erasCacheSetItem()::: key=" + id + " has been updated");
            db.setTransactionSuccessful();
            return true;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the lower-case hex MD5 of the input wrapped in double quotes, or null on failure.
     */
    public static String calculateHash2(String inp)
    {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");

            // Bytes use the platform default charset. A null input throws here, is caught below,
            // and the method returns null.
            md.update((inp).getBytes());

            final byte[] digest = md.digest();
            // A signum of 1 keeps the value non-negative, so a digest whose top bit is set does
            // not format with a minus sign.
            final BigInteger bigInt = new BigInteger(1, digest);
            // %032X pads to 32 hex digits, so leading zero bytes survive. The result is quoted and
            // lower-cased, for 34 characters in all, e.g. "\"00ab...\"".
            return ("\"" + String.format("%032X", bigInt) + "\"").toLowerCase();

        } catch (Exception e) {

            if (tracing) Log.e(TAG, "calculateHash()::: caught an exception hashing content, " + e);
            return null;
        }
    }

    /**
     * Removes the drawable from the database.
     *
     * @param tag   The drawable's tag.
     */
    public void removeDrawable(String tag) {
        final SQLiteDatabase db = ModuleManager.getInstance().getDatabase();
        // The column is named TAG here and tag in the schema. SQLite identifiers are
        // case-insensitive, so both name the same column.
        db.execSQL("DELETE FROM   UsccDrawables "
                    + "WHERE   TAG = ?",
                            new String[] { tag });
    }

    /**
     * Stores the bytes of the stream as the drawable for the tag, replacing any
     * existing record. The stream is closed in all cases.
     *
     * @param tag     The drawable's tag.
     * @param stream  The image data.
     * @return True if the drawable was stored, otherwise false.
     */
    public boolean storeDrawable(String tag, InputStream stream) {
        // Write buffer to database.
        final ContentValues cv = new ContentValues();
        cv.put("tag", tag);

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        try {
            int l = stream.read(buffer, 0, buffer.length);
            // Copies 1024-byte chunks until read returns -1 at end of stream.
            while (l > 0) {
                output.write(buffer, 0, l);
                l = stream.read(buffer, 0, buffer.length);
            }
            output.flush();
        }
        catch (IOException e) {
            // A read failure returns false before anything touches the database. The finally block
            // still closes the stream.
            return false;
        }
        finally {
            PhoneUtils.closeStream(stream);
        }
        cv.put("image", output.toByteArray());

        final SQLiteDatabase db = ModuleManager.getInstance().getDatabase();
        db.beginTransaction();
        try {
            // Replaces any row with the same unique tag. Returning on -1 skips
            // setTransactionSuccessful, so the transaction is rolled back.
            final long id = db.replaceOrThrow("UsccDrawables", null, cv);
            if (id == -1) {
                return false;
            }
            db.setTransactionSuccessful();
            return true;
        }
        finally {
            db.endTransaction();
        }
    }

}

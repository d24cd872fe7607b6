package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CachedFirebaseDbHelperTest {
    private static Map<String, Map<String, String>> spamList(String number, String reputation) {
        Map<String, String> entry = new HashMap<>();
        entry.put("r", reputation);
        entry.put("c", "robocall");
        entry.put("l", "mobile");
        entry.put("cr", "Acme Wireless");
        Map<String, Map<String, String>> list = new HashMap<>();
        list.put(number, entry);
        return list;
    }

    @Test
    public void insertedListIsFoundByTheCallingNumber() throws Exception {
        Context context = IcsTestState.freshLibrary();
        SQLiteDatabase db = ICS.spamDatabase.getWritableDatabase();
        ICS.spamDatabase.deleteCachedNidb(db);
        assertEquals(1L, ICS.spamDatabase.insertNewNidbEntries(db, spamList("12025550143", "-3")));
        assertFalse(ICS.storedListPending);

        JSONObject found = new JSONObject(ICS.spamDatabase.cacheCheck2(context, "+12025550143"));
        assertEquals("-3", found.getString("r"));
        assertEquals("Acme Wireless", found.getString("cr"));
        assertEquals("", ICS.spamDatabase.cacheCheck2(context, "2025550199"));
    }

    @Test
    public void aNewListReplacesTheOldOne() throws Exception {
        Context context = IcsTestState.freshLibrary();
        SQLiteDatabase db = ICS.spamDatabase.getWritableDatabase();
        ICS.spamDatabase.deleteCachedNidb(db);
        ICS.spamDatabase.insertNewNidbEntries(db, spamList("12025550143", "-3"));
        ICS.spamDatabase.deleteCachedNidb(db);
        ICS.spamDatabase.insertNewNidbEntries(db, spamList("12025550199", "-1"));

        assertEquals("", ICS.spamDatabase.cacheCheck2(context, "2025550143"));
        assertEquals("-1", new JSONObject(ICS.spamDatabase.cacheCheck2(context, "2025550199")).getString("r"));
    }
}

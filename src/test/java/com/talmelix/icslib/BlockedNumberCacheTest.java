package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlockedNumberCacheTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = IcsTestState.freshLibrary();
    }

    @Test
    public void reportedNumberIsOnTheSpamListAndItsRecentIsMarked() throws Exception {
        BlockedNumberCache.storeLabel(context, "2025550143", "Robocaller");
        Thread.sleep(2);
        BlockedNumberCache.store(context, "2025550199", "(202) 555-0199", "Scammer", System.currentTimeMillis());

        assertTrue(BlockedNumberCache.contains(context, "2025550143"));
        assertEquals("Robocaller", BlockedNumberCache.findEntry(context, "2025550143").getString("label"));
        assertEquals("Robocaller", RecentsManager.getRecent2(context, "2025550143").getString("spam_label"));
        JSONArray list = BlockedNumberCache.getSpamList(context);
        assertEquals("2025550199", list.getJSONObject(0).getString("phone_number"));
        assertEquals(2, list.length());
    }

    @Test
    public void aNumberStandsOnOneListAtATime() {
        BlockedNumberCache.storeLabel(context, "2025550143", "Spammer");
        BlockedNumberCache.markNotSpam(context, "2025550143", "recents");
        assertFalse(BlockedNumberCache.contains(context, "2025550143"));
        assertTrue(BlockedNumberCache.isAllowed(context, "2025550143"));

        BlockManager.addBlock2(context, "2025550143", "", "", "recents", "");
        assertFalse(BlockedNumberCache.isAllowed(context, "2025550143"));

        BlockedNumberCache.store(context, "2025550199", "(202) 555-0199", "Spammer", 1L);
        BlockedNumberCache.removeSpam(context, "2025550199");
        assertNull(BlockedNumberCache.findEntry(context, "2025550199"));
    }

    @Test
    public void undoingNotSpamDropsTheMark() {
        BlockedNumberCache.markNotSpam(context, "2025550143", "recents");
        BlockedNumberCache.undoMarkNotSpam(context, "2025550143", "recents");
        assertFalse(BlockedNumberCache.isAllowed(context, "2025550143"));
    }

    @Test
    public void storedCountryCodeIsStrippedFromKeys() throws Exception {
        BlockedNumberCache.store(context, "12025550143", "+1 202-555-0143", "Spammer", 5L);
        BlockedNumberCache.removeCountryCodeFromPrefs(context);
        assertFalse(BlockedNumberCache.contains(context, "12025550143"));
        assertEquals(5L, BlockedNumberCache.findEntry(context, "2025550143").getLong("added"));
    }
}

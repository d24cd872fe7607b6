package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlockManagerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = IcsTestState.freshLibrary();
    }

    @Test
    public void addedBlockIsListedNewestFirstAndRemovable() throws Exception {
        BlockManager.addBlock2(context, " 2025550143 ", "Pat", "", "recents", "");
        Thread.sleep(2);
        BlockManager.addBlock2(context, "2025550199", "", "", "recents", "");
        BlockManager.setBlockFilter(context, "all");

        assertTrue(BlockManager.hasBlock(context, "2025550143"));
        JSONArray list = BlockManager.getBlockList2(context);
        assertEquals(2, list.length());
        assertEquals("2025550199", list.getJSONObject(0).getString("phone_number"));
        assertEquals("Blocked", list.getJSONObject(1).getString("label"));
        assertTrue(RecentsManager.getRecent2(context, "2025550143").getBoolean("is_blocked"));

        BlockManager.removeBlock2(context, "2025550143", "recents");
        assertFalse(BlockManager.hasBlock(context, "2025550143"));
        assertEquals(1, BlockManager.getBlockList2(context).length());
    }

    @Test
    public void filterLevelsBlockNestedRiskLevels() {
        assertFalse(BlockManager.isBlockedByFilter(context, "-4"));
        BlockManager.setBlockFilter(context, "all");
        assertTrue(BlockManager.isBlockedByFilter(context, "-1"));
        BlockManager.setBlockFilter(context, "med");
        assertFalse(BlockManager.isBlockedByFilter(context, "-2"));
        assertTrue(BlockManager.isBlockedByFilter(context, "-3"));
        BlockManager.setBlockFilter(context, "high");
        assertFalse(BlockManager.isBlockedByFilter(context, "-3"));
        assertTrue(BlockManager.isBlockedByFilter(context, "-4"));
    }

    @Test
    public void narrowingTheFilterUnblocksRecentsItNoLongerCovers() throws Exception {
        for (String risk : new String[] {"-2", "-4"}) {
            JSONObject recent = new JSONObject().put("phone_number", "202555010" + risk.charAt(1))
                    .put("block_by_filter", true).put("is_blocked", true).put("nidb_risk_level", risk);
            context.getSharedPreferences("ics_recents_prefs", 0).edit().putString(recent.getString("phone_number"), recent.toString()).commit();
        }
        BlockManager.setBlockFilter(context, "all");
        BlockManager.setBlockFilter(context, "high");

        assertFalse(RecentsManager.getRecent2(context, "2025550102").getBoolean("is_blocked"));
        assertTrue(RecentsManager.getRecent2(context, "2025550104").getBoolean("is_blocked"));

        BlockManager.clearBlockFilter(context);
        assertFalse(RecentsManager.getRecent2(context, "2025550104").getBoolean("is_blocked"));
        assertEquals("", BlockManager.getBlockFilter(context));
    }
}

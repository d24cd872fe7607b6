package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IcsSetModeTest {
    private static final String[] FEATURES = {"city_id", "caller_id", "spam_detection", "branded_caller",
            "block_nuisance", "personal_block_lists", "personal_spam_lists", "tn_feedback", "not_billed",
            "cloud_backup", "block_neighbor_spoof"};

    private static String enabledFeatures(Context context) {
        StringBuilder enabled = new StringBuilder();
        for (String feature : FEATURES) {
            if (IcsConfig.getInstance(context).getBoolean(feature)) enabled.append(feature).append(' ');
        }
        return enabled.toString().trim();
    }

    @Test
    public void licenceBitsSetTheFeatureFlags() throws Exception {
        Context context = IcsTestState.freshLibrary();
        ICS.setMode(context, ICS.OperatingMode.FULL_FEATURE, 1L | 2L | 8192L | 2097152L, "2025550100");
        assertEquals("city_id caller_id spam_detection cloud_backup", enabledFeatures(context));
        assertEquals(ICS.OperatingMode.FULL_FEATURE, ICS.currentMode);

        ICS.setMode(context, ICS.OperatingMode.PENDING, 0L, "");
        assertTrue(ICS.pendingMode);
        assertEquals(ICS.OperatingMode.FULL_FEATURE, ICS.currentMode);
        assertEquals("", enabledFeatures(context));
    }

    @Test
    public void upgradeMigrationGivesEachModeItsFeatures() throws Exception {
        String[][] expected = {
                {"DISABLED", ""},
                {"PARTIAL_FEATURE", "spam_detection branded_caller personal_spam_lists"},
                {"TRIAL", "city_id caller_id spam_detection branded_caller block_nuisance personal_block_lists personal_spam_lists"},
                {"FULL_FEATURE", "city_id caller_id spam_detection branded_caller block_nuisance personal_block_lists personal_spam_lists"}};
        for (String[] mode : expected) {
            RuntimeEnvironment.getApplication().getSharedPreferences("ics_prefs", 0).edit()
                    .putString("current_mode", mode[0]).putInt("ics_running_version", 7).commit();
            Context context = IcsTestState.freshLibrary();
            assertEquals(mode[0], mode[1], enabledFeatures(context));
        }
    }

    @Test
    public void disabledModeWipesRecentsAndBlocks() throws Exception {
        Context context = IcsTestState.freshLibrary();
        ICS.setMode(context, ICS.OperatingMode.FULL_FEATURE, 516099L, "");
        BlockManager.addBlock2(context, "2025550143", "", "", "recents", "");
        BlockedNumberCache.storeLabel(context, "2025550199", "Spammer");

        ICS.setMode(context, ICS.OperatingMode.DISABLED, 0L, "");
        assertFalse(BlockManager.hasBlock(context, "2025550143"));
        assertFalse(BlockedNumberCache.contains(context, "2025550199"));
        assertFalse(RecentsManager.hasRecents2(context));
    }
}

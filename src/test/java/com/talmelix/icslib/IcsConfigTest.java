package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IcsConfigTest {
    private Context context;
    private IcsConfig config;

    @Before
    public void setUp() throws Exception {
        context = IcsTestState.freshLibrary();
        config = IcsConfig.getInstance(context);
    }

    @Test
    public void defaultsComeFromResources() {
        assertEquals(50, config.getInt("ics_show_history_count"));
        assertEquals(14 * 24 * 3600 * 1000L, config.getLong("ics_city_id_update_check_interval"));
        assertEquals(0.3f, config.getFloat("ics_overlay_dim_amount", 0f), 0.0001f);
        assertEquals("https://localhost:18443/name", config.getString("ics_name_service_url"));
        assertEquals(2, config.getIntArray("ics_permission_auto_reset_times").length);
        assertFalse(config.getBoolean("caller_id"));
    }

    @Test
    public void storedValuesOverrideDefaultsAfterReload() {
        context.getSharedPreferences("ics_prefs", 0).edit().putInt("ics_show_history_count", 7)
                .putString("ics_name_service_url", "https://localhost:18443/other").commit();
        config.loadPreferences();
        assertEquals(7, config.getInt("ics_show_history_count"));
        assertEquals("https://localhost:18443/other", config.getString("ics_name_service_url"));
    }

    @Test
    public void settersPersistAndRestoreReturnsToTheDefault() {
        config.setInt("ics_show_recents_count", 3);
        config.loadPreferences();
        assertEquals(3, config.getInt("ics_show_recents_count"));
        config.restoreIntDefault("ics_show_recents_count");
        assertEquals(50, config.getInt("ics_show_recents_count"));
    }

    @Test
    public void nameServiceUrlPicksTheFirebaseEnvironment() {
        ICS.setNameServiceAccess(context, "https://eras-qa.localhost:18443/name", "", "", "", "");
        assertEquals(context.getString(R.string.ICS_QA_FIREBASE_DATABASE_URL), config.getString("ics_firebase_database_url"));
        assertEquals(context.getString(R.string.ICS_QA_FIREBASE_TOKEN_URL), config.getString("ics_firebase_token_url"));
    }
}

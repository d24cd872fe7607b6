package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import com.talmelix.test.JobQueue;

/** The rules incoming calls rest on: how numbers are normalised and shown, and what the heads-up notification says. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallRulesTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = IcsTestState.freshLibrary();
    }

    @Test
    public void numbersAreNormalisedForLookupsAndFormattedForTheUser() {
        assertEquals("12025550143", ICSUtils.normalizePhoneNumber(context, "+12025550143"));
        assertEquals("12025550143", ICSUtils.normalizePhoneNumber(context, " 12025550143"));
        assertEquals("12025550143", ICSUtils.normalizePhoneNumber(context, "2025550143"));
        assertTrue(ICSUtils.isValidNumber2("2025550143"));
        assertFalse(ICSUtils.isValidNumber2("1234"));
        assertEquals("(202) 555-0143", ICSUtils.formatPhoneNumberAuto("2025550143"));
        assertEquals("1234", ICSUtils.formatPhoneNumberAuto("1234"));
    }

    /** Posts the notification for a recent as the end of a call does, and dismisses it afterwards. */
    private Notification notify(JSONObject recent) throws Exception {
        String number = recent.getString("phone_number");
        RecentsManager.updateRecents2(context, recent.put("time_received", System.currentTimeMillis())
                .put("formatted_phone_number", ICSUtils.formatPhoneNumberAuto(number)));
        NotificationService.enqueue(context, new Intent(ICS.notifyAction).putExtra("phone_number", number));
        JobQueue.runJobs();
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        Notification posted = Shadows.shadowOf(nm).getNotification("ICSNotification", 2062641909);
        NotificationService.clearNotification2(context, 2062641909);
        return posted;
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void notificationSaysWhatKindOfCallItWas() throws Exception {
        ICS.setMode(context, ICS.OperatingMode.FULL_FEATURE, 516099L, "");
        Notification identified = notify(new JSONObject().put("phone_number", "2025550143").put("name", "ACME PLUMBING"));
        assertEquals("ACME PLUMBING", identified.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = Shadows.shadowOf(identified.contentIntent).getSavedIntent();
        assertEquals(context.getString(R.string.ics_asset_path) + "/identified-number.html?mdn=2025550143&n=y",
                tap.getStringExtra("ics_source_file"));
        assertEquals("Potential fraud / WIRELESS CALLER, (202) 555-0177: Potential fraud", title(notify(new JSONObject()
                .put("phone_number", "2025550177").put("name", "WIRELESS CALLER").put("is_spam", true)
                .put("spam_category", "Potential fraud").put("nidb_risk_level", "-4"))));
        assertEquals("Acme Bank - (202) 555-0122 / Your bank calling", title(notify(new JSONObject().put("phone_number", "2025550122")
                .put("is_branded_caller", true).put("branded_caller_name", "Acme Bank")
                .put("branded_caller_tagline", "Your bank calling"))));
        assertEquals("Telemarketer / (202) 555-0199", title(notify(new JSONObject().put("phone_number", "2025550199")
                .put("is_spam", true).put("spam_label", "Telemarketer"))));

        // Without the caller-ID feature, a known caller is only said to be identifiable.
        ICS.setMode(context, ICS.OperatingMode.PARTIAL_FEATURE, 286720L, "");
        assertEquals("Identifiable caller", notify(new JSONObject().put("phone_number", "2025550143").put("name", "ACME PLUMBING"))
                .extras.getString(Notification.EXTRA_TITLE));
    }
}

package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.talmelix.test.AppRunner;

/** The caller-ID screens: ICSActivity opened by ICS.start after the app's start, its pages and its bridge "ics". */
@RunWith(AppRunner.class)
public class IcsScreensTest {
    private static final String PAGES = "https://appassets.androidplatform.net/assets/ics/";
    private Application app;

    @Before
    public void startApp() throws Exception {
        app = IcsScreens.startLibrary();
    }

    @After
    public void close() {
        IcsScreens.closeAll();
    }

    @Test
    public void startOpensRecentsPageWithDeepLinks() throws Exception {
        final ICSActivity activity = IcsScreens.open("Welcome", "settings");
        assertEquals(PAGES + "recents.html", IcsScreens.lastLoaded(activity));
        final ICSActivity.ICSJavascriptInterface ics = IcsScreens.ics(activity);
        assertEquals("Welcome", ics.showSnackbar());
        assertEquals("", ics.showSnackbar());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("javascript:replacePage('settings.html')", IcsScreens.web(activity).getLastLoadedUrl());

        // every page the code names is served, with the functions the Java calls into it
        final String shared = IcsScreens.page(activity, "ics.js");
        assertTrue(shared.contains("function replacePage(") && shared.contains("function callScreenerFlow(")
                && shared.contains("function showPhoneRationaleDialog(") && shared.contains("function showContactsRationaleSetting("));
        assertTrue(IcsScreens.page(activity, "recents.html").contains("function hideRecentsLoading("));
        assertTrue(IcsScreens.page(activity, "lookup.html").contains("function handleSpamLookup("));
        assertTrue(IcsScreens.page(activity, "identified-number.html").contains("function addContact("));
        for (String name : new String[] {"recent-block.html", "recent-spam.html", "settings.html", "block-filters.html",
                "app-permissions.html", "management.html"}) {
            assertTrue(name, IcsScreens.page(activity, name).contains("<script src=\"ics.js\">"));
        }

        // nothing opens while an update is required or for a user who is not signed in
        ICS.updateRequired = true;
        assertNull(IcsScreens.open(null, null));
        ICS.updateRequired = false;
        ICS.setICSCallback(null);
        assertNull(IcsScreens.open(null, null));
    }
}

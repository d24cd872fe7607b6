package com.talmelix.hs.client.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.talmelix.ecid.R;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.PhoneApi;
import com.talmelix.test.AppRunner;

/** PopupShell as a backend script starts it, and its hand-over to the full-screen WebShell. */
@RunWith(AppRunner.class)
public class PopupShellTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Shells.stopAll();
    }

    @Test
    public void popupShowsPageShieldedThenHandsOverToWebShell() throws Exception {
        PhoneApi.scrapbook.put("offer.html", "<p>offer</p>");
        PhoneApi.scrapbook.put("details.html", "<p>details</p>");
        final String offer = Constants.CONTENT_PROVIDER_URI + "scrapbook/offer.html";
        final String details = Constants.CONTENT_PROVIDER_URI + "scrapbook/details.html";
        final Intent intent = new Intent(app, PopupShell.class)
                .putExtra("com.uscc.ecid.popup.width%", 0.5)
                .putExtra("com.uscc.ecid.popup.height%", 0.25)
                .putExtra("com.uscc.ecid.url$", offer)
                .putExtra("com.uscc.ecid.popup.shield-time", 300L);
        final ActivityController<PopupShell> popup = Shells.start(PopupShell.class, intent);
        assertEquals("<p>offer</p>", Shells.awaitPage(popup.get(), offer));

        final WebView browser = popup.get().findViewById(R.id.browser);
        final int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        assertEquals(Math.round(screenWidth * 0.5), browser.getLayoutParams().width);
        final View shield = popup.get().findViewById(R.id.shield);
        assertEquals(browser.getLayoutParams().height, shield.getLayoutParams().height);
        assertEquals(View.VISIBLE, shield.getVisibility());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, shield.getVisibility());

        ((PopupShell.PopupJS) Shells.bridge(popup.get())).navigateFullScreen(details);
        ShadowLooper.idleMainLooper();
        assertTrue(popup.get().isFinishing());
        popup.pause().stop().destroy();
        // ActivityOrganizer starts the queued WebShell once the popup is gone.
        final Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(WebShell.class.getName(), next.getComponent().getClassName());
        final WebShell shell = Shells.start(WebShell.class, next).get();
        assertEquals("<p>details</p>", Shells.awaitPage(shell, details));
    }
}

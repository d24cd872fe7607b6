package com.talmelix.hs.client.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.PhoneApi;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.test.AppRunner;

/** WebShell as the manifest routes to it: deep links and navigation requests. */
@RunWith(AppRunner.class)
public class WebShellTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);

    @After
    public void tearDown() {
        Shells.stopAll();
    }

    /** A VIEW intent the manifest's ecid://app filter resolves, as Android would start it. */
    private Intent deepLink(String uri) {
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(ctx.getPackageName());
        return view.setClassName(ctx, ctx.getPackageManager().resolveActivity(view, 0).activityInfo.name);
    }

    @Test
    public void deepLinkOfStartAndOfNewIntentIsStored() throws Exception {
        prefs.edit().putString("verified-mdn", "2065550100").commit();
        final ActivityController<WebShell> shell = Shells.start(WebShell.class, deepLink("ecid://app/open/settings"));
        Shells.awaitPage(shell.get(), Constants.DEFAULT_LANDING_PAD);
        assertEquals("settings", prefs.getString("deeplink-data", null));

        shell.newIntent(deepLink("ecid://app/upsell"));
        assertEquals("upsell", prefs.getString("deeplink-data", null));
    }

    @Test
    public void deepLinkMapping() throws Exception {
        // Not logged in: every deep link is the lander, which is not kept.
        final ActivityController<WebShell> shell = Shells.start(WebShell.class, deepLink("ecid://app/account"));
        Shells.awaitPage(shell.get(), Constants.DEFAULT_LANDING_PAD);
        assertFalse(prefs.contains("deeplink-data"));
        shell.newIntent(deepLink("ecid://app/recents"));
        assertFalse(prefs.contains("deeplink-data"));

        // Logged in, no target named: recents.
        prefs.edit().putString("verified-mdn", "2065550100").commit();
        shell.newIntent(deepLink("ecid://app"));
        assertEquals("recents", prefs.getString("deeplink-data", null));
    }

    @Test
    public void notificationTapOpensItsPageNotADeepLink() throws Exception {
        prefs.edit().putString("verified-mdn", "2065550100").commit();
        PhoneApi.scrapbook.put("offer.html", "<p>offer</p>");
        final String url = Constants.CONTENT_PROVIDER_URI + "scrapbook/offer.html";
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, WebShell.class);
        final ActivityController<WebShell> shell = Shells.start(WebShell.class, main);
        Shells.awaitPage(shell.get(), Constants.DEFAULT_LANDING_PAD);
        final PhoneApi.NotificationEditor editor = ((BrowsingActivity.TalmelixJS) Shells.bridge(shell.get())).editNotification();
        editor.setHandle("tapped");
        editor.setTitle("Offer");
        editor.setText("A new offer");
        editor.setUrl(url);
        editor.scheduleNotification();
        final Notification posted = Shadows.shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        final Intent tap = Shadows.shadowOf(posted.contentIntent).getSavedIntent();

        // The tap reaches the running shell, then starts a new one.
        shell.newIntent(tap);
        assertEquals("<p>offer</p>", Shells.awaitPage(shell.get(), url));
        assertFalse(prefs.contains("deeplink-data"));
        Shells.stopAll();
        assertEquals("<p>offer</p>", Shells.awaitPage(Shells.start(WebShell.class, tap).get(), url));
        assertFalse(prefs.contains("deeplink-data"));
    }

    @Test
    public void renavigateLoadsTargetUrl() throws Exception {
        PhoneApi.scrapbook.put("next.html", "<p>next</p>");
        final String url = Constants.CONTENT_PROVIDER_URI + "scrapbook/next.html";
        final Intent intent = new Intent(ctx, WebShell.class).putExtra("com.uscc.ecid.fe.renavigate?", true);
        ShellApplication.addTargetUrl(intent, url);
        final ActivityController<WebShell> shell = Shells.start(WebShell.class, intent);
        assertEquals("<p>next</p>", Shells.awaitPage(shell.get(), url));
        assertEquals("navigate-to", ((BrowsingActivity.TalmelixJS) Shells.bridge(shell.get())).getLaunchMode());
    }

    @Test
    public void targetUrlIsHandedOverOnce() {
        final Intent intent = new Intent();
        assertNull(ShellApplication.getTargetUrl(intent));
        ShellApplication.addTargetUrl(intent, "https://localhost:18443/a");
        assertEquals("https://localhost:18443/a", ShellApplication.getTargetUrl(intent));
        assertNull(ShellApplication.getTargetUrl(intent));
    }
}

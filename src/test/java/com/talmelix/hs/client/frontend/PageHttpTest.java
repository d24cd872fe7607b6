package com.talmelix.hs.client.frontend;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import com.talmelix.ecid.R;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.AppRunner;
import com.talmelix.test.Servers;

/** The page's asynchronous HTTP request: fetched in the background, answered to a page function. */
@RunWith(AppRunner.class)
public class PageHttpTest {
    @After
    public void tearDown() {
        Shells.stopAll();
    }

    @Test
    public void asyncRequestAnswersThePageCallback() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final StandInServer server = Servers.pointAppAtServer(app);
        Servers.online(app);
        server.put("ERAS/data/page.json", "{\"n\":1}");
        final WebShell shell = Shells.start(WebShell.class, new Intent(Intent.ACTION_MAIN).setClass(app, WebShell.class)).get();
        Shells.awaitPage(shell, Constants.DEFAULT_LANDING_PAD);
        ((BrowsingActivity.TalmelixJS) Shells.bridge(shell)).asyncHttpRequest(
                "{\"url\": \"" + StandInServer.baseUrl() + "ERAS/data/page.json\", \"successCallback\": \"gotIt\"}");
        final ShadowWebView web = Shadows.shadowOf((WebView) shell.findViewById(R.id.browser));
        for (int i = 0; i < 200 && (web.getLastLoadedUrl() == null || !web.getLastLoadedUrl().startsWith("javascript:gotIt(")); ++i) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:gotIt({"));
        assertTrue(web.getLastLoadedUrl().contains("\"responseText\":\"{\\\"n\\\":1}\""));
    }
}

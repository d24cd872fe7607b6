package com.talmelix.hs.client.frontend;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import com.talmelix.ecid.R;

/**
 * Starts the shell's activities as Android does and waits for the pages they fetch on the shell's
 * thread pool.
 */
final class Shells {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) throws Exception {
        final ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c;
    }

    static void stopAll() {
        for (ActivityController<?> c : started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        started.clear();
    }

    /** Waits until the activity's WebView was given the page of url, and returns the page. */
    static String awaitPage(Activity activity, String url) throws InterruptedException {
        final ShadowWebView web = Shadows.shadowOf((WebView) activity.findViewById(R.id.browser));
        for (int i = 0; i < 100; ++i) {
            ShadowLooper.idleMainLooper();
            final ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
            if (page != null && url.equals(page.baseUrl)) return page.data;
            Thread.sleep(50);
        }
        fail("no page " + url + " in " + activity);
        return null;
    }

    static Object bridge(Activity activity) {
        return Shadows.shadowOf((WebView) activity.findViewById(R.id.browser)).getJavascriptInterface("ceq");
    }
}

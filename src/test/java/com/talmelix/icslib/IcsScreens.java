package com.talmelix.icslib;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import com.talmelix.ecid.R;

/**
 * Opens the caller-ID screens as the app does (ICS.start, then the activity it starts) and reaches
 * the page's bridge "ics" as a page would.
 */
final class IcsScreens {
    /** What the library handed to the host's callback, one "method[args]" a call. */
    static final List<String> handedOver = new ArrayList<>();
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Until the carrier module starts the library at the app's start (issue 9): the test starts it
     * itself after the app's start, with a host callback of a signed-in user that records what the
     * library hands it (account, purchase, reports) and grants nothing.
     */
    static Application startLibrary() throws Exception {
        ICS.updateRequired = false;
        ICS.authorizationRequired = false;
        RecentsManager.recentsLoading = false;
        IcsTestState.freshLibrary();
        handedOver.clear();
        ICS.setICSCallback((ICSCallback) Proxy.newProxyInstance(ICSCallback.class.getClassLoader(),
                new Class<?>[] {ICSCallback.class}, (proxy, method, args) -> {
                    handedOver.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    final Class<?> type = method.getReturnType();
                    return type == boolean.class ? (Object) method.getName().equals("isAuthenticated")
                            : type == String.class ? "" : type == int.class ? 0 : null;
                }));
        return RuntimeEnvironment.getApplication();
    }

    /** ICS.start, then the activity it started, set up as Android would; null when none started. */
    static ICSActivity open(String snackbar, String deeplink) {
        final Application app = RuntimeEnvironment.getApplication();
        ICS.start(app, snackbar, deeplink);
        final android.content.Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        if (intent == null) return null;
        final ActivityController<ICSActivity> c = Robolectric.buildActivity(ICSActivity.class, intent).setup();
        started.add(c);
        return c.get();
    }

    static void closeAll() {
        for (ActivityController<?> c : started) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        started.clear();
    }

    static ICSActivity.ICSJavascriptInterface ics(ICSActivity activity) {
        return (ICSActivity.ICSJavascriptInterface) web(activity).getJavascriptInterface("ics");
    }

    static ShadowWebView web(ICSActivity activity) {
        return Shadows.shadowOf(activity.webView);
    }

    /** The script or page the activity last gave its WebView, after the main thread ran. */
    static String lastLoaded(ICSActivity activity) {
        ShadowLooper.idleMainLooper();
        return web(activity).getLastLoadedUrl();
    }

    /** A page under ics_asset_path as the activity's asset loader serves it to the WebView. */
    static String page(ICSActivity activity, String name) throws Exception {
        final WebResourceResponse r = activity.assetLoader.shouldInterceptRequest(
                Uri.parse(activity.getString(R.string.ics_asset_path) + "/" + name));
        try (InputStream in = r.getData()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}

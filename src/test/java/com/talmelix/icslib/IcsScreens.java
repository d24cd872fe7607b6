package com.talmelix.icslib;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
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
        ICS.googleSignInClient = null;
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
        final Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        return intent == null ? null : show(intent);
    }

    /** The activity an intent of the app starts, set up as Android would. */
    static ICSActivity show(Intent intent) {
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

    /** A call log the app reads through the call-log provider: rows of number, type, date. */
    static void callLog(Object[][] calls) {
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER,"
                + " duration INTEGER DEFAULT 0, new INTEGER DEFAULT 0, name TEXT, numbertype INTEGER, numberlabel TEXT)");
        for (Object[] call : calls) {
            final ContentValues v = new ContentValues();
            v.put(CallLog.Calls.NUMBER, (String) call[0]);
            v.put(CallLog.Calls.TYPE, (Integer) call[1]);
            v.put(CallLog.Calls.DATE, (Long) call[2]);
            db.insert("calls", null, v);
        }
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return db.query("calls", projection, selection, args, null, null, order);
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    /** A recent as call handling stores it (PhoneEventService, the call-log import). */
    static void recent(String mdn, long time, boolean spam) throws Exception {
        RecentsManager.updateRecents2(RuntimeEnvironment.getApplication(), new JSONObject()
                .put("phone_number", mdn).put("formatted_phone_number", ICSUtils.formatPhoneNumberAuto(mdn))
                .put("time_received", time).put("is_spam", spam).put("name", spam ? "" : "Caller " + mdn)
                .putOpt("spam_category", spam ? "spam" : null));
    }
}

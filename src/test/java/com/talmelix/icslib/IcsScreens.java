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
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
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
import com.talmelix.hs.client.core.PhoneApi;
import com.talmelix.hs.client.frontend.WebShell;
import com.talmelix.hs.client.modules.uscc.UsccModule;
import com.talmelix.stubs.StandInServer;
import com.talmelix.test.Servers;

/**
 * Opens the caller-ID screens as the app does (a page calling the carrier module's API, ICS.start,
 * then the activity it starts) and reaches the page's bridge "ics" as a page would.
 */
public final class IcsScreens {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * What a user has when opening the screens of the library the carrier module started at the
     * app's start: a verified number (signed in), a phone online with the stand-in server, whose
     * settings name its ALS report URLs.
     */
    static StandInServer startLibrary() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final StandInServer server = Servers.connectedPhone(app);
        app.getSharedPreferences("pp.prefs", 0).edit().putString("verified-mdn", "5551234567")
                .putString("als_url", StandInServer.baseUrl() + "ERAS/als/feedback/%s")
                .putString("als_call_action_url", StandInServer.baseUrl() + "ERAS/als/callaction").commit();
        return server;
    }

    /** The shell opened on a deep link as Android starts it; its page's bridge "ceq". */
    static PhoneApi shell(String deepLink) {
        final Application app = RuntimeEnvironment.getApplication();
        final ActivityController<WebShell> c = Robolectric.buildActivity(WebShell.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).setClass(app, WebShell.class)).setup();
        started.add(c);
        return (PhoneApi) Shadows.shadowOf((WebView) c.get().findViewById(R.id.browser)).getJavascriptInterface("ceq");
    }

    /** The carrier module's API as a page of the shell reaches it, m("uscc"). */
    public static UsccModule.Api module(PhoneApi ceq) throws Exception {
        final Method m = ceq.getClass().getMethod("m", String.class);
        m.setAccessible(true);
        return (UsccModule.Api) m.invoke(ceq, "uscc");
    }

    /** The screens opened by a page through the carrier module's (stateless) API, then the activity started; null when none. */
    static ICSActivity open(String deeplink) {
        new UsccModule.Api().startCallerId(deeplink);
        final Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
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

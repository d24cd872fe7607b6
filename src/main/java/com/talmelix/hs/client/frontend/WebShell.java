/*
 * Shows a full-screen browsing activity. onBrowserReady picks the first page in this order: a
 * deferred restart URL, the landing page on a forced refetch from history, a renavigate target, a
 * notification, a popup redirect, and finally the landing page. onNewIntent stores deep links with
 * the "ecid" scheme in preferences and reruns onBrowserReady. It passes other intents on to
 * ModuleManager and to renavigation, notification or relaunch handling. DeferredRestartImpl
 * relaunches this activity after a restart.
 */
package com.talmelix.hs.client.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import com.talmelix.ecid.R;
import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.hs.client.core.ShellApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.util.TraceLog;

public final class WebShell extends BrowsingActivity {
  @Override
  protected void setupWebView(WebView w) {
    w.addJavascriptInterface(new TalmelixJS(this), "ceq");
  }

  @Override
  protected WebView createWebView() {
    setContentView(R.layout.main);
    return (WebView)findViewById(R.id.browser);
  }

  @Override
  protected void onBrowserReady() {
    final String breaking = restoreDeferredUrl();
    if (null != breaking) {
      // The deferred URL is used as it is, without resolveOfflineUrl.
      navigateTo(breaking);
      return;
    }
    final Intent intent = getIntent();
    if (0 != (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        && shouldForceDefaultFetch()) {
      String landingPad = getLandingPad();
      TraceLog.debug("hs/shell", "initialFetch() for: " + landingPad);
      navigateTo(resolveOfflineUrl(landingPad));
      return;
    }
    if (intent.getBooleanExtra("com.uscc.ecid.fe.renavigate?", false)) {
      final String url = ShellApplication.getTargetUrl(intent);
      if (null != url) {
        setLaunchMode("navigate-to");
        navigateTo(url);
        return;
      }
    }
    // Check to see if we came here from a notification
    if (handleNotificationIntent(intent.getExtras())) {
      return;
    }
    String url = null;
    // Only a popup redirect, as set by PopupShell.navigateFullScreen, takes its URL from the
    // intent here; otherwise the landing page is used.
    if (null != intent.getStringExtra("com.uscc.ecid.popup?redirect")) {
      TraceLog.info("hs/shell", "Browsing initiated from popup");
      url = ShellApplication.getTargetUrl(intent);
    }
    if (null == url) {  // Otherwise fetch the landing page.
      url = getLandingPad();
    }
    TraceLog.debug("hs/shell", "Fetching page: " + url);
    navigateTo(resolveOfflineUrl(url));
  }

  @Override
  protected DeferredRestart createDeferredRestart(String url, boolean reexec) {
    return new DeferredRestartImpl(this, url, reexec);
  }

  @Override
  protected void onPreferencesChanged(SharedPreferences prefs, String key) {
    applyDefaultOrientation(prefs, key, "default-shell-orientation");
  }

  @Override
  public void onNewIntent(Intent intent) {
    TraceLog.info("hs/shell", "WebShell onNewIntent");
    super.onNewIntent(intent);
    // ModuleManager sees the intent twice: here with the activity, and below in the overload whose
    // result decides whether handling continues.
    ModuleManager.getInstance().onNewIntent(this, intent);
    final SharedPreferences prefs = getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
    // Deep link (the manifest's ecid://app filter); a notification tap's data is not one
    Uri data = intent.getData();
    if (data != null && "ecid".equals(data.getScheme())) {
      String deepLinkEvent = data.getLastPathSegment();
      // An empty stored verified-mdn means no login, so every deep link becomes lander.
      if (prefs.getString("verified-mdn", "").isEmpty()) {
        // Not logged in = show lander
        deepLinkEvent = "lander";
      } else if (deepLinkEvent == null) {
        // Logged in but no deeplink data specified = go to recents
        deepLinkEvent = "recents";
      }

      TraceLog.logInfoIf(frontEndTracing, "hs/shell", "Deeplink event: " + deepLinkEvent);
      if (!deepLinkEvent.equals("lander")) {
        // Store the deep link target and fetch again
        prefs.edit().putString("deeplink-data" , deepLinkEvent).commit();
        this.onBrowserReady();
        return;
      } else {  // deepLinkEvent == lander
        try {
          TraceLog.logInfoIf(frontEndTracing, "hs/shell", "Deeplink event: " + "deeplinkview_lander");
          // Analytics failures are logged and otherwise ignored; the lander case then carries on
          // with normal handling.
          FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(this);
          tracker.logEvent("deeplinkview_" + deepLinkEvent, null);
        } catch (Throwable e) {
          TraceLog.warnThrowable("hs/shell", "Stupid crashed logging content views. ", e);
        }
        // Else No new Event - so just handle as usual.
      }
    }

    if (!ModuleManager.getInstance().onNewIntent(intent))
      return;
    if (intent.getBooleanExtra("com.uscc.ecid.fe.renavigate?", false)) {
      // A renavigate intent navigates only when the window lacks focus or the update-url extra
      // forces it.
      if (!hasWindowFocus() || intent.getBooleanExtra("com.uscc.ecid.fe.update-url?", false)) {
        // Now get the desired url.
        final String url = ShellApplication.getTargetUrl(intent);
        if (null != url) {
          setLaunchMode("renavigate-to");
          navigateTo(url);
        }
      }
    } else if (!handleNotificationIntent(intent.getExtras())) {
      handleRelaunchIntent(intent);
    }
  }  // onNewIntent

  static public class DeferredRestartImpl extends DeferredRestart {
    DeferredRestartImpl(WebShell base, String url, boolean reexecActivity) {
      super(base, url, reexecActivity);
    }

    @Override
    protected void restartRecovery(Context ctx) {
      final Intent intent = new Intent(ctx, WebShell.class);
      setupIntentFlags(intent);
      ctx.startActivity(intent);
    }
  }  // WebShell.DeferredRestartImpl
}

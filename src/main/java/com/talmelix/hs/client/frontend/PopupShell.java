/*
 * Shows a browsing activity as a floating popup sized as fractions of the screen, with a shield
 * view over the WebView that blocks input while a page loads. ShieldRunnable moves the shield
 * through raise, scheduled hide and hide steps on the UI handler. It uses the popup's shieldLocked
 * and pendingShieldTask so only one shield cycle runs at a time. Going full screen works through
 * ActivityOrganizer: the popup queues a WebShell intent and finishes, and the shell starts once
 * the popup is destroyed. DeferredRestartImpl relaunches a popup at the same size.
 */
package com.talmelix.hs.client.frontend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.talmelix.ecid.R;
import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.ScriptAPI;

import java.util.concurrent.atomic.AtomicBoolean;

final public class PopupShell extends BrowsingActivity {
  /**
   * Fractions of the display size, 0.8 and 0.72 unless the intent says otherwise.
   */
  private double widthPercent, heightPercent;
  private View popupView;
  // Set while a shielded navigation is in progress.
  AtomicBoolean shieldLocked = new AtomicBoolean(true);
  // A delayed task to unlock the shield
  Runnable pendingShieldTask;

  @Override
  protected void setupWebView(WebView w) {
    w.addJavascriptInterface(new PopupJS(this), "ceq");
  }

  @Override
  protected WebView createWebView() {
    Intent intent = getIntent();
    double width = intent.getDoubleExtra("com.uscc.ecid.popup.width%", 0.8);
    double height = intent.getDoubleExtra("com.uscc.ecid.popup.height%", 0.72);
    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
    // Inflated without a parent so updateLayout can size its children before it becomes the
    // content view.
    popupView = inflater.inflate(R.layout.popup, null);
    WebView w = setSizeAndLayout(width, height);
    setContentView(popupView);
    return w;
  }

  @Override
  protected void applyOrientation() {
    super.applyOrientation();
    updateLayout();
  }

  @Override
  protected void onBrowserReady() {
    final Intent intent = getIntent();
    final String breaking = restoreDeferredUrl();
    if (null != breaking) {
      navigate(resolveOfflineUrl(breaking), new ShieldRunnable(this, intent), new FinishActivityTask(this));
      return;
    }
    // On a relaunch from history with a forced default fetch, the intent is retargeted to WebShell
    // and queued at the front. ActivityOrganizer.onDestroy starts it after this popup finishes.
    if (0 != (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
      && shouldForceDefaultFetch()) {
      intent.setClass(this, WebShell.class);
      ActivityOrganizer.queueIntent(intent);
      ShellApplication.temporaryFocusLoss();
      finish(); 
      return;
    }
    String url = intent.getStringExtra("com.uscc.ecid.url$");
    if (null != url) { 
      navigate(resolveOfflineUrl(url), new ShieldRunnable(this, intent), new FinishActivityTask(this));
      return;
    }
    // With neither a deferred nor an intent URL there is nothing to show, so the popup closes.
    finish();
  }

  @Override
  protected boolean isPopup() {
    return true;
  }

  @Override
  protected DeferredRestart createDeferredRestart(String url, boolean reexec) {
    return new DeferredRestartImpl(this, url, reexec);
  }

  @Override
  protected void onPreferencesChanged(SharedPreferences prefs, String key) {
    applyDefaultOrientation(prefs, key, "default-popup-orientation");
  }

  @Override
  protected void applyRequestedOrientation() {
    super.applyRequestedOrientation();
    updateLayout();
  }

  WebView updateLayout() {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    final View spinner = popupView.findViewById(R.id.spinner);
    final WebView w = (WebView)popupView.findViewById(R.id.browser);
    final View shield = popupView.findViewById(R.id.shield);
    final FrameLayout.LayoutParams spinnerLayout = (FrameLayout.LayoutParams)spinner.getLayoutParams();
    final FrameLayout.LayoutParams wLayout = new FrameLayout.LayoutParams(w.getLayoutParams());
    // Sizes round to the nearest pixel and never go below the spinner's size. For example, a
    // 1000-pixel-high display at 0.72 gives 720, or the spinner height if that is larger.
    wLayout.height = Math.max((int)(metrics.heightPixels * heightPercent + 0.5), spinnerLayout.height);
    wLayout.width = Math.max((int)(metrics.widthPixels * widthPercent + 0.5), spinnerLayout.width);
    w.setLayoutParams(wLayout);
    // The shield gets the same params as the WebView so it covers exactly that area.
    shield.setLayoutParams(wLayout);
    popupView.setBackgroundResource(R.drawable.rounded_rect);
    return w;
  }

  // Stores the popup size as fractions of the screen and applies it.
  WebView setSizeAndLayout(double width, double height) {
    widthPercent = width;
    heightPercent = height;
    return updateLayout();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateLayout();
  }

  @Override
  public void onDestroy() {
    // Removing the delayed hide stops it from touching views after the activity is gone.
    if (null != pendingShieldTask)
      ShellApplication.mUiHandler.removeCallbacks(pendingShieldTask);
    super.onDestroy();
  }


  @Override
  public void onNewIntent(Intent intent) {
    if (ModuleManager.getInstance().onNewIntent(intent)) {
      super.onNewIntent(intent);
      handleRelaunchIntent(intent);
    }
  }

  @ScriptAPI
  final class PopupJS extends TalmelixJS {
    PopupJS(Context c) {
      super(c);
    }

    @Override
    @JavascriptInterface
    public String getLaunchMode() {
      // Reports "popup" until a launch mode has been set.
      return (null == PopupShell.this.launchMode)? "popup" : super.getLaunchMode();
    }

    @JavascriptInterface
    public void navigateFullScreen(String url) {
      // An invalid URL is logged and dropped, and nothing is queued.
      final String s = FetchUtils.combineTrustedUrl(context, url);
      if (null == s) {
        if (frontEndTracing) Log.e("hs/jsapi", "Invalid URL: " + url);
        return;
      }
      final Intent intent = new Intent(context, WebShell.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ShellApplication.addTargetUrl(intent, s);
      intent.putExtra("com.uscc.ecid.popup?redirect", "com.uscc.ecid.popup?redirect");
      ShellApplication.temporaryFocusLoss();
      // Queued at the front, so ActivityOrganizer launches the WebShell as soon as this popup's
      // onDestroy runs. The finish is posted because JavaScript interface methods are not called
      // on the UI thread.
      ActivityOrganizer.queueIntent(intent);
      // Finish the popup
      ShellApplication.mUiHandler.post(new FinishActivityTask(PopupShell.this));
    }
  }  // PopupJS

  // Shows the shield while a page loads, then hides it once the
  // shield time has elapsed.
  public static final class ShieldRunnable implements WithFrontend, Runnable {
    // Whether the runnable was posted to the UI thread
    public boolean posted;
    // If non-null, navigate to this url
    public String url;
    // If positive, set the layout to this before showing
    public double widthPrec, heightPrec;
    // Delay in ms before the shield is hidden
    public long shieldTimeMs;

    private PopupShell popup;
    /**
     * Takes the values 0, 1 and 2 listed above run(). The public constructor starts at 0 and
     * leaves popup to be bound by run(Activity).
     */
    private int state = 0;

    public ShieldRunnable() {
      state = 0;
    }

    @Override
    public void run(Activity activity) {
      if (activity instanceof PopupShell) {
        popup = (PopupShell)activity;
        // Goes ahead only when no shield cycle holds the lock. Taking the lock means a second
        // script call in the meantime is dropped.
        if (popup.shieldLocked.compareAndSet(false, true)) {
          posted = ShellApplication.mUiHandler.post(this);
          // Releases the lock when posting fails, since run() would then never release it.
          if (!posted)
            popup.shieldLocked.set(false);
        }
      }
    }

    ShieldRunnable(PopupShell popup, Intent intent) {
      this.popup = popup;
      state = 1;
      // Defaults to 5000 ms when the intent has no value; DeferredRestartImpl passes 300.
      shieldTimeMs = intent.getLongExtra("com.uscc.ecid.popup.shield-time", 5000);
    }

    // State is
    //   0 -- raise the shield and navigate to url, if any
    //   1 -- schedule hiding the shield after shieldTimeMs
    //   2 -- hide the shield
    @Override
    public void run() {
      switch (state) {
      case 0:   // navigate
        // A pending hide means the shield is still visible. Cancelling the hide keeps the shield
        // up for the new load instead of raising it again.
        if (null != popup.pendingShieldTask) {
          ShellApplication.mUiHandler.removeCallbacks(popup.pendingShieldTask);
          popup.pendingShieldTask = null;
        } else {
          // Block user input while loading
          final View shield = popup.findViewById(R.id.shield);
          shield.setVisibility(View.VISIBLE);
          shield.requestFocus();
        }
        if (widthPrec > 0.0 && heightPrec > 0.0) {
          // Apply the requested size
          popup.setSizeAndLayout(widthPrec, heightPrec);
        }
        // Without a url, control falls through to state 1 and the hide is scheduled at once.
        if (null != url) {
          // Passes itself to navigate; state 1 makes its next run schedule the hide.
          popup.navigate(url, ShieldRunnable.this, new FinishActivityTask(popup));
          state = 1;
          break;
        }
      case 1: // schedule hiding the shield
        state = 2;
        // Released once the hide is scheduled, so a new ShieldRunnable can start a cycle, which
        // cancels this pending hide in state 0.
        popup.shieldLocked.set(false);
        popup.pendingShieldTask = ShieldRunnable.this;
        if (ShellApplication.mUiHandler.postDelayed(ShieldRunnable.this, shieldTimeMs))
          break;
        // Posting failed: hide the shield right away
      case 2: // hide the shield
        // Hides only while a hide is still outstanding, and clears it so the next cycle raises the
        // shield again.
        if (null != popup.pendingShieldTask) {
          popup.findViewById(R.id.shield).setVisibility(View.GONE);
          popup.pendingShieldTask = null;
        }
        break;
      }
    }
  }

  public static class DeferredRestartImpl extends DeferredRestart {
    double mWidthPrec, mHeightPrec;

    DeferredRestartImpl(PopupShell base, String url, boolean reexecActivity) {
      super(base, url, reexecActivity);
      // Copies the current size so the restarted popup opens with the same dimensions.
      this.mWidthPrec = base.widthPercent;
      this.mHeightPrec = base.heightPercent;
    }

    @Override
    protected void restartRecovery(Context ctx) {
      final Intent intent = new Intent(ctx, PopupShell.class);
      setupIntentFlags(intent);
      intent.putExtra("com.uscc.ecid.popup.width%", mWidthPrec);
      intent.putExtra("com.uscc.ecid.popup.height%", mHeightPrec);
      // A short shield time so the restarted popup becomes usable quickly.
      intent.putExtra("com.uscc.ecid.popup.shield-time", 300L);
      ctx.startActivity(intent);
    }
  }  // PopupShell.DeferredRestartImpl
}

/*
 * Hosts the app's bundled HTML pages in a WebView and bridges them to native Android features.
 * onCreate checks the requested page against the asset path base, then sets up an asset loader,
 * view and chrome clients and a JavaScript interface named "ics" before loading the page. Pages
 * call back through that interface to read preferences and managers or to start native actions.
 * Custom ims* URL schemes routed through shouldOverrideUrlLoading open the dialer, SMS, contacts,
 * mail, map and store apps. Permission requests chain from phone to notifications to call log to
 * overlay, and their results come back through onActivityResult and onRequestPermissionsResult,
 * which inject scripts or reload the page.
 */
package com.talmelix.icslib;

import static android.Manifest.permission.ANSWER_PHONE_CALLS;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebViewAssetLoader;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICSActivity extends AppCompatActivity {

    private static final String TAG = "com.talmelix.icslib.ICSActivity";

    /**
     * Set once in onCreate. Most methods use it without a null check, so they rely on onCreate
     * having completed before any callback, bridge call or result arrives.
     */
    ICSWebView webView = null;
    CoordinatorLayout coordinatorLayout = null;
    LinearLayout nonCoordinatorLayout = null;
    /**
     * Created and registered in onResume, then unregistered and cleared in onPause, so local
     * broadcasts reach the page only between those two callbacks.
     */
    RefreshReceiver refreshReceiver = null;
    /**
     * Checked on every resume after the first; when true the page reloads. The need*Permission
     * bridge calls and the call-log rationale set it false so that returning from a system
     * permission dialog does not reload the page mid-flow. Successful grants set it back to true.
     */
    boolean reloadOnResume = true;
    /**
     * Built with the no-argument constructor while the activity is being created, so it posts to
     * the main thread. Bridge methods that need the WebView, and several result handlers, post
     * their work here.
     */
    private final Handler handler = new Handler();
    /**
     * False until the first onResume, which only sets it and returns because onCreate has already
     * loaded the page. onStop clears it again when the activity is finishing.
     */
    protected boolean resumed = false;
    /**
     * Read by the page through the showFixit() bridge call. It starts from the launching intent or
     * from a permission recheck on state restore, and it is recomputed after the overlay-settings
     * and app-details results.
     */
    protected boolean showFixit = false;
    /**
     * Reported to the page by showNotificationsDisabled(), cleared by
     * clearNotificationsDisabled(), and carried across recreation in the saved state.
     */
    protected boolean showNotificationsDisabled = false;
    /**
     * One-shot message. showSnackbar() hands it to the page and empties it, so a later reload does
     * not show it again. It is saved and restored with instance state.
     */
    protected String snackbarMessage = "";
    /**
     * URL of the page loaded in onCreate. It must pass isAppContentUrl, or the activity finishes
     * before any WebView setup.
     */
    protected String sourceFile = null;
    /**
     * Kept so the runUri and addToContacts bridge calls can push a URL through the same routing
     * that a page navigation gets.
     */
    ICSWebViewClient webViewClient = null;
    /**
     * Built in onCreate. shouldInterceptRequest hands every WebView request to it.
     */
    WebViewAssetLoader assetLoader = null;
    /**
     * Static, so the values outlive one activity instance. addToContacts stores them, and a phone
     * value of "swipe" makes a canceled contact insert (code 23245) return without redirecting the
     * page.
     */
    private static String pendingContactName;
    private static String pendingContactPhone;

    /**
     * Handles the three local broadcast actions registered in onResume: run a script on a matching
     * page, reload the page, or finish the activity.
     */
    final class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            {
                String action = null;
                if (intent != null) {
                     action = intent.getAction();
                }
                // A broadcast without an intent or an action is logged and dropped.
                if (intent == null || action == null) {
                    if(ICS.debugLogging) Log.w(TAG, "RefreshReceiver.onReceive()::: Intent is null or intent has no action");
                    return;
                }
                if(ICS.debugLogging) Log.d(TAG, "RefreshReceiver.onReceive(action=" + action + ")");
                try {
                    if (action.equals(ICS.runJavascriptAction)) {
                        String methodName = intent.getStringExtra("method");
                        String webPage = intent.getStringExtra("web_page");
                        if (webView != null) {
                            if (!TextUtils.isEmpty(methodName) && !TextUtils.isEmpty(webPage)) {
                                // The script runs only when the current URL contains the web_page
                                // extra, so a broadcast aimed at one page is ignored while another
                                // page is shown. For example, web_page "recents" matches a URL
                                // ending in recents.html. The method extra is appended after
                                // "javascript:" verbatim, so it must be a complete expression such
                                // as a call with parentheses.
                                if (webView.getUrl().contains(webPage)) {
                                    webView.loadUrl("javascript:" + methodName);
                                }
                            }
                        }
                    } else if (action.equals(ICS.refreshWebviewAction)) {
                        if (webView != null) {
                            webView.reload();
                        }
                    } else if (action.equals(ICS.killActivityAction)) {
                        if (webView != null) {
                            finish();
                        }
                    }
                } catch (Exception e) {
                    if(ICS.debugLogging) Log.e(TAG, "exception in RefreshReceiver.onReceive()::: " + e.toString());
                }
            }
        }
    }

    /**
     * Routes WebView navigation. App-content URLs load in place, while web links and the ims*
     * schemes become native intents.
     */
    final class ICSWebViewClient extends WebViewClient {

        ICSWebViewClient() {
        }

        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        }

        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if(ICS.debugLogging) Log.d(TAG, "ICSWebViewClient.onPageCommitVisible()::: page is now visible with url = " + url);
        }

        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }

        /**
         * An Enter key the page did not consume is replaced by a Tab key-down sent to the same
         * view, which moves focus to the next field. Other keys stay unhandled.
         */
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            int keyCode = event.getKeyCode();
            if(keyCode == KeyEvent.KEYCODE_ENTER) {
                if(ICS.debugLogging) Log.d(TAG, "ICSWebViewClient.onUnhandledKeyEvent()::: sending KEYCODE_TAB to webview in place of KEYCODE_ENTER");
                view.dispatchKeyEvent(new KeyEvent(
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
            }
        }

        /**
         * Every request goes through the asset loader built in onCreate. It returns null for URLs
         * it does not serve, which lets the WebView fetch them normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if(ICS.debugLogging) Log.d(TAG, "shouldInterceptRequest:::" + request.getUrl());
            return assetLoader.shouldInterceptRequest(request.getUrl());
        }

        /**
         * Returns false only for URLs under the app's asset path, so the WebView loads those
         * itself. Each ims* scheme and each http(s) link becomes an intent and is reported handled
         * even when no activity can take it, so the WebView never navigates there. Prefixes are
         * matched on a lower-cased copy, but payloads are cut from the original url, so the case
         * of arguments is kept.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(ICS.debugLogging) Log.d(TAG, "ICSWebViewClient.shouldOverrideUrlLoading()::: url=" + url);
            boolean handled = false;
            String urlLC = url.toLowerCase(Locale.US);
            if(isAppContentUrl(url)) { // if it's okay content, don't override it
                return false;
            }
            else if(urlLC.startsWith("http://") || urlLC.startsWith("https://")) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e) {
                    if(ICS.debugLogging) Log.d(TAG, "exception in ICSWebViewClient.shouldOverrideUrlLoading()::: " + e.getMessage());
                }
                handled = true;
            }
            else if(urlLC.startsWith("imsdelete:")) {
                finish();
                handled = true;
            }
            else if(urlLC.startsWith("imsexit:")) {
                finish();
                handled = true;
            }
            else if(urlLC.startsWith("imsback:")) {
                try {
                    goBackOrFinish();
                } catch (Exception e) {
                    if(ICS.debugLogging) Log.e(TAG, "exception in ICSWebViewClient.shouldOverrideUrlLoading()::: failed imsback, " + e.toString());
                }
                handled = true;
            }
            else if (urlLC.startsWith("imstel:")) {
                // "imstel:" is seven characters, so substring(7) is everything after the scheme.
                // ICSUtils.convertToKeypadDigits turns that into the dialed string.
                if(ICS.debugLogging) Log.d(TAG, "ICSWebViewClient.shouldOverrideUrlLoading()::: URL tel action - \"" + url.substring(7) + "\"");
                try {
                    String number = ICSUtils.convertToKeypadDigits(url.substring(7));
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                    intent.setFlags(268436480);
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e) {
                    if(ICS.debugLogging) Log.d(TAG, "ICSWebViewClient.shouldOverrideUrlLoading()::: exception = " + e.getMessage());
                }
                handled = true;
            }
            else if(urlLC.startsWith("imssms:")) {
                // sendSms parses the number and body. A malformed URL throws there, and this catch
                // logs it.
                try {
                    sendSms(url);
                } catch (Exception e) {
                    if(ICS.debugLogging) Log.e(TAG, "exception in ICSWebViewClient.shouldOverrideUrlLoading()::: failed imssms, "+ e.toString());
                }
                handled = true;
            }
            else if(urlLC.startsWith("imscontact:")) {
                try {
                    // addContactFromUrl throws when the URL has no '?', and this catch logs it.
                    addContactFromUrl(url);
                } catch (Exception e) {
                    if(ICS.debugLogging) Log.e(TAG, "exception in ICSWebViewClient.shouldOverrideUrlLoading()::: failed imscontact, "+ e.toString());
                }
                handled = true;
            }
            else if(urlLC.startsWith("imsmarket:")) {
                try {
                    // The anchored pattern replaces only the leading scheme, so
                    // "imsmarket:details?id=x" becomes "market:details?id=x" for the store app.
                    String playUrl = url.replaceAll("^imsmarket:", "market:");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl));
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e) {
                    if(ICS.debugLogging) Log.d(TAG, "exception in ICSWebViewClient.shouldOverrideUrlLoading()::: failed imsmarket, "+e.getMessage());
                }
                handled = true;
            }
            else if(urlLC.startsWith("imsmailto:")) {
                String s = url.replaceAll("^imsmailto:", "mailto:");
                try {
                    Uri uri = Uri.parse("foo:///" + s.substring(7));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The message/rfc822 type limits ACTION_SEND to apps that handle email.
                    intent.setType("message/rfc822");
                    intent.setFlags(268436480);
                    String email = uri.getQueryParameter("to");
                    // Each extra is added only when its parameter is present and not blank, so a
                    // missing field leaves that part of the compose screen empty instead of
                    // filling it with "".
                    if(email != null && !TextUtils.isEmpty(email.trim())) intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                    email = uri.getQueryParameter("cc");
                    if(email != null && !TextUtils.isEmpty(email.trim())) intent.putExtra(Intent.EXTRA_CC, new String[] { email });
                    String mailto_subject = uri.getQueryParameter("subject");
                    if(mailto_subject != null && !TextUtils.isEmpty(mailto_subject.trim())) intent.putExtra(Intent.EXTRA_SUBJECT, mailto_subject);
                    String mailto_body = uri.getQueryParameter("body");
                    if(mailto_body != null && !TextUtils.isEmpty(mailto_body.trim())) intent.putExtra(Intent.EXTRA_TEXT, mailto_body);
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e) {
                    if(ICS.debugLogging) Log.d(TAG, "exception in ICSWebViewClient.shouldOverrideUrlLoading()::: failed imsmailto, "+ e.getMessage());
                }
                handled = true;
            }
            else if(urlLC.startsWith("imsgeo:")) {
                try {
                    // Only the scheme changes, so "imsgeo:0,0?q=cafe" is opened as
                    // "geo:0,0?q=cafe" by a map app.
                    String geo = url.replaceAll("^imsgeo:", "geo:");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e) {
                    if(ICS.debugLogging) Log.d(TAG, "exception in ICSWebViewClient.shouldOverrideUrlLoading()::: failed imsgeo, "+ e.getMessage());
                }
                handled = true;
            }
            // Any URL that no branch claimed, including unknown schemes, gets one ACTION_VIEW
            // attempt. If nothing resolves, handled stays false and the WebView loads the URL
            // itself.
            if(!handled) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    handled = true;
                }
                catch(ActivityNotFoundException e) {
                    if(ICS.debugLogging) Log.d(TAG, "ICSWebViewClient.shouldOverrideUrlLoading()::: intent does not resolve to available application, action=" + Intent.ACTION_VIEW + " url=" + url);
                }
            }
            return handled;
        }
    }

    /**
     * Finishes the activity on window.close(), logs console messages and replaces JavaScript
     * alerts with a native dialog.
     */
    final class ICSWebChromeClient extends WebChromeClient {

        @Override
        public void onCloseWindow(WebView view) {
            finish();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if(ICS.debugLogging) Log.d(TAG, "Console error::: msg=" + consoleMessage.message() + " line=" + consoleMessage.lineNumber() + " src=" + consoleMessage.sourceId());
            // Returning true marks the message consumed. It reaches logcat only when
            // ICS.debugLogging is on.
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirming before the dialog is shown lets the page's alert() return at once. The
            // native dialog only displays the text, and its OK button just dismisses it.
            result.confirm();
            String title;
            if((title = webView.getTitle()) == null) title = getReportFileName2(url);
            new AlertDialog.Builder(ICSActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.ics_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            })
                    .create()
                    .show();
            return true;
        }

    }

    private boolean isAppContentUrl(String url) {
        if(url == null) return false;
        Uri uri = Uri.parse(url);
        Uri base = Uri.parse(getString(R.string.ics_asset_path));
        String baseScheme = base.getScheme();
        if(baseScheme == null || !baseScheme.equalsIgnoreCase(uri.getScheme())) return false;
        String baseAuthority = base.getAuthority();
        String authority = uri.getAuthority();
        if(baseAuthority == null ? authority != null
                : (authority == null || !baseAuthority.equalsIgnoreCase(authority))) return false;
        String basePath = base.getPath();
        if(TextUtils.isEmpty(basePath)) return true;
        String path = uri.getPath();
        return path != null && path.toLowerCase(Locale.US).startsWith(basePath.toLowerCase(Locale.US));
    }

    private String getReportFileName2(String f) {
        if(f != null && f.startsWith("file://")) {
            if(f.endsWith("/")) f = f.substring(1, f.length() - 1);
            int p;
            if((p = f.lastIndexOf('/')) > 0) f = f.substring(p + 1);
            try {
                f = URLDecoder.decode(f, "UTF-8");
            } catch(Exception e) {
                if(ICS.debugLogging) Log.e(TAG, "exception in getReportFileName()::: failed to URLDecode filename string, " + e.toString());
            }
        }
        return f;
    }

    /**
     * Expects "imscontact:<number>?name=<name>". The number is everything before the first '?', so
     * a URL without '?' throws from substring and the caller's catch logs it. An empty number
     * returns without opening the editor. Both parts are URL-decoded, which turns '+' into a
     * space: "imscontact:555%200100?name=Front+Desk" gives number "555 0100" and name "Front
     * Desk".
     */
    private void addContactFromUrl(String url) throws UnsupportedEncodingException {
        String s1 = url.replaceAll("^imscontact:", "");
        String num = s1.substring(0, s1.indexOf('?'));
        if(TextUtils.isEmpty(num)) return;
        String name = "";
        s1 = s1.substring(s1.indexOf('?') + 1);
        if(!TextUtils.isEmpty(s1)) name = s1.replaceAll("^name=", "");
        num = URLDecoder.decode(num, "UTF-8");
        name = URLDecoder.decode(name, "UTF-8");
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE)
                    .setFlags(268436480)
                    .putExtra("finishActivityOnSaveCompleted", true)
                    .putExtra(ContactsContract.Intents.Insert.NAME, name)
                    .putExtra(ContactsContract.Intents.Insert.PHONE, num);
            // Code 23245 pairs with the canceled-insert branch in onActivityResult.
            // finishActivityOnSaveCompleted asks the contacts editor to return here after saving.
            startActivityForResult(intent, 23245);
        } catch(ActivityNotFoundException e) {
            if(ICS.debugLogging) Log.d(TAG, "addToContacts()::: exception = " + e.getMessage());
        }
    }

    /**
     * This helper and the seven below each remove one flag from "ics_prefs". commit() writes
     * synchronously, so a has*Permission or isNeverAsk*Set call made right afterward sees the
     * change.
     */
    private void clearCallLogRationale() {
        SharedPreferences sharedPreferences = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("call_log_rationale_seen").commit();
    }

    private void clearContactsRationale() {
        SharedPreferences sharedPreferences = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("contacts_rationale_seen").commit();
    }

    private void clearNeverAskCallLog() {
        SharedPreferences sharedPreferences = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("never_ask_call_log").commit();
    }

    private void clearNeverAskContacts() {
        SharedPreferences sharedPreferences = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("never_ask_contacts").commit();
    }

    private void clearNeverAskNotification() {
        SharedPreferences sharedPreferences = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("never_ask_notification").commit();
    }

    private void clearNeverAskPhone() {
        SharedPreferences sharedPreferences = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("never_ask_phone").commit();
    }

    private void clearNotificationRationale() {
        SharedPreferences sharedPreferences = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("notification_rationale_seen").commit();
    }

    private void clearPhoneRationale() {
        SharedPreferences sharedPreferences = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("phone_rationale_seen").commit();
    }

    /**
     * Third step of the launch chain. When READ_CALL_LOG is missing, it requests the permission
     * with code 23248 for "launch" or 23247 otherwise, then returns; onRequestPermissionsResult
     * continues from there. When the permission is already held, it calls ICS.onCreate and moves
     * on to the overlay step with the same origin.
     */
    public void requestCallLogPermission(String from) {
        if(!ICSUtils.hasPermission2(this, READ_CALL_LOG))
        {
            int requestCode = from.equalsIgnoreCase("launch") ? 23248 : 23247;
            ActivityCompat.requestPermissions(ICSActivity.this,
                    new String[]{ READ_CALL_LOG }, requestCode);
            return;
        }
        ICS.onCreate(ICSActivity.this);
        requestOverlayPermission(from);
    }

    /**
     * Not part of the chain. A missing READ_CONTACTS is requested with 23231 ("launch") or 23241.
     * When the permission is already held, the page is only marked for reload on the next resume.
     */
    public void requestContactsPermission(String from) {
        if(!ICSUtils.hasPermission2(this, READ_CONTACTS))
        {
            int requestCode = from.equalsIgnoreCase("launch") ? 23231 : 23241;
            ActivityCompat.requestPermissions(ICSActivity.this,
                    new String[]{READ_CONTACTS}, requestCode);
            return;
        }
        reloadOnResume = true;
    }
    /**
     * Final step of the chain. Without overlay permission it opens the system overlay settings for
     * this package. With the permission, it calls onActivityResult directly with RESULT_OK and
     * null data, so both paths reach the same result branch: 23232 rechecks permissions and shows
     * recents, and 23242 reloads.
     */
    public void requestOverlayPermission(String from) {
        int requestCode = from.equalsIgnoreCase("launch") ? 23232 : 23242;
        if (!ICSUtils.hasOverlayPermission(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, requestCode);
        } else {
            this.onActivityResult(requestCode, Activity.RESULT_OK, null);
        }
    }
    /**
     * Second step of the chain. POST_NOTIFICATIONS is requested with 23239 ("launch") or 23249.
     * When the permission is held, it marks the page for reload and moves to the call-log step.
     */
    public void requestNotificationsPermission(String from) {
        if(!ICSUtils.hasPermission2(this, POST_NOTIFICATIONS))
        {
            int requestCode = from.equalsIgnoreCase("launch") ? 23239 : 23249;
            ActivityCompat.requestPermissions(ICSActivity.this,
                    new String[]{ POST_NOTIFICATIONS }, requestCode);
            return;
        }
        reloadOnResume = true;
        requestCallLogPermission(from);
    }
    /**
     * First step of the chain that startPermissionFlow begins. If any of the four phone
     * permissions is missing, it requests the whole group with 23233 ("launch") or 23243. When all
     * four are held, it calls ICS.onCreate and moves to notifications.
     */
    public void requestPhonePermissions(String from) {
        if(!ICSUtils.hasPermission2(this, READ_PHONE_STATE)
                || !ICSUtils.hasPermission2(this, READ_PHONE_NUMBERS)
                || !ICSUtils.hasPermission2(this, CALL_PHONE)
                || !ICSUtils.hasPermission2(this, ANSWER_PHONE_CALLS))
        {
            int requestCode = from.equalsIgnoreCase("launch") ? 23233 : 23243;
            // READ_PHONE_NUMBERS is requested from O onward, matching the check above.
            ActivityCompat.requestPermissions(ICSActivity.this,
                    android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                            new String[]{READ_PHONE_STATE,READ_PHONE_NUMBERS,CALL_PHONE,ANSWER_PHONE_CALLS}
                            : new String[]{READ_PHONE_STATE,CALL_PHONE,ANSWER_PHONE_CALLS},
                    requestCode);
            return;
        }
        ICS.onCreate(ICSActivity.this);
        requestNotificationsPermission(from);
    }

    /**
     * Back-press handler. A stored dialog close script takes priority over a screen close script.
     * The chosen script runs once and its key is then removed, even when the stored value is
     * empty. Example: after setDialogClose("hideRatingDialog()"), the first back press runs that
     * script and the next one falls through to the screen script or to navigation. With neither
     * key present, back goes back in history only when the WebView has focus and has history;
     * otherwise the activity finishes.
     */
    private void runCloseMethod() {
        SharedPreferences sharedPreferences = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
        String prefKey = "screen_close_method";
        if(sharedPreferences.contains("dialog_close_method")) {
            prefKey = "dialog_close_method";
            String method = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getString(prefKey, "");
            if(!TextUtils.isEmpty(method)) {
                webView.loadUrl("javascript:" + method);
            }
        } else if(sharedPreferences.contains("screen_close_method")) {
            prefKey = "screen_close_method";
            String method = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getString(prefKey, "");
            if(!TextUtils.isEmpty(method)) {
                webView.loadUrl("javascript:" + method);
            }
        }
        else {
            if(webView.isFocused() && webView.canGoBack()) {
                webView.goBack();
            }
            else finish();
            return;
        }
        sharedPreferences.edit().remove(prefKey).commit();
    }

    /**
     * Expects "imssms:<number>?body=<text>". The number is the part before the first '?', and
     * "body=" is stripped from the rest, so "imssms:5550100?body=Hi%20there" sends to "5550100"
     * with body "Hi there". A URL without '?' throws from substring into the caller's catch. The
     * decoded number is encoded again with Uri.encode for the smsto: URI.
     */
    private void sendSms(String url) throws UnsupportedEncodingException {
        String s1 = url.replaceAll("^imssms:", "");
        String num = s1.substring(0, s1.indexOf('?'));
        s1 = s1.substring(s1.indexOf('?') + 1);
        String sms_body = s1.replaceAll("^body=", "");
        sms_body = URLDecoder.decode(sms_body, "UTF-8");
        num = URLDecoder.decode(num, "UTF-8");
        try {
            Uri smsUri = Uri.parse("smsto:" + Uri.encode(num));
            Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
            intent.setFlags(268436480)
                    .putExtra("sms_body", sms_body);
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            if(ICS.debugLogging) Log.d(TAG, "sendSMS()::: exception = " + e.getMessage());
        }
    }

    /**
     * Handles a denied READ_CALL_LOG. The first time the system says a rationale should be shown,
     * it records call_log_rationale_seen, stops the next resume from reloading, asks the page to
     * show its dialog and returns. If the seen flag is already set, the flag is cleared. If the
     * system says no rationale should be shown, never_ask_call_log is recorded. In both of those
     * cases "settings" reloads the page and any other origin continues to the overlay step, so a
     * denial does not stop the launch chain.
     */
    private void showCallLogRationale(String s) {
        if(getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).contains("call_log_rationale_seen"))
        {
            clearCallLogRationale();
            if(s.equalsIgnoreCase("settings")) {
                webView.reload();
                return;
            }
        }
        else {
            // Right after a denial, this returns false only when the system will not show its
            // request dialog again, and never_ask_call_log records exactly that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(ICSActivity.this, READ_CALL_LOG)) {
                reloadOnResume = false;
                getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("call_log_rationale_seen", true).commit();
                webView.loadUrl("javascript:showCallLogRationaleDialog('" + s + "')");
                return;
            }
            getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("never_ask_call_log", true).commit();
            clearCallLogRationale();
            if(s.equalsIgnoreCase("settings")) {
                webView.reload();
                return;
            }
        }
        requestOverlayPermission("launch");
    }

    /**
     * Contacts version of the rationale, which never continues the chain. Without the seen flag, a
     * denial that qualifies for a rationale records contacts_rationale_seen and asks the page to
     * show its dialog. Otherwise it records never_ask_contacts and then either asks the
     * identified-number page to show its settings hint or reloads for "settings". With the seen
     * flag present, a second denial records never_ask_contacts, clears the seen flag and reloads
     * for "settings".
     */
    private void showContactsRationale(String from) {
        if(!getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).contains("contacts_rationale_seen"))
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(ICSActivity.this, READ_CONTACTS)) {
                getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("contacts_rationale_seen", true)
                        .commit();
                webView.loadUrl("javascript:showContactsRationaleDialog('" + from + "')");
            }
            else {
                getSharedPreferences("ics_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("never_ask_contacts", true)
                        .commit();
                clearContactsRationale();
                if(webView.getUrl().contains("identified-number"))
                    webView.loadUrl("javascript:showContactsRationaleSetting('" + from + "')");
                else if(from.equalsIgnoreCase("settings"))
                {
                    reloadOnResume = true;
                    webView.reload();
                }
            }
            return;
        }
        reloadOnResume = true;
        getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("never_ask_contacts", true).commit();
        clearContactsRationale();
        if(from.equalsIgnoreCase("settings"))
            webView.reload();
    }

    /**
     * Same two-pass handling as the call-log rationale, using the notification flags. Unless the
     * origin is "settings", it continues to the call-log step.
     */
    private void showNotificationsRationale(String from) {
        if(getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).contains("notification_rationale_seen"))
        {
            clearNotificationRationale();
            if(from.equalsIgnoreCase("settings")) {
                webView.reload();
                return;
            }
        }
        else {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(ICSActivity.this, POST_NOTIFICATIONS);
            SharedPreferences.Editor editor = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit();
            if (showRationale) {
                editor.putBoolean("notification_rationale_seen", true).commit();
                webView.loadUrl("javascript:showNotificationsRationaleDialog('" + from + "')");
                return;
            }
            editor.putBoolean("never_ask_notification", true).commit();
            clearNotificationRationale();
            if(from.equalsIgnoreCase("settings")) {
                webView.reload();
                return;
            }
        }
        requestCallLogPermission("launch");
    }

    /**
     * Same pattern for the phone group. A rationale is shown if any of the four permissions
     * qualifies, and the chain continues to notifications.
     */
    private void showPhoneRationale(String from) {
        if(getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).contains("phone_rationale_seen"))
        {
            clearPhoneRationale();
            if(from.equalsIgnoreCase("settings")) {
                webView.reload();
                return;
            }
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(ICSActivity.this, READ_PHONE_STATE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(ICSActivity.this, READ_PHONE_NUMBERS)
                    || ActivityCompat.shouldShowRequestPermissionRationale(ICSActivity.this, CALL_PHONE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(ICSActivity.this, ANSWER_PHONE_CALLS)) {
                getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("phone_rationale_seen", true).commit();
                webView.loadUrl("javascript:showPhoneRationaleDialog('" + from + "')");
                return;
            }
            getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("never_ask_phone", true).commit();
            clearPhoneRationale();
            if(from.equalsIgnoreCase("settings")) {
                webView.reload();
                return;
            }
        }
        requestNotificationsPermission("launch");
    }

    // Turns a comma separated list of gravity names into Gravity flags; unknown names are ignored.
    private int parseGravity(String gravity) {
        int result = 0;
        if(TextUtils.isEmpty(gravity)) return 0;
        // Tokens are split on commas and trimmed, so "bottom, center-horiz" yields BOTTOM |
        // CENTER_HORIZONTAL. "left" and "right" map to START and END, which follow the layout
        // direction.
        StringTokenizer tokenizer = new StringTokenizer(gravity, ",");
        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if(token.equals("bottom")) result |= Gravity.BOTTOM;
            else if(token.equals("center")) result |= Gravity.CENTER;
            else if(token.equals("center-horiz")) result |= Gravity.CENTER_HORIZONTAL;
            else if(token.equals("center-vert")) result |= Gravity.CENTER_VERTICAL;
            else if(token.equals("clip-horiz")) result |= Gravity.CLIP_HORIZONTAL;
            else if(token.equals("clip-vert")) result |= Gravity.CLIP_VERTICAL;
            else if(token.equals("fill")) result |= Gravity.FILL;
            else if(token.equals("fill-horiz")) result |= Gravity.FILL_HORIZONTAL;
            else if(token.equals("fill-vert")) result |= Gravity.FILL_VERTICAL;
            else if(token.equals("left")) result |= Gravity.START;
            else if(token.equals("right")) result |= Gravity.END;
            else if(token.equals("top")) result |= Gravity.TOP;
        }
        return result;
    }

    /**
     * Used by imsback: it goes one step back in WebView history, or finishes when there is none.
     */
    public void goBackOrFinish() {
        if(webView.canGoBack()) {
            webView.goBack();
        }
        else finish();
    }

    /**
     * getResult throws ApiException when sign-in failed. Success only triggers
     * ICS.setupHandsetSettings, and a failure logs the status code even when debug logging is off.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            ICS.setupHandsetSettings(ICSActivity.this);
        } catch (ApiException e) {
            Log.w(TAG, "handleSignInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * Pads the root view by the system bar heights at top and bottom, leaving the sides at zero,
     * and returns CONSUMED so child views do not apply the same insets again. It is registered
     * only on API 35 and later, where apps are laid out edge to edge.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(0, bars.top, 0, bars.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Exposed to pages as window.ics. Its methods run on the WebView's bridge thread, not the main
     * thread; requestFocus, runUri and addToContacts post their WebView work to handler. Most
     * methods only read or write "ics_prefs" or delegate to the managers.
     */
    final class ICSJavascriptInterface {
        @JavascriptInterface
        public void addBlock(String mdn, String group_id, String url, String note, String rule, String campaign_id) {
            // Each method that changes a number's block or spam state follows the change with
            // ICS.sendListItem for that number.
            BlockManager.addBlock2(ICSActivity.this, mdn, group_id, url, rule, campaign_id);
            ICS.sendListItem(ICSActivity.this, mdn);
        }

        @JavascriptInterface
        public void addBlockFilter(String filterOn) {
            BlockManager.setBlockFilter(ICSActivity.this, filterOn);
        }

        @JavascriptInterface
        public void addCallerEvent(String phoneNumber, String type) {
            ICS.addCallerEvent3(phoneNumber, type);
        }

        @JavascriptInterface
        public void addToContacts(String phone, String name, String uri) {
            // Stores name and phone in the static fields, then routes uri through
            // shouldOverrideUrlLoading on the main thread. An imscontact: URI opens the contacts
            // editor.
            pendingContactName = name;
            pendingContactPhone = phone;
            handler.post(new Runnable() {
                public void run() {
                    if(webViewClient != null) {
                        webViewClient.shouldOverrideUrlLoading(webView, uri);
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean alertOnMissingPermissions() {
            return ICSUtils.isMissingPermissionAlertEnabled(ICSActivity.this);
        }

        @JavascriptInterface
        public boolean allNotificationsDisabled() {
            NotificationManagerCompat nm = NotificationManagerCompat.from(ICSActivity.this);
            // True when the user has turned off all notifications for the app.
            return(!nm.areNotificationsEnabled());
        }

        @JavascriptInterface
        public void askCallScreeningRole(String from) {
            // Runs on Q and later only. The origin picks a request code from 20000 to 20006 (20003
            // is not used), and an unknown origin gets 0, which onActivityResult ignores. The
            // known codes report back to the page only while that page is still shown.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int source_request = from.equalsIgnoreCase("recents") ? 20000
                        : from.equalsIgnoreCase("block-filters") ? 20001
                        : from.equalsIgnoreCase("app-permissions") ? 20002
                        : from.equalsIgnoreCase("idn") ? 20004
                        : from.equalsIgnoreCase("management") ? 20005
                        : from.equalsIgnoreCase("recent-spam") ? 20006
                        : 0;
                RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
                Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
                startActivityForResult(intent, source_request);
            }
        }

        @JavascriptInterface
        public boolean autoResetPermissionOn(String from) {
            // on recents, only check auto-reset once the reset count is above one
            if(from.equalsIgnoreCase("recents") &&
                    getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).
                            getInt("alarm_permission_auto_reset_count", 0) <= 1)
                return false;
            return ICSUtils.isAutoRevokeEnabled(ICSActivity.this);
        }

        @JavascriptInterface
        public boolean canShowCallScreeningPrompt() {
            // True only when all of these hold: the block_nuisance feature is on, the prompt has
            // not been marked seen, ics_blocked_prefs holds at least one entry, and the call
            // screening role exists but is not held.
            if(IcsConfig.getInstance(ICSActivity.this).getBoolean("block_nuisance", Boolean.FALSE)) {
                SharedPreferences nuisance_prefs = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                if (nuisance_prefs.getBoolean("seen_call_screening_prompt", false))
                    return false;
                SharedPreferences blocked_prefs = getSharedPreferences("ics_blocked_prefs", Context.MODE_PRIVATE);
                if (blocked_prefs.getAll().size() > 0) {
                    if(ICSCallScreeningService.isRoleAvailable(ICSActivity.this)) {
                        return !ICSCallScreeningService.isRoleHeld(ICSActivity.this);
                    }
                }
            }
            return false;
        }

        @JavascriptInterface
        public boolean canShowPermissionDialog() {
            if(getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getBoolean("ics_show_permission_dialog", false)) {
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public boolean canShowRateAppPrompt() {
            return RatingsManager.shouldPromptForRating(ICSActivity.this);
        }

        @JavascriptInterface
        public void clearAllBlockedRecents() {
            RecentsManager.clearAllBlockedRecents2(ICSActivity.this);
        }

        @JavascriptInterface
        public void clearAllRecents() {
            RecentsManager.clearAllRecents2(ICSActivity.this);
        }

        @JavascriptInterface
        public void clearAllSpamRecents() {
            RecentsManager.clearAllSpamRecents2(ICSActivity.this);
        }

        @JavascriptInterface
        public void clearFixit() {
            showFixit = false;
        }

        @JavascriptInterface
        public void clearFreemiumTransitionDialog() {
            getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().remove("show_freemium_transition").commit();
        }

        @JavascriptInterface
        public void clearNotificationsDisabled() {
            showNotificationsDisabled = false;
        }

        @JavascriptInterface
        public void clearPermissionDialog() {
            getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().remove("ics_show_permission_dialog").commit();
        }

        @JavascriptInterface
        public void clearPremiumTransitionDialog() {
            getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().remove("show_premium_transition").commit();
        }

        @JavascriptInterface
        public void clearRecent(String phone) {
            RecentsManager.clearRecent2(ICSActivity.this, phone);
        }

        @JavascriptInterface
        public void disableNeighborSpoof() {
            BlockManager.disableNeighborSpoofFilter(ICSActivity.this);
        }

        @JavascriptInterface
        public boolean doesAppPromptNeedRedrawn() {
            // True while the pending dialog close script would hide the rating dialog.
            String method = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getString("dialog_close_method", "");
            if(method.contains("hideRatingDialog()"))
                return true;
            return false;
        }

        @JavascriptInterface
        public void enableNeighborSpoof() {
            BlockManager.enableNeighborSpoofFilter(ICSActivity.this);
        }

        @JavascriptInterface
        public boolean featureAllowed(String feature) {
            return IcsConfig.getInstance(ICSActivity.this).getBoolean(feature, Boolean.FALSE);
        }

        @JavascriptInterface
        public String formatLocalTime(long time, String from) {
            int flags;
            // time is in epoch milliseconds. "date-only", "time-only" and "numeric-date-only" pick
            // the flags, compared ignoring case; any other value shows both date and time in the
            // device locale's format.
            if(from.equalsIgnoreCase("date-only"))
                flags = DateUtils.FORMAT_SHOW_DATE;
            else if(from.equalsIgnoreCase("time-only"))
                flags = DateUtils.FORMAT_SHOW_TIME;
            else if(from.equalsIgnoreCase("numeric-date-only"))
                flags = DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
            else
                flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
            return DateUtils.formatDateTime(ICSActivity.this, time, flags);
        }

        @JavascriptInterface
        public String formatMdn(String mdn) {
            return ICSUtils.formatPhoneNumberAuto(mdn);
        }

        @JavascriptInterface
        public String getAllBlockedRecents() {
            return RecentsManager.getAllBlockedRecents2(ICSActivity.this).toString();
        }

        @JavascriptInterface
        public String getAllSpamRecents() {
            return RecentsManager.getAllSpamRecents2(ICSActivity.this).toString();
        }

        @JavascriptInterface
        public String getAppName() {
            return getResources().getString(R.string.ics_app_name);
        }

        @JavascriptInterface
        public String getAppVersion() {
            // Returns a fixed literal; isUpdated uses the installed versionCode instead.
            return "5.9.1";
        }

        @JavascriptInterface
        public String getBlock(String mdn) {
            JSONObject json_block = BlockManager.getBlock2(ICSActivity.this, mdn);
            // Returns "{}" when the number has no block, so the page always gets parseable JSON.
            return json_block == null ? "{}" : json_block.toString();
        }

        @JavascriptInterface
        public String getBlockFilter() {
            return BlockManager.getBlockFilter(ICSActivity.this);
        }

        @JavascriptInterface
        public String getBlockList() {
            JSONArray json_blocklist = BlockManager.getBlockList2(ICSActivity.this);
            return json_blocklist.toString();
        }

        @JavascriptInterface
        public String getCallLog(String mdn) {
            JSONArray jsonLog = new JSONArray();
            try {
                // The limit is the configured history count plus one. With a count of 5, maxCalls
                // is 6, and the loop stops after six entries or when the log runs out. Blocked
                // call times from the number's recent record are passed in before open2 so those
                // entries can be marked. A JSONException returns whatever entries were collected
                // so far.
                int maxCalls = IcsConfig.getInstance(ICSActivity.this).getInt("ics_show_history_count") + 1;
                CallLogHelper cl = new CallLogHelper(ICSActivity.this, maxCalls);
                cl.filterByNumber(mdn);
                JSONObject rlr = RecentsManager.getRecent2(ICSActivity.this, mdn);
                if(!rlr.isNull("block_call_times")) cl.setBlockedTimes(rlr.getJSONArray("block_call_times"));
                int num_calls = cl.open2(); int n = 0;
                // n and i advance together, so the effective bound is the smaller of num_calls and
                // maxCalls.
                for(int i = 0; i < num_calls && n < maxCalls; ++n, ++i) {
                    jsonLog.put(cl.getCallLogEntry2(i));
                }
            } catch(JSONException e) {
                if(ICS.debugLogging) Log.e(TAG, "exception in getCallLog()::: " + e.toString());
            }
            return jsonLog.toString();
        }

        @JavascriptInterface
        public String getContactImg(String phoneNumber) {
            return ContactsUtil.getPhotoThumbUri(ICSActivity.this, phoneNumber);
        }

        @JavascriptInterface
        public String getContactName(String mdn) {
            return ContactsUtil.getContactName(ICSActivity.this, mdn);
        }

        @JavascriptInterface
        public float getFontScale() {
            return getResources().getConfiguration().fontScale;
        }

        @JavascriptInterface
        public boolean getGlobalBlockNotifications() {
            // The global notification and overlay getters default to true when the user has never
            // changed them.
            return getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getBoolean("global_block_notifications", true);
        }

        @JavascriptInterface
        public boolean getGlobalNameNotifications() {
            return getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getBoolean("global_name_notifications", true);
        }

        @JavascriptInterface
        public boolean getGlobalOverlaySetting() {
            return getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getBoolean("global_overlay", true);
        }

        @JavascriptInterface
        public boolean getGlobalProductNotifications() { return getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getBoolean("global_product_notifications", true); }

        @JavascriptInterface
        public boolean getGlobalSpamNotifications() {
            return getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getBoolean("global_spam_notifications", true);
        }

        @JavascriptInterface
        public String getGoogleEmail() {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ICSActivity.this);
            if(account != null) {
                return account.getEmail();
            }
            // Returns "" when no account has signed in.
            return "";
        }

        @JavascriptInterface
        public int getIdentifiedNumberCount() {
            return getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getInt("identified_number_count", 0);
        }

        @JavascriptInterface
        public String getLanguageSettings() {
            Locale currentLocale = Locale.getDefault();
            // Uses Locale.toString form, such as "en_US".
            return currentLocale.toString();
        }

        @JavascriptInterface
        public String getNeighborSpoofFilter() {
            return BlockManager.getNeighborSpoofFilter(ICSActivity.this);
        }

        @JavascriptInterface
        public int getOSVersion() {
            return android.os.Build.VERSION.SDK_INT;
        }

        @JavascriptInterface
        public String getOperatingMode() {
            return ICS.currentMode.toString();
        }

        @JavascriptInterface
        public String getPremiumAppName() {
            return getResources().getString(R.string.ics_premium_app_name);
        }

        @JavascriptInterface
        public String getRatingTrigger() {
            return RatingsManager.getRatingTrigger(ICSActivity.this);
        }

        @JavascriptInterface
        public String getRecent(String mdn) {
            return RecentsManager.getRecent2(ICSActivity.this, mdn).toString();
        }

        @JavascriptInterface
        public String getRecentsPage() {
            return RecentsManager.getRecentsPage2(ICSActivity.this).toString();
        }

        @JavascriptInterface
        public int getShowHistoryCount() {
            return IcsConfig.getInstance(ICSActivity.this).getInt("ics_show_history_count");
        }

        @JavascriptInterface
        public String getSpamList() {
            return BlockedNumberCache.getSpamList(ICSActivity.this).toString();
        }

        @JavascriptInterface
        public String getToolbarCustomization() {
            JSONObject json_toolbar = new JSONObject();
            try {
                json_toolbar.put("ics_toolbar_title", getResources().getString(R.string.ics_toolbar_title));
            }
            catch(JSONException e) {
                if(ICS.debugLogging) Log.e(TAG, "exception in getToolbarCustomization()::: " + e.toString());
            }
            return json_toolbar.toString();
        }

        @JavascriptInterface
        public void googleDisconnect() {
            if(ICS.googleSignInClient != null)
                ICS.googleSignInClient.revokeAccess();
        }

        @JavascriptInterface
        public boolean googleIsSignedIn() {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ICSActivity.this);
            return (account != null);
        }

        @JavascriptInterface
        public boolean hasAllPermissions() { return ICSUtils.hasAllPermissions2(ICSActivity.this); }

        @JavascriptInterface
        public boolean hasAnswerPhonePermission() {
            if(ICSUtils.hasPermission2(ICSActivity.this, ANSWER_PHONE_CALLS))
            {
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public boolean hasCallLogPermission() {
            // A positive check also clears the never-ask and rationale flags, so a grant made in
            // system settings resets the rationale flow.
            if(ICSUtils.hasPermission2(ICSActivity.this, READ_CALL_LOG))
            {
                clearNeverAskCallLog();
                clearCallLogRationale();
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public boolean hasCallPhonePermission() {
            if(ICSUtils.hasPermission2(ICSActivity.this, CALL_PHONE))
            {
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public boolean hasCallScreeningRole() {
            if (ICSCallScreeningService.isRoleAvailable(ICSActivity.this)) {
                return ICSCallScreeningService.isRoleHeld(ICSActivity.this);
            }
            // Reports true when the role is unavailable, so the page does not prompt for something
            // the device cannot grant.
            return true;
        }

        @JavascriptInterface
        public boolean hasContactsPermission() {
            if(ICSUtils.hasPermission2(ICSActivity.this, READ_CONTACTS))
            {
                clearNeverAskContacts();
                clearContactsRationale();
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public boolean hasDrawOverPermission() { return ICSUtils.hasOverlayPermission(ICSActivity.this); }

        @JavascriptInterface
        public boolean hasNotificationsPermission() {
            if(ICSUtils.hasPermission2(ICSActivity.this, POST_NOTIFICATIONS))
            {
                clearNeverAskNotification();
                clearNotificationRationale();
                return true;
            }
            return false;
        }

        @JavascriptInterface
        public boolean hasPhonePermission() {
            boolean hasPhoneState = ICSUtils.hasPermission2(ICSActivity.this, READ_PHONE_STATE);
            if(hasPhoneState
                    && ICSUtils.hasPermission2(ICSActivity.this, READ_PHONE_NUMBERS)
                    && ICSUtils.hasPermission2(ICSActivity.this, CALL_PHONE)
                    && ICSUtils.hasPermission2(ICSActivity.this, ANSWER_PHONE_CALLS))
            {
                clearNeverAskPhone();
                clearPhoneRationale();
            }
            // Returns READ_PHONE_STATE alone, while the flags are cleared only when all four phone
            // permissions are held.
            return hasPhoneState;
        }

        @JavascriptInterface
        public void incrementAppRatingPromptCount(String ratingTrigger) {
            RatingsManager.recordRatingPrompt(ICSActivity.this, ratingTrigger);
        }

        @JavascriptInterface
        public void initializeRecents() {
            // Skips the load while RecentsManager reports that one is already running.
            if(!RecentsManager.recentsLoading)
                RecentsManager.loadInitialRecents(ICSActivity.this);
        }

        @JavascriptInterface
        public boolean isCloudBackupSignedIn() {
            // Any stored value counts as signed in; only the key's presence is checked.
            if(getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).contains("firebase_storedlist_signed_in"))
                return true;
            return false;
        }

        @JavascriptInterface
        public boolean isConnected() { return ICSUtils.isNetworkConnected(ICSActivity.this); }

        @JavascriptInterface
        public boolean isContact(String phone_number) {
            return ContactsUtil.hasContact(ICSActivity.this, phone_number);
        }

        @JavascriptInterface
        public boolean isNeverAskCallLogSet() {
            return getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).contains("never_ask_call_log");
        }

        @JavascriptInterface
        public boolean isNeverAskContactSet() {
            return getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).contains("never_ask_contacts");
        }

        @JavascriptInterface
        public boolean isNeverAskNotificationsSet() {
            return getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).contains("never_ask_notification");
        }

        @JavascriptInterface
        public boolean isNeverAskPhoneSet() {
            return getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).contains("never_ask_phone");
        }

        @JavascriptInterface
        public boolean isPendingMode() { return ICS.pendingMode; }

        @JavascriptInterface
        public boolean isRecentsInServerErrorState() {
            return RecentsManager.hasServerError(ICSActivity.this);
        }

        @JavascriptInterface
        public boolean isRecentsInitialized() {
            return RecentsManager.isRecentsInitialized(ICSActivity.this);
        }
        @JavascriptInterface
        public boolean isReported(String mdn) {
            return RecentsManager.isReported2(ICSActivity.this, mdn);
        }

        @JavascriptInterface
        public boolean isUpdated() {
            // True once after each app update. It requires that the stored previous version
            // differs from the installed versionCode and that the first install time differs from
            // the last update time, which rules out a fresh install. The new version is stored at
            // once, so a second call returns false. Example: stored 0 and installed 12 after an
            // update gives true and stores 12. A package lookup error is logged and gives false.
            try {
                SharedPreferences sharedPreferences = getSharedPreferences("ics_prefs", Context.MODE_PRIVATE);
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                long first_install = packageInfo.firstInstallTime;
                long last_update = packageInfo.lastUpdateTime;
                int last_version = sharedPreferences.getInt("ics_prev_version", 0);
                int cur_version = packageInfo.versionCode;
                if ((cur_version != last_version) && (first_install != last_update)) {
                    sharedPreferences.edit().putInt("ics_prev_version", cur_version).commit();
                    return true;
                }
            }
            catch(Exception e) {
                if(ICS.debugLogging) Log.d(TAG, "ICSJavaScriptInterface:isUpdated()::: " + e);
            }
            return false;
        }

        @JavascriptInterface
        public boolean isValidUsNumber(String mdn) {
            return ICSUtils.isValidNumber2(mdn);
        }

        /**
         * Inverse of ICSUtils.isDataCallPossible2.
         */
        @JavascriptInterface
        public boolean isWiFiRequired() { return !ICSUtils.isDataCallPossible2(ICSActivity.this); }

        @JavascriptInterface
        public void launchBrowser(String uri) {
            // Opens any URI with ACTION_VIEW, not only web links. A failure is only logged.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Start browser failed: " + e);
            }
        }

        @JavascriptInterface
        public void launchPlayStore() {
            RatingsManager.openStoreListing(ICSActivity.this);
        }

        @JavascriptInterface
        public void log(String s) {
            Log.d(TAG, s);
        }

        @JavascriptInterface
        public void logAppRating(String source, String trigger, String result) {
            RatingsManager.logAppRating2(ICSActivity.this, ICS.currentMode, source, trigger, result, System.currentTimeMillis());
        }

        @JavascriptInterface
        public void markAsNotSpam(String phone, String type) {
            BlockedNumberCache.markNotSpam(ICSActivity.this,phone,type);
            ICS.sendListItem(ICSActivity.this, phone);
        }

        @JavascriptInterface
        public void needCallLogPermission(String from) {
            // Clearing reloadOnResume first stops the resume that follows the system dialog from
            // reloading the page.
            reloadOnResume = false;
            requestCallLogPermission(from);
        }

        @JavascriptInterface
        public void needContactsPermission(String from) {
            reloadOnResume = false;
            requestContactsPermission(from);
        }

        /**
         * The "settings" origin maps to code 23242, which reloads the page after the overlay
         * screen closes.
         */
        @JavascriptInterface
        public void needDrawOverPermission() { requestOverlayPermission("settings"); }

        @JavascriptInterface
        public void needNotificationsPermission(String from) {
            reloadOnResume = false;
            requestNotificationsPermission(from);
        }

        @JavascriptInterface
        public void needPhonePermission(String from) {
            reloadOnResume = false;
            requestPhonePermissions(from);
        }

        @JavascriptInterface
        public void removeBlock(String mdn, String group_id) {
            BlockManager.removeBlock2(ICSActivity.this, mdn, group_id);
            ICS.sendListItem(ICSActivity.this, mdn);
        }

        @JavascriptInterface
        public void removeBlockFilter() {
            BlockManager.clearBlockFilter(ICSActivity.this);
        }

        @JavascriptInterface
        public void removeDialogClose() {
            getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().remove("dialog_close_method").commit();
        }

        @JavascriptInterface
        public void removeScreenClose() {
            getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().remove("screen_close_method").commit();
        }

        @JavascriptInterface
        public void removeSpam(String phone) {
            BlockedNumberCache.removeSpam(ICSActivity.this, phone);
        }

        @JavascriptInterface
        public void reportCustomEvent(String name, String value) {
            ICS.reportCustomEvent2(name,value);
        }

        @JavascriptInterface
        public void requestFocus() {
            handler.post(new Runnable() {
                public void run() {
                    webView.requestFocus(View.FOCUS_DOWN);
                }
            });
        }

        @JavascriptInterface
        public void restoreRecent(String phone) {
            RecentsManager.restoreRecent2(ICSActivity.this, phone);
        }

        @JavascriptInterface
        public void runUri(final String uri) {
            handler.post(new Runnable() {
                public void run() {
                    if(webViewClient != null) {
                        webViewClient.shouldOverrideUrlLoading(webView, uri);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setAppRated() {
            RatingsManager.markAppRated(ICSActivity.this);
        }

        @JavascriptInterface
        public void setCallScreenDialogSeen() {
            getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("seen_call_screening_prompt", true).commit();
        }

        @JavascriptInterface
        public void setContactsInfo(String updatedContactsInfo) {
            ContactsUtil.setContactsInfo2(ICSActivity.this, updatedContactsInfo);
        }


        @JavascriptInterface
        public void setDialogClose(String script) {
            // runCloseMethod runs the stored script once on the next back press and then removes
            // it.
            getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putString("dialog_close_method", script).commit();
        }

        @JavascriptInterface
        public void setGlobalAlertMissingPermissions(String value) {
            // Only "true" or "false", ignoring case, is stored; any other value leaves the
            // preference unchanged. The setters below follow the same rule.
            if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("global_alert_missing_permissions",Boolean.valueOf(value)).commit();
            }
        }

        @JavascriptInterface
        public void setGlobalBlockNotifications(String value) {
            if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("global_block_notifications",Boolean.valueOf(value)).commit();
            }
        }

        @JavascriptInterface
        public void setGlobalNameNotifications(String value) {
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("global_name_notifications",Boolean.valueOf(value)).commit();
            }
        }

        @JavascriptInterface
        public void setGlobalOverlaySetting(String value) {
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("global_overlay",Boolean.valueOf(value)).commit();
            }
        }

        @JavascriptInterface
        public void setGlobalProductNotifications(String value) {
            if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("global_product_notifications",Boolean.valueOf(value)).commit();
                // Also passes the new value to ICS.
                ICS.setProductNotifications(Boolean.valueOf(value));
            }
        }

        @JavascriptInterface
        public void setGlobalSpamNotifications(String value) {
            if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putBoolean("global_spam_notifications",Boolean.valueOf(value)).commit();
            }
        }

        @JavascriptInterface
        public void setKeypadSearchType(boolean isNumberSearch) {
            webView.setKeypadSearchType(isNumberSearch);
        }

        @JavascriptInterface
        public void setMdnReported(String phone, String carriername, String phonetype, String phonelabel, String source) {
            RecentsManager.updateRecentSpamReported2(ICSActivity.this, phone, carriername, phonetype, phonelabel, source);
            ICS.sendListItem(ICSActivity.this, phone);
        }

        @JavascriptInterface
        public void setNotify(String mdn, String notify) {
            RecentsManager.setDoNotNotify(ICSActivity.this, mdn, notify);
        }

        @JavascriptInterface
        public void setRatingTrigger(String trigger) {
            RatingsManager.setRatingTrigger(ICSActivity.this, trigger);
        }

        @JavascriptInterface
        public void setScreenClose(String script) {
            getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).edit().putString("screen_close_method", script).commit();
        }

        @JavascriptInterface
        public void showAccountStatus() {
            ICS.showAccountStatus2();
        }

        @JavascriptInterface
        public void showApplicationDetailsPage() {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // Code 23244 rechecks the five core permissions to set showFixit, then reloads.
                startActivityForResult(intent, 23244);
            } catch (ActivityNotFoundException e) {
                if (ICS.debugLogging)
                    Log.d(TAG, "showApplicationDetailsPage()::: cannot start application details page");
            }
        }

        @JavascriptInterface
        public void showApplicationNotificationsPage() {
            try {
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                // Shares 23247 with the call-log permission request. onActivityResult and
                // onRequestPermissionsResult handle that code separately, and on this path it only
                // reloads the page.
                startActivityForResult(intent, 23247);
            } catch (ActivityNotFoundException e) {
                if (ICS.debugLogging)
                    Log.d(TAG, "showApplicationNotificationsPage()::: cannot start application notifications page");
            }
        }

        @JavascriptInterface
        public void showApplicationPermissionPage() {
            try {
                Intent intent = new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                // Started without a result, so returning from it triggers only the normal resume
                // reload.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                if (ICS.debugLogging)
                    Log.d(TAG, "showApplicationPermissionPage()::: cannot start application permission page");
            }
        }

        @JavascriptInterface
        public void showDefaultAppSettingsPage(String source) {
            // Runs on Q and later only. Codes 30002, 30004 and 30005 just reload on return; the
            // others report the call screening role to the page if it is still the originating
            // one. An unknown source uses 0.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    int source_request = source.equalsIgnoreCase("recents") ? 30000
                            : source.equalsIgnoreCase("block-filters") ? 30001
                            : source.equalsIgnoreCase("snackbar") ? 30002
                            : source.equalsIgnoreCase("idn") ? 30003
                            : source.equalsIgnoreCase("card") ? 30004
                            : source.equalsIgnoreCase("app-permissions") ? 30005
                            : source.equalsIgnoreCase("management") ? 30006
                            : source.equalsIgnoreCase("recent-spam") ? 30007
                            : 0;
                    Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
                    startActivityForResult(intent, source_request);
                } catch (android.content.ActivityNotFoundException e) {
                    if (ICS.debugLogging)
                        Log.d(TAG, "showDefaultAppSettingsPage()::: cannot show default app settings page");
                }
            }
        }

        @JavascriptInterface
        public boolean showFixit() { return showFixit; }

        @JavascriptInterface
        public boolean showFreemiumTransitionDialog() {
            return getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getBoolean("show_freemium_transition", false);
        }

        @JavascriptInterface
        public void showKeypad() {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(webView.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
        }

        @JavascriptInterface
        public boolean showNotificationsDisabled() { return showNotificationsDisabled; }

        @JavascriptInterface
        public boolean showPremiumTransitionDialog() {
            return getSharedPreferences("ics_prefs", Context.MODE_PRIVATE).getBoolean("show_premium_transition", false);
        }

        @JavascriptInterface
        public void showPurchasePage() {
            ICS.showPurchasePage2();
        }

        @JavascriptInterface
        public String showSnackbar() {
            // One-shot read: the message is cleared, so it is returned only once.
            String message = snackbarMessage;
            snackbarMessage = "";
            return message;
        }

        @JavascriptInterface
        public void showToast(String message, String length, String gravity, String shape, String textColor, String bkgdColor) {
            // "long", in any case, selects the long duration; anything else selects the short one.
            int duration = length.equalsIgnoreCase("long") ? 1 : 0;
            Toast t = Toast.makeText(ICSActivity.this, message, duration);
            // Unknown gravity names are dropped, and an empty string gives 0.
            int gravityint = parseGravity(gravity);
            t.setGravity(gravityint, 0, 0);
            if (shape.equalsIgnoreCase("square")) {
                // getView can return null, and then the square shape and background colour are
                // skipped. The colour is applied after the shape, so it replaces the square
                // drawable when both are given.
                View v = t.getView();
                if (v != null)
                    v.setBackgroundResource(R.drawable.ics_square_toast);
            }
            if (!TextUtils.isEmpty(bkgdColor)) {
                View v = t.getView();
                if (v != null)
                    v.setBackgroundColor(Color.parseColor(bkgdColor));
            }
            t.show();
        }

        @JavascriptInterface
        public void showWiFiSettingsPage() {
            try {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                // Code 23246 reloads the page on return.
                startActivityForResult(intent, 23246);
            } catch (ActivityNotFoundException e) {
                if (ICS.debugLogging)
                    Log.d(TAG, "showWiFiSettingsPage()::: cannot start wifi settings page");
            }
        }

        @JavascriptInterface
        public void startCallLog() {
            CallLogHelper cl = new CallLogHelper(ICSActivity.this);
            cl.startCallLog();
        }

        @JavascriptInterface
        public void startFreemium() {
            ICS.startFreemium();
        }

        @JavascriptInterface
        public void startPermissionFlow() {
            reloadOnResume = false;
            // Starts the launch chain at the phone permissions. Each granted step leads to the
            // next, and the chain ends at the overlay check.
            requestPhonePermissions("launch");
        }

        @JavascriptInterface
        public void startPurchase() {
            ICS.startPurchase();
        }

        @JavascriptInterface
        public void startSpamLookup(String phone) {
            ICS.startSpamLookup2(ICSActivity.this, phone);
        }

        @JavascriptInterface
        public void storedlistSignIn() {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ICSActivity.this);
            // Starts sign-in only when a client exists and no account is signed in. The result
            // arrives as code 9001.
            if (ICS.googleSignInClient != null && (account == null)) {
                Intent signInIntent = ICS.googleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, 9001);
            }
        }

        @JavascriptInterface
        public void storedlistSignOut(String phone) {
            ICS.signOutStoredlistFirebase(ICSActivity.this, phone);
            if (ICS.googleSignInClient != null) {
                ICS.googleSignInClient.signOut();
            }
        }

        @JavascriptInterface
        public void undoMarkAsNotSpam(String phone, String type) {
            BlockedNumberCache.undoMarkNotSpam(ICSActivity.this,phone,type);
            ICS.sendListItem(ICSActivity.this, phone);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(ICS.debugLogging) Log.d(TAG, "requestCode= " + requestCode);
        // Dispatches by request code. Unmatched codes and most matched ones reach super at the
        // end; the 1001 cancel branch and the "swipe" contact branch return before it.
        switch (requestCode) {
            case 1001:
                // Code 1001 does nothing unless the result is canceled; then a toast is shown and
                // the activity ends.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, "Google Play Services required", Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            case 20000:
                // Call-screening role requests (200xx) and default-app settings returns (300xx)
                // pass whether the role is now held, as the string 'true' or 'false', to
                // callScreenerFlow. They do so only if the current URL still names the originating
                // page.
                if(webView.getUrl().contains("recents")) {
                    webView.loadUrl("javascript:callScreenerFlow('" + ICSCallScreeningService.isRoleHeld(ICSActivity.this) + "')");
                }
                break;
            case 20001:
                if(webView.getUrl().contains("block-filters")) {
                    webView.loadUrl("javascript:callScreenerFlow('" + ICSCallScreeningService.isRoleHeld(ICSActivity.this) + "')");
                }
                break;
            case 20002:
                if(webView.getUrl().contains("app-permissions")) {
                    webView.loadUrl("javascript:callScreenerFlow('" + ICSCallScreeningService.isRoleHeld(ICSActivity.this) + "')");
                }
                break;
            case 20004:
                if(webView.getUrl().contains("identified-number")) {
                    webView.loadUrl("javascript:callScreenerFlow('" + ICSCallScreeningService.isRoleHeld(ICSActivity.this) + "')");
                }
                break;
            case 20005:
                if(webView.getUrl().contains("management")) {
                    webView.loadUrl("javascript:callScreenerFlow('" + ICSCallScreeningService.isRoleHeld(ICSActivity.this) + "')");
                }
                break;
            case 20006:
                if(webView.getUrl().contains("recent-spam")) {
                    webView.loadUrl("javascript:callScreenerFlow('" + ICSCallScreeningService.isRoleHeld(ICSActivity.this) + "')");
                }
                break;
            case 30000:
                if(webView.getUrl().contains("recents")) {
                    webView.loadUrl("javascript:callScreenerFlow('" + ICSCallScreeningService.isRoleHeld(ICSActivity.this) + "')");
                }
                break;
            case 30001:
                if(webView.getUrl().contains("block-filters")) {
                    webView.loadUrl("javascript:callScreenerFlow('" + ICSCallScreeningService.isRoleHeld(ICSActivity.this) + "')");
                }
                break;
            case 30002:
                // These default-app origins reload the whole page instead of reporting the role.
                handler.post(new Runnable() {
                    public void run() {
                        webView.reload();
                    }
                });
                break;
            case 30003:
                if(webView.getUrl().contains("identified-number")) {
                    webView.loadUrl("javascript:callScreenerFlow('" + ICSCallScreeningService.isRoleHeld(ICSActivity.this) + "')");
                }
                break;
            case 30004:
                handler.post(new Runnable() {
                    public void run() {
                        webView.reload();
                    }
                });
                break;
            case 30005:
                handler.post(new Runnable() {
                    public void run() {
                        webView.reload();
                    }
                });
                break;
            case 30006:
                if(webView.getUrl().contains("management")) {
                    webView.loadUrl("javascript:callScreenerFlow('" + ICSCallScreeningService.isRoleHeld(ICSActivity.this) + "')");
                }
                break;
            case 30007:
                if(webView.getUrl().contains("recent-spam")) {
                    webView.loadUrl("javascript:callScreenerFlow('" + ICSCallScreeningService.isRoleHeld(ICSActivity.this) + "')");
                }
                break;
            case 9001:
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
                break;
            case 23246:
                handler.post(new Runnable() {
                    public void run() {
                        webView.reload();
                    }
                });
                break;
            // Result of the overlay step in the launch chain. It is reached after the settings
            // screen, or directly from requestOverlayPermission. showFixit is set when any of the
            // five core permissions is still missing, and then the page is replaced with
            // recents.html.
            case 23232:
                if (ICSUtils.hasPermission2(ICSActivity.this, READ_PHONE_STATE)
                        && ICSUtils.hasPermission2(ICSActivity.this, READ_PHONE_NUMBERS)
                        && ICSUtils.hasPermission2(ICSActivity.this, READ_CALL_LOG)
                        && ICSUtils.hasPermission2(ICSActivity.this, CALL_PHONE)
                        && ICSUtils.hasPermission2(ICSActivity.this, ANSWER_PHONE_CALLS))
                {
                    showFixit = false;
                }
                else {
                    showFixit = true;
                }
                handler.post(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:replacePage('recents.html')");
                    }
                });
                break;
            case 23242:
                handler.post(new Runnable() {
                    public void run() {
                        webView.reload();
                    }
                });
                break;
            case 23244:
                // Return from the app details page: showFixit is recomputed the same way and the
                // page reloads right away.
                if (ICSUtils.hasPermission2(ICSActivity.this, READ_PHONE_STATE)
                        && ICSUtils.hasPermission2(ICSActivity.this, READ_PHONE_NUMBERS)
                        && ICSUtils.hasPermission2(ICSActivity.this, READ_CALL_LOG)
                        && ICSUtils.hasPermission2(ICSActivity.this, CALL_PHONE)
                        && ICSUtils.hasPermission2(ICSActivity.this, ANSWER_PHONE_CALLS))
                {
                    showFixit = false;
                }
                else {
                    showFixit = true;
                }
                webView.reload();
                break;
            case 23245:
                // A canceled contact insert started with phone "swipe" is ignored. Otherwise, when
                // the WebView has focus and no back history, the page is replaced with the recents
                // page under the asset path.
                if (resultCode == Activity.RESULT_CANCELED) {
                    if ("swipe".equalsIgnoreCase(pendingContactPhone)) {
                        return;
                    }
                    if(webView.isFocused() && !webView.canGoBack()) webView.loadUrl("javascript:replacePage('" + getString(R.string.ics_asset_path) + "/" + getString(R.string.ics_recents_page) + "')");
                }
                break;
            case 23247:
                handler.post(new Runnable() {
                    public void run() {
                        webView.reload();
                    }
                });
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // sourceFile comes from restored state first and from the intent otherwise. If it is
        // missing or outside the app content, the activity finishes before the WebView is
        // configured.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "******  onCreate()");
        setContentView(R.layout.ics_activity);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.ics_coordinator_layout);
        nonCoordinatorLayout = (LinearLayout) findViewById(R.id.ics_noncoordinatorLayout);

        webView = (ICSWebView)findViewById(R.id.ics_web_view);
        // Inset padding is applied only from API 35.
        if (android.os.Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(),
                    (v, insets) -> applyWindowInsets(v, insets));
        }

        Resources resources = getResources();
        Intent intent = getIntent();
        // A launch from a notification clears that notification type; any other launch resets
        // notification state.
        if (intent != null && intent.hasExtra("notify_type")) {
            NotificationService.clearNotification2(this, intent.getIntExtra("notify_type",0));
            if (intent.hasExtra("ics_source_file")) {
                intent.getStringExtra("ics_source_file");
            }
        }
        else {
            NotificationService.resetNotificationState(this);
        }

        // On recreation, the saved source, notifications flag and snackbar message are reused.
        // showFixit is recomputed from the current permissions instead of taken from the saved
        // state.
        if (savedInstanceState != null) {
            sourceFile = savedInstanceState.getString("sourcefile");
            showNotificationsDisabled = savedInstanceState.getBoolean("shownotificationsdisabled");
            snackbarMessage = savedInstanceState.getString("showsnackbar");
            if (!ICSUtils.hasAllPermissions2(ICSActivity.this))
                showFixit = true;
            else
                showFixit = false;
        }
        else if (intent != null) {
            sourceFile = intent.getStringExtra("ics_source_file");
            // A launch without ics_source_file ends immediately.
            if (sourceFile == null) {
                if(ICS.debugLogging) Log.d(TAG, "onCreate()::: sourcefile is missing from intent");
                finish();
                return;
            }
            showFixit = intent.getBooleanExtra("ics_show_fixit", false);
            showNotificationsDisabled = intent.getBooleanExtra("ics_show_notifications_disabled", false);
            if(intent.hasExtra("ics_show_snackbar")) {
                snackbarMessage = intent.getStringExtra("ics_show_snackbar");
                // The snackbar extra is removed after reading, so the intent no longer carries it.
                intent.removeExtra("ics_show_snackbar");
            }
        } else {
            finish();
            return;
        }

        // Also rejects a null sourceFile from restored state, because isAppContentUrl returns
        // false for null.
        if (!isAppContentUrl(sourceFile)) {
            if(ICS.debugLogging) Log.d(TAG, "onCreate()::: sourcefile is not app content");
            finish();
            return;
        }

        // "/assets/" is served from the APK's assets and "/data/" by FileResourceHandler, both
        // under the loader's default domain.
        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/data/", new FileResourceHandler(this))
                .build();

        webView.setWebChromeClient(new ICSWebChromeClient());
        webViewClient = new ICSWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Pages reach ICSJavascriptInterface as window.ics, for example ics.getRecentsPage().
        webView.addJavascriptInterface(new ICSJavascriptInterface(), "ics");
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        // Taking focus on touch down and up keeps isFocused true for runCloseMethod and the
        // canceled-contact branch. Returning false leaves the touch itself to the WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }

        });
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Remote debugging of the WebView is enabled only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        webView.loadUrl(sourceFile);

        // Deep links run 1000 ms after the page load starts. "account" shows account status,
        // "upsell" starts a purchase only in PARTIAL_FEATURE mode, and "settings" swaps in
        // settings.html; other paths are ignored.
        String deeplinkPath = intent.getStringExtra("ics_deeplink_path");
        if (!TextUtils.isEmpty(deeplinkPath)) {
            Log.d(TAG, "onCreate:::path=" + deeplinkPath);
            handler.postDelayed(new Runnable() {
                public void run() {
                    if(deeplinkPath.equals("account")) {
                        ICS.showAccountStatus2();
                    }
                    else if(deeplinkPath.equals("upsell")) {
                        if (ICS.currentMode == ICS.OperatingMode.PARTIAL_FEATURE) {
                            ICS.startPurchase();
                        }
                    }
                    else if(deeplinkPath.equals("settings")) {
                        webView.loadUrl("javascript:replacePage('settings.html')");
                    }
                }
            }, 1000);
        }

        // Every back press goes through runCloseMethod, which may run a page script instead of
        // leaving the screen.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                if(ICS.debugLogging) Log.d(TAG, "handleOnBackPressed():::");
                runCloseMethod();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // Requests an ID token for the client ID resource, plus the email. The client is stored in
        // the static ICS.googleSignInClient, which the sign-in bridge methods use.
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(resources.getString(R.string.ICS_GOOGLE_SIGN_IN_CLIENT_ID))
                        .requestEmail()
                        .build();

        ICS.googleSignInClient = GoogleSignIn.getClient(ICSActivity.this, gso);

    }

    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Loads a blank page so the current page stops running once the activity is destroyed.
            webView.loadUrl("about:blank");
        }
    }

    protected void onPause() {
        // Mirrors onResume: unregisters the receiver and pauses the WebView.
        super.onPause();
        if (refreshReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        }
        refreshReceiver = null;
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only grantResults[0] is checked, which for the phone group is READ_PHONE_STATE. An empty
        // result, from an interrupted request, returns without action. "launch" codes move the
        // chain forward or into a rationale; "settings" codes reload the page or show a rationale.
        switch (requestCode) {
            // Contacts from launch: a grant goes straight to the overlay step.
            case 23231:
                if(grantResults.length <= 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    clearContactsRationale();
                    reloadOnResume = true;
                    requestOverlayPermission("launch");
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showContactsRationale("launch");
                }
                break;
            // Phone from launch: after a grant, steps whose permission is already held are skipped
            // and the first missing one is requested. With both held, it goes to the overlay step.
            case 23233:
                if(grantResults.length <= 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    clearPhoneRationale();
                    ICS.onCreate(ICSActivity.this);
                    if(!ICSUtils.hasPermission2(ICSActivity.this, POST_NOTIFICATIONS)) {
                        requestNotificationsPermission("launch");
                        return;
                    }
                    if(!ICSUtils.hasPermission2(ICSActivity.this, READ_CALL_LOG)) {
                        requestCallLogPermission("launch");
                        return;
                    }
                    reloadOnResume = true;
                    requestOverlayPermission("launch");
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showPhoneRationale("launch");
                }
                break;
            // Notifications from launch: a grant goes to the call-log step if needed, otherwise to
            // the overlay step.
            case 23239:
                if(grantResults.length <= 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    clearPhoneRationale();
                    ICS.onCreate(ICSActivity.this);
                    if(!ICSUtils.hasPermission2(ICSActivity.this, READ_CALL_LOG)) {
                        requestCallLogPermission("launch");
                        return;
                    }
                    reloadOnResume = true;
                    requestOverlayPermission("launch");
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showNotificationsRationale("launch");
                }
                break;
            // Contacts from settings: the page reloads, and on the identified-number page it is
            // then asked to add the contact; getUrl still returns the current URL right after
            // reload(). A denial shows the rationale except on the block-filters page.
            case 23241:
                if(grantResults.length <= 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    clearContactsRationale();
                    webView.reload();
                    if (webView.getUrl().contains("identified-number"))
                        webView.loadUrl("javascript:addContact()");
                }
                else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if(!webView.getUrl().contains("block-filters"))
                        showContactsRationale("settings");
                }
                break;
            // Phone from settings: a grant reloads the page and runs ICS.onCreate again.
            case 23243:
                if(grantResults.length <= 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    clearPhoneRationale();
                    webView.reload();
                    ICS.onCreate(ICSActivity.this);
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showPhoneRationale("settings");
                }
                break;
            case 23247:
                if(grantResults.length <= 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    clearCallLogRationale();
                    webView.reload();
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showCallLogRationale("settings");
                }
                break;
            case 23249:
                if(grantResults.length <= 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    clearNotificationRationale();
                    webView.reload();
                    ICS.onCreate(ICSActivity.this);
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showNotificationsRationale("settings");
                }
                break;
            // Call log from launch: a grant goes to the overlay step, and a denial goes to the
            // call-log rationale, which also ends at the overlay step.
            case 23248:
                if(grantResults.length <= 0) {
                    return;
                }
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    clearCallLogRationale();
                    reloadOnResume = true;
                    requestOverlayPermission("launch");
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showCallLogRationale("launch");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * The receiver is registered on every resume. The first resume returns early because onCreate
     * has just loaded the page; later resumes resume the WebView and reload when reloadOnResume is
     * set.
     */
    protected void onResume() {
        super.onResume();

        refreshReceiver = new RefreshReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ICS.refreshWebviewAction);
        intentFilter.addAction(ICS.runJavascriptAction);
        intentFilter.addAction(ICS.killActivityAction);

        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, intentFilter);


        if (!resumed) {
            resumed = true;
            return;
        }
        else if (webView != null) {
            webView.onResume();
            if(reloadOnResume)
                webView.reload();
        }
    }

    protected void onSaveInstanceState(Bundle outstate) {
        outstate.putString("sourcefile", sourceFile);
        // Written for completeness, but onCreate recomputes showFixit from permissions instead of
        // reading this value.
        outstate.putBoolean("showfixit", showFixit);
        outstate.putBoolean("shownotificationsdisabled", showNotificationsDisabled);
        outstate.putString("showsnackbar", snackbarMessage);
        super.onSaveInstanceState(outstate);
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
        // Clears resumed only when the activity is finishing.
        if (this.isFinishing()) {
            if (this.resumed) {
                this.resumed = false;
            }
        }
    }

}

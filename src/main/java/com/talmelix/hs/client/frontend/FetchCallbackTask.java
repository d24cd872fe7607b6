/*
 * Fetches a URL off the UI thread and hands the raw response to a callback named by the request
 * itself. The callback is either a JavaScript function called in a WebView or a script downloaded
 * and run by ScriptRunner. Each run of the outer Runnable builds a new AsyncTask: doInBackground
 * fetches and records the callback name, and onPostExecute dispatches by mode on the UI thread.
 * WebViews are held only weakly, so a view that is gone is skipped rather than kept alive.
 */
package com.talmelix.hs.client.frontend;

import android.os.AsyncTask;
import android.webkit.WebView;

import com.talmelix.hs.client.backend.ScriptRunner;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.JsHttpRequest;

import java.lang.ref.WeakReference;

import app.util.TraceLog;

public final class FetchCallbackTask implements Runnable {
  private final WeakReference viewRef;
  private final String name;
  /**
   * 0 delivers to the WebView; 1 runs a callback script.
   */
  private final int mode;

  public FetchCallbackTask(WebView webView, String name) {
    mode = 0;
    viewRef = new WeakReference(webView);
    this.name = name;
  }

  public FetchCallbackTask(String name) {
    mode = 1;
    viewRef = new WeakReference(null);
    this.name = name;
  }

  @Override
  public void run() {
    // A new AsyncTask is needed per run because an AsyncTask executes only once. The view is read
    // here, so if it was already collected, mode 0 later drops the result.
    new FetchAsyncTask((WebView)viewRef.get(), mode).execute(new String[]{name});
  }
  
  private static class FetchAsyncTask extends AsyncTask<String,Integer,String> {
    private final WeakReference viewRef;
    private final int mode;
    /**
     * Written by fetchUrl on the background thread and read by handleResult on the UI thread;
     * AsyncTask runs these in that order.
     */
    private String callback = null;

    public FetchAsyncTask(WebView webView, int mode) {
      this.mode = mode;
      viewRef = new WeakReference(webView);
    }

    private void callScript(String callback, String content) {
      TraceLog.info("hs/FetchUtils", "HttpRequestAsyncTask.callScript("+callback+")");
      try {
        // The callback value itself is used as the location to download the script from.
        FetchUtils.Results r = FetchUtils.downloadToString(callback, null, null, false, null, null);
        if (null == r) {
          TraceLog.warn("hs/FetchUtils", "HttpRequestAsyncTask: callback script not found");
          return;
        }
        if (null == r.mContent) {
          TraceLog.warn("hs/FetchUtils", "HttpRequestAsyncTask: callback script is empty");
          return;
        }
        // Callback script receives the actual raw response
        final String args[] = {content};
        // The script runs with the application context, so it does not depend on any activity
        // being alive.
        ScriptRunner.runScript(ShellApplication.getGlobalAppContext(), r.mContent, args, null);
      }
      catch (Throwable e) {
        TraceLog.warnThrowable("hs/FetchUtils","FetchUtils or ScriptRunner failed: "+e, e);
      }
    }

    protected String fetchUrl(String... params) {
      final String url = params[0];
      // Logs at most the first 56 characters: a 100-character URL shows its first 56 followed by
      // "...".
      final String shortUrl = url.length() > 56? url.substring(0,56) + "..." : url;
      TraceLog.info("hs/FetchUtils",
          "HttpRequestAsyncTask.doInBackground: 1 of "+params.length+
          ": "+shortUrl);
      final JsHttpRequest httpRequest = new JsHttpRequest();
      httpRequest.execute(url);
      callback = httpRequest.getCallback();
      // Only params[0] is fetched; any further params appear only in the logged count.
      return httpRequest.getResponse().toString();
    }

    protected void handleResult(String result) {
      if (null != callback) {
        switch (mode) {
          case 0:
            WebView webView = (WebView)viewRef.get();
            if (null != webView) {
              // The result is pasted into the JavaScript unchanged, so it must already be a valid
              // expression. For example, callback done and result {"a":1} load
              // javascript:done({"a":1}).
              final String javascriptUrl = "javascript:"+callback+"("+result+")";
              final String shortUrl = javascriptUrl.length() > 56? javascriptUrl.substring(0,56) + "..." : javascriptUrl;
              TraceLog.info("hs/FetchUtils",
                  "HttpRequestAsyncTask.onPostExecute.loadUrl("+shortUrl+")");
              try {
                webView.loadUrl(javascriptUrl);
              } catch (Throwable e) {
                TraceLog.info("hs/FetchUtils", "Error: " + e);
              }
            }
            break;
          case 1:
            callScript(callback, result);
            break;
        }
      } else
        TraceLog.info("hs/FetchUtils", "HttpRequestAsyncTask: No callback specified");
    }

    @Override
    protected String doInBackground(String... params) {
      return fetchUrl(params);
    }

    @Override
    protected void onPostExecute(String result) {
      handleResult(result);
    }

  }
}

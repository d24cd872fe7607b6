/*
 * Wraps each HTTP verb used against the ERAS REST service in a static method. Each method builds
 * the list of response headers to capture, sends the request through one shared HttpUrlClient,
 * passes the connection to a common status handler and then returns the results. The status
 * handler turns a 307 into a local OEM redirect broadcast carrying the Location header, and
 * otherwise only logs the 4xx and 5xx classes when tracing is on. Subclasses call these methods
 * from their run logic and use the failure broadcast to report a resource key, method and status
 * to local listeners.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.HttpUrlClient;

import java.util.ArrayList;
import java.util.Collections;

/**
 * ERAS HTTP helper routines
 * 
 */
abstract class ErasHttpHelper {

   /**
    * Read once from the global constant; every Log call in this class is skipped when it is false.
    */
   private static final boolean tracing = Constants.TRACING;

   /**
    * Static, so one client instance serves every request made by this class and by all of its
    * subclasses.
    */
   private static final HttpUrlClient fetcher = new HttpUrlClient();

   /**
    * handle an HTTP status, on HTTP status code 307 an OEM redirect broadcast
    * is sent with the URL of the Location header.
    * 
    */
   protected static void handleHttpStatus(String url, final HttpUrlClient.Connection connection) {
      // Statuses are checked in order: 307 first, then 400 to 499, then 500 to 599. Any other
      // status, including 2xx and 304, falls through with no action, and the results the caller
      // holds are only read here.
      FetchUtils.Results results = connection.getResults();
      if (results.mStatus == 307) {
         // A 307 without a Location header sends no broadcast and is only logged when tracing is
         // on.
         String redirectUrl = (String) connection.getHeaders().get("Location");
         if (null != redirectUrl) {
            sendOemRedirectBroadcast(redirectUrl);
         }
         else if (tracing) {
            Log.d("hs/eras/network", "Got an OEM Redirect response with NO URL!!");
         }
      }
      else if (results.mStatus >= 400 && results.mStatus < 500) {
         if (tracing) {
            Log.d("hs/eras/network", "HTTP 4xx results, client request issue..");
         }
      }
      else if (results.mStatus >= 500 && results.mStatus < 600) {
         if (tracing) {
            Log.d("hs/eras/network", "HTTP 5xx results, server processing issue..");
         }
      }
   }

   /**
    * Request DELETE on resourceUrl and handle the response status.
    */
   public static FetchUtils.Results deleteRequest(String resourceUrl, String username, String password,
            FetchUtils.ExtendedHeader extendedHeaders, String[] capturedHeaders) {

      // Headers to capture, plus Location
      ArrayList<String> captureHeaders = new ArrayList<String>();
      // Copies the caller's header names into a growable list so Location can be appended without
      // touching the caller's array. capturedHeaders must not be null, since addAll iterates it.
      Collections.addAll(captureHeaders, capturedHeaders);
      // Location is appended even if the caller already listed it, so the name can appear twice in
      // the array passed on.
      captureHeaders.add("Location");

      // DELETE sends no body and no content type.
      HttpUrlClient.Connection conn = fetcher.httpRequest(resourceUrl, "DELETE", username, password, (byte[]) null,
               (String) null, extendedHeaders, captureHeaders.toArray(new String[captureHeaders.size()]));
      FetchUtils.Results results = conn.getResults();
      // The status is handled before the results are returned, so a 307 redirect broadcast is
      // already sent when the caller sees the result.
      handleHttpStatus(resourceUrl, conn);
      return results;
   }

   /**
    * Request GET on resourceUrl and handle the response status.
    */
   public static FetchUtils.Results getRequest(String resourceUrl, String username, String password,
            boolean allowed302, FetchUtils.ExtendedHeader extendedHeaders, String[] capturedHeaders) {

      // Headers to capture, plus Location
      ArrayList<String> captureHeaders = new ArrayList<String>();
      Collections.addAll(captureHeaders, capturedHeaders);
      captureHeaders.add("Location");

      // GET, like DELETE, carries no body or content type.
      HttpUrlClient.Connection conn = fetcher.httpRequest(resourceUrl, "GET", username, password, (byte[]) null,
               (String) null, extendedHeaders, captureHeaders.toArray(new String[captureHeaders.size()]));
      FetchUtils.Results results = conn.getResults();
      handleHttpStatus(resourceUrl, conn);
      return results;
   }

   /**
    * Request GET, same as getRequest
    * 
    */
   public static FetchUtils.Results getRequestWithLocation(String resourceUrl, String username, String password,
            boolean allowed302, FetchUtils.ExtendedHeader extendedHeaders, String[] capturedHeaders) {

      // Headers to capture, plus Location
      ArrayList<String> captureHeaders = new ArrayList<String>();
      Collections.addAll(captureHeaders, capturedHeaders);
      captureHeaders.add("Location");

      // The request path is identical to getRequest, with Location captured in both, so callers
      // get the same result from either.
      HttpUrlClient.Connection conn = fetcher.httpRequest(resourceUrl, "GET", username, password, (byte[]) null,
               (String) null, extendedHeaders, captureHeaders.toArray(new String[captureHeaders.size()]));
      FetchUtils.Results results = conn.getResults();
      handleHttpStatus(resourceUrl, conn);
      return results;
   }

   /**
    * Request POST of requestData on resourceUrl and handle the response
    * status.
    */
   public static FetchUtils.Results postRequest(String resourceUrl, String username, String password, byte[] requestData,
            String contentType, FetchUtils.ExtendedHeader extendedHeaders, String[] capturedHeaders) {

      // Headers to capture, plus Location
      ArrayList<String> captureHeaders = new ArrayList<String>();
      Collections.addAll(captureHeaders, capturedHeaders);
      captureHeaders.add("Location");

      // requestData and contentType go to the client unchanged, so the body is whatever bytes the
      // caller encoded.
      HttpUrlClient.Connection conn = fetcher.httpRequest(resourceUrl, "POST", username, password, requestData,
               contentType, extendedHeaders, captureHeaders.toArray(new String[captureHeaders.size()]));
      FetchUtils.Results results = conn.getResults();
      handleHttpStatus(resourceUrl, conn);
      return results;
   }

   /**
    * Request PUT of requestData on resourceUrl and handle the response status.
    */
   public static FetchUtils.Results putRequest(String resourceUrl, String username, String password, byte[] requestData,
            String contentType, FetchUtils.ExtendedHeader extendedHeaders, String[] capturedHeaders) {

      // Headers to capture, plus Location
      ArrayList<String> captureHeaders = new ArrayList<String>();
      Collections.addAll(captureHeaders, capturedHeaders);
      captureHeaders.add("Location");

      // Follows the same capture-and-handle sequence as POST and differs only in the method
      // string.
      HttpUrlClient.Connection conn = fetcher.httpRequest(resourceUrl, "PUT", username, password, requestData,
               contentType, extendedHeaders, captureHeaders.toArray(new String[captureHeaders.size()]));
      FetchUtils.Results results = conn.getResults();
      handleHttpStatus(resourceUrl, conn);
      return results;
   }

   /**
    * Send an oemredirect broadcast intent to handle HTTP redirection when HTTP
    * 307 status code is received.
    */
   protected static void sendOemRedirectBroadcast(final String url) {
      if (tracing) {
         Log.d("hs/eras/network", String.format("entering sendOEMRedirectBroadcast for %s", url));
      }
      // Sent through LocalBroadcastManager, so only receivers registered in this app process for
      // the same action string get it.
      final Intent ocIntent = new Intent("com.talmelix.ecid.OEM_REDIRECT");
      ocIntent.putExtra("com.talmelix.ecid.extra.PARAM_OEMREDIRECT_URL", url);
      LocalBroadcastManager.getInstance(ShellApplication.getGlobalAppContext()).sendBroadcast(ocIntent);
   }

   // -----------------------------------------------------------------
   // Broadcast an ERAS failure, the resource key has no query string.
   // -----------------------------------------------------------------
   protected static void sendErasFailureBroadcast(final String resourceUrl, final String resourceMethod,
            final int resourceResult) {

      final Intent ocIntent = new Intent("com.talmelix.ecid.ERAS_FAILURE");
      // The query string is cut at the first '?', so a key such as path?actnSrc=x is reported as
      // path.
      if (resourceUrl.contains("?")) {
         ocIntent.putExtra("com.talmelix.ecid.extra.PARAM_RESOURCE_KEY",
                  resourceUrl.substring(0, resourceUrl.indexOf("?")));
      }
      else {
         ocIntent.putExtra("com.talmelix.ecid.extra.PARAM_RESOURCE_KEY", resourceUrl);
      }
      ocIntent.putExtra("com.talmelix.ecid.extra.PARAM_RESOURCE_METHOD", resourceMethod);
      // The result is an int extra. Callers pass the HTTP status, or 0 or 400 for their own
      // no-result and exception cases.
      ocIntent.putExtra("com.talmelix.ecid.extra.PARAM_RESOURCE_METHOD_RESULT", resourceResult);
      LocalBroadcastManager.getInstance(ShellApplication.getGlobalAppContext()).sendBroadcast(ocIntent);
   }
}

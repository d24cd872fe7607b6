/*
 * Builds a JSON activity record, either a license change or a UI interaction, and posts it over
 * HTTP once the network is available. Each static post method creates an instance whose
 * constructor fixes the target URL and the request body. It then hands that instance to
 * NetworkRouter.runWhenConnected, and run(context) later sends the body with the carrier headers,
 * the device credentials and a gzip Accept-Encoding header. The response is only logged, and
 * nothing is returned to the caller.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.Context;
import android.util.Log;

import com.talmelix.hs.client.backend.BackgroundService;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.DelayedWorkRunner;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.network.NetworkRouter;
import com.talmelix.hs.client.network.WhenConnected;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.PhoneUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AlsPoster extends ErasHttpHelper implements WhenConnected {
    private static final boolean tracing2 = Constants.TRACING;

    /**
     * JSONObject writes these enum values as their names, so the lower-case constant names become
     * the values sent in the "action" field.
     */
    public enum UiAction {
        click,
        swipe,
        close,
        scroll,
        check,
        uncheck,
        os_closed,
        display,
        app_closed
    }

    public enum LicenseAction {
        grant,
        terminate
    }
    public enum LicenseState {
        unlicensed,
        freemium,
        trial,
        licensed
    }

    /**
     * Both fields are set once by a constructor and only read by run(), so an instance always
     * posts exactly the body built at creation.
     */
    final String url;
    final byte[]    payload;

    /**
     * Builds the license body with the keys accountGuid, action, current and request, and targets
     * host + "/Api/LicenseAction".
     */
    private AlsPoster(String host, LicenseAction action, String accountID, LicenseState current, LicenseState request, long timestamp)
    {
        JSONObject  resultObj = new JSONObject();
        try {

            resultObj.put("accountGuid", accountID);
            resultObj.put("action", action);
            resultObj.put("current", current);
            resultObj.put("request", request);
        }
        catch (JSONException jsonException) {
            // The exception is logged rather than thrown, so any keys already put are kept and a
            // body is still built and posted.
            Log.e("hs/als", "exception logging activity: ", jsonException);
        }

        String payloadStr = resultObj.toString();
        // An empty body is used if toString yields null, so payload is never null when run() sends
        // it.
        payload = payloadStr != null ? payloadStr.getBytes() : new byte[] {};
        url     = host + "/Api/LicenseAction";
    }

    /**
     * Builds the UI body with the keys timestamp, action, itemid, meid and uri, and targets host +
     * "/Api/UiAction".
     */
    private AlsPoster(String host, UiAction action, String itemID, String meid, String uri, long timestamp)
    {
        JSONObject  resultObj = new JSONObject();
        try {

            resultObj.put("timestamp", timestamp);
            resultObj.put("action", action);
            resultObj.put("itemid", itemID);
            resultObj.put("meid", meid);
            resultObj.put("uri", uri);
        }
        catch (JSONException jsonException) {
            Log.e("hs/als", "exception logging activity: ", jsonException);
        }

        String payloadStr = resultObj.toString();
        payload = payloadStr != null ? payloadStr.getBytes() : new byte[] {};
        url     = host + "/Api/UiAction";
    }

    /**
     * The post runs later on the router's schedule, not during this call, so callers get no result
     * or status.
     */
    public static void postLicenseAction(String hostname, LicenseAction action, String accountID, LicenseState current, LicenseState request, long timestamp) {
        AlsPoster   alsPoster;

        alsPoster = new AlsPoster(hostname, action, accountID, current, request, timestamp);
        NetworkRouter.getRouter();
        NetworkRouter.runWhenConnected(ShellApplication.getGlobalAppContext(), 1, alsPoster);
    }

    public static void postUiAction(String hostname, UiAction action, String itemID, String meid, String uri, long timestamp) {
        AlsPoster   alsPoster;

        alsPoster = new AlsPoster(hostname, action, itemID, meid, uri, timestamp);
        NetworkRouter.getRouter();
        NetworkRouter.runWhenConnected(ShellApplication.getGlobalAppContext(), 1, alsPoster);
    }

    @Override
    public boolean alwaysDelayWork() {
        return true;
    }

    /**
     * The posting work runs on the runner held in BackgroundService.mWorkRunner.
     */
    @Override
    public DelayedWorkRunner getRunner() {
        return BackgroundService.mWorkRunner;
    }

    @Override
    public void run(final Context context) {
        InputStream     is = null;
        try {
            if (tracing2) {
                Log.i("hs/als", "Posting activity log to: " + url);
            }

            FetchUtils.ExtendedHeader acceptEncodingGzip;
            // The carrier headers come first with nothing after them, and the gzip header is then
            // linked in front of them, so both are sent as one chain.
            FetchUtils.ExtendedHeader header                = UsccHeaders.addUsccHeaders(context, null);
            acceptEncodingGzip                              = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip", header);
            // Authenticates with the stored username and password, and asks for the ETag response
            // header to be captured.
            FetchUtils.Results          results             = ErasHttpHelper.postRequest(url, PhoneUtils.getUsername(context), PhoneUtils.getPassword(context), payload, "application/json", acceptEncodingGzip, new String[] {"ETag"});
            if (results == null) {
                // No response. Give up.
                if (tracing2) {
                    Log.i("hs/als", "No result from Fetch Utils. Ignore.");
                }
                return;
            }

            // Only 200, 201 and 202 count as accepted. Any other status is dropped, and its
            // content is logged only when tracing is on.
            if (results.mStatus != 200 &&
                    results.mStatus != 201 &&
                    results.mStatus != 202) {
                // Different status response. Give up.
                if (tracing2) {
                    Log.i("hs/als", "Status " + results.mStatus + ". Ignore.");
                    Log.i("hs/als", "  Content type: " + results.mContentType);
                    Log.i("hs/als", "  Content: " + results.mContent);
                }
                return;
            }

            // A 202 passes the check above but skips this block, so only 200 and 201 read the
            // ETag.
            if (results.mStatus == 201 ||
                    results.mStatus == 200) {
                if (tracing2) {
                    Log.i("hs/als", "200/201 Response.");
                    Log.i("hs/als", "Content Type = " + results.mContentType);
                }
                // Extract the etag if present.
                if (results.mCapturedHeaders != null) {
                    // Captured headers map a header name to an array of values, and only the first
                    // value is read.
                    String[] values = (String[]) results.mCapturedHeaders.get("ETag");
                    if (values != null && values.length > 0) {
                        String etagValue = values[0];
                        if (tracing2) {
                            Log.i("hs/als", "ETAG in result:" + etagValue);
                        }
                    }
                }
                if (tracing2) {
                    Log.i("hs/als", "Finished");
                }
            }
        }
        catch(Throwable t) {
            Log.e("hs/als", "Throwable caught during post ", t);
        }
        finally {
            PhoneUtils.closeStream(is);
        }
    }
}

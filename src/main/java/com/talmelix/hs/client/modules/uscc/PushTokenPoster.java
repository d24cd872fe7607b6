/*
 * Uploads a push token payload to the account server's push-token resource with an authenticated
 * PUT. schedulePost queues the poster through NetworkRouter.runWhenConnected with the application
 * context. run builds the URL from the sub path and UsccModule.pushTokenHref and sends the payload
 * as application/json with the USCC and gzip headers. It captures ETag and only logs the outcome:
 * no branch retries, broadcasts or stores anything, and any thrown error is caught and logged.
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
import java.util.HashMap;

/**
 * Push Token poster class.
 */
public final class PushTokenPoster extends ErasHttpHelper 
    implements WhenConnected {
    private static final boolean tracing = Constants.TRACING;
    private String subPath;
    private String resourceName;
    private String payload;
    
    public PushTokenPoster(final String subPath, final String payload) {
        this.subPath = subPath;
        // The resource name is read when the poster is built, not when it runs.
        this.resourceName = UsccModule.pushTokenHref;
        this.payload = payload;
    }
    
    public static void schedulePost(final String subPath, final String payload) {
        PushTokenPoster poster = new PushTokenPoster(subPath, payload);
        NetworkRouter.getRouter().runWhenConnected(
                ShellApplication.getGlobalAppContext(), 1, poster);
    }
    
    public boolean alwaysDelayWork() {
        return true;
    }

    public DelayedWorkRunner getRunner() {
        return BackgroundService.mWorkRunner;
    }
    
    public void run(final Context context) {
        FetchUtils.Results results = null;
        InputStream stream = null;
        try {
            String r = AuthUtils.concat(this.subPath, this.resourceName);
            
            if (tracing) { 
                Log.i("hs/eras/push-token", "Push Token Resource URL: " + r);
            }
            
            FetchUtils.ExtendedHeader headers = 
                    UsccHeaders.addUsccHeaders(context, null);
            
            headers = new FetchUtils.ExtendedHeader("Accept-Encoding", 
                    "gzip", headers);
            
            String[] captureHeaders = new String[1];
            captureHeaders[0] = "ETag";
            // The payload is encoded with the platform default charset; a null payload throws here
            // and ends in the catch below.
            results = putRequest(r, PhoneUtils.getUsername(context), 
                    PhoneUtils.getPassword(context), this.payload.getBytes(),
                    "application/json", headers, captureHeaders);
            
            if (results == null) {
                if (tracing) { 
                    Log.i("hs/eras/push-token", 
                            "No result from Fetch Utils. Ignore.");
                }
            } else if (results.mStatus == 304) {
                if (tracing) { 
                    Log.i("hs/eras/push-token", "304 Not Modified.");
                }
            } else if (results.mStatus != 200 && results.mStatus != 201
                    && results.mStatus != 202) {
                if (tracing) { 
                    Log.i("hs/eras/push-token", "Status " + results.mStatus 
                            + ". Ignore.");
                    Log.i("hs/eras/push-token", "  Content type: " 
                            + results.mContentType);
                    Log.i("hs/eras/push-token", "  Content: " 
                            + results.mContent);
                }
            } 
            // 202 passes the check above yet skips this block too, so a 202 produces no log output
            // at all.
            if (results != null && (results.mStatus == 201 || results.mStatus == 200)) {
                if (tracing) { 
                    Log.i("hs/eras/push-token", "200/201 Response.");
                    
                    Log.i("hs/eras/push-token", "Content Type = " +
                            results.mContentType);
                }
                HashMap<String, String[]> capturedHeaders = 
                        results.mCapturedHeaders;
                
                if (capturedHeaders != null) {
                    String[] values = capturedHeaders.get("ETag");
                    
                    if (values != null && values.length > 0) {
                        // The ETag is only logged, not kept.
                        String etag = values[0];
                        
                        if (tracing) { 
                            Log.i("hs/eras/push-token", "ETAG in result:" + etag);
                        }
                    }
                }
                
                if (tracing) { 
                    Log.i("hs/eras/push-token", "Finished");
                }
            }
        } catch (Throwable tx) {
            // Logged whether or not tracing is on; nothing is rethrown.
            Log.e("hs/eras/push-token", "Throwable caught during post ", tx);
        } finally {
            PhoneUtils.closeStream(stream);
        }
    }
}

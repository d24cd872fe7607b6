/*
 * Retrieves one API resource with a conditional GET and passes the response to
 * ErasSyncIntentService for ingestion. scheduleRetrieve and scheduleRetrieveWithEtag build an
 * instance and queue it with NetworkRouter, and alwaysDelayWork and getRunner place it on
 * BackgroundService's work runner. run looks up the cached hash, adds If-None-Match, and sorts the
 * response status into ingest, silent stop, or failure broadcast.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.Context;
import android.text.TextUtils;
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

public final class ApiUpdater extends ErasHttpHelper implements WhenConnected {
    private final static String TAG = "hs/eras/api-updater";
    private final static boolean tracing4 = Constants.TRACING;

    private String resourceBase;
    private String resourceId;
    private String resourceUrl;
    private boolean forceUpdate;

    /**
     * ETag given at scheduling time, forwarded as the last argument of the ingest call.
     */
    private String etag;

    public ApiUpdater(String resourceBase, String resourceId, boolean forceUpdate) {
        this.resourceBase = resourceBase;
        this.resourceId = resourceId;
        this.forceUpdate = forceUpdate;
        // The id is substituted into the UsccModule.apiHref pattern. This href is also the cache
        // key and the identifier in broadcasts and ingestion.
        this.resourceUrl = String.format(UsccModule.apiHref, resourceId);
    }

    /**
     * Same as scheduleRetrieveWithEtag with a null etag, so no ETag is stored.
     */
    public static void scheduleRetrieve(String resourceBase, String resourceId) {
        scheduleRetrieveWithEtag(resourceBase, resourceId, null);
    }

    public static void scheduleRetrieveWithEtag(String resourceBase, String resourceId, String etag) {
        WhenConnected task = new ApiUpdater(resourceBase, resourceId, false);
        // TextUtils.isEmpty treats null and "" alike, so neither is stored and the field stays
        // null.
        if ( !TextUtils.isEmpty(etag) ) {
    		((ApiUpdater)task).setEtag(etag);
        }
        NetworkRouter.getRouter().runWhenConnected(ShellApplication.getGlobalAppContext(), 1, task);
    }

    @Override
    public boolean alwaysDelayWork() {
        return true;
    }

    @Override
    public DelayedWorkRunner getRunner() {
        return BackgroundService.mWorkRunner;
    }

    public void setEtag(String etag) {
		this.etag = etag;
	}

	@Override
    public void run(Context context) {
		if (tracing4) Log.i(TAG, "ErasApiUpdater, entering run()");
        InputStream input[] = new InputStream[1];
        try {
            String finalRequestURL = AuthUtils.concat(resourceBase, resourceUrl);
            if (tracing4) Log.i(TAG, "Retrieving API resource " + finalRequestURL);
            if (finalRequestURL != null) {
                // The raw href is the cache key here. A missing hash sends the GET
                // unconditionally.
                String hash = UsccCache.getInstance().getCacheItemHash(resourceUrl);
                FetchUtils.ExtendedHeader headers = null;
                headers = UsccHeaders.addUsccHeaders(context, headers);

                // Always accept gzip. If the server doesn't like it, it won't
                // compress
                headers = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip", headers);

                if (hash != null) {
                    headers = new FetchUtils.ExtendedHeader("If-None-Match", hash, headers);
                } else {
                	if (tracing4) Log.i(TAG, "Not setting etag in request, no etag in datastore.");
                }

                // Both the ETag and the Authentication-Info response headers are captured.
                FetchUtils.Results results = getRequest( finalRequestURL,
                                                                        PhoneUtils.getUsername(context),
                                                                        PhoneUtils.getPassword(context),
                                                                        false,
                                                                        headers,
                                                                        new String[] {"ETag", "Authentication-Info"});

                if (results == null) {
                    if (tracing4) Log.i(TAG, "No result from Fetch Utils. Ignore.");

                    // A null result has no HTTP status, so the failure is broadcast with status 0.
                    sendErasFailureBroadcast(resourceUrl, "GET", 0);

                    return;
                } else if ( results.mStatus == 500) {
                    // A 500 is broadcast as a failure and its content is not ingested.
                    // 304 falls through to ingest.
                    sendErasFailureBroadcast(resourceUrl, "GET", results.mStatus);
                    return;
                } else if ( results.mStatus == 304) {
                    if (tracing4) Log.i(TAG, "304 Not Modified.");
                } else if ( results.mStatus == 307) {
                    // A 307 ends the run silently, with no broadcast and no ingestion.
                    if (tracing4) Log.i(TAG, "client is being redirected...");
                    return;
                } else if ( results.mStatus != 200) {
					// Any other non-200 status, such as 404, is logged when tracing, broadcast
					// with that status, and ends the run.
					if (tracing4) {
						Log.i(TAG, "Status " + results.mStatus + ". Ignore.");
						Log.i(TAG, "  Content type: " + results.mContentType);
						Log.i(TAG, "  Content: " + results.mContent);
					}

                    sendErasFailureBroadcast(resourceUrl, "GET", results.mStatus);

                    return;
                }

                // 200 and 304 responses reach the ingest step
                if (tracing4) Log.i(TAG, "Content Type = " + results.mContentType);

                // Reads the first captured ETag value, if any, and traces it.
                String eTag = null;
                if (results.mCapturedHeaders  != null) {
                    Object obj = results.mCapturedHeaders.get("ETag");
                    if (obj != null) {
                        String[] etags = (String[]) obj;
                        if (etags.length > 0) {
                            eTag = etags[0];
                            if (tracing4) Log.i(TAG, "ETAG in result:" + eTag);
                        }
                    }
                }
                // The ingest call receives null in the server-ETag position, so eTag above only
                // reaches the trace log. A 304 reaches this call as well, with whatever content
                // its result carries.
                ErasSyncIntentService.startActionIngestResource(context, resourceUrl, results.mContent, null, this.etag);
                if (tracing4) Log.i(TAG, "Finished");
            } else {
                if (tracing4) Log.w(TAG, "Resource URL for API was incorrect: " + resourceUrl);
            }

        } catch (Throwable ex) {
            // Any Throwable is caught and logged, so run never throws to the runner.
            Log.e(TAG, "caught during update ", ex);
        } finally {
            PhoneUtils.closeStream(input[0]);
        }
    }
}

/*
 * Fetches or uploads one account resource on the server and hands the response to
 * ErasSyncIntentService for ingestion. Callers go through scheduleRetrieve or scheduleUpdate. Each
 * builds an instance and queues it with NetworkRouter to run once a connection is available, and
 * alwaysDelayWork and getRunner send that work to BackgroundService's work runner. run picks the
 * direction from the body field: an instance without a body issues a conditional GET, and one with
 * a body issues a conditional PUT. Both paths report failing statuses through
 * sendErasFailureBroadcast and pass along the server's ETag together with the ETag given when the
 * task was scheduled.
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

public final class AccountUpdater extends ErasHttpHelper implements WhenConnected {
    private final static String TAG = "hs/eras/account-updater";
    private final static boolean tracing3 = Constants.TRACING;


    /**
     * Server base that AuthUtils.concat joins with resourceUrl to form the full request URL; a
     * null result from concat skips the request and only logs a warning.
     */
    private String resourceBase;
    private String resourceId;
    private String resourceUrl;
    private boolean forceUpdate;
    /**
     * JSON payload for a PUT; it stays null for retrieve instances, and that null is what makes
     * run choose the GET path.
     */
    private String body;
    /**
     * ETag supplied at scheduling time, forwarded unchanged as the last argument of the ingest
     * call on both paths.
     */
    private String etag;

    public AccountUpdater(String resourceBase, String resourceId, boolean forceUpdate) {
        this.resourceBase = resourceBase;
        this.resourceId = resourceId;
        this.forceUpdate = forceUpdate;
        // The id is substituted into the UsccModule.accountsHref pattern, and the resulting
        // relative href identifies the resource in cache lookups, failure broadcasts and
        // ingestion.
        this.resourceUrl = String.format(UsccModule.accountsHref, resourceId);
    }

    /**
     * Update constructor: storing a body here is what later makes run send a PUT instead of a GET.
     */
    public AccountUpdater(String resourceBase, String resourceId, String body) {
        this.resourceBase = resourceBase;
        this.resourceId = resourceId;
        this.body = body;
        this.forceUpdate = false;
        this.resourceUrl = String.format(UsccModule.accountsHref, resourceId);
    }

    /**
     * Queues a GET of the account with the global application context. A null or empty etag is not
     * stored, so the field keeps its default null.
     */
    public static void scheduleRetrieve(String resourceBase, String resourceId, String etag) {
        WhenConnected task = new AccountUpdater(resourceBase, resourceId, false);
        if(!TextUtils.isEmpty(etag)) {
            ((AccountUpdater)task).setEtag(etag);
        }
        NetworkRouter.getRouter().runWhenConnected(ShellApplication.getGlobalAppContext(), 1, task);
    }

    /**
     * Queues a PUT of body, with the same etag handling as scheduleRetrieve.
     */
    public static void scheduleUpdate(String resourceBase, String resourceId, String body, String etag) {
        WhenConnected task = new AccountUpdater(resourceBase, resourceId, body);
        if(!TextUtils.isEmpty(etag)) {
            ((AccountUpdater)task).setEtag(etag);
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

    /**
     * PUT path. Every Throwable raised while building or sending the request is caught and logged,
     * so nothing escapes to the runner.
     */
    protected void sendUpdate(Context context) {
        try {
            String finalRequestURL = AuthUtils.concat(resourceBase, resourceUrl);
            if (tracing3) Log.i(TAG, "Sending ACCOUNT resource " + finalRequestURL);
            if (finalRequestURL != null) {
                // The cached hash for this href, looked up by the raw href, becomes the If-Match
                // value when present.
                String hash = UsccCache.getInstance().getCacheItemHash(resourceUrl);
                FetchUtils.ExtendedHeader headers = null;

                // Each ExtendedHeader is built with the previous one as its last argument, forming
                // a chain that starts from the USCC headers. The order of these statements
                // therefore sets the chain order.
                headers = UsccHeaders.addUsccHeaders(context, headers);

                // Always accept gzip. If the server doesn't like it, it won't
                // compress
                headers = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip",
                        headers);

                // If-Match is added only when the cache holds a hash. Without it the request
                // is unconditional.
                if (hash != null) {
                    // With If-Match the server can answer 412 if its copy no longer matches the
                    // cached hash.
                    headers = new FetchUtils.ExtendedHeader("If-Match",
                            hash, headers);
                }

                // getBytes() encodes the body with the platform default charset. Only the ETag
                // response header is requested for capture.
                FetchUtils.Results results = putRequest(
                        finalRequestURL,
                        PhoneUtils.getUsername(context),
                        PhoneUtils.getPassword(context),
                        body.getBytes(), "application/json", headers,
                        new String[] {"ETag"});

                // A null result has no HTTP status, so the failure is broadcast with status 0.
                if (results == null) {
                    if (tracing3) Log.i(TAG, "No result from Fetch Utils. Ignore.");
                    sendErasFailureBroadcast(resourceUrl, "PUT", 0);
                    return;
                } else if (results.mStatus == 412) {
                    if (tracing3) Log.i(TAG, "412 Precondition failed, the resource has changed since the last sync.");
                    sendErasFailureBroadcast(resourceUrl, "PUT", results.mStatus);
                } else if (results.mStatus == 307) {
                    if (tracing3) Log.i(TAG, "client is being redirected...");
                    return;
                } else if (results.mStatus != 200) {
                    if (tracing3) {
                        Log.i(TAG, "Status " + results.mStatus + ". Ignored");
                        Log.i(TAG, "  Content type: " + results.mContentType);
                        Log.i(TAG, "  Content: " + results.mContent);
                    }
                    sendErasFailureBroadcast(resourceUrl, "PUT", results.mStatus);
                    return;
                }

                // Both 200 and 412 responses are ingested
                if (tracing3) Log.i(TAG, "Content Type = " + results.mContentType);

                // Captured header values are String arrays, and only the first ETag is kept. eTag
                // stays null when the header is absent or has no values.
                String eTag = null;
                if (results.mCapturedHeaders != null) {
                    Object obj = results.mCapturedHeaders.get("ETag");
                    if (obj != null) {
                        String[] etags = (String[]) obj;
                        if (etags.length > 0) {
                            eTag = etags[0];
                            if (tracing3) Log.i(TAG, "ETAG in result:" + eTag);
                        }
                    }
                }

                // Ingestion happens in ErasSyncIntentService, which receives both the server ETag
                // and the ETag from scheduling.
                ErasSyncIntentService.startActionIngestResource(context, resourceUrl, results.mContent, eTag, this.etag);
                if (tracing3) Log.i(TAG, "Finished");
            } else {
                if (tracing3) Log.w(TAG, "Resource URL for ACCOUNT was incorrect: " + resourceUrl);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "Throwable caught during send ", ex);
        }
    }

    /**
     * GET path. It sends If-None-Match from the cache so that the server can answer 304 when
     * nothing changed.
     */
    protected void retrieveUpdate(Context context) {
        InputStream input[] = new InputStream[1];
        try {
            String finalRequestURL = AuthUtils.concat(resourceBase, resourceUrl);
            if (tracing3) Log.i(TAG, "Retrieving ACCOUNT resource " + finalRequestURL);
            if (finalRequestURL != null) {
                // On this path the cache key comes from UsccModule.hrefToKey rather than from the
                // raw href.
                String hash = UsccCache.getInstance().getCacheItemHash(UsccModule.hrefToKey(resourceUrl));
                FetchUtils.ExtendedHeader headers = null;

                headers = UsccHeaders.addUsccHeaders(context, headers);

                // Always accept gzip. If the server doesn't like it, it won't
                // compress
                headers = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip", headers);

                if (hash != null) {
                    headers = new FetchUtils.ExtendedHeader("If-None-Match", hash, headers);
                }

                FetchUtils.Results results = getRequest(
                        finalRequestURL,
                        PhoneUtils.getUsername(context),
                        PhoneUtils.getPassword(context),
                        false,
                        headers,
                        new String[] {"ETag"});

                if (results == null) {
                    if (tracing3) Log.i(TAG, "No result from Fetch Utils. Ignore.");
                    // A null result is broadcast with status 500 on this path.
                    sendErasFailureBroadcast(resourceUrl, "GET", 500);
                    return;
                } else if (results.mStatus == 304) {
                    if (tracing3) Log.i(TAG, "304 Not Modified.");
                } else if (results.mStatus == 200) {
                    if (tracing3) {
                        Log.i(TAG, "Content Type = " + results.mContentType);
                    }

                    String eTag = null;
                    if (results.mCapturedHeaders != null) {
                        Object obj = results.mCapturedHeaders.get("ETag");
                        if (obj != null) {
                            String[] etags = (String[]) obj;
                            if (etags.length > 0) {
                                eTag = etags[0];
                                if (tracing3) Log.i(TAG, "ETAG in result:" + eTag);
                            }
                        }
                    }

                    // AuthUtils is notified before ingestion starts, and only after a 200.
                    AuthUtils.onResourceRetrieved(context);
                    ErasSyncIntentService.startActionIngestResource(context, resourceUrl, results.mContent, eTag, this.etag);
                    if (tracing3) Log.i(TAG, "Finished");
                } else {
                    if (tracing3) {
                        Log.i(TAG, "Status " + results.mStatus + ". Ignore.");
                        Log.i(TAG, "  Content type: " + results.mContentType);
                        Log.i(TAG, "  Content: " + results.mContent);
                    }
                    sendErasFailureBroadcast(resourceUrl, "GET", results.mStatus);
                }
            } else {
                if (tracing3) Log.w(TAG, "Resource URL for ACCOUNT was incorrect: " + resourceUrl);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "Throwable caught during update ", ex);
        } finally {
            PhoneUtils.closeStream(input[0]);
        }
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    @Override
    public void run(Context context) {
        // body decides the direction, and only the second constructor sets it.
        if (body != null) {
            if (tracing3) Log.i(TAG, "Sending update for ACCOUNT resource");
            sendUpdate(context);
        } else {
            if (tracing3) Log.i(TAG, "Retrieving updated ACCOUNT resource");
            retrieveUpdate(context);
        }
    }
}

/*
 * Asks the server whether an API resource still accepts this client, treating HTTP 406 Not
 * Acceptable as a critical update. The URL is baseUrl followed by UsccModule.apiHref formatted
 * with the resource id. scheduleCheck hands an instance to the NetworkRouter, which later calls
 * run with a context; run sends the USCC headers and phone credentials, then either broadcasts a
 * failure for 406 or tells the foreground API the resource is ready. needUpdate2 makes the same
 * request synchronously and returns the answer, sending credentials only when a verified MDN is
 * stored.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.Context;
import android.content.SharedPreferences;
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
import java.net.HttpURLConnection;

public class ErasUpdateCheck extends ErasHttpHelper implements WhenConnected {
	private static final boolean tracing = Constants.TRACING;
	private static final String TAG = "hs/eras/api-update-check";

	private boolean forceUpdate;
	private String baseUrl;
	private String resourceId;
	private String resourceUrl;

	/**
	 * resourceUrl is formatted once here so run and both of its notifications use the same path.
	 */
	public ErasUpdateCheck(String baseUrl, String resourceId, boolean forceUpdate) {
	    this.baseUrl = baseUrl;
	    this.resourceId = resourceId;
	    this.forceUpdate = forceUpdate;
	    this.resourceUrl = String.format(UsccModule.apiHref, resourceId);
	}

    /**
     * Always builds a non-forced check and queues it with the application context rather than a
     * caller's.
     */
    public static void scheduleCheck(String baseUrl, String resourceId) {
        ErasUpdateCheck runner = new ErasUpdateCheck(baseUrl, resourceId, false);
        NetworkRouter router = NetworkRouter.getRouter();
        router.runWhenConnected(ShellApplication.getGlobalAppContext(), 1, runner);
    }

    /**
	 * Checks the resource and returns whether or not the resource needs to be updated.
	 */
	public static boolean needUpdate2(Context context, String baseUrl, String resourceId) {
		if (tracing) Log.i(TAG, "needUpdate()");
		InputStream is = null;
        try {
			String requestString = String.format(UsccModule.apiHref, resourceId);
			String url = AuthUtils.concat(baseUrl, requestString);
			if (tracing) Log.i(TAG, "Retrieving API resource " + url);
			if (url == null) {
				return false;
			}
			String[] headersToRetrieve = new String[] { "ETag", "Authentication-Info" };
			FetchUtils.Results results;
			String verifiedMdn =AuthUtils. getVerifiedMdn(context);
			/**
			 * When the user cannot be identified, don't send the username and password
			 */
			if (!verifiedMdn.isEmpty()) {
				// This branch adds the USCC headers, the item id and gzip, each ExtendedHeader
				// taking the chain built so far as its last argument; the other branch sends "na"
				// credentials and only the item id header.
				FetchUtils.ExtendedHeader headers = UsccHeaders.addUsccHeaders(context, null);
				headers = new FetchUtils.ExtendedHeader("x-ceq-itemid", resourceId, headers);
				headers = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip", headers);
				results = getRequest(url, PhoneUtils.getUsername(context), PhoneUtils.getPassword(context),
						false, headers, headersToRetrieve);
			} else {
				results = getRequest(url, "na", "na", false, new FetchUtils.ExtendedHeader("x-ceq-itemid", resourceId, null), headersToRetrieve);
			} 
			
			if (results == null) {
				if (tracing) Log.i(TAG, "No result from Fetch Utils. Ignore.");
				return false;
			}
			
			// critical update needed
			if (results.mStatus == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
				if (tracing) Log.i(TAG, "Status="+results.mStatus+"  critical update required.");
				return true;
			}
            // 303 See Other removes the verified MDN (the same "verified-mdn" key AuthUtils uses),
            // so the next check takes the "na" branch until onResourceRetrieved stores one again;
            // the method still returns false.
            if (results.mStatus == HttpURLConnection.HTTP_SEE_OTHER) {
                // Drop the verified MDN
                SharedPreferences sp = ShellApplication.getGlobalAppContext().getSharedPreferences("pp.prefs", Context.MODE_PRIVATE);
                sp.edit().remove("verified-mdn").commit();
            }
			return false;
		} catch (Throwable t) {
			Log.e(TAG, "caught during update ", t);
			return false;
		} finally
		{
			PhoneUtils.closeStream(is);
		}
	}

    @Override
    public void run(Context context) {
		if (tracing) Log.i(TAG, "ErasUpdateCheck, entering run()");
		InputStream is = null; 
		try {
			String url = AuthUtils.concat(baseUrl, resourceUrl);
			if (tracing) Log.i(TAG, "Retrieving API resource " + url);
			if (url == null) {
				if (tracing) Log.w(TAG, "Resource URL for API was incorrect: " + resourceUrl);
				return;
			}

			// Unlike needUpdate2, run always sends credentials and the USCC headers whether or not
			// a verified MDN is stored, and adds no item id header.
			FetchUtils.ExtendedHeader headers = UsccHeaders.addUsccHeaders(context, null);
			headers = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip", headers);

			String[] headerMembers = new String[] { "ETag", "Authentication-Info" };
			FetchUtils.Results results = getRequest(url, PhoneUtils.getUsername(context), PhoneUtils.getPassword(context),
					false, headers, headerMembers);
			
			// A missing result still notifies the UI, so every outcome except 406 and a caught
			// exception tells the foreground API about resourceUrl.
			if (results == null) {
				if (tracing) Log.i(TAG, "No result from Fetch Utils. Ignore.");
				((UsccModule.Api) UsccModule.instance.mForegroundAPI).notifyUiOfResource(resourceUrl);
				return;
			}
			
			if (results.mStatus == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
				if (tracing) Log.i(TAG, "Status="+results.mStatus+"  critical update required.");
				// Only 406 sends the failure broadcast, with method "GET" and the status, and it
				// takes the place of the UI notification.
				sendErasFailureBroadcast(resourceUrl, "GET", results.mStatus);
			} else {
                ((UsccModule.Api) UsccModule.instance.mForegroundAPI).notifyUiOfResource(resourceUrl);
            }
			if (tracing) Log.i(TAG, "Finished");

		} catch (Throwable t) {
			Log.e(TAG, "caught during update ", t);
		} finally
		{	
			PhoneUtils.closeStream(is);
		}
    }


    /**
     * The router gets the background service's shared work runner for this task.
     */
    @Override
    public DelayedWorkRunner getRunner() {
        return BackgroundService.mWorkRunner;
    }

    @Override
    public boolean alwaysDelayWork() {
        return true;
    }


}

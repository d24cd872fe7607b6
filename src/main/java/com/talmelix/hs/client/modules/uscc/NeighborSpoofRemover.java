/*
 * Sends an authenticated DELETE for the neighborhood spoofing resource. scheduleRemoval builds a
 * remover whose resource name is read from UsccModule.neighborhoodBlockHref at construction. It
 * then hands the remover to NetworkRouter.runWhenConnected with the application context, to run on
 * the runner that getRunner supplies. run joins the sub path and resource name and sends the
 * request with the phone's username and password. It broadcasts a failure for any status other
 * than 200 or 307, and for any thrown error.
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
import java.util.HashMap;

/**
 * Requests removal of the Neighborhood spoofing feature resource from the server.
 */
public final class NeighborSpoofRemover extends ErasHttpHelper implements WhenConnected
{

	/* Tracing is typically set to the value of Constants.TRACING. */
	private static final boolean tracing = Constants.TRACING;
	private String subPath;
	private String resourceName;
	private String extra;
 
	public NeighborSpoofRemover(String subPath) 
	{
		this.subPath = subPath;
		this.resourceName = UsccModule.neighborhoodBlockHref;
	}

	public static void scheduleRemoval(String subPath) 
	{
	    NeighborSpoofRemover.scheduleRemovalWithExtra(subPath, null);
	}
	public static void scheduleRemovalWithExtra(String subPath, String extra) 
	{
	    NeighborSpoofRemover remover = new NeighborSpoofRemover(subPath);
	    // Null or empty extra leaves the field null.
	    if (!TextUtils.isEmpty(extra))
	    {
	        remover.setExtra(extra);
	    }
        NetworkRouter.getRouter().runWhenConnected(
                ShellApplication.getGlobalAppContext(), 1, remover);
	}
	
	public boolean alwaysDelayWork() {
		return true;
	}
	
	public DelayedWorkRunner getRunner() {
		return BackgroundService.mWorkRunner;
	}
	
	public void setExtra(String extra)
	{
	    this.extra = extra;
	}
	
	public void run(Context context) 
	{
		FetchUtils.Results results = null;
		InputStream stream = null;
		try 		
		{
			String r = AuthUtils.concat(subPath, resourceName);
			
			if (tracing) Log.i("hs/eras/neighborspoof-remover", "Removing Neighborhood spoofing feature " + r);
	
			// A null joined path is only logged; nothing is sent and no failure is broadcast.
			if (r == null) 
			{
				if (tracing) Log.w("hs/eras/neighborspoof-remover", 
				        "Resource URL for Neighborhood spoofing feature was incorrect: " 
				        + resourceName);
			}
			else
			{
				FetchUtils.ExtendedHeader headers = UsccHeaders.addUsccHeaders(context, null);
				// The gzip Accept-Encoding header is chained on top of the USCC headers passed as
				// its last argument.
				headers = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip", headers);
				
				// Only the ETag response header is captured.
				String[] captureHeaders = new String[1];
				captureHeaders[0] = "ETag";
								
				results = deleteRequest(
				        r,
						PhoneUtils.getUsername(context), 
						PhoneUtils.getPassword(context), 
						headers, captureHeaders);
				
				if (tracing && results != null) Log.i("hs/eras/neighborspoof-remover", "Status code: " + results.mStatus);
	
				// No response means a silent return with no broadcast; the finally block still
				// runs.
				if (results == null) 
				{
					if (tracing) Log.i("hs/eras/neighborspoof-remover", "No result from Fetch Utils. Ignore.");
					return;
				}
		
				// 412 broadcasts a failure and then still enters the shared block for 412 and 200
				// below.
				if (results.mStatus == 412) 
				{
					// Precondition failed. The resource has changed since the last sync.
					if (tracing) Log.i("hs/eras/neighborspoof-remover", 
					            "412 Precondition failed, the resource has changed since the last sync.");
					sendErasFailureBroadcast(resourceName, "PUT", results.mStatus);
				} 
				else if (results.mStatus == 307)
				{
					if (tracing) Log.i("hs/eras/neighborspoof-remover", "client is being redirected...");
				}
				else if (results.mStatus != 200)
				{
					if (tracing) 
					{
						Log.i("hs/eras/neighborspoof-remover", "Status " + results.mStatus + ". Ignored");
						Log.i("hs/eras/neighborspoof-remover", "  Content type: " + results.mContentType);
						Log.i("hs/eras/neighborspoof-remover", "  Content: " + results.mContent);
					}
					// Every remaining status, for example 404, broadcasts a failure carrying that
					// status code.
					sendErasFailureBroadcast(resourceName, "PUT", results.mStatus);
				} 

				// both 412 and 200 continue here
				if (results.mStatus == 412 || results.mStatus == 200)
				{
					if (tracing) Log.i("hs/eras/neighborspoof-remover", "Content Type = " + results.mContentType);

					HashMap<String, String[]> capturedHeaders = results.mCapturedHeaders;
					if (capturedHeaders != null)
					{
						String[] values = capturedHeaders.get("ETag");
						
						if (values != null && values.length > 0)
						{
							// The ETag is only logged, not kept.
							String etag = values[0];
							if (tracing) Log.i("hs/eras/neighborspoof-remover", "ETAG in result:" + etag);
						}
					}

					if (tracing) {	
					    Log.i("hs/eras/neighborspoof-remover", "Finished");
					}
				}
			}
		} 
		catch (Throwable tx) 
		{
			Log.e("hs/eras/neighborspoof-remover", "Throwable caught during grant ", tx);
			// Any exception or error is reported as status 400.
			sendErasFailureBroadcast(resourceName, "PUT", 400);
		}
		finally 
		{
			PhoneUtils.closeStream(stream);
		}
	}
	
}

/*
 * Asks the account server to grant the neighborhood spoofing resource with an authenticated PUT of
 * an empty JSON object. The request is queued through NetworkRouter.runWhenConnected. Statuses
 * other than 200, 307 or 412 report a custom event. For up to three such failures in a row, run
 * also sets an alarm two minutes ahead that sends an NS_REQUEST broadcast to
 * ErasResourceBroadcastReceiver; the count is kept in "pp.prefs" under "retry_ns_count". A 200
 * cancels any pending alarm and clears the count. A 412 or a thrown error broadcasts a failure
 * without scheduling a retry.
 */
package com.talmelix.hs.client.modules.uscc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * Requests the Neighborhood spoofing feature from the server, retrying
 * through an alarm when the request fails.
 */
public final class NeighborSpoofRequestor extends ErasHttpHelper implements WhenConnected
{

	/* Tracing is typically set to the value of Constants.TRACING. */
	private static final boolean tracing = Constants.TRACING;
	private String subPath;
	private String resourceName;
	private String extra;
 
	public NeighborSpoofRequestor(String subPath) 
	{
		this.subPath = subPath;
		this.resourceName = UsccModule.neighborhoodBlockHref;
	}

	public static void scheduleRequest(String subPath) 
	{
	    NeighborSpoofRequestor.scheduleRequestWithExtra(subPath, null);
	}
	public static void scheduleRequestWithExtra(String subPath, String extra) 
	{
	    NeighborSpoofRequestor requestor = new NeighborSpoofRequestor(subPath);
	    if (!TextUtils.isEmpty(extra))
	    {
	        requestor.setExtra(extra);
	    }
        NetworkRouter.getRouter().runWhenConnected(
                ShellApplication.getGlobalAppContext(), 1, requestor);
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
			
			if (tracing) Log.i("hs/eras/neighborspoof-requestor", "Requesting Neighborhood spoofing feature " + r);
	
			// A null joined path is only logged; nothing is sent and no retry is scheduled.
			if (r == null) 
			{
				if (tracing) Log.w("hs/eras/neighborspoof-requestor", 
				        "Resource URL for Neighborhood spoofing feature was incorrect: " 
				        + resourceName);
			}
			else
			{
				FetchUtils.ExtendedHeader headers = UsccHeaders.addUsccHeaders(context, null);
				headers = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip", headers);
				
				String[] captureHeaders = new String[1];
				captureHeaders[0] = "ETag";
								
				// The body is the two bytes of "{}" in the platform default charset.
				results = putRequest(
				        r,
						PhoneUtils.getUsername(context), 
						PhoneUtils.getPassword(context), 
						"{}".getBytes(), 
						"application/json", 
						headers, captureHeaders);
				
				if (tracing && results != null) Log.i("hs/eras/neighborspoof-requestor", "Status code: " + results.mStatus);
	
				if (results == null) 
				{
					if (tracing) Log.i("hs/eras/neighborspoof-requestor", "No result from Fetch Utils. Ignore.");
					return;
				}
		
				if (results.mStatus == 412) 
				{
					// Precondition failed. The resource has changed since the last sync.
					if (tracing) Log.i("hs/eras/neighborspoof-requestor", 
					            "412 Precondition failed, the resource has changed since the last sync.");
					// 412 broadcasts a failure but neither schedules a retry nor touches the
					// counter.
					sendErasFailureBroadcast(resourceName, "PUT", results.mStatus);
				} 
				else if (results.mStatus == 307)
				{
					// A redirect is only logged, with no retry and no broadcast.
					if (tracing) Log.i("hs/eras/neighborspoof-requestor", "client is being redirected...");
				}
				else if (results.mStatus != 200)
				{
					if (tracing) 
					{
						Log.i("hs/eras/neighborspoof-requestor", "Status " + results.mStatus + ". Ignored");
						Log.i("hs/eras/neighborspoof-requestor", "  Content type: " + results.mContentType);
						Log.i("hs/eras/neighborspoof-requestor", "  Content: " + results.mContent);
					}
					
					// Unlike 412, these statuses send no failure broadcast; they report an event
					// and may retry.
					PhoneUtils.reportCustomEvent(context,
					        "error_blocksettings_neighborspooffetch", "");
					SharedPreferences prefs = ShellApplication.getGlobalAppContext()
			                .getSharedPreferences("pp.prefs", 0);
					
					// The counter defaults to 0 when absent. Below 3 it is counted and another
					// attempt is scheduled, otherwise the counter is removed.
					int retryCount = prefs.getInt("retry_ns_count", 0);
					// Trace: failures seeing 0, 1 and 2 store 1, 2 and 3 and each set an alarm. A
					// fourth failure sees 3, removes the key and sets none, so the next failure
					// starts counting from 0 again.
					if (retryCount < 3) {
						prefs.edit().putInt("retry_ns_count", retryCount + 1).commit();
						// schedule another request in two minutes
						Intent reciever = new Intent(context, ErasResourceBroadcastReceiver.class);
						reciever.setAction("com.talmelix.ecid.NS_REQUEST");
						
						// Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent
						// identity, so setting it again replaces a pending alarm instead of adding
						// one; the cancel after a 200 matches it the same way.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
								1,
								reciever,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						// Wall-clock time plus 120000 ms; RTC_WAKEUP wakes the device, and on
						// newer Android versions set may deliver the alarm late.
						alarmManager.set(AlarmManager.RTC_WAKEUP,
								System.currentTimeMillis() + (1000 * 120),
								pendingIntent);	
					} else {
						prefs.edit().remove("retry_ns_count").commit();
					}
					 
				} 

				// both 412 and 200 continue here
				if (results.mStatus == 412 || results.mStatus == 200)
				{
					if (tracing) Log.i("hs/eras/neighborspoof-requestor", "Content Type = " + results.mContentType);
					
					// Only a 200 cancels the alarm and resets the counter; a 412 leaves both as
					// they are.
					if (results.mStatus == 200) {
						Intent reciever = new Intent(context, ErasResourceBroadcastReceiver.class);
						reciever.setAction("com.talmelix.ecid.NS_REQUEST");
						
						PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
								1,
								reciever,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(pendingIntent);
						
						SharedPreferences prefs = ShellApplication.getGlobalAppContext()
				                .getSharedPreferences("pp.prefs", 0);
						
						// commit writes synchronously, so a retry firing right after sees the
						// count already removed.
						prefs.edit().remove("retry_ns_count").commit();

						HashMap<String, String[]> capturedHeaders = results.mCapturedHeaders;
						if (capturedHeaders != null)
						{
							String[] values = capturedHeaders.get("ETag");
							
							if (values != null && values.length > 0)
							{
								String etag = values[0];
								if (tracing) Log.i("hs/eras/neighborspoof-requestor", "ETAG in result:" + etag);
							}
						}
					}	

					if (tracing) {	
					    Log.i("hs/eras/neighborspoof-requestor", "Finished");
					}
				}
			}
		} 
		catch (Throwable tx) 
		{
			Log.e("hs/eras/neighborspoof-requestor", "Throwable caught during grant ", tx);
			// Any exception or error is reported as status 400, with no retry alarm.
			sendErasFailureBroadcast(resourceName, "PUT", 400);
		}
		finally 
		{
			PhoneUtils.closeStream(stream);
		}
	}
	
}

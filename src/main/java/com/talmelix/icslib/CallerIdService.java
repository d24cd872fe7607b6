/*
 * Looks up caller names and details for phone numbers over HTTP, using a service URL, header
 * string and API paths read from IcsConfig. A queued background job reaches onHandleWork, which
 * for the update-recents action takes the recent non-business numbers from RecentsManager, POSTs
 * them as a JSON list, writes each returned unbranded entry back through
 * RecentsManager.updateRecents2 and can broadcast a webview refresh. getCallerId2 does a
 * single-number GET and lookupMdnList2 a multi-number POST with result limits; both hand their
 * result to the caller. If any config value is empty no request is made; 303 and 406 responses
 * call ICS.authorizationRequired2 or ICS.updateRequired2.
 */
package com.talmelix.icslib;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallerIdService extends JobIntentService {
	
	/**
	 * Builds the batch request body by hand, e.g. a list of "111" and "222" gives
	 * {"lookupList":["111","222"]}, and an empty list gives {"lookupList":[]}.
	 */
	private static String buildLookupListJson(ArrayList<String> mdnList) {
		StringBuilder buffer = new StringBuilder();
		
		final String LOOKUP_LIST_KEY = "lookupList";
	
		buffer.append("{");
		buffer.append("\"" + LOOKUP_LIST_KEY  + "\"").append(":");
		buffer.append("[");
		// A comma is written before every element except the first, so the array has no trailing
		// comma.
		for (int i=0; i<mdnList.size(); i++) {
			if (i > 0) {
				buffer.append(",");
			}
			String mdn = mdnList.get(i);
			buffer.append("\"" + mdn + "\"");
		}
		buffer.append("]");
		buffer.append("}");
		
		return buffer.toString();
	}
	
	/**
	 * Builds the combined batch body: limits first, then each log's "number" value trimmed, e.g.
	 * limits 3 and 5 with one number " 111 " give
	 * {"maxNegativeResponses":3,"maxPositiveResponses":5,"lookupList":["111"]}.
	 */
	private static String buildCombinedBatchRequestBody2(Context context, ArrayList<JSONObject> calllogs) {
		StringBuilder buffer = new StringBuilder();
		
		IcsConfig prefsStore;
		int max_negative_responses=0;
		int max_positive_responses=0;
	
		try {
			prefsStore = IcsConfig.getInstance(context);
			
			// PARTIAL_FEATURE mode reads the freemium limit keys; every other mode reads the
			// premium ones.
			if (ICS.currentMode == ICS.OperatingMode.PARTIAL_FEATURE) {
				max_negative_responses = prefsStore.getInt("ics_init_freemium_spam_count");
				max_positive_responses = prefsStore.getInt("ics_init_freemium_identified_count");
			}
			else {
				max_negative_responses = prefsStore.getInt("ics_init_premium_spam_count");
				max_positive_responses = prefsStore.getInt("ics_init_premium_identified_count");
			}
		
			final String MAX_NEGATIVE_RESPONSES_KEY = "maxNegativeResponses";
			final String MAX_POSITIVE_RESPONSES_KEY = "maxPositiveResponses";
			final String LOOKUP_LIST_KEY = "lookupList";
		
			buffer.append("{");
			buffer.append("\"" + MAX_NEGATIVE_RESPONSES_KEY  + "\"").append(":").append(max_negative_responses).append(",");
			buffer.append("\"" + MAX_POSITIVE_RESPONSES_KEY  + "\"").append(":").append(max_positive_responses).append(",");
			buffer.append("\"" + LOOKUP_LIST_KEY  + "\"").append(":");
			buffer.append("[");
			for (int i=0; i<calllogs.size(); i++) {
				if (i > 0) {
					buffer.append(",");
				}
				JSONObject calllog = calllogs.get(i);
				// getString throws JSONException if an element has no "number" key, which sends
				// control to the catch below.
				String mdn = calllog.getString("number").trim();
				buffer.append("\"" + mdn + "\"");
			}
			buffer.append("]");
			buffer.append("}");
		}
	
		catch(JSONException e){
			if (ICS.debugLogging){
				Log.e(CallerIdService.class.getName(), "exception in buildCombinedBatchRequestBody()::: " + e.toString());
			}
		}
	
	
		return buffer.toString();
	}
	
	/**
	 * Returns a display name only when "status" or "cnamStatus" equals "success" in any letter
	 * case; otherwise, or when none of cnam15, givenName and surName is present, it returns "".
	 */
	public static String extractName(JSONObject sdkResponseJson) throws JSONException{
		String name = "";
		
		// Since && binds tighter than ||, this reads as (status present and success) or
		// (cnamStatus present and success).
		if (!sdkResponseJson.isNull("status") && sdkResponseJson.getString("status").equalsIgnoreCase("success") || (!sdkResponseJson.isNull("cnamStatus") && sdkResponseJson.getString("cnamStatus").equalsIgnoreCase("success"))) {
			
			if (!sdkResponseJson.isNull("cnam15") || !sdkResponseJson.isNull("givenName") || !sdkResponseJson.isNull("surName")){
				// cnam15 is used only when both name parts are null; if either part exists, cnam15
				// is ignored.
				if (sdkResponseJson.isNull("givenName") && sdkResponseJson.isNull("surName")) {
					name = sdkResponseJson.getString("cnam15");								
					
					// The match is case-sensitive, so "UNKNOWN" and "unknown" become "Unlisted"
					// but a value such as "Unknown" is kept as is.
					if (name.contains("UNKNOWN") || name.contains("unknown")){
						name = "Unlisted";
					}
				}
				
				else {
					if (sdkResponseJson.isNull("givenName")){
						name = "";								
					}
					else {
						name = sdkResponseJson.getString("givenName");
					}
					
					// The surname is always joined with a leading space, e.g. givenName "Ann" and
					// surName "Lee" give "Ann Lee", while a missing givenName gives " Lee".
					if (!sdkResponseJson.isNull("surName")) {
						name += " " + sdkResponseJson.getString("surName");								
					}
				}
			}
		}	
		
		return name;
	}
	
	/**
	 * JobIntentService requires the same job ID for every enqueue of the same service class, so
	 * this fixed ID must not change between calls.
	 */
	public static void enqueueLookup(Context context, Intent work) {
	    enqueueWork(context, CallerIdService.class, 2994, work);
	}
	
	/**
	 * Looks up one number with a GET request and always returns a non-null entry; every failure
	 * path leaves it with STATUS_NO_RESULT.
	 */
	public static CallerLookupEntry getCallerId2(Context context, String phoneNumber) {
		CallerLookupEntry callerLookupEntry = new CallerLookupEntry();
		HttpURLConnection connection = null;
	
		try{
			String server_url = IcsConfig.getInstance(context).getString("ics_name_service_url");			
			String headers = IcsConfig.getInstance(context).getString("ics_name_service_headers");
			String api_path = IcsConfig.getInstance(context).getString("ics_name_service_combined_api");
	
			// Validate the API URL, headers and API path
			if (TextUtils.isEmpty(server_url) || TextUtils.isEmpty(headers) || TextUtils.isEmpty(api_path)) {
				callerLookupEntry.setStatus(LookupEntry.STATUS_NO_RESULT);
				return callerLookupEntry;
			}
	
			// The API path is a format template that receives the phone number, e.g. a path
			// holding "%s" has the number substituted there before being appended to the server
			// URL.
			String url = server_url + String.format(api_path, phoneNumber);
			if (ICS.debugLogging){
				Log.d(CallerIdService.class.getName(), "getCallerId()::: server url=" + url);
			}
			
			connection = (HttpURLConnection) new URL(url).openConnection();			
			connection.setRequestMethod("GET");			
			// Redirects are not followed; 303 is handled below
			connection.setInstanceFollowRedirects(false);
			
			ICSUtils.setRequestHeaders(connection, headers);
	
			// getResponseCode sends the request and blocks until the status line arrives, so all
			// headers must be set before this call.
			int responseCode = connection.getResponseCode();
	
			if (ICS.debugLogging){
	            Log.d(CallerIdService.class.getName(), "getCallerId()::: returned responseCode=" + responseCode);
	        }
	
			if (responseCode == HttpURLConnection.HTTP_OK) {
	            // read the result from the server
	            String responseBody = ICSUtils.readResponseAsString(connection);
				JSONObject result = new JSONObject(responseBody);
	
				if (ICS.debugLogging){
	                Log.d(CallerIdService.class.getName(), "getCallerId()::: result=" + result.toString());
	            }
	
				// Replaces the empty default entry with one built from the JSON response.
				callerLookupEntry = new CallerLookupEntry(context, "caller", phoneNumber, result);
	
	        }
			else if (responseCode == 303 || responseCode == 421) {
				// Both 303 and 421 are treated as needing authorization here.
				callerLookupEntry.setStatus(LookupEntry.STATUS_NO_RESULT);
				ICS.authorizationRequired2(context);
			}
			else if (responseCode == 406) {
				// 406 signals that an update is required.
				callerLookupEntry.setStatus(LookupEntry.STATUS_NO_RESULT);
				ICS.updateRequired2(context);
			}
			else {
				callerLookupEntry.setStatus(LookupEntry.STATUS_NO_RESULT);
			}
		}
	
		catch (Exception e) {
			// Any exception, including a malformed JSON body, yields a no-result entry instead of
			// propagating.
			callerLookupEntry.setStatus(LookupEntry.STATUS_NO_RESULT);
	
			if (ICS.debugLogging){
				Log.e(CallerIdService.class.getName(), "exception in getCallerId()::: " + e.toString());
	        }
	    }
	
		finally {
	        // The connection is released on every path, including the early return above, where it
	        // is still null.
	        if (connection != null) {
	            connection.disconnect();
			}
		}
		
		return callerLookupEntry;
	} 
	
	/**
	 * Turns each unbranded batch response into a call-log JSON object with phone_number and
	 * optional name, city and state keys, and passes it to RecentsManager.
	 */
	private static void processCnamBatchResults2(Context context, JSONObject result, boolean refreshWebview) {
		try{
			if(!result.isNull("responseList")) {
				JSONArray calllogsArray = result.getJSONArray("responseList");

				for ( int i = 0; i < calllogsArray.length(); i++ ) {
					JSONObject lookupResponseObj = calllogsArray.getJSONObject( i );
					
					// Entries with "branded" missing or false are processed; entries with
					// "branded" true are skipped.
					if (lookupResponseObj.isNull("branded") || !lookupResponseObj.getBoolean("branded")){
						
						if (!lookupResponseObj.isNull("refTelNo")){
							String mdn = lookupResponseObj.getString("refTelNo");
							
							JSONObject callLog = new JSONObject();
							
							callLog.put("phone_number", mdn);
	
							String name = "";
							// extractName can throw JSONException, which ends the whole loop
							// through the first catch, so later entries are not processed.
							name = extractName(lookupResponseObj);
							if (!TextUtils.isEmpty(name)) {
								callLog.put("name", name);
							}
	
							// get the location and update the calllog entry
							PhoneNumberKey locationInfo = ICSUtils.getLocation2(context, mdn);
							// Location keys are added only when a location object comes back and
							// the individual value is non-empty.
							if (locationInfo != null) {
								if (!TextUtils.isEmpty(locationInfo.getNormalizedNumber())) {
									callLog.put("city", locationInfo.getNormalizedNumber());
								}
	
								if (!TextUtils.isEmpty(locationInfo.getCountryCode())) {
									callLog.put("state", locationInfo.getCountryCode());
								}
							}
							
							RecentsManager.updateRecents2(context, callLog);
						}
	
					}
				}
			}

			// This is reached only when no exception occurred above, so a failed entry also
			// suppresses the refresh broadcast.
			if (refreshWebview){
				Intent broadcast = new Intent(ICS.refreshWebviewAction);
				
				LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
			}
		}
		catch(JSONException e){
			// Failures are only logged, and only when debug logging is on; the caller gets no
			// signal.
			if (ICS.debugLogging){
				Log.d(CallerIdService.class.getName(), "exception in processCnamBatchResults() getting caller info ::: " + e.toString());
			}
		}
		catch(Exception e){
			if (ICS.debugLogging){
				Log.d(CallerIdService.class.getName(), "exception in processCnamBatchResults() getting city/state ::: " + e.toString());
			}
		}
	}
	
	/**
	 * Refreshes recents with server data; it does nothing when there is no network, no recent
	 * non-business numbers or missing config.
	 */
	private static void updateRecentsWithFullData2(Context context, boolean refreshWebView) {
		if (!ICSUtils.isNetworkConnected(context)){
			return;
		}
		
		ArrayList<String> mdnList = RecentsManager.getAllNonBusinessRecentMdns2(context);
		
		// An empty list sends no request at all.
		if (mdnList.size() > 0) {
			HttpURLConnection connection = null;
	
			try	{
				String server_url = IcsConfig.getInstance(context).getString("ics_name_service_url");
				String headers = IcsConfig.getInstance(context).getString("ics_name_service_headers");
				String api_path = IcsConfig.getInstance(context).getString("ics_name_service_batch_api");
	
				// Validate the API URL, headers and API path
				if (!TextUtils.isEmpty(server_url) && !TextUtils.isEmpty(headers) && !TextUtils.isEmpty(api_path)) {
					// build URL for API call
					String url = server_url + api_path;
	
					if (ICS.debugLogging){
	                    Log.d(CallerIdService.class.getName(), "updateRecentsWithFullData()::: server url=" + url);
	                }
	
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestProperty("Content-type", "application/json; charset=UTF-8");
					connection.setDoOutput(true);
					connection.setDoInput(true);
					// The method and request properties have to be set before getOutputStream
					// connects, since HttpURLConnection rejects them after connecting.
					connection.setRequestMethod("POST");
					// Redirects are not followed; 303 is handled below
					connection.setInstanceFollowRedirects(false);
	
					ICSUtils.setRequestHeaders(connection, headers);
	
					String requestBody = buildLookupListJson(mdnList);
	
					if (ICS.debugLogging){
	                    Log.d(CallerIdService.class.getName(), "updateRecentsWithFullData()::: request body=" + requestBody);
	                }
	
					// The body is written and the stream closed before getResponseCode, which then
					// completes the POST.
					OutputStream outputStream = connection.getOutputStream();
					outputStream.write(requestBody.getBytes(StandardCharsets.UTF_8));
					outputStream.close();
	
					int responseCode = connection.getResponseCode();
	
					if (ICS.debugLogging){
	                    Log.d(CallerIdService.class.getName(), "updateRecentsWithFullData()::: returned response code=" + responseCode);
	                }
	
					// Only a 200 response is parsed; unlike getCallerId2, 421 and other codes are
					// silently ignored here.
					if (responseCode == HttpURLConnection.HTTP_OK) {
	                    // read the result from the server
	                    String responseBody = ICSUtils.readResponseAsString(connection);
	
						JSONObject result = new JSONObject(responseBody);
	
						if (ICS.debugLogging){
							Log.d(CallerIdService.class.getName(), "updateRecentsWithFullData()::: result=" + result.toString());
	                    }
	                    processCnamBatchResults2(context, result, refreshWebView);
					}
					else if (responseCode == 303){
						ICS.authorizationRequired2(context);
					}
					else if (responseCode == 406){
						ICS.updateRequired2(context);
					}
	
				}
			}
	
			catch (Exception e) {
				if (ICS.debugLogging){
					Log.e(CallerIdService.class.getName(), "exception in updateRecentsWithFullData()::: " + e.toString());
	            }
	
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		
	}
	
	/**
	 * Returns the raw JSON response for a list of call-log objects, or null when the list is
	 * empty, config is missing, the status is not 200 or any exception occurs.
	 */
	public static JSONObject lookupMdnList2(Context context, ArrayList<JSONObject> mdnList) {
		JSONObject result = null;
		
		if (mdnList.size() > 0){
			HttpURLConnection connection = null;
	
			try	{
				String server_url = IcsConfig.getInstance(context).getString("ics_name_service_url");
				String headers = IcsConfig.getInstance(context).getString("ics_name_service_headers");			
				String api_path = IcsConfig.getInstance(context).getString("ics_name_service_combined_batch_api");
	
				// Validate the API URL, headers and API path
				if (!TextUtils.isEmpty(server_url) && !TextUtils.isEmpty(headers) && !TextUtils.isEmpty(api_path)) {
					// build URL for API call
					String url = server_url + api_path;
	
					if (ICS.debugLogging){
	                    Log.d(CallerIdService.class.getName(), "lookupMdnList()::: server url=" + url);
	                }
	
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestProperty("Content-type", "application/json; charset=UTF-8");
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setRequestMethod("POST");
					// Redirects are not followed; 303 is handled below
					connection.setInstanceFollowRedirects(false);
	
					ICSUtils.setRequestHeaders(connection, headers);
	
					// Each element must hold a "number" key; the result limits come from
					// IcsConfig based on ICS.currentMode.
					String requestBody = buildCombinedBatchRequestBody2(context, mdnList);
					if (ICS.debugLogging){
	                    Log.d(CallerIdService.class.getName(), "lookupMdnList()::: request body=" + requestBody);
	                }
	
					OutputStream outputStream = connection.getOutputStream();
					outputStream.write(requestBody.getBytes(StandardCharsets.UTF_8));
					outputStream.close();
	
					int responseCode = connection.getResponseCode();
	
					if (ICS.debugLogging){
	                    Log.d(CallerIdService.class.getName(), "lookupMdnList()::: returned response_code=" + responseCode);
	                }
	
					if (responseCode == HttpURLConnection.HTTP_OK) {
	                    // read the result from the server
	                    String responseBody = ICSUtils.readResponseAsString(connection);
	
						// The parsed object is returned without further processing, leaving
						// interpretation to the caller.
						result = new JSONObject(responseBody);
	
						if (ICS.debugLogging){
							Log.d(CallerIdService.class.getName(), "lookupMdnList()::: result=" + result.toString());
	                    }
					}
					else if (responseCode == 303){
						ICS.authorizationRequired2(context);
					}
					else if (responseCode == 406){
						ICS.updateRequired2(context);
					}
				}
			}
	
			catch (Exception e) {
				if (ICS.debugLogging){
					Log.e(CallerIdService.class.getName(), "exception in lookupMdnList()::: " + e.toString());
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		
		return result;
	}

    /**
     * Runs on the JobIntentService background thread, so the blocking network calls below do not
     * stall the main thread.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // A missing intent or action ends the job early, since there is nothing to dispatch
            // on.
            if (intent == null || intent.getAction() == null)
            {
                if (ICS.debugLogging)
                    Log.w(CallerIdService.class.getName(), "onHandleWork()::: Intent is null or intent has no action");
                return;
            }

            String action = intent.getAction();

            if (ICS.debugLogging)
                Log.d(CallerIdService.class.getName(), "onHandleWork(action=" + action + ")");

            // The action is compared case-insensitively, and any action other than the
            // update-recents one is ignored.
            if (action.equalsIgnoreCase(ICS.updateRecentsAction)) {
                // Without the "refresh_webview" extra, the webview refresh broadcast is sent by
                // default.
                boolean need_webview_update = intent.getBooleanExtra("refresh_webview", true);
                updateRecentsWithFullData2(this, need_webview_update);
            }
        }
        catch (Exception e) {
            if (ICS.debugLogging){
                Log.e(CallerIdService.class.getName(), "exception in onHandleWork()::: " + e.toString());
            }
        }
    }
}

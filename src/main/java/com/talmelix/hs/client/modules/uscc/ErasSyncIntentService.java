/*
 * Queues ERAS server requests as Intents on a JobIntentService background thread and hands each
 * one to a helper that contacts the server or processes content locally. The static startAction
 * methods check their arguments, pack them into an Intent under an action string and extra keys,
 * and pass it to enqueueWork with a fixed job id. onHandleWork reads every extra back, checks
 * ErasResourceManager preconditions, dispatches on the action, then sends a completion message to
 * an optional Messenger. Ingesting a resource parses JSON, caches it through UsccModule, runs the
 * ingest script and reports the result with local broadcasts. A composite whose href contains
 * "bootup" is split into one ingest job per member.
 */
package com.talmelix.hs.client.modules.uscc;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.ShellApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link JobIntentService} subclass that handles ERAS server sync requests
 * on a background thread.
 */
public class ErasSyncIntentService extends JobIntentService {
	/**
	 * Copied from Constants.TRACING. When false, the debug and info logs are skipped. The error
	 * logs for failed preconditions, JSON parse failures in onHandleWork and failed job-finish
	 * messages are written either way.
	 */
	private static final boolean tracing = Constants.TRACING;

	/**
	 * Each start method sets one of these action strings, and onHandleWork compares the intent's
	 * action with equals to pick a handler. An action matching none of them does no work but still
	 * reaches sendJobFinished.
	 */
	private static final String ACTION_AUTHENTICATION = "com.talmelix.ecid.action.ERAS_REQUEST_AUTHENTICATION";
	private static final String ACTION_INGEST_RESOURCE = "com.talmelix.ecid.action.ERAS_INGEST_RESOURCE";
	private static final String ACTION_UPDATE_FCM_TOKEN = "com.talmelix.ecid.action.ERAS_UPDATE_FCM_TOKEN";
	private static final String ACTION_UPDATE_SERVER_ACCOUNT = "com.talmelix.ecid.action.ERAS_UPDATE_SERVER_ACCOUNT";
	/**
	 * Package-private rather than private, so other classes in this package can build or read this
	 * intent themselves.
	 */
	static final String ACTION_SYNC_SERVER_RESOURCES = "com.talmelix.ecid.action.ERAS_SYNC_SERVER_RESOURCES";
	private static final String ACTION_SYNC_SERVER_RESOURCE = "com.talmelix.ecid.action.ERAS_SYNC_SERVER_RESOURCE";
	private static final String ACTION_SYNC_SERVER_ACCOUNT_RESOURCE = "com.talmelix.ecid.action.ERAS_SYNC_SERVER_ACCOUNT_RESOURCE";
	private static final String ACTION_REQUEST_UPDATE_CHECK = "com.talmelix.ecid.action.ERAS_REQUEST_UPDATE_CHECK";
	private static final String ACTION_REQUEST_GRANT_LICENSE = "com.talmelix.ecid.action.ERAS_REQUEST_GRANT_LICENSE";
	private static final String ACTION_REQUEST_REMOVE_LICENSE = "com.talmelix.ecid.action.ERAS_REQUEST_REMOVE_LICENSE";
	private static final String ACTION_REQUEST_NEIGHBOR_SPOOF = "com.talmelix.ecid.action.ERAS_REQUEST_NEIGHBOR_SPOOF";
	private static final String ACTION_REMOVE_NEIGHBOR_SPOOF = "com.talmelix.ecid.action.ERAS_REMOVE_NEIGHBOR_SPOOF";

	/**
	 * A sender and onHandleWork must use the same key constant. EXTRA_RESOURCE_METHOD and
	 * EXTRA_RESOURCE_UPDATE_FLAG are written only into the result broadcasts, never into queued
	 * work.
	 */
	static final String EXTRA_ITEM_ID = "com.talmelix.ecid.extra.PARAM_ITEM_ID";
	private static final String EXTRA_RESOURCE_ETAG = "com.talmelix.ecid.extra.PARAM_RESOURCE_ETAG";
	private static final String EXTRA_RESOURCE_KEY = "com.talmelix.ecid.extra.PARAM_RESOURCE_KEY";
	private static final String EXTRA_RESOURCE_TYPE = "com.talmelix.ecid.extra.PARAM_RESOURCE_TYPE";
	private static final String EXTRA_RESOURCE_CONTENT = "com.talmelix.ecid.extra.PARAM_RESOURCE_CONTENT";
	private static final String EXTRA_RESOURCE_METHOD = "com.talmelix.ecid.extra.PARAM_RESOURCE_METHOD";
	private static final String EXTRA_RESOURCE_UPDATE_FLAG = "com.talmelix.ecid.extra.PARAM_RESOURCE_UPDATE_FLAG";
	private static final String EXTRA_ACCOUNT_ID = "com.talmelix.ecid.extra.PARAM_ACCOUNT_ID";
	private static final String EXTRA_LICENSE_TYPE = "com.talmelix.ecid.extra.PARAM_LICENSE_TYPE";
	private static final String EXTRA_LICENSE_ID = "com.talmelix.ecid.extra.PARAM_LICENSE_ID";
	private static final String EXTRA_JS_CALLBACK = "com.talmelix.ecid.extra.PARAM_JS_CALLBACK";
	private static final String EXTRA_FCM_CONTENT = "com.talmelix.ecid.extra.FCM_CONTENT";
	private static final String EXTRA_REASON = "com.talmelix.ecid.extra.PARAM_REASON";
	private static final String EXTRA_FEEDBACK = "com.talmelix.ecid.extra.PARAM_FEEDBACK";
	private static final String EXTRA_ENTERED_MDN = "com.talmelix.ecid.extra.PARAM_ENTERED_MDN";
	private static final String EXTRA_VERIFY_CODE = "com.talmelix.ecid.extra.PARAM_VERIFY_CODE";
	
	/**
	 * Sent through the Intent as name() and restored with valueOf, so renaming a constant changes
	 * the wire value. The two sync handlers switch on LICENSE, LICENSES, API and ACCOUNT, or on
	 * GRANTED_LICENSE and GRANTED_LICENSES. Any other value reaches a default branch that does
	 * nothing.
	 */
	public static enum ResourceType {
		API, ACCOUNT, GRANTED_LICENSE,
		GRANTED_LICENSES,
		LICENSE, LICENSES, CNAM
	};

	public ErasSyncIntentService() {
		super();
	} // constructor

	/**
	 * Starts this service to update the FCM token with the given content.
	 * If the service is already performing a task this action will be queued.
	 */
	public static void startActionUpdateFcmToken(Context context,
			String fcmContent) {
		// fcmContent is not checked, so a null or empty token is still queued and passed on to
		// PushTokenPoster.
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_UPDATE_FCM_TOKEN);
		intent.putExtra(EXTRA_FCM_CONTENT, fcmContent);
		ErasSyncIntentService.enqueueWork(context, intent);
	}

	/**
	 * Starts this service to update the server account resource with the given
	 * parameters. If the service is already performing a task this action will
	 * be queued.
	 */
	public static void startActionUpdateServerAccount(Context context,
			String resourceKey, String resourceContent,
			String jsCallback) {
		// A null or empty key or content drops the request before any Intent is built.
		// handleActionUpdateServerAccount repeats the same check on its side.
		if (TextUtils.isEmpty(resourceKey) || TextUtils.isEmpty(resourceContent)) {
			if (tracing)
				Log.i(getAppName(),
						"ignoring 'startActionUpdateAccount' with null key or content");
			return;
		}

		if (tracing)
			Log.d(getAppName(), "entering startActionUpdateAccount");
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_UPDATE_SERVER_ACCOUNT);
		intent.putExtra(EXTRA_RESOURCE_KEY, resourceKey);
		intent.putExtra(EXTRA_RESOURCE_CONTENT, resourceContent);
		// jsCallback is stored even when null. The handler passes it to AccountUpdater unchanged.
		intent.putExtra(EXTRA_JS_CALLBACK, jsCallback);
		ErasSyncIntentService.enqueueWork(context, intent);
	}

	/**
	 * Starts this service to refresh the server resources with the given
	 * parameters. If the service is already performing a task this action will
	 * be queued.
	 */
	public static void startActionSyncServerResources(Context context,
			String itemId) {
		// Without an item id nothing is queued. The handler applies the same empty check before
		// calling ApiUpdater.
		if (TextUtils.isEmpty(itemId)) {
			if (tracing)
				Log.i(getAppName(),
						"ignoring 'startActionSyncServerResources' with null itemId");
			return;
		}

		if (tracing)
			Log.d(getAppName(), "entering startActionSyncServerResources");
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_SYNC_SERVER_RESOURCES);
		intent.putExtra(EXTRA_ITEM_ID, itemId);
		ErasSyncIntentService.enqueueWork(context, intent);
	}

	/**
	 * Starts this service to retrieve a specified resource with the given
	 * parameters. If the service is already performing a task this action will
	 * be queued.
	 */
	public static void startActionSyncServerResource2(Context context,
			ResourceType resourceType, String resourceKey,
			String etag, String jsCallback) 
	{
		// Only the key is checked. resourceType must be non-null, because resourceType.name()
		// below would otherwise throw NullPointerException on the caller's thread.
		if (TextUtils.isEmpty(resourceKey)) {
			if (tracing)
				Log.i(getAppName(),
						"startActionSyncServerResource()::: ignoring null key");
			return;
		}

		if (tracing)
			Log.d(getAppName(), "startActionSyncServerResource()::: type="
					+ resourceType + " key=" + resourceKey);
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_SYNC_SERVER_RESOURCE);
		intent.putExtra(EXTRA_RESOURCE_KEY, resourceKey);
		intent.putExtra(EXTRA_RESOURCE_ETAG, etag);
		// The enum goes in as its name string because the handler rebuilds it with
		// ResourceType.valueOf. For example, ResourceType.API travels as "API".
		intent.putExtra(EXTRA_RESOURCE_TYPE, resourceType.name());
		intent.putExtra(EXTRA_JS_CALLBACK, jsCallback);
		ErasSyncIntentService.enqueueWork(context, intent);
	}
	
	/**
	 * Starts this service to retrieve a specified account resource with the
	 * given parameters. If the service is already performing a task this action
	 * will be queued.
	 */
	public static void	startActionSyncServerAccountResource2(Context context,
			ResourceType resourceType, String resourceKey, String accountId,
			String etag, String jsCallback) 
	{
		// accountId is not checked here. handleActionSyncServerAccountResource returns silently
		// when it is empty, so an empty account id is queued but does nothing.
		if (TextUtils.isEmpty(resourceKey)) {
			if (tracing)
				Log.i(getAppName(),
						"ignoring 'startActionSyncServerAccountResource' with null key");
			return;
		}

		if (tracing)
			Log.d(getAppName(), "startActionSyncServerAccountResource()::: type="
					+ resourceType + " key=" + resourceKey + " accountId="+accountId);
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_SYNC_SERVER_ACCOUNT_RESOURCE);
		intent.putExtra(EXTRA_RESOURCE_KEY, resourceKey);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		intent.putExtra(EXTRA_RESOURCE_ETAG, etag);
		intent.putExtra(EXTRA_RESOURCE_TYPE, resourceType.name());
		intent.putExtra(EXTRA_JS_CALLBACK, jsCallback);
		ErasSyncIntentService.enqueueWork(context, intent);
	}
	/**
	 * Starts this service to ingest a resource with the given parameters. If
	 * the service is already performing a task this action will be queued.
	 */
	public static void startActionIngestResource(Context context, String key,
			String content, String etag, String jsCallback) {
		// Both key and content must be non-empty before queuing. Composite ingestion re-enters
		// through this method for each member object.
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(content)) {
			if (tracing)
				Log.i(getAppName(),
					"ignoring 'startActionIngestResource' with null key or content");
			return;
		}

		if (tracing)
			Log.d(getAppName(), "entering startActionIngestResource");
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_INGEST_RESOURCE);
		intent.putExtra(EXTRA_RESOURCE_KEY, key);
		intent.putExtra(EXTRA_RESOURCE_CONTENT, content);
		intent.putExtra(EXTRA_RESOURCE_ETAG, etag);
		intent.putExtra(EXTRA_JS_CALLBACK, jsCallback);
		ErasSyncIntentService.enqueueWork(context, intent);
	}
	
	/**
	 * Runs on the caller's thread and queues nothing. It returns ErasUpdateCheck.needUpdate2 for
	 * the module's current ERAS URL and item id.
	 */
	public static boolean isSyncAvailable(Context context)
	{
		return ErasUpdateCheck.needUpdate2(context, UsccModule.getErasUrl(), UsccModule.getItemId());
	}

	/**
	 * Starts this service to request granting a license with the given
	 * parameters. If the service is already performing a task this action will
	 * be queued.
	 */
	public static void startActionRequestGrantLicense(Context context,
			String licenseType, String accountId, String reason) 
	{
		// Only licenseType is checked before queuing. handleActionRequestGrantLicense also drops
		// the request when accountId is empty.
		if (TextUtils.isEmpty(licenseType)) {
			if (tracing)
				Log.i(getAppName(),
						"ignoring 'startActionRequestServerGrantLicense' with null licenseType");
			return;
		}

		if (tracing)
			Log.d(getAppName(), "entering startActionRequestServerGrantLicense");
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_REQUEST_GRANT_LICENSE);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		intent.putExtra(EXTRA_LICENSE_TYPE, licenseType);
		intent.putExtra(EXTRA_REASON, reason);
		ErasSyncIntentService.enqueueWork(context, intent);
	}

	/**
	 * Starts this service to request removing a license with the given
	 * parameters. If the service is already performing a task this action will
	 * be queued.
	 */
	public static void startActionRequestRemoveLicense(Context context,
			String licenseId, String accountId, String reason) 
	{
		// Shares ACTION_REQUEST_REMOVE_LICENSE with the feedback variant below. Here no feedback
		// extra is added, so the handler receives null feedback.
		if (TextUtils.isEmpty(licenseId)) {
			if (tracing)
				Log.i(getAppName(),
						"ignoring 'startActionRequestServerGrantLicense' with null licenseType");
			return;
		}

		if (tracing)
			Log.d(getAppName(),
				"entering startActionRequestServerRemoveLicense");
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_REQUEST_REMOVE_LICENSE);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		intent.putExtra(EXTRA_LICENSE_ID, licenseId);
		intent.putExtra(EXTRA_REASON, reason);
		ErasSyncIntentService.enqueueWork(context, intent);
	}

	/**
	 * Starts this service to request removing a license, with feedback, with
	 * the given parameters. If the service is already performing a task this
	 * action will be queued.
	 */
	public static void startActionRequestRemoveLicenseWithFeedback(Context context,
			String licenseId, String accountId, String reason, String feedback) 
	{
		// Builds the same action as startActionRequestRemoveLicense. The only difference is the
		// feedback extra, which GrantedLicenseRemover receives as its last argument.
		if (TextUtils.isEmpty(licenseId)) {
			if (tracing)
				Log.i(getAppName(),
						"ignoring 'startActionRequestServerGrantLicense' with null licenseType");
			return;
		}

		if (tracing)
			Log.d(getAppName(),
				"entering startActionRequestServerRemoveLicense");
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_REQUEST_REMOVE_LICENSE);
		intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
		intent.putExtra(EXTRA_LICENSE_ID, licenseId);
		intent.putExtra(EXTRA_REASON, reason);
		intent.putExtra(EXTRA_FEEDBACK, feedback);
		ErasSyncIntentService.enqueueWork(context, intent);
	}

	/**
	 * Starts this service to perform the authentication with the given
	 * parameters. If the service is already performing a task this action will
	 * be queued.
	 */
	public static void startActionAuthentication(Context context,
			String enteredMdn, String jsCallback) 
	{
		// No argument checks. The item id is read from UsccModule when the work is queued, not
		// when it is handled.
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_AUTHENTICATION);
		intent.putExtra(EXTRA_ITEM_ID, UsccModule.getItemId());
		intent.putExtra(EXTRA_ENTERED_MDN, enteredMdn);
		// The callback is added only when non-null. A missing extra reads back as null, so the
		// handler sees the same value either way.
		if( jsCallback != null )
		    intent.putExtra(EXTRA_JS_CALLBACK, jsCallback);
		ErasSyncIntentService.enqueueWork(context, intent);
	}

	/**
	 * Starts this service to confirm the authentication with a verification
	 * code. If the service is already performing a task this action will be
	 * queued.
	 */
	public static void startActionVerifyAuthentication(Context context,
			String enteredMdn, String verifyCode, String jsCallback) 
	{
		// Uses the same ACTION_AUTHENTICATION as startActionAuthentication. The handler tells the
		// two apart only by whether the verify-code extra is empty, so a verifyCode of "" starts a
		// new request rather than a confirmation.
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_AUTHENTICATION);
		intent.putExtra(EXTRA_ITEM_ID, UsccModule.getItemId());
		intent.putExtra(EXTRA_ENTERED_MDN, enteredMdn);
		intent.putExtra(EXTRA_VERIFY_CODE, verifyCode);
		if( jsCallback != null )
		    intent.putExtra(EXTRA_JS_CALLBACK, jsCallback);
		ErasSyncIntentService.enqueueWork(context, intent);
	}

	/**
	 * Starts this service to check with the server whether this item needs an update.
	 */
	public static void startActionRequestUpdateCheck(Context context, String itemId) {
		// itemId is queued without an empty check and passed straight to
		// ErasUpdateCheck.scheduleCheck.
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_REQUEST_UPDATE_CHECK);
		intent.putExtra(EXTRA_ITEM_ID, itemId);
		ErasSyncIntentService.enqueueWork(context, intent);
	}

	/**
	 * initiates neighbor spoof removal
	 * 
	 * @param context
	 */
	public static void startActionRemoveNeighborSpoof(Context context,
	        String jsCallback) {
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_REMOVE_NEIGHBOR_SPOOF);
		if (jsCallback != null)
			intent.putExtra(EXTRA_JS_CALLBACK, jsCallback);
		ErasSyncIntentService.enqueueWork(context, intent);
	}

	/**
	 * initiates neighbor spoof requests
	 * 
	 * @param context
	 */
	public static void startActionRequestNeighborSpoof(Context context,
	        String jsCallback) {
		Intent intent = new Intent(context, ErasSyncIntentService.class);
		intent.setAction(ACTION_REQUEST_NEIGHBOR_SPOOF);
		if (jsCallback != null)
			intent.putExtra(EXTRA_JS_CALLBACK, jsCallback);
		ErasSyncIntentService.enqueueWork(context, intent);
	}

	/**
	 * Constant log tag shared by every log call in this class, including the static start methods.
	 */
	private static String getAppName() {
		return "hs/eras/sync-service";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see androidx.core.app.JobIntentService#onHandleWork(android.content.Intent)
	 */
	@Override
	protected void onHandleWork(Intent sync_intent) {
		// Runs on JobIntentService's worker thread, which handles queued intents one at a time, so
		// handlers here may block. Each run handles one action and then reports completion.
		if (tracing) {
			Log.d(getAppName(),
					"ErasSyncIntentService handling intent - " + sync_intent);
		}
		// A null intent returns before sendJobFinished, so no completion message is sent.
		if (sync_intent == null) {
			return;
		}// end if
		
		// No start method here sets "job-id", "job-params" or "messenger". They are read so that a
		// sender that adds them gets a completion message, and job_id defaults to -1 when absent.
		int				job_id = sync_intent.getIntExtra("job-id", -1);
		JobParameters	job_params = sync_intent.getParcelableExtra("job-params");
		sync_intent.getIntExtra("force-sync", 0);
		Messenger		messenger = sync_intent.getParcelableExtra("messenger");
		
		// Check that preconditions make sense to sync with server.
		if( !ErasResourceManager.checkPreconditions2() )
		{
			// Failing preconditions end the job here, before sendJobFinished, so a waiting
			// messenger gets no completion message. Several handlers run the same check again just
			// before calling out.
			Log.e(getAppName(), "Server Sync preconditions failed.");
			return;
		}

		// Every extra is read whatever the action. Extras that the chosen start method did not set
		// come back as null.
		final String 	action = sync_intent.getAction();
		final String 	item_id = sync_intent.getStringExtra(EXTRA_ITEM_ID);
		final String 	resource_key = sync_intent.getStringExtra(EXTRA_RESOURCE_KEY);
		final String 	resource_etag = sync_intent.getStringExtra(EXTRA_RESOURCE_ETAG);
		final String 	resource_type = sync_intent.getStringExtra(EXTRA_RESOURCE_TYPE);
		final String 	resource_content = sync_intent.getStringExtra(EXTRA_RESOURCE_CONTENT);
		final String 	js_callback = sync_intent.getStringExtra(EXTRA_JS_CALLBACK);
		final String 	account_id = sync_intent.getStringExtra(EXTRA_ACCOUNT_ID);
		final String 	license_type = sync_intent.getStringExtra(EXTRA_LICENSE_TYPE);
		final String	license_id = sync_intent.getStringExtra(EXTRA_LICENSE_ID);
		final String	fcm_content = sync_intent.getStringExtra(EXTRA_FCM_CONTENT);
		final String	reason = sync_intent.getStringExtra(EXTRA_REASON);
		final String	feedback = sync_intent.getStringExtra(EXTRA_FEEDBACK);
		final String	enteredMdn = sync_intent.getStringExtra(EXTRA_ENTERED_MDN);
		final String	verifyCode = sync_intent.getStringExtra(EXTRA_VERIFY_CODE);

		if (ACTION_SYNC_SERVER_RESOURCES.equals(action)) {
			handleActionSyncServerResources(item_id);
		} else if (ACTION_SYNC_SERVER_RESOURCE.equals(action)) {
			handleActionSyncServerResource(resource_type, resource_key, resource_etag, js_callback);
		} else if( ACTION_INGEST_RESOURCE.equals(action)) {
			// Only JSONException is caught, so bad ingest JSON is logged and the job still reaches
			// sendJobFinished. Other handlers have no catch here, and an exception thrown from
			// them skips the completion message.
			try {
				handleActionIngestResource(resource_key, resource_content, resource_etag, js_callback);
			} catch (JSONException e) {
				Log.e(getAppName(), "Exception parsing ingestion resource: "+e);
			}
		} else if (ACTION_UPDATE_SERVER_ACCOUNT.equals(action)) {
			handleActionUpdateServerAccount(resource_key, resource_content, js_callback);
		} else if (ACTION_SYNC_SERVER_ACCOUNT_RESOURCE.equals(action)) {
			handleActionSyncServerAccountResource(resource_type, resource_key, account_id, resource_etag, js_callback);
		} else if (ACTION_REQUEST_GRANT_LICENSE.equals(action)) {
			handleActionRequestGrantLicense(license_type, account_id, js_callback, reason);
		} else if (ACTION_REQUEST_REMOVE_LICENSE.equals(action)) {
			handleActionRequestRemoveLicense(license_id, account_id, js_callback, reason, feedback);
		} else if (ACTION_AUTHENTICATION.equals(action)) {
			handleActionAuthentication(item_id, enteredMdn, verifyCode, js_callback);
		} else if( ACTION_REQUEST_UPDATE_CHECK.equals(action)) {
			handleActionRequestUpdateCheck(item_id);
		} else if( ACTION_UPDATE_FCM_TOKEN.equals(action)) {
			handleActionUpdateFcmToken(fcm_content);
		} else if( ACTION_REQUEST_NEIGHBOR_SPOOF.equals(action)) {
			handleActionRequestNeighborSpoof();
		} else if( ACTION_REMOVE_NEIGHBOR_SPOOF.equals(action)) {
			handleActionRemoveNeighborSpoof();
		}
		
		// Reached after the chosen handler returns, or straight away when no action matched.
		sendJobFinished(job_params, messenger, job_id);
	}

	/**
	 * Does nothing without a messenger. Otherwise it sends a pooled Message with what 100, arg1
	 * the job id, arg2 1 and obj the JobParameters. Any failure to send, remote or not, is logged
	 * and never rethrown, so the job ends normally either way.
	 */
	private void sendJobFinished(JobParameters job_params, Messenger messenger, int job_id) {
		if( messenger != null )
		{
			Message msg = Message.obtain();
			msg.what = 100;
			msg.arg1 = job_id;
			msg.arg2 = 1;
			msg.obj = job_params;
			
			if( tracing )
			{
				Log.i(getAppName(), "Sending message back to Job Service: " + msg);
			}
			
			try
			{
				messenger.send(msg);
			} catch (RemoteException e) {
				Log.e(getAppName(), "Could not send message to finish job! Params: " + job_params, e);
			} catch( Throwable e )
			{
				Log.e(getAppName(), "Could not send message to finish job! Params: " + job_params, e);
			}
		}
	}

	/**
	 * Ingests the given resource content, caches it and runs the ingest script.
	 * @throws JSONException 
	 */
	@SuppressWarnings("unused")
    private void handleActionIngestResource(String key, String content, String etag, String onFinishJsCallback) throws JSONException {
		if(tracing) 
			Log.d(getAppName(),
				"entering handleActionIngestResource- key: "+key+" etag: "+etag+" content: "+content);
		// An empty key returns at once, with no failure broadcast and no callback.
		if(TextUtils.isEmpty(key))return;
		JSONObject json=null;
		// Non-empty content is parsed here. Malformed JSON throws JSONException up to
		// onHandleWork, which only logs it, so neither a failure broadcast nor the callback
		// happens in that case.
		if(!TextUtils.isEmpty(content))json=new JSONObject(content);
		// json is null only when content was empty. That path broadcasts failure under the
		// intent's key and still runs the callback.
		if(json==null) {
			if(tracing)Log.e(getAppName(), "Ingestion parse yeilded nothing?!");
			broadcastFailure(key, null);
			if(!TextUtils.isEmpty(onFinishJsCallback))
				UsccModule.runCallbackScript2(onFinishJsCallback);
			return;
		}
		// A missing "href" member throws JSONException, handled in onHandleWork. Lowercasing makes
		// caching and the bootup test case-insensitive; for example, "/API/Bootup" becomes
		// "/api/bootup" and counts as a composite.
		String href=json.getString("href").toLowerCase();
		boolean is_new=false;
		// handle 'bootup' composite object. the bootup resource itself
		// should not be cached or emitted as new.
		if(href==null||href.isEmpty()) {
			// An empty href gets the same failure broadcast and callback as empty content.
			if(tracing)Log.e(getAppName(), "error parsing json, no specified 'href'");
			broadcastFailure(key, null);
			if(!TextUtils.isEmpty(onFinishJsCallback))
				UsccModule.runCallbackScript2(onFinishJsCallback);
			return;
		}
		// The composite itself is not cached and is_new stays false. The ingest script below still
		// runs once on the whole composite content.
		if(href.contains("bootup")) {
			if(tracing)Log.e(getAppName(), "found 'bootup' composite resource, ingesting components...");
			JSONArray names = json.names();
			// Each member other than "href" that is a JSON object enqueues an ingest job of its
			// own content, with the same key and etag and no callback. A member that is not an
			// object makes getJSONObject throw, and that member is logged and skipped.
			for(int i=0; i < names.length(); ++i) {
				String object_name=names.getString(i);
				if(object_name.equalsIgnoreCase("href")==false) { 
					try {
						// Members are queued rather than ingested inline, so each one runs later
						// as its own job through onHandleWork. Each member therefore needs its own
						// "href".
						startActionIngestResource(ShellApplication.getGlobalAppContext(), key, json.getJSONObject(object_name).toString(), etag, null);
					}catch(Exception e) {
						if(tracing)Log.e(getAppName(), "error parsing json, exception attempting to extract and ingest the object: "+object_name);
						if(tracing)Log.d(getAppName(), e.getMessage());
					}
				}
			}
		} else {
			// The value returned by putCachedJson becomes is_new, which goes to the ingest script
			// and into the success broadcast as the update flag.
			is_new=UsccModule.putCachedJson(href, content);
			if(tracing)Log.i(getAppName(), "ingest is caching object identified as "+href+" new? "+is_new);
		}
		try {
			// The script and the success broadcast use hrefToKey(href), not the key the intent
			// carried. Failure broadcasts use the intent's key, so listeners may see different
			// keys for the same resource.
			UsccModule.runIngestScript2(UsccModule.hrefToKey(href), content, is_new, false, 0);
			broadcastSuccess(UsccModule.hrefToKey(href), is_new);
			if(!TextUtils.isEmpty(onFinishJsCallback))
				UsccModule.runCallbackScript2(onFinishJsCallback);
		}catch(Exception e) {
			if(tracing)Log.e(getAppName(), "error processing json object: "+href);
			if(tracing)Log.e(getAppName(), e.getMessage());
		}
	}

	/**
	 * Every start method routes through here. JobIntentService needs one unchanging job id for all
	 * work queued to the same service class, so 10100 must not vary between calls.
	 */
	public static void enqueueWork(Context context, Intent intent) 
	{
		enqueueWork(context, ErasSyncIntentService.class, 10100, intent);
	}
	/**
	 * Stores the entered MDN and starts the verification request, or its
	 * confirmation when a verification code is given.
	 */
	private void handleActionAuthentication(String itemId, String mdn,
		String verifyCode, String live_js_callback) 
	{
		// The MDN is saved with a synchronous commit under "entered-mdn" before any request
		// starts, so it is kept even if the server step fails. Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences prefs = getSharedPreferences("pp.prefs", 0);
		prefs.edit().putString("entered-mdn", mdn).commit();
		
		// An empty or null code starts a fresh verification request. Any other value confirms with
		// that code.
		if( TextUtils.isEmpty(verifyCode) )
			VerificationTask.startRequest(UsccModule.getErasUrl(), itemId, mdn, live_js_callback);
		else
			VerificationTask.startConfirmation(UsccModule.getErasUrl(), itemId, mdn, verifyCode, live_js_callback);
	}

	/**
	 * Requests the server to grant a license of the given type.
	 */
	private void handleActionRequestGrantLicense(String licenseType, String accountId, String jsCallback, String reason) 
	{
		// accountId is required here even though the start method only checked licenseType. Note
		// that the requestor takes accountId before licenseType, the reverse of this method's
		// parameter order.
		if (tracing)
			Log.d(getAppName(),
				"entering handleActionRequestGrantLicense: " + licenseType + " "
				+ accountId);
		if (TextUtils.isEmpty(licenseType) || TextUtils.isEmpty(accountId))
			return;

		if (!ErasResourceManager.checkPreconditions2())
			return;

		GrantedLicenseRequestor.request(UsccModule.getErasUrl(), accountId, licenseType, jsCallback, reason);
	}

	/**
	 * Requests the server to remove the given license.
	 */
	private void handleActionRequestRemoveLicense(String licenseId, String accountId, String jsCallback, String reason, String feedback) 
	{
		// feedback is null when the request came through startActionRequestRemoveLicense, and
		// non-null only from the feedback variant.
		if (tracing)
			Log.d(getAppName(),
				"entering handleActionRequestRemoveLicense: " + licenseId + " "
				+ accountId + " " + feedback);
		if (TextUtils.isEmpty(licenseId) || TextUtils.isEmpty(accountId))
			return;

		if (!ErasResourceManager.checkPreconditions2())
			return;

		GrantedLicenseRemover.remove(UsccModule.getErasUrl(), accountId, licenseId, jsCallback, reason, feedback);
		
	}
	
	/**
	 * Schedules an update check for the given item.
	 */
	private void handleActionRequestUpdateCheck(String itemId) {
		// itemId reaches the update check unchecked, including when it is null.
		ErasUpdateCheck.scheduleCheck(UsccModule.getErasUrl(), itemId);
	}

	/**
	 * Schedules a neighbor spoof request.
	 */
	private void handleActionRequestNeighborSpoof() {
		// Takes no arguments. The request depends only on the module's current ERAS URL.
		NeighborSpoofRequestor.scheduleRequest(UsccModule.getErasUrl());
	}


	/**
	 * Schedules a neighbor spoof removal.
	 */
	private void handleActionRemoveNeighborSpoof() {
		NeighborSpoofRemover.scheduleRemoval(UsccModule.getErasUrl());
	}

	/**
	 * Sends the given FCM token content to the server.
	 */
	private void handleActionUpdateFcmToken(String fcmContent) {
		// The token content is passed through as queued, with no empty check.
		PushTokenPoster.schedulePost(UsccModule.getErasUrl(), fcmContent);
	}

	/**
	 * Schedules an update of the server account resource.
	 */
	private void handleActionUpdateServerAccount(String key, String content, String live_js_callback) 
	{
		// Both key and content must be non-empty, and preconditions are checked again right before
		// AccountUpdater is called.
		if (tracing)
			Log.d(getAppName(), "entering handleActionUpdateServerAccount: " + key + " " + content);

		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(content))
			return;

		if ( !ErasResourceManager.checkPreconditions2() )
			return;

		AccountUpdater.scheduleUpdate(UsccModule.getErasUrl(), key, content, live_js_callback);

	}

	/**
	 * Schedules retrieval of the server resources for the given item.
	 */
	private void handleActionSyncServerResources(String itemId) {
		// An empty item id or failing preconditions both end the call silently, with no broadcast.
		if (tracing)
			Log.d(getAppName(), "entering handleActionSyncServerResources: " + itemId);
		if (TextUtils.isEmpty(itemId))
			return;

		if (ErasResourceManager.checkPreconditions2()) {
			ApiUpdater.scheduleRetrieve(UsccModule.getErasUrl(), itemId);
		}
	}

	/**
	 * Refreshes an account resource of the given type.
	 */
	@SuppressWarnings("unused") 
	private void handleActionSyncServerAccountResource(String resourceType,
			String resourceKey, String accountId, String resourceEtag, String live_js_callback) 
	{
		// Type, key and account id must all be non-empty. A type name that is not a ResourceType
		// constant makes valueOf throw IllegalArgumentException, which onHandleWork does not
		// catch.
		if (tracing)
			Log.d(getAppName(), "entering handleActionSyncServerAccountResource: "
				+ resourceType + " " + resourceKey + " " + accountId + " " + resourceEtag);
		
		if (TextUtils.isEmpty(resourceType) || TextUtils.isEmpty(resourceKey)
				|| TextUtils.isEmpty(accountId)) 
		{
			return;
		}

		ResourceType rtype = ResourceType.valueOf(resourceType);
		
		if (!ErasResourceManager.checkPreconditions2())
			return; 
		
		if (rtype != null)
		{
			final String base_url = UsccModule.getErasUrl();
			
			// GRANTED_LICENSE refreshes the single license named by resourceKey. GRANTED_LICENSES
			// refreshes the account's whole set and does not use the key. Every other type ends
			// the call doing nothing.
			switch (rtype) {
				case GRANTED_LICENSE: {
					GrantedLicenseUpdater.refresh(base_url, accountId, resourceKey, live_js_callback);
					break;
				}
				case GRANTED_LICENSES: {
					GrantedLicensesUpdater.startWithTag(base_url, accountId, live_js_callback);
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Refreshes a server resource of the given type.
	 */
	@SuppressWarnings("unused")
	private void handleActionSyncServerResource(String resourceType,
			String resourceKey, String resourceEtag, String live_js_callback) {
		// Type and key must be non-empty. An unknown type name throws from valueOf in the same way
		// as in the account variant.
		if (tracing)
			Log.d(getAppName(), "entering handleActionSyncServerResource: "
				+ resourceType + " " + resourceKey + " " + resourceEtag);
		if (TextUtils.isEmpty(resourceType) || TextUtils.isEmpty(resourceKey))
			return;

		ResourceType rtype = ResourceType.valueOf(resourceType);

		if (!ErasResourceManager.checkPreconditions2()) {
			return;
		}
		
		if( rtype != null )
		{
			final String base_url = UsccModule.getErasUrl();
			
			// LICENSE, API and ACCOUNT pass resourceKey on, while LICENSES refreshes everything
			// and ignores it. GRANTED_LICENSE, GRANTED_LICENSES and CNAM end in the default branch
			// without any request.
			switch( rtype )
			{
		    	case LICENSE:
			    	LicenseUpdater.start(base_url, resourceKey, live_js_callback);
			    	break;
		    	 
		    	case LICENSES:
			    	AllLicensesUpdater.start(base_url, live_js_callback);
		    		break;
		    	
		    	case API:
			        ApiUpdater.scheduleRetrieveWithEtag(base_url, resourceKey, live_js_callback);
			        break;
		    		
		    	case ACCOUNT:
			        AccountUpdater.scheduleRetrieve(base_url, resourceKey, live_js_callback);
			        break;
			        
				default:
					break;
			}
		}
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process see it.
	 * Both callers here pass a null method.
	 */
	private void broadcastFailure(String key, String method) 
	{
		Intent intent = new Intent("com.talmelix.ecid.ERAS_FAILURE");
		intent.putExtra(EXTRA_RESOURCE_KEY, key);
		intent.putExtra(EXTRA_RESOURCE_METHOD, method);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * is_updated is the putCachedJson result and is false for bootup composites, which are never
	 * cached.
	 */
	private void broadcastSuccess(String key, boolean is_updated) 
	{
		Intent intent = new Intent("com.talmelix.ecid.ERAS_SUCCESS");
		intent.putExtra(EXTRA_RESOURCE_KEY, key);
		intent.putExtra(EXTRA_RESOURCE_UPDATE_FLAG, is_updated);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

}

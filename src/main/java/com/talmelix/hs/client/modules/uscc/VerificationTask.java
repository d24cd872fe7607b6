/*
 * Sends phone-number verification calls to the API resource. A request asks the server to start
 * verification, and a confirmation carries the code the user received. startRequest and
 * startConfirmation build an instance through a private constructor and call run immediately on
 * the calling thread with the global app context. run chooses the path by whether verificationCode
 * is empty. Both paths send x-ceq-* headers, authenticate with the mdn as user name and a null
 * password, tell the foreground UsccModule API about the resource on success, and broadcast
 * failures otherwise.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.hs.client.backend.BackgroundService;
import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.DelayedWorkRunner;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.network.WhenConnected;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.PhoneUtils;

public class VerificationTask extends ErasHttpHelper implements WhenConnected {
    private final static String TAG = "hs/eras/authenticator";
    private final static boolean tracing5 = Constants.TRACING;

    private String resourceBase;
    /**
     * Built from UsccModule.apiHref and the resource id; it names the resource in UI notifications
     * and failure broadcasts.
     */
    private String resourceUrl;

    private String mdn;
    private String verificationCode;

    /**
     * Assigned only when a non-null token is passed; otherwise it keeps its default null.
     */
    private String authToken;

    /**
     * Confirmation constructor; a non-empty verificationCode is what routes run to runConfirm.
     */
    private VerificationTask(String resourceBase, String resourceId, String mdn, String verificationCode, String authToken) {

        this.resourceBase = resourceBase;
        this.mdn = mdn;
        this.verificationCode = verificationCode;

        if (authToken != null) {
            this.authToken = authToken; 
        }

        this.resourceUrl =
                String.format(UsccModule.apiHref, resourceId);
    }

    /**
     * Request constructor. The empty verification code makes run choose runRequest.
     */
    private VerificationTask(String resourceBase, String resourceId, String mdn, String authToken) {

        this.resourceBase = resourceBase;
        this.mdn = mdn;
        this.verificationCode = "";

        if (authToken != null) {
            this.authToken = authToken; 
        }

        this.resourceUrl = String.format(UsccModule.apiHref, resourceId);
    }

    /**
     * Runs synchronously instead of queueing through NetworkRouter, so the caller's thread
     * performs the network call.
     */
    public static void startConfirmation( String resourceBase, String resourceId, String mdn, String verificationCode, String authToken) { 
        // confirm verification request
        new VerificationTask( resourceBase, resourceId, mdn, verificationCode, authToken).run(ShellApplication.getGlobalAppContext());
    }


    public static void startRequest( String resourceBase, String resourceId, String mdn, String authToken) { 
        // request verification
        new VerificationTask( resourceBase, resourceId, mdn, authToken).run(ShellApplication.getGlobalAppContext());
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
     * Confirmation GET. A token built by AuthUtils from the mdn and the code is sent in
     * x-ceq-confirmverification.
     */
    private void runConfirm(Context context) {

        if (tracing5) Log.i(TAG, "runConfirmVerification()");

        try {

            String finalRequestURL = AuthUtils.concat(resourceBase, resourceUrl);

            if (tracing5) Log.i(TAG, "runConfirmVerification()::: url="+finalRequestURL);

            if (finalRequestURL != null) {

                String authtoken = AuthUtils.generateVerifyToken2(mdn, verificationCode);
                FetchUtils.ExtendedHeader headers = null;

                headers = new FetchUtils.ExtendedHeader("x-ceq-confirmverification", authtoken, headers);
                // Appending "" turns each value into a String, so a null mdn or Android ID is sent
                // as the text "null".
                headers = new FetchUtils.ExtendedHeader("x-ceq-auth", UsccModule.getAuthenticationTypeValue()+"", headers);
                headers = new FetchUtils.ExtendedHeader("x-ceq-itemid", UsccModule.getItemId()+"", headers);
                headers = new FetchUtils.ExtendedHeader("x-ceq-uhid", PhoneUtils.getAndroidId(context)+"", headers);
                headers = new FetchUtils.ExtendedHeader("x-ceq-mdn", mdn+"", headers);

                // The mdn serves as the user name and the password is null. Only ETag is requested
                // for capture.
                FetchUtils.Results fetchResults = getRequestWithLocation( finalRequestURL,
                                                                    mdn,
                                                                    null,
                                                                    false,
                                                                    headers,
                                                                    new String[] {"ETag"}
                                                                    );

                if (fetchResults == null) {
                    if (tracing5) Log.i(TAG, "runConfirmVerification():::  no result from ErasFetcher.downloadToString(). Ignore.");

                    // A null result has no HTTP status, so the failure is broadcast with status 0.
                    sendErasFailureBroadcast(resourceUrl, "GET", 0);

                    return;
                } else if ( fetchResults.mStatus == 200) {
                    // success, return the resource
                    ((UsccModule.Api)UsccModule.instance.mForegroundAPI).notifyUiOfResource(resourceUrl);
                } else { 
                    // Any status other than 200 is logged when tracing and broadcast once with
                    // that status; nothing retries.
                    if (tracing5) {
                        Log.i(TAG, "runConfirmVerification()::: Status " + fetchResults.mStatus + ". Ignore.");
                        Log.i(TAG, "runConfirmVerification():::   Content type: " + fetchResults.mContentType);
                        Log.i(TAG, "runConfirmVerification():::   Content: " + fetchResults.mContent);
                    }

                    sendErasFailureBroadcast(resourceUrl, "GET", fetchResults.mStatus);
                }
            } 
            else {
                if (tracing5) Log.w(TAG, "runConfirmVerification()::: resource URL for API was incorrect, " + resourceUrl);
            }
        } catch (Throwable ex) {
            Log.e(TAG, "runConfirmVerification() caught exception::: ", ex);
        } finally {
            // Runs on every exit, including the early return and any caught Throwable.
            if (tracing5)  Log.i(TAG, "runConfirmVerification()::: finished");
        } 
    }

    /**
     * Request GET. The token is built from the mdn and the Android ID and sent in
     * x-ceq-requestverification.
     */
    private void runRequest(Context context) {
        if (tracing5) Log.i(TAG, "runRequestVerification()");
        try {
            String finalRequestURL = AuthUtils.concat(resourceBase, resourceUrl);

            if (tracing5) Log.i(TAG, "runRequestVerification()::: url=" + finalRequestURL );

            if (finalRequestURL != null) {

                String authToken = AuthUtils.generateRequestToken(mdn, PhoneUtils.getAndroidId(context));
                FetchUtils.ExtendedHeader headers = null;

                headers = new FetchUtils.ExtendedHeader("x-ceq-requestverification", authToken, headers);
                headers = new FetchUtils.ExtendedHeader("x-ceq-auth", UsccModule.getAuthenticationTypeValue()+"", headers);
                headers = new FetchUtils.ExtendedHeader("x-ceq-itemid", UsccModule.getItemId()+"", headers);
                headers = new FetchUtils.ExtendedHeader("x-ceq-uhid", PhoneUtils.getAndroidId(context)+"", headers);
                headers = new FetchUtils.ExtendedHeader("x-ceq-mdn", mdn+"", headers);

                FetchUtils.Results results = getRequestWithLocation( finalRequestURL,
                                                                               mdn,
                                                                               null,
                                                                               false,
                                                                               headers,
                                                                               new String[] {"ETag"}
                                                                               );
                if (results == null) {
                    if (tracing5) Log.i(TAG, "runRequestVerification():::  no result from ErasFetcher.downloadToString(). Ignore.");

                    sendErasFailureBroadcast(resourceUrl, "GET", 0);

                    return;
                } else if ( results.mStatus == 500) {

                    // Statuses 500, 408, 421 and 424 are broadcast with their status exactly like
                    // the final else, only without the trace logging.
                    sendErasFailureBroadcast(resourceUrl, "GET", results.mStatus);
                } else if ( results.mStatus == 408) {

                    sendErasFailureBroadcast(resourceUrl, "GET", results.mStatus);
                } else if ( results.mStatus == 421) {

                    sendErasFailureBroadcast(resourceUrl, "GET", results.mStatus);
                } else if ( results.mStatus == 424) {

                    sendErasFailureBroadcast(resourceUrl, "GET", results.mStatus);
                }
                else if ( (results.mStatus == 202) ||
                          (results.mStatus == 200) ) {
                    // success, return the resource
                    ((UsccModule.Api)UsccModule.instance.mForegroundAPI).notifyUiOfResource(resourceUrl);
                } else { 
                    // Both 202 and 200 count as success. Any other status, such as 403, is logged
                    // when tracing and broadcast.
                    if (tracing5) {
                        Log.i(TAG, "runRequestVerification()::: Status " + results.mStatus + ". Ignore.");
                        Log.i(TAG, "runRequestVerification():::   Content type: " + results.mContentType);
                        Log.i(TAG, "runRequestVerification():::   Content: " + results.mContent);
                    }

                    sendErasFailureBroadcast(resourceUrl, "GET", results.mStatus);
                }
            } 
            else {
                if (tracing5) Log.w(TAG, "runRequestVerification()::: resource URL for API was incorrect, " + resourceUrl);
            }

        } catch (Throwable ex) {
            Log.e(TAG, "runRequestVerification() caught exception::: ", ex);
        } finally {
        	if (tracing5) Log.i(TAG, "runRequestVerification()::: finished");
        } 
    }

    @Override
    public void run(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so a confirmation started with a null or
        // empty code sends a verification request instead.
        if (TextUtils.isEmpty(verificationCode)) {
            runRequest(context);
        } else {
            runConfirm(context);
        }
    }
}

/*
 * Asks the ERAS server to grant one license by sending a PUT with an empty JSON object to the
 * account's license path, queued through the network router. The constructor fixes the relative
 * path and adds the action source as a query parameter when one is given. run joins the path to
 * the REST base and adds the module headers, gzip and, unless the URL mentions freemium, the
 * verified MDN. A 201 body is ingested as the account's license collection and a 200 starts a full
 * reload. A null result is ingested as empty content, and any other status or a thrown error is
 * broadcast as an ERAS failure.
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

/**
 * Performs a PUT on a GrantedLicense - this starts the process to get a
 * License
 * 
 */
public final class GrantedLicenseRequestor extends ErasHttpHelper implements WhenConnected {

   private static final boolean tracing7 = Constants.TRACING;

   private String requestTag;
   private String restApiUrl;
   private String licenseId;
   private String accountId;
   /**
    * Relative license path, with ?actnSrc=reason when a reason was given; it is used for the
    * request, for the null-result ingest and as the failure-broadcast key.
    */
   private String resourceUrl;
   private boolean deferred;
   private String actionSource;

   // ----------------------------------------------------------------------------------------
   /**
    * Queues the license request to run when the network is connected
    * 
    */
   public static void request(String resourceBase, String ownerAccountId, String accountLicenseId, String requestTag,
            String whySource) {
      final GrantedLicenseRequestor au = new GrantedLicenseRequestor(resourceBase, ownerAccountId, accountLicenseId,
               false, whySource);

      // An empty or null tag is not stored, so requestTag stays null.
      if (!TextUtils.isEmpty(requestTag)) {
         au.setRequestTag(requestTag);
      }
      NetworkRouter.getRouter();
      final Context context = ShellApplication.getGlobalAppContext();
      NetworkRouter.runWhenConnected(context, 1, au);
   }

   public GrantedLicenseRequestor(String resourceBase, String ownerAccountId, String accountLicenseId,
            boolean forced, String whySource) {
      restApiUrl = resourceBase;
      licenseId = accountLicenseId;
      accountId = ownerAccountId;
      deferred = forced;
      actionSource = whySource;

      // Same path rule as the remover: the template takes accountId and then licenseId, and a
      // non-null reason adds an actnSrc parameter.
      if (actionSource != null) {
         // with reason
         resourceUrl = String.format(UsccModule.accountGrantedLicenseHref + "?actnSrc=%s", new Object[] { accountId,
                  licenseId, actionSource });
      }
      else {
         // no reason
         resourceUrl = String.format(UsccModule.accountGrantedLicenseHref, new Object[] { accountId, licenseId });
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.talmelix.hs.client.network.WhenConnected#alwaysDelayWork()
    */
   @Override
   public boolean alwaysDelayWork() {
      return true;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.talmelix.hs.client.network.WhenConnected#getRunner()
    */
   @Override
   public DelayedWorkRunner getRunner() {
      return BackgroundService.mWorkRunner;
   }

   /**
    * Sets the tag passed on with the ingested resource
    */
   public void setRequestTag(final String reqTag) {
      requestTag = reqTag;
   }

   @Override
   public void run(Context context) {

      InputStream content = null;
      try {

         // Create the URL of the resource to PUT
         final String urlpath = resourceUrl;
         // The joined URL is the one requested, while resourceUrl stays relative.
         final String resourcekey = AuthUtils.concat(restApiUrl, urlpath);
         String url = resourcekey;

         if (tracing7) {
            Log.i("hs/eras/grantedlicense-requestor", "Requesting GrantedLicense resource " + url);
         }

         if (null == url) {
            if (tracing7) {
               Log.w("hs/eras/grantedlicense-requestor", "Resource URL for GrantedLicense request was incorrect: "
                        + resourceUrl);
            }
         }
         else {
            // add the usual nailer headers
            FetchUtils.ExtendedHeader usccHeaders = null;
            usccHeaders = UsccHeaders.addUsccHeaders(context, usccHeaders);

            // accept gzip encoded responses
            FetchUtils.ExtendedHeader extendedHeaders = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip",
                     usccHeaders);

            // not sent for freemium
            if (!url.toLowerCase().contains("freemium")) {
               // The verified MDN header is added only when the lowercased full URL does not
               // contain freemium.
               extendedHeaders = new FetchUtils.ExtendedHeader("x-ceq-mdn", AuthUtils.getVerifiedMdn(context),
                        extendedHeaders);
            }

            // The body is the bytes of {} in the platform default charset, sent as
            // application/json.
            FetchUtils.Results fetchResults = null;

            // put an empty payload (license has no payload in request)
            fetchResults = ErasHttpHelper.putRequest(url, PhoneUtils.getUsername(context), PhoneUtils
                     .getPassword(context), "{}".getBytes(), "application/json", extendedHeaders,
                     new String[] { "ETag" });

            // On no result, the relative path is queued for ingest with null content and a null
            // ETag; this path sends no failure broadcast.
            if (fetchResults == null) {
               if (tracing7) {
                  Log.i("hs/eras/grantedlicense-requestor", "No result from Fetch Utils on a PUT, "
                           + "the request failed");
               }

               // ingest the resource with no content and no etag
               ErasSyncIntentService.startActionIngestResource(context, resourceUrl, null, null, requestTag);
            }
            else if (fetchResults.mStatus == 307) {
               // the redirect broadcast is sent by ErasHttpHelper
               if (tracing7) {
                  Log.i("hs/eras/grantedlicense-requestor", "client is being redirected...");
               }
               // Returns before the Finished log; the OEM redirect broadcast was already sent
               // inside putRequest.
               return;
            }
            else if ((fetchResults.mStatus == 201) || (fetchResults.mStatus == 200)) {

               // 200/201 is OK. let Ingest handle those situations..
               if (tracing7) {
                  Log.i("hs/eras/grantedlicense-requestor", "200/201 Response.");
                  Log.i("hs/eras/grantedlicense-requestor", "Content Type = " + fetchResults.mContentType);
               }

               // Extract etag (if any)
               String etag = null;
               if (fetchResults.mCapturedHeaders != null) {

                  String[] eTags = (String[]) fetchResults.mCapturedHeaders.get("ETag");

                  if (eTags != null && eTags.length > 0) {
                     etag = eTags[0];

                     if (tracing7) {
                        Log.i("hs/eras/grantedlicense-requestor", "ETAG in result:" + etag);
                     }
                  }
               }
               // A 201 is ingested under the account's collection path with its ETag and tag,
               // while a 200 only triggers a reload of all the account's licenses.
               if (fetchResults.mStatus == 201) {
                  // Save the new etag and the newly returned licensing
                  // information
                  ErasSyncIntentService.startActionIngestResource(context,
                           String.format(UsccModule.accountGrantedLicensesHref, accountId), fetchResults.mContent,
                           etag, requestTag);
               }
               else {
                  // Just reload all licenses from the server.
                  GrantedLicensesUpdater.start(restApiUrl, accountId);
               }

            }
            else {
               if (tracing7) {
                  Log.i("hs/eras/grantedlicense-requestor", "Status " + fetchResults.mStatus + ". Ignore?");
                  Log.i("hs/eras/grantedlicense-requestor", "  Content type: " + fetchResults.mContentType);
                  Log.i("hs/eras/grantedlicense-requestor", "  Content: " + fetchResults.mContent);
               }

               // Every other status, including 304 and all 4xx and 5xx, is broadcast with its
               // actual value under the method PUT.
               String rescMethod = "PUT";

               // broadcast the failure
               sendErasFailureBroadcast(resourceUrl, rescMethod, fetchResults.mStatus);
            }

            if (tracing7) {
               Log.i("hs/eras/grantedlicense-requestor", "Finished");
            }
         }
      }
      catch (Throwable t) {
         Log.e("hs/eras/grantedlicense-requestor", "Throwable caught during grant ", t);

         // Any thrown error is reported as a PUT failure with status 400, whether it came from
         // header building, the request or ingest.
         sendErasFailureBroadcast(resourceUrl, "PUT", 400);

      }
      finally {
         PhoneUtils.closeStream(content);
      }
   }
}

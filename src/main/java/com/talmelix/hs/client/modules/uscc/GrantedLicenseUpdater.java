/*
 * Fetches one granted license with a conditional GET and queues it for ingest when the server
 * returns new content. refresh builds the job and hands it to the network router. run joins the
 * relative license path to the REST base and looks up the cached ETag for that path. It sends the
 * ETag as If-None-Match along with the module and gzip headers. A 200 body is ingested under the
 * same relative path with its new ETag, and every other outcome ends without ingest or a failure
 * broadcast.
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
 * The GrantedLicenseUpdater retrieves a single GrantedLicense with a GET and
 * queues it for ingestion when it changed. If referenced via
 * RunWhenConnected, the routine runs 'background'
 */
public final class GrantedLicenseUpdater extends ErasHttpHelper implements WhenConnected {

   private static final boolean tracing8 = Constants.TRACING;

   private String restApiUrl;
   private String licenseId;
   private String accountId;
   /**
    * Relative path with no action-source query; it keys both the ETag cache lookup and the ingest.
    */
   private String resourceUrl;
   private boolean deferred;
   private String requestTag;

   // ----------------------------------------------------------------------------------------

   /**
    * Queues the update to run when the network is connected
    * 
    */
   public static void refresh(String resourceBase, String ownerAccountId, String accountLicenseId, String requestTag) {
      // forced is always false when built from refresh, and an empty tag leaves requestTag null.
      final GrantedLicenseUpdater au = new GrantedLicenseUpdater(resourceBase, ownerAccountId, accountLicenseId, false);
      if (!TextUtils.isEmpty(requestTag)) {
         au.setRequestTag(requestTag);
      }
      NetworkRouter.getRouter();
      final Context context = ShellApplication.getGlobalAppContext();
      NetworkRouter.runWhenConnected(context, 1, au);
   }

   public GrantedLicenseUpdater(String resourceBase, String ownerAccountId, String accountLicenseId, boolean forced) {
      restApiUrl = resourceBase;
      licenseId = accountLicenseId;
      accountId = ownerAccountId;
      deferred = forced;
      // Unlike the requestor and remover, no actnSrc parameter is ever added, so resourceUrl is
      // exactly the formatted template.
      resourceUrl = String.format(UsccModule.accountGrantedLicenseHref, new Object[] { accountId, licenseId });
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
         // Create the URL of the resource to GET
         final String urlpath = resourceUrl;
         final String resourcekey = AuthUtils.concat(restApiUrl, urlpath);
         String url = resourcekey;

         if (tracing8) {
            Log.i("hs/eras/grantedlicense-updater", "Retrieving GrantedLicense resource " + url);
         }

         if (null == url) {
            if (tracing8) {
               Log.w("hs/eras/grantedlicense-updater", "Resource URL for GrantedLicense was incorrect: " + resourceUrl);
            }
         }
         else {
            // send the ETag if we know it
            UsccCache.getInstance();
            // The instance returned above is not kept; the hash lookup is static and keyed by the
            // relative path, not the joined URL.
            final String resourceEtag = UsccCache.getCacheItemHash(resourceUrl);

            // add the usual nailer headers
            FetchUtils.ExtendedHeader usccHeaders = null;
            usccHeaders = UsccHeaders.addUsccHeaders(context, usccHeaders);

            FetchUtils.ExtendedHeader extendedHeaders = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip",
                     usccHeaders);

            // Without a cached hash the GET is unconditional; with one, an unchanged license comes
            // back as 304 and nothing is ingested.
            if (resourceEtag != null) {
               extendedHeaders = new FetchUtils.ExtendedHeader("If-None-Match", resourceEtag, extendedHeaders);
            }
            // Only ETag is asked for; getRequest adds Location and sends the redirect broadcast on
            // 307.
            FetchUtils.Results fetchResults = ErasHttpHelper.getRequest(url, PhoneUtils.getUsername(context), PhoneUtils
                     .getPassword(context), false, extendedHeaders, new String[] { "ETag" });

            if (fetchResults == null) {
               if (tracing8) {
                  Log.i("hs/eras/grantedlicense-updater", "No result from Fetch Utils. Ignore.");
               }
               // A null result returns silently: nothing is ingested and no failure is broadcast.
               return;
            }
            else if (fetchResults.mStatus == 304) {
               // Not Modified
               if (tracing8) {
                  Log.i("hs/eras/grantedlicense-updater", "Status = " + fetchResults.mStatus + "  not modified");
                  Log.i("hs/eras/grantedlicense-updater", "Content Type = " + fetchResults.mContentType);
               }
            }
            else if (fetchResults.mStatus == 307) {
               // the redirect broadcast is sent by ErasHttpHelper
               if (tracing8) {
                  Log.i("hs/eras/grantedlicense-updater", "Status = " + fetchResults.mStatus
                           + "  client is being redirected...");
               }
               return;
            }
            else if (fetchResults.mStatus == 409) {
               // Data is out of sync with server
               if (tracing8) {
                  Log.i("hs/eras/grantedlicense-updater", "Status = " + fetchResults.mStatus
                           + "  license is out of sync with server");
               }
               // A 409 is logged as out of sync and ends the run with no retry or reload from
               // here.
               return;
            }
            else if (fetchResults.mStatus != 200) {
               if (tracing8) {
                  Log.i("hs/eras/grantedlicense-updater", "Status " + fetchResults.mStatus + "  ignore");
                  Log.i("hs/eras/grantedlicense-updater", "  Content type: " + fetchResults.mContentType);
                  Log.i("hs/eras/grantedlicense-updater", "  Content: " + fetchResults.mContent);
               }
               return;
            }
            else {
               if (tracing8) {
                  Log.i("hs/eras/grantedlicense-updater", "Content Type = " + fetchResults.mContentType);
               }

               // Extract etag
               String etag = null;
               if (fetchResults.mStatus == 200 && fetchResults.mCapturedHeaders != null) {

                  // Only the first ETag value is used; a missing or empty array leaves etag null,
                  // and the content is ingested without one.
                  String[] eTags = (String[]) fetchResults.mCapturedHeaders.get("ETag");

                  if (eTags != null && eTags.length > 0) {
                     etag = eTags[0];

                     if (tracing8) {
                        Log.i("hs/eras/grantedlicense-updater", "ETAG in result:" + etag);
                     }
                  }
               }

               // Stored under the relative path, the same string used for the cached ETag lookup
               // above, together with the request tag.
               if (fetchResults.mStatus == 200) {
                  // Queue this resource to be STORED with its eTag
                  ErasSyncIntentService.startActionIngestResource(context, resourceUrl, fetchResults.mContent, etag,
                           requestTag);
               }
            }

            if (tracing8) {
               Log.i("hs/eras/grantedlicense-updater", "Finished");
            }
         }
      }
      catch (Throwable t) {
         // Any Throwable is logged and swallowed; unlike the requestor, no failure broadcast
         // follows.
         Log.e("hs/eras/grantedlicense-updater", "Throwable caught during update ", t);
      }
      finally {
         PhoneUtils.closeStream(content);
      }
   }
}

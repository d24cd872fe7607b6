/*
 * Deletes one granted license on the ERAS server, either queued through the network router or run
 * at once on the caller's thread. The constructor builds the relative license path and adds the
 * action source as a query parameter when one is given. run joins that path to the REST base,
 * appends optional feedback and attaches the module headers, gzip and, unless the URL mentions
 * freemium, the verified MDN, then issues the DELETE. A 201 body is ingested as the account's
 * license collection, a 200 starts a full license reload, and a null result or a 303 is broadcast
 * as a failure.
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
import java.net.URLEncoder;

/**
 * Performs a DELETE to force remove a granted license
 */
public final class GrantedLicenseRemover extends ErasHttpHelper implements WhenConnected {

   private static final boolean tracing6 = Constants.TRACING;

   /**
    * Optional tag handed to the ingest service on a 201; it stays null unless remove received a
    * non-empty tag.
    */
   private String requestTag;
   private String restApiUrl;
   private String licenseId;
   private String accountId;
   /**
    * Relative path built in the constructor, possibly with actnSrc; it is also the key sent in
    * failure broadcasts, where the query part is removed.
    */
   private String resourceUrl;
   private boolean deferred;
   private String actionSource;
   /**
    * Free text appended URL-encoded to the request; only remove supplies it, while removeImmediate
    * passes null.
    */
   private String feedback;

   // ----------------------------------------------------------------------------------------
   /**
    * Network locked DELETE approach for removal a license
    * 
    */
   public static void remove(String resourceBase, String ownerAccountId, String accountLicenseId, String requestTag,
            String whySource, String feedback) {
      if (tracing6) {
         Log.i("hs/eras/grantedlicense-remover", "ErasGrantedLicenseRemover.remove()::: restApiUrl=" + resourceBase
                  + " accountId=" + ownerAccountId + " licenseId=" + accountLicenseId + " reason=" + whySource
                  + " feedback=" + feedback);
      }
      // The job object carries all request state, so the later run needs nothing from this call's
      // stack.
      final Context context = ShellApplication.getGlobalAppContext();
      final GrantedLicenseRemover au = new GrantedLicenseRemover(resourceBase, ownerAccountId, accountLicenseId, false,
               whySource, feedback);
      if (!TextUtils.isEmpty(requestTag)) {
         au.setRequestTag(requestTag);
      }
      NetworkRouter.getRouter();
      // The router, not this method, invokes run on the job.
      NetworkRouter.runWhenConnected(context, 1, au);
   }

   /**
    * This invokes running the remove NOW on the calling thread
    * 
    */
   public static void removeImmediate(String resourceBase, String ownerAccountId, String accountLicenseId,
            String whySource) {
      if (tracing6) {
         Log.i("hs/eras/grantedlicense-remover", "ErasGrantedLicenseRemover.removeImmediate()::: restApiUrl="
                  + resourceBase + " accountId=" + ownerAccountId + " licenseId=" + accountLicenseId + " reason="
                  + whySource);
      }

      final Context context = ShellApplication.getGlobalAppContext();
      final GrantedLicenseRemover au = new GrantedLicenseRemover(resourceBase, ownerAccountId, accountLicenseId, false,
               whySource, null);
      // Runs on the calling thread, so the caller waits for the whole DELETE and any follow-up
      // work.
      au.run(context);
   }

   public GrantedLicenseRemover(String resourceBase, String ownerAccountId, String accountLicenseId, boolean forced,
            String whySource, String feedback) {
      restApiUrl = resourceBase;
      licenseId = accountLicenseId;
      accountId = ownerAccountId;
      deferred = forced;
      actionSource = whySource;
      this.feedback = feedback;

      // The href template receives accountId and then licenseId, and the appended placeholder
      // takes the reason; a reason of upgrade gives the license path followed by ?actnSrc=upgrade.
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
      // True for every instance, so the job always reports itself as delayed work.
      return true;
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.talmelix.hs.client.network.WhenConnected#getRunner()
    */
   @Override
   public DelayedWorkRunner getRunner() {
      // All three ERAS jobs in this document return the same shared runner from the background
      // service.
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
      if (tracing6) {
         Log.i("hs/eras/grantedlicense-remover", "ErasGrantedLicenseRemover.run()");
      }
      InputStream content = null;
      try {
         final String urlpath = resourceUrl;
         // Joins the REST base with the relative path; the unjoined resourceUrl is still the key
         // used in failure broadcasts.
         final String resourcekey = AuthUtils.concat(restApiUrl, urlpath);
         String url = resourcekey;

         if (feedback != null) {
            // Uses & when the path already has a query, as in the actnSrc case, and ? otherwise.
            // For example, path?actnSrc=x with feedback "too slow" gives
            // path?actnSrc=x&feedback=too+slow.
            url = url + (url.indexOf('?') < 0 ? "?" : "&") + "feedback=" + URLEncoder.encode(feedback);
         }

         if (tracing6) {
            Log.i("hs/eras/grantedlicense-remover", "Removing GrantedLicense resource " + url + " from account "
                     + accountId);
         }

         if (null == url) {
            if (tracing6) {
               Log.w("hs/eras/grantedlicense-remover", "Resource URL for GrantedLicense was incorrect: " + resourceUrl);
            }
         }
         else {
            // add the usual nailer headers
            FetchUtils.ExtendedHeader usccHeaders = null;
            // Module headers come first; each ExtendedHeader wraps the one before it, so the
            // newest header heads the chain.
            usccHeaders = UsccHeaders.addUsccHeaders(context, usccHeaders);

            // accept gzip encoded responses
            FetchUtils.ExtendedHeader extendedHeaders = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip",
                     usccHeaders);

            // not sent for freemium
            if (!url.toLowerCase().contains("freemium")) {
               // The freemium match is case-insensitive over the whole URL, so that text anywhere
               // in it, in any case, leaves out the MDN header.
               extendedHeaders = new FetchUtils.ExtendedHeader("x-ceq-mdn", AuthUtils.getVerifiedMdn(context),
                        extendedHeaders);
            }

            // Only ETag is requested here; ErasHttpHelper adds Location and sends the 307
            // broadcast before this status chain runs.
            final FetchUtils.Results fetchResults = ErasHttpHelper.deleteRequest(url, PhoneUtils.getUsername(context),
                     PhoneUtils.getPassword(context), extendedHeaders, new String[] { "ETag" });

            if (fetchResults == null) {
               if (tracing6) {
                  Log.i("hs/eras/grantedlicense-remover", "No result from Fetch Utils. Ignore.");
               }
               // A null result is reported with status 0, keyed by the relative path rather than
               // the full URL.
               sendErasFailureBroadcast(resourceUrl, "DELETE", 0);
            }
            else if (fetchResults.mStatus == 304) {
               // Not modified
               if (tracing6) {
                  Log.i("hs/eras/grantedlicense-remover", "304 Not Modified.");
               }
            }
            else if (fetchResults.mStatus == 307) {
               // the redirect broadcast is sent by ErasHttpHelper
               if (tracing6) {
                  Log.i("hs/eras/grantedlicense-remover", "client is being redirected...");
               }
            }
            else if (fetchResults.mStatus == 303) {
               if (tracing6) {
                  Log.i("hs/eras/grantedlicense-remover", "303 client request issue..");
               }
               String rescMethod = "GET";
               sendErasFailureBroadcast(resourceUrl, rescMethod, 303);
            }
            else if ((fetchResults.mStatus != 200) && (fetchResults.mStatus != 201) && (fetchResults.mStatus != 202)) {
               // Reached by any status other than 200, 201 and 202 that was not taken above, and
               // it is only logged. A 202 passes this test and also misses the next branch, so it
               // ends with no ingest and no reload.
               if (tracing6) {
                  Log.i("hs/eras/grantedlicense-remover", "Status " + fetchResults.mStatus + ". Ignore.");
                  Log.i("hs/eras/grantedlicense-remover", "  Content type: " + fetchResults.mContentType);
                  Log.i("hs/eras/grantedlicense-remover", "  Content: " + fetchResults.mContent);
               }
               // no ERAS failure broadcast here
            }
            else if (fetchResults.mStatus == 201 || fetchResults.mStatus == 200) {
               // 200/201 OK..
               if (tracing6) {
                  Log.i("hs/eras/grantedlicense-remover", "200/201 Response.");
                  Log.i("hs/eras/grantedlicense-remover", "Content Type = " + fetchResults.mContentType);
               }

               // Extract etag (if any)
               String etag = null;
               if (fetchResults.mCapturedHeaders != null) {

                  // Captured headers map names to String arrays; only the first ETag value is
                  // kept.
                  String[] eTags = (String[]) fetchResults.mCapturedHeaders.get("ETag");

                  if (eTags != null && eTags.length > 0) {
                     etag = eTags[0];

                     if (tracing6) {
                        Log.i("hs/eras/grantedlicense-remover", "ETAG in result:" + etag);
                     }
                  }
               }

               // A 201 body is ingested under the account's granted-licenses path with the new
               // ETag and the request tag, while a 200 instead starts a full reload for the
               // account.
               if (fetchResults.mStatus == 201) {
                  // Save the new etag and the newly returned licensing
                  // information
                  ErasSyncIntentService.startActionIngestResource(context,
                           String.format(UsccModule.accountGrantedLicensesHref, accountId), fetchResults.mContent,
                           etag, requestTag);
               }
               else {
                  // kick the full pull.
                  GrantedLicensesUpdater.start(restApiUrl, accountId);
               }

               if (tracing6) {
                  Log.i("hs/eras/grantedlicense-remover", "Finished");
               }
            }
         }
      }
      catch (Throwable t) {
         // Every Throwable is logged and swallowed, so removeImmediate never throws to its caller
         // and no failure broadcast is sent.
         Log.e("hs/eras/grantedlicense-remover", "Throwable caught during delete ", t);
      }
      finally {
         PhoneUtils.closeStream(content);
      }
   }
}

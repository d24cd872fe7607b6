/*
 * Fetches the licenses resource from the eras server once a Wi-Fi connection is available, and
 * hands the result to ErasSyncIntentService for ingestion. start builds an updater, attaches a tag
 * if one is given, and passes it to NetworkRouter.runWhenConnected; alwaysDelayWork and getRunner
 * point the work at BackgroundService's shared runner. run makes a conditional GET using the ETag
 * cached under the relative resource path. On 200 it ingests the new body with its ETag, and on
 * 304 it re-ingests the cached copy. Any other outcome, including a thrown error, is only logged.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.Context;
import android.net.ConnectivityManager;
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

/*
 * Makes an eras request to retrieve LICENSES.
 */

public final class AllLicensesUpdater extends ErasHttpHelper implements WhenConnected {
	/**
	 * Read from Constants.TRACING when the class loads; it gates every info and warning log in
	 * run, but the catch-all error log is always written.
	 */
	private final static boolean tracing11 = Constants.TRACING;

	private String tag;
	private String host;
	private String resourceUrl;
	private boolean retry;

	public AllLicensesUpdater(String host, boolean retry) {
		this.host = host;
		this.retry = retry;
		// The relative path is the key for UsccCache lookups and the identifier passed to
		// ingestion; the absolute URL is only built in run.
		this.resourceUrl = UsccModule.licensesHref;
	}

	public static void start(String host, String tag) {
		AllLicensesUpdater licensesUpdater = new AllLicensesUpdater(host, false);
		// A null or empty tag leaves the field null, and that null is what reaches
		// startActionIngestResource.
		if (!TextUtils.isEmpty(tag)) {
			licensesUpdater.setTag(tag);
		}
		// do the work on the background thread once networking is connected
		NetworkRouter.getRouter();
		NetworkRouter.runWhenConnected(ShellApplication.getGlobalAppContext(),
				ConnectivityManager.TYPE_WIFI, licensesUpdater);
	}

	@Override
	public boolean alwaysDelayWork() {
		return true;
	}

	@Override
	public DelayedWorkRunner getRunner() {
		return BackgroundService.mWorkRunner;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public void run(final Context context) {

		final InputStream[] streamToClose = new InputStream[1];
		try {
			// A null result means host and path could not be joined, so run stops before any
			// request or ingestion.
			String url = AuthUtils.concat(host, resourceUrl);
			if (tracing11) {
				Log.i("hs/eras/all-licenses-updater",
						"Retrieving LICENSES resource " + url);
			}
			if (url == null) {
				if (tracing11) {
					Log.w("hs/eras/all-licenses-updater",
							"Resource URL for LICENSES was incorrect: "
									+ resourceUrl);
				}
				return;
			}
			// add headers
			String hash = UsccCache.getInstance().getCacheItemHash(resourceUrl);
			FetchUtils.ExtendedHeader head = null;
			// Headers form a linked chain in which each ExtendedHeader wraps the previous one, so
			// the USCC headers come first, then gzip, then the optional conditional header.
			head = UsccHeaders.addUsccHeaders(context, head);
			head = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip",
					head);
			if (hash != null) {
				head = new FetchUtils.ExtendedHeader("If-None-Match", hash,
						head);
			} else { 
				if (tracing11) {
					Log.i("hs/eras/all-licenses-updater",
							"Not setting etag in request, no etag in datastore.");
				}
			}
			// Only the ETag response header is asked for, so it is the one key that can appear in
			// mCapturedHeaders.
			String[] headerNames = { "ETag" };

			FetchUtils.Results r = getRequest(url,
					PhoneUtils.getUsername(context),
					PhoneUtils.getPassword(context), false, head, headerNames);
			// A null result means no response came back; nothing is ingested and no broadcast is
			// sent.
			if (r == null) {
				if (tracing11) {
					Log.i("hs/eras/all-licenses-updater",
							"No result from Fetch Utils. Ignore.");
				}
				return;
			}
			if (r.mStatus == 304) {
				if (tracing11) {
					Log.i("hs/eras/all-licenses-updater", "304 Not Modified.");
				}
				// ingest the cached licenses again
				String cachedLicensesContent = UsccCache.getInstance().getCacheItem(resourceUrl);
				if (cachedLicensesContent != null) {
					ErasSyncIntentService.startActionIngestResource(context,
							resourceUrl, cachedLicensesContent, hash, tag);
				}
			} else if (r.mStatus == 307) {
				if (tracing11) {
					Log.i("hs/eras/all-licenses-updater",
							"client is being redirected...");
				}
				// no failure broadcast is sent for a redirect
				return;
			} else if (r.mStatus != 200) {
				if (tracing11) {
					Log.i("hs/eras/all-licenses-updater", "Status "
							+ r.mStatus + ". Ignore.");
					Log.i("hs/eras/all-licenses-updater",
							"  Content type: " + r.mContentType);
					Log.i("hs/eras/all-licenses-updater", "  Content: "
							+ r.mContent);
				}
				return;
			}
			if (tracing11) { Log.i("hs/eras/all-licenses-updater", "Content Type = " + r.mContentType);}

			// Only a 200 reaches this block; a 304 falls through it and only logs Finished.
			if (r.mStatus == 200) {
				// read the etag from the result
				String etag = null;
				// If the ETag header is missing, a null etag is passed on, so the ingested copy
				// has no hash for the next conditional request.
				if (r.mCapturedHeaders != null) {
					String[] etags = r.mCapturedHeaders.get("ETag");
					if (etags != null && etags.length > 0) {
						etag = etags[0];
						if (tracing11) {
							Log.i("hs/eras/all-licenses-updater", "ETAG in result:" + etag);
						}
					}
				}

				ErasSyncIntentService.startActionIngestResource(context,
						resourceUrl, r.mContent, etag, tag);
			}
			if (tracing11) {
				Log.i("hs/eras/all-licenses-updater", "Finished");
			}
		} catch (Throwable ex) {
			Log.e("hs/eras/all-licenses-updater",
					"Throwable caught during update ", ex);
		} finally {
			PhoneUtils.closeStream(streamToClose[0]);
		}
	}
}

/*
 * Fetches a single license resource from the eras server once Wi-Fi is available, and hands a
 * fresh body to ErasSyncIntentService for ingestion. start builds an updater from the given value,
 * attaches a non-empty tag and queues it through NetworkRouter.runWhenConnected. alwaysDelayWork
 * and getRunner point the work at BackgroundService's shared runner. run makes a conditional GET
 * keyed on the ETag cached under the relative path, ingests only a 200 response with its ETag, and
 * otherwise only logs.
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
 * Makes an eras request to retrieve a specific License.
 */

public final class LicenseUpdater extends ErasHttpHelper implements WhenConnected {
	/**
	 * Gates every info and warning log in run; the error log in the catch block is always written.
	 */
	private final static boolean tracing10 = Constants.TRACING;

	private String tag;
	private String host;
	private String resourceUrl;
	private String account;
	private boolean retry;

	public LicenseUpdater(String host, String url, boolean retry) {
		this.host = host;
		this.account = url;
		this.retry = retry;
		// The url argument is formatted into the licenseHref template with String.format; the
		// result is the relative path used as the cache key and ingestion identifier.
		this.resourceUrl = String.format(UsccModule.licenseHref, url);
	}

	public static void start(String host, String url, String tag) {
		LicenseUpdater licenseUpdater = new LicenseUpdater(host, url, false);
		// A null or empty tag leaves the field null for ingestion.
		if (!TextUtils.isEmpty(tag)) {
			licenseUpdater.setTag(tag);
		}
		// do the work on the background thread once networking is connected
		NetworkRouter.getRouter();
		NetworkRouter.runWhenConnected(ShellApplication.getGlobalAppContext(),
				ConnectivityManager.TYPE_WIFI, licenseUpdater);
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
			String url = AuthUtils.concat(host, resourceUrl);
			if (tracing10) {
				Log.i("hs/eras/license-updater",
						"Retrieving LICENSE resource " + url);
			}
			// A null joined URL ends the run with no request.
			if (url == null) {
				if (tracing10) {
					Log.w("hs/eras/license-updater",
							"Resource URL for LICENSE was incorrect: "
									+ resourceUrl);
				}
				return;
			}
			// add headers
			String hash = UsccCache.getInstance().getCacheItemHash(resourceUrl);
			FetchUtils.ExtendedHeader head = null;
			head = UsccHeaders.addUsccHeaders(context, head);
			head = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip",
					head);
			if (hash != null) {
				head = new FetchUtils.ExtendedHeader("If-None-Match", hash,
						head);
			}
			String[] headerNames = { "ETag" };

			FetchUtils.Results r = getRequest(url,
					PhoneUtils.getUsername(context),
					PhoneUtils.getPassword(context), false, head, headerNames);
			// A null result means no response; nothing is ingested.
			if (r == null) {
				if (tracing10) {
					Log.i("hs/eras/license-updater",
							"No result from Fetch Utils. Ignore.");
				}
				return;
			}
			// A 304 only logs; the cached copy is not re-ingested, and the 200 check below skips
			// ingestion.
			if (r.mStatus == 304) {
				if (tracing10) {
					Log.i("hs/eras/license-updater", "304 Not Modified.");
				}
			} else if (r.mStatus == 307) {
				if (tracing10) {
					Log.i("hs/eras/license-updater",
							"client is being redirected...");
				}
				// no failure broadcast is sent for a redirect
				return;
			} else if (r.mStatus != 200) {
				if (tracing10) {
					Log.i("hs/eras/license-updater", "Status "
							+ r.mStatus + ". Ignore.");
					Log.i("hs/eras/license-updater",
							"  Content type: " + r.mContentType);
					Log.i("hs/eras/license-updater", "  Content: "
							+ r.mContent);
				}
				return;
			}
			if (tracing10) { Log.i("hs/eras/license-updater", "Content Type = " + r.mContentType);}

			if (r.mStatus == 200) {
				// read the etag from the result
				String etag = null;
				// A missing ETag header leaves etag null, so the ingested copy has no hash.
				if (r.mCapturedHeaders != null) {
					String[] etags = r.mCapturedHeaders.get("ETag");
					if (etags != null && etags.length > 0) {
						etag = etags[0];
						if (tracing10) {
							Log.i("hs/eras/license-updater", "ETAG in result:" + etag);
						}
					}
				}

				ErasSyncIntentService.startActionIngestResource(context,
						resourceUrl, r.mContent, etag, tag);
			}
			if (tracing10) {
				Log.i("hs/eras/license-updater", "Finished");
			}
		} catch (Throwable ex) {
			Log.e("hs/eras/license-updater",
					"Throwable caught during update ", ex);
		} finally {
			PhoneUtils.closeStream(streamToClose[0]);
		}
	}
}

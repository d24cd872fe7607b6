/*
 * Fetches the granted-licenses resource for one account from the eras server once Wi-Fi is
 * available, and hands a fresh body to ErasSyncIntentService for ingestion. start and startWithTag
 * build an updater and queue it through NetworkRouter.runWhenConnected; alwaysDelayWork and
 * getRunner point the work at BackgroundService's shared runner. run makes a conditional GET with
 * the ETag cached under the relative path. A 400 triggers an eras failure broadcast, and only a
 * 200 is ingested. A 304 leaves the cached copy as it is.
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
 * Makes an eras request to retrieve the GrantedLicenses for an Account.
 */

public final class GrantedLicensesUpdater extends ErasHttpHelper implements WhenConnected {
	/**
	 * Gates every info and warning log in run; the catch-all error log is written regardless.
	 */
	private final static boolean tracing9 = Constants.TRACING;

	private String tag;
	private String host;
	private String resourceUrl;
	private String account;
	private boolean retry;

	public GrantedLicensesUpdater(String host, String account, boolean retry) {
		this.host = host;
		this.account = account;
		this.retry = retry;
		// The account is substituted into the href template with String.format; for example, a
		// template of /a/%s/g with account A1 would give /a/A1/g. That relative path serves as
		// both the cache key and the ingestion identifier.
		this.resourceUrl = String.format(UsccModule.accountGrantedLicensesHref,
				account);
	}

	public static void start(String host, String account) {
		// Delegates with a null tag, so the ingested resource carries no tag.
		GrantedLicensesUpdater.startWithTag(host, account, null);
	}

	public static void startWithTag(String host, String account, String tag) {
		GrantedLicensesUpdater grantedLicensesUpdater = new GrantedLicensesUpdater(
				host, account, false);
		// A null or empty tag leaves the field null.
		if (!TextUtils.isEmpty(tag)) {
			grantedLicensesUpdater.setTag(tag);
		}
		// do the work on the background thread once networking is connected
		NetworkRouter.getRouter();
		NetworkRouter.runWhenConnected(ShellApplication.getGlobalAppContext(),
				ConnectivityManager.TYPE_WIFI, grantedLicensesUpdater);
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
			if (tracing9) {
				Log.i("hs/eras/grantedlicenses-updater",
						"Retrieving GrantedLicenses for Acccount resource "
								+ url);
			}
			// A null joined URL stops the run before any request is made.
			if (url == null) {
				if (tracing9) {
					Log.w("hs/eras/grantedlicenses-updater",
							"Resource URL for Account's GrantedLicense was incorrect: "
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
			// A null result means no response; nothing is ingested or broadcast.
			if (r == null) {
				if (tracing9) {
					Log.i("hs/eras/grantedlicenses-updater",
							"No result from Fetch Utils. Ignore.");
				}
				return;
			}
			// Unlike the all-licenses path, a 304 here does not re-ingest the cached copy; it only
			// logs.
			if (r.mStatus == 304) {
				if (tracing9) {
					Log.i("hs/eras/grantedlicenses-updater",
							"304 Not Modified.");
				}
			} else if (r.mStatus == 400){
				if (tracing9) {
					Log.i("hs/eras/grantedlicenses-updater",
							"400 client request issue..");
				}
				// The failure broadcast carries the relative path, the method and the status;
				// control then passes the 200 check without ingesting.
				sendErasFailureBroadcast(resourceUrl, "GET", r.mStatus);
			} else if (r.mStatus == 307) {
				if (tracing9) {
					Log.i("hs/eras/grantedlicenses-updater",
							"client is being redirected...");
				}
				// no failure broadcast is sent for a redirect
				return;
			} else if (r.mStatus != 200) {
				// Any other status, such as 500, is logged and dropped silently.
				if (tracing9) {
					Log.i("hs/eras/grantedlicenses-updater", "Status "
							+ r.mStatus + ". Ignore.");
					Log.i("hs/eras/grantedlicenses-updater",
							"  Content type: " + r.mContentType);
					Log.i("hs/eras/grantedlicenses-updater", "  Content: "
							+ r.mContent);
				}
				return;
			}
			if (tracing9) { Log.i("hs/eras/grantedlicenses-updater", "Content Type = " + r.mContentType);}

			if (r.mStatus == 200) {
				// read the etag from the result
				String etag = null;
				// When no ETag is captured, etag stays null and ingestion receives no hash.
				if (r.mCapturedHeaders != null) {
					String[] etags = r.mCapturedHeaders.get("ETag");
					if (etags != null && etags.length > 0) {
						etag = etags[0];
						if (tracing9) {
							Log.i("hs/eras/grantedlicenses-updater", "ETAG in result:" + etag);
						}
					}
				}

				ErasSyncIntentService.startActionIngestResource(context,
						resourceUrl, r.mContent, etag, tag);
			}
			if (tracing9) {
				Log.i("hs/eras/grantedlicenses-updater", "Finished");
			}
		} catch (Throwable ex) {
			Log.e("hs/eras/grantedlicenses-updater",
					"Throwable caught during update ", ex);
		} finally {
			PhoneUtils.closeStream(streamToClose[0]);
		}
	}
}

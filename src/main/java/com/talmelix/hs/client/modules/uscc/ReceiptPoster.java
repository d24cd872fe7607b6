/*
 * Sends a delivery receipt for a message to the eras server as a JSON POST once Wi-Fi is
 * available. post builds a poster and queues it through NetworkRouter.runWhenConnected;
 * alwaysDelayWork and getRunner point the work at BackgroundService's shared runner. run fills the
 * account and message IDs into a URL template, posts the timestamp and classifies the status. Only
 * a missing response produces a failure broadcast; no response body is ingested.
 */
package com.talmelix.hs.client.modules.uscc;

import android.content.Context;
import android.net.ConnectivityManager;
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
 * Makes an eras POST request to send a receipt for a message received by the client.
 */

public final class ReceiptPoster extends ErasHttpHelper implements WhenConnected {
	/**
	 * Gates every info log in run; the catch-all error log is unconditional.
	 */
	private final static boolean tracing12 = Constants.TRACING;

	private String host;
	private String messageId;
	private String accountId;
	private String urlTemplate;
	private boolean retry;
	/**
	 * Set only in run, so the failure broadcast reports the relative path after placeholder
	 * substitution.
	 */
	private String resourceUrl;

	private long timestamp;
	
	public ReceiptPoster(String host, String template, String accountId, String messageId, long timestamp, boolean retry) {
		this.host = host;
		this.urlTemplate = template;
        this.messageId = messageId;
        this.accountId = accountId;
		this.retry = retry;
		this.timestamp = timestamp;
	}

	public static void post(String host, String accountId, String template, String messageId, long timestamp) {
		// post takes accountId before template, but the constructor takes template before
		// accountId; this call swaps them into the right slots.
		ReceiptPoster receiptPoster = new ReceiptPoster(host, template, accountId, messageId, timestamp, false);

		// do the work on the background thread once networking is connected
		NetworkRouter.getRouter();
		NetworkRouter.runWhenConnected(ShellApplication.getGlobalAppContext(),
				ConnectivityManager.TYPE_WIFI, receiptPoster);
	}

	@Override
	public boolean alwaysDelayWork() {
		return true;
	}

	@Override
	public DelayedWorkRunner getRunner() {
		return BackgroundService.mWorkRunner;
	}

	@Override
	public void run(final Context context) {

		final InputStream[] streamToClose = new InputStream[1];
		try {
            // String.replace substitutes every occurrence; for example,
            // /r/[accountid]/m/[messageid] with account 7 and message 42 becomes /r/7/m/42. A null
            // ID makes replace throw, which the catch below logs.
            String dynamicReceiptUrl = this.urlTemplate.replace("[messageid]", messageId);
            dynamicReceiptUrl = dynamicReceiptUrl.replace("[accountid]", accountId);

            String url = AuthUtils.concat(host, dynamicReceiptUrl);
            resourceUrl = dynamicReceiptUrl;

			if (tracing12) {
				Log.i("hs/eras/receipt-poster", "Posting message receipt: " + url);
			}

			// add headers
			FetchUtils.ExtendedHeader head = null;
			head = UsccHeaders.addUsccHeaders(context, head);
			head = new FetchUtils.ExtendedHeader("Accept-Encoding", "gzip",
					head);
			String[] headerNames = { "ETag" };

			// The body is a one-field JSON object; a timestamp of 1500 gives {"timestamp":1500},
			// all ASCII digits, so the default charset in getBytes does not change the bytes.
			final String message = String.format("{\"timestamp\":%d}", timestamp);
			byte[] bytes = message.getBytes();

			FetchUtils.Results r = postRequest(url, PhoneUtils.getUsername(context),
					PhoneUtils.getPassword(context), bytes, "application/json", head, headerNames);
			if (r == null) {
				if (tracing12) {
					Log.i("hs/eras/receipt-poster",
							"No result from Fetch Utils. Ignore.");
				}
                // A missing response is the only case that broadcasts a failure, with status 0
                // because no HTTP status exists.
                sendErasFailureBroadcast(resourceUrl, "POST", 0);
				return;
			}
			if (r.mStatus == 304) {
				if (tracing12) {
					Log.i("hs/eras/receipt-poster", "304 Not Modified.");
				}
			} else if (r.mStatus != 200 && r.mStatus != 201 && r.mStatus != 202) { // 202 is pending Ok response
				if (tracing12) {
					Log.i("hs/eras/receipt-poster", "Status "
							+ r.mStatus + ". Ignore.");
					Log.i("hs/eras/receipt-poster",
							"  Content type: " + r.mContentType);
					Log.i("hs/eras/receipt-poster", "  Content: "
							+ r.mContent);
				}
				return;
			}
			// A 304 also returns here, so only a 200 or 201 reaches the ETag read.
			if (r.mStatus != 201 && r.mStatus != 200) {
				return;
			}
			if (tracing12) {
				Log.i("hs/eras/receipt-poster", "200/201 Response.");
				Log.i("hs/eras/receipt-poster", "Content Type = " + r.mContentType);
			}

			// read the etag from the result
			String etag = null;
			// The captured ETag is only logged; it is not stored or passed on.
			if (r.mCapturedHeaders != null) {
				String[] etags = r.mCapturedHeaders.get("ETag");
				if (etags != null && etags.length > 0) {
					etag = etags[0];
					if (tracing12) {
						Log.i("hs/eras/receipt-poster", "ETAG in result:" + etag);
					}
				}
			}
			if (tracing12) {
				Log.i("hs/eras/receipt-poster", "Finished");
			}
		} catch (Throwable ex) {
			Log.e("hs/eras/receipt-poster",
					"Throwable caught during post ", ex);
		} finally {
			PhoneUtils.closeStream(streamToClose[0]);
		}
	}
}

package com.talmelix.hs.client.backend;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;

import com.talmelix.hs.client.core.DelayedWork;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.PhoneUtils;

import java.util.Arrays;
import java.util.List;

import app.util.PhoneNumber;
import app.util.TraceLog;

/**
 * Performs one reputation lookup for a number and reports the outcome to ShellService. After the
 * late-connectivity check, every path through run posts a service-11 intent carrying either a
 * failure text or the fetched content.
 */
public final class ReputationFetcher implements DelayedWork {
	
	private long startTime;
	private boolean runAndFinish;
	private String telno, url, queryString;
	private boolean isSms;
	private FetchUtils.ExtendedHeader header;

	ReputationFetcher(String tn, String u, String qs, boolean iSms) {
		ReputationFetcher.this.url = u;
		final PhoneNumber phnum = new PhoneNumber(tn);
		// The number is stored without its country code, and that form is sent back in the result
		// intents.
		phnum.stripCountryCode();
		ReputationFetcher.this.telno = phnum.getNumber();
		ReputationFetcher.this.queryString = qs;
		ReputationFetcher.this.isSms = iSms;
		ReputationFetcher.this.header = null;
	}
	
	/**
	 * Only an exact match counts. A content type that carries parameters, such as a charset, is
	 * treated as a normal result.
	 */
	private boolean scheduleJavascript(final Context context, final FetchUtils.Results res) {
		if (res.mContentType.equals("application/javascript")) {
			TraceLog.warn("hs/rep-fetch", "Schedule the javascript in lookup result");
			final Intent intent = new Intent(context, ShellService.class);
			intent.putExtra("com.uscc.ecid.service", 5);
			intent.putExtra("com.uscc.ecid.js", res.mContent);
			if (isSms) {
				intent.putExtra("com.uscc.ecid.is-sms", true);
			}
			JobIntentDispatcher.startJobIntentService(context, intent);
			return true;
		}
		return false;
	}
	
	private FetchUtils.Results fetchLookup(final Context context) {
		// This only validates the URL. The request itself goes to the raw url with the query
		// string appended, not to the combined URL.
		if (FetchUtils.combineTrustedUrl(context, url) == null) {
			TraceLog.warn("hs/rep-fetch", "http LIDB lookup URL is invalid: "
					+ url);
			return null;
		}
		final String urlToUse = url + "?" + queryString;
		TraceLog.info("hs/rep-fetch", "http LIDB lookup with: "
				+ urlToUse);
		final FetchUtils.ExtendedHeader handsetHeaders = ShellService.addHandsetHeaders(context, header);
		final FetchUtils.Results results = FetchUtils.downloadToString(urlToUse,
				PhoneUtils.getUsername(context),
				PhoneUtils.getPassword(context), false, handsetHeaders, null);
		return results;
	}

	private void reportFailure(final Context context, final String err) {
		TraceLog.info("hs/rep-fetch", "lookup failure: " + err);
		final Intent intent = new Intent(context, ShellService.class);
		intent.putExtra("com.uscc.ecid.service", 11);
		intent.putExtra("com.uscc.ecid.lookup-type", 1);
		intent.putExtra("com.uscc.ecid.telno", telno);
		if (isSms) {
			intent.putExtra("com.uscc.ecid.is-sms", true);
		}
		intent.putExtra("com.uscc.ecid.nameid.failure-text", err);
		JobIntentDispatcher.startJobIntentService(context, intent);
	}

	private synchronized boolean isConnectivityTooLate() {
		// A start time of zero means there is no deadline, so this check never aborts.
		if (startTime == 0) return false;
		long waitTime = 5 * 1000; // Give 5 seconds slack before failing
		// For example, with a start of 10,000 ms the fetch aborts once the clock passes 15,000 ms.
		if (System.currentTimeMillis() > startTime + waitTime) {
			TraceLog.info("hs/rep-fetch", "We got connectivity too late.  Abort fetch");
			return true;
		}
		return false;
	}
	
	/**
	 *  Failure messages the fetcher may report.
	 */ 
	public static final List<String> failureMessages = Arrays.asList(
			"No internet available",
			"RESPONSE HTTP TRANSACTION FAILED",
			"Delay until post call",
			"Lost internet during fetch"
			);

	@Override
	public void run(final Context context) {
		// A late run returns without posting any result intent.
		if (isConnectivityTooLate()) return;
		
		TraceLog.info("hs/rep-fetch", "Fetcher running");
		// With runAndFinish set, the network is skipped and a failure is reported straight away.
		if (runAndFinish) {
			reportFailure(context, "Forced to finish");
			return;
		}
		// Check for internet before fetching.
		if (!PhoneUtils.haveInternet()) {
			reportFailure(context, "No internet available");
			return;
		}
		final FetchUtils.Results res = fetchLookup(context);
		TraceLog.info("hs/rep-fetch", "Fetcher finishing");
		// Connectivity is checked again after a null result to tell a dropped connection apart
		// from a failed HTTP transaction. Both texts are listed in failureMessages.
		if (res == null) {
			if (PhoneUtils.haveInternet())
				reportFailure(context, "RESPONSE HTTP TRANSACTION FAILED");
			else
				reportFailure(context, "Lost internet during fetch");
			return;
		}
		// Script content is handed off to run as service 5 and is also reported as a lookup
		// failure. The lookup consumer therefore never receives script content as a result.
		if (scheduleJavascript(context, res)) {
			reportFailure(context, "RESPONSE NOT JSON, BUT JAVASCRIPT");
			return;
		}
		TraceLog.info("hs/rep-fetch", "Sending intent results for '"
				+ res.mFinalUrl + "' of content type " + res.mContentType
				+ " charset " + res.mCharset + " [" + res.mContent.trim()
				+ "]");
		final Intent intent = new Intent(context, ShellService.class);
		intent.putExtra("com.uscc.ecid.service", 11);
		intent.putExtra("com.uscc.ecid.lookup-type", 1);
		intent.putExtra("com.uscc.ecid.telno", telno);
		if (isSms) {
			intent.putExtra("com.uscc.ecid.is-sms", true);
		}
		intent.putExtra("com.uscc.ecid.URL", url);
		intent.putExtra("com.uscc.ecid.cntnt", res.mContent);
		intent.putExtra("com.uscc.ecid.cntnt-type",
				res.mContentType);
		JobIntentDispatcher.startJobIntentService(context,intent);
		return;
	}

	public static class FetchService extends JobService {

		@Override
		public boolean onStartJob(final JobParameters params) {
			TraceLog.debug("hs/rep-fetch", "onStartJob");
			// Only job id 2 is handled. Returning false tells JobScheduler that no work is still
			// running.
			if (params.getJobId() != 2) {
				TraceLog.recordError("hs/rep-fetch", "Unsupported task");
				return false;
			}
			TraceLog.recordError("hs/rep-fetch", "Implement the asyncTask");
			new FetchTask(params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			// Returning true keeps the job open until FetchTask calls jobFinished.
			return true;
		}

		@Override
		public boolean onStopJob(final JobParameters params) {
			TraceLog.recordException("hs/rep-fetch", "Why did this job stop? ", new Throwable());
			// Returning false means the job is not rescheduled after it is stopped.
			return false;
		}

		final class FetchTask extends AsyncTask<Void, Void, Void> {

			private final JobParameters params;

			FetchTask(final JobParameters params) {
				this.params = params;
			}

			@Override
			protected Void doInBackground(Void... voids) {
				// A missing key gives null for strings and false for booleans.
				final BaseBundle extras = params.getExtras();
				final ReputationFetcher fetcher = new ReputationFetcher(
						extras.getString("telno"),
						extras.getString("url"),
						extras.getString("query-string"),
						extras.getBoolean("is-sms-request"));
				fetcher.runAndFinish = extras.getBoolean("run-and-finish");
				fetcher.run(ShellApplication.getGlobalAppContext());
				// The job is never rescheduled, even when run reported a failure.
				jobFinished(params, false);
				return null;
			}
		}
	}

}

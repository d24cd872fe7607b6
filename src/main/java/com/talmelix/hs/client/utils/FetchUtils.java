/*
 * Exposes network fetch, upload, delete and URL helper operations as static methods that forward
 * to one lazily created subclass instance, a JavaFetchUtils built on the global application
 * context. The three download entry points that take a URL first send content URLs to
 * FetchUrlUtils and hand only other URLs to the instance. Extra request headers travel as an
 * ExtendedHeader linked list. Results come back as Results objects holding status, content,
 * redirect and charset data, or as a FetchResponse that wraps Results and a stream. The first
 * getInstance call also runs configure on the new instance.
 */
package com.talmelix.hs.client.utils;

import android.content.Context;

import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.network.HipriManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract, so callers never construct it and go through the static methods, which reach the
 * subclass via getInstance.
 */
public abstract class FetchUtils {
	public static final String REQ_TYPE_CONTENT_PKG = "cpkg";
	public static final String REQ_TYPE_FOREGROUND = "fg";
	public static final String REQ_TYPE_PARAMETERS = "dp";
	public static final String REQ_TYPE_SCRIPT = "js";
	public static final int BUFFER_SIZE = 4096;

	private static FetchUtils instance;
	public static String mClientId;

	/**
	 * Pairs a Results with an optional input stream and a header map kept in insertion order.
	 */
	public static class FetchResponse {

		private InputStream stream = null;
		private Results results = null;
		protected Map headers;

		public FetchResponse() {
			headers = new LinkedHashMap();
		}

		/**
		 * Empty and, unlike the other accessors, not final, so a subclass can add cleanup.
		 */
		public void close() {

		}

		public final InputStream getInputStream() {

			return this.stream;
		}

		public final String getRedirectUrl() {
			return isRedirect() ? results.mRedirectUrl : null;
		}

		public final Map getHeaders() {
			return headers;
		}

		public final Results getResults() {
			return results;
		}

		/**
		 * A redirect requires results, a status that FetchUrlUtils counts as a redirect and a
		 * non-empty redirect URL; getRedirectUrl returns null whenever this is false.
		 */
		public final boolean isRedirect() {
			if (this.results == null) {
				return false;
			}

			if (!FetchUrlUtils.isRedirectStatus(this.results.mStatus)) {
				return false;
			}

			if (this.results.mRedirectUrl == null) {
				return false;
			}

			return !this.results.mRedirectUrl.isEmpty();
		}

		/**
		 * Without results this answers false rather than throwing.
		 */
		public final boolean isSuccess() {
			return this.results == null ? false : FetchUrlUtils.isSuccessStatus(this.results.mStatus);
		}

		public final void setInputStream(InputStream stream) {
			this.stream = stream;

		}

		public final void setResults(Results results) {
			this.results = results;
		}
	}


	/**
	 * One node of a singly linked header list; helpers build it by prepending, so the newest
	 * header comes first and mNext leads to the ones added before.
	 */
	public static final class ExtendedHeader {
		public String mName;
		public String mValue;
		public ExtendedHeader mNext;

		public ExtendedHeader(String name, String value, ExtendedHeader rest) {
			this.mName = name;
			this.mValue = value;
			this.mNext = rest;
		}

		public String getKey() {
			return mName;
		}

		public String getValue() {
			return mValue;
		}
	}

	/**
	 * Mutable outcome of a request; the constructors default the charset to UTF-8 and leave the
	 * redirect URL null.
	 */
	public static final class Results {
		public int mStatus;
		public String mReason;
		public String mContent;
		public String mContentType;
		public String mFinalUrl;
		public String mCharset;
		public String mRedirectUrl;
		/**
		 * None of the constructors change this, so it stays false unless set directly.
		 */
		public boolean mIsRetryable = false;
		public HashMap<String, String[]> mCapturedHeaders;

		public Results(String contentType, String finalUrl, String content, int returnCode) {
			this.mStatus = returnCode;
			this.mReason = null;
			this.mContent = content;
			this.mContentType = contentType;
			this.mFinalUrl = finalUrl;
			this.mRedirectUrl = null;
			this.mCharset = "UTF-8";
		}

		public Results(String contentType, String finalUrl, String content) {
			this(contentType, finalUrl, content, 200);
		}

		/**
		 * Builds a failure result for the given final URL: status 503 with reason "Service
		 * Unavailable", no content and type text/plain.
		 */
		public Results(String finalUrl) {
			this.mStatus = 503;
			this.mReason = "Service Unavailable";
			this.mContent = null;
			this.mContentType = "text/plain";
			this.mFinalUrl = finalUrl;
			this.mRedirectUrl = null;
			this.mCharset = "UTF-8";
		}
	}

	/**
	 * Subclass hooks behind the static methods below; each public operation forwards to one of
	 * these on the shared instance.
	 */
	abstract void closeConnectionsImpl();

	abstract ExtendedHeader addHandsetHeadersImpl(Context ctx, ExtendedHeader eh);

	abstract void configureImpl(Context ctx);

	abstract Results deleteImpl(String url, String userName,
			String password, ExtendedHeader eh, String[] acceptHeaders);

	abstract FetchResponse downloadToInputStreamImpl(String url, String userName, String password, InputStream[] streamArray,
			ExtendedHeader eh, String[] additionalRequestHeaders);

	abstract Results downloadRequestToStreamImpl(HipriManager.Request request, OutputStream output_stream);

	abstract Results downloadUrlToStreamImpl(String url, String userName,
			String password, OutputStream outputStream, ExtendedHeader eh,
			String[] additionalRequestHeaders);

	abstract Results downloadRequestToStringImpl(HipriManager.Request request, String userName,
			String password);

	abstract Results downloadUrlToStringImpl(String url, String userName,
			String password, boolean noCache, ExtendedHeader extendedHeader,
			String[] additionalRequestHeaders);

	abstract void purgeCacheImpl(Context appContext);

	abstract Results putContentImpl(String url, String userName, String password,
			byte[] bytes, String contentType, ExtendedHeader eh, String[] additionalRequestHeaders);

	abstract Results uploadContentImpl(String url, String userName,
			String password, byte[] bytes, String contentType, ExtendedHeader eh, String[] additionalRequestHeaders);

	public static void configure(Context context) {
		getInstance().configureImpl(context);
	}

	public static void closeConnections() {
		getInstance().closeConnectionsImpl();
	}

	/**
	 * Uses the global application context, since this method takes no caller-supplied context.
	 */
	public static void purgeCache() {
		getInstance().purgeCacheImpl(ShellApplication.getGlobalAppContext());
	}

	/**
	 * The request overload goes straight to the instance, without the content-URL check that the
	 * URL overloads make.
	 */
	public static Results downloadToString(HipriManager.Request request,
			String userName, String password) {
		return getInstance().downloadRequestToStringImpl(request, userName, password);
	}

	public static Results downloadToString(String url, String userName,
			String password, boolean noCache, ExtendedHeader extendedHeader,
			String[] additionalRequestHeaders) {

		// First check if it is a local URL.
		if (FetchUrlUtils.isContentUrl(url)) {
			return FetchUrlUtils.openInternalContent(url);
		}

		return getInstance().downloadUrlToStringImpl(url, userName,
				password, noCache, extendedHeader, additionalRequestHeaders);
	}

	public static Results downloadToStream(HipriManager.Request request,
			OutputStream outputStream) {
		return getInstance().downloadRequestToStreamImpl(request, outputStream);
	}

	public static Results downloadToStream(String url, String userName,
			String password, OutputStream outputStream, ExtendedHeader extendedHeader,
			String[] additionalRequestHeaders) {

		// First check if it is a local URL.
		if (FetchUrlUtils.isContentUrl(url)) {
			return FetchUrlUtils.streamInternalContent(url, outputStream);
		}

		return getInstance().downloadUrlToStreamImpl(url, userName,
				password, outputStream, extendedHeader, additionalRequestHeaders);
	}

	public static FetchResponse downloadToInputStream(String url,
			String userName, String password, InputStream[] streamArray,
			ExtendedHeader eh, String[] additionalRequestHeaders) {

		// For content URLs only the results are set, so getInputStream on this response returns
		// null; streamArray is passed on to FetchUrlUtils.
		if (FetchUrlUtils.isContentUrl(url)) {
			FetchResponse _fetchResponse = new FetchResponse();
			_fetchResponse.setResults(FetchUrlUtils.openInternalStream(url, streamArray));
			return _fetchResponse;
		}

		return getInstance().downloadToInputStreamImpl(url, userName,
				password, streamArray, eh, additionalRequestHeaders);
	}

	/**
	 * Put, upload and delete go to the instance for every URL, content URLs included.
	 */
	public static Results putContent(String url, String userName,
			String password, byte[] bytes, String contentType,
			ExtendedHeader extendedHeader, String[] additionalRequestHeaders) {
		return getInstance().putContentImpl(url, userName, password, bytes,
				contentType, extendedHeader, additionalRequestHeaders);
	}

	public static Results uploadContent(String url,
			String userName, String password, byte[] bytes,
			String contentType, ExtendedHeader eh, String[] additionalRequestHeaders) {
		return getInstance().uploadContentImpl(url, userName,
				password, bytes, contentType, eh, additionalRequestHeaders);
	}

	public static Results deleteRequest(String url, String userName,
			String password, ExtendedHeader eh, String[] additionalRequestHeaders) {
		return getInstance().deleteImpl(url, userName, password, eh,
				additionalRequestHeaders);
	}

	public static ExtendedHeader addHandsetHeaders(Context ctx,
			ExtendedHeader eh) {
		return getInstance().addHandsetHeadersImpl(ctx, eh);
	}

	/**
	 * Exceptions from the copy propagate to the caller as IOException.
	 */
	public static final void copyEntityStream(InputStream inputStream, OutputStream outputStream) throws java.io.IOException {
		FetchUrlUtils.copyStream(inputStream, outputStream);
	}

	public static final String getItemId() {
		return PhoneUtils.getDynamicItemId();
	}

	public static final String guessMimeType(String text) {
		return FetchUrlUtils.getMimeType(text);
	}

	/**
	 * These URL helpers only forward to FetchUrlUtils under other names, so their rules are set
	 * there.
	 */
	public static final boolean isHttpUrl(String text) {
		return FetchUrlUtils.isHttpUrl(text);
	}

	public static final boolean isInternalOrRelativeToInternalUrl(Context context, String text) {
		return FetchUrlUtils.isLocalUrl(context, text);
	}

	public static final boolean isInternalUrl(String text) {
		return FetchUrlUtils.isLocalFileUrl(text);
	}

	public static String combineTrustedUrlWQuery(Context context, String text, String text2) {
		return FetchUrlUtils.resolveTrustedUrl(context, text, text2);
	}

	public static final String combineTrustedUrl(Context context, String baseUrl, String relativeUrl) {
		return FetchUrlUtils.resolveRelativeUrl(context, baseUrl, relativeUrl);
	}

	public static final String combineTrustedUrl(Context context, String text) {
		return FetchUrlUtils.resolveUrl(context, text);
	}

	public static final String combineExternalUrl(Context context, String text) {
		return FetchUrlUtils.validateUrl(context, text);
	}

	public static final boolean debugHeadersEnabled() {
		return FetchUrlUtils.isDebugHeadersEnabled();
	}

	/**
	 * Prepends an Accept-Language header from the default locale: the language, plus "-country"
	 * when the country is non-empty, for example "en-US" or just "fr".
	 */
	public static final ExtendedHeader addLanguageHeader(ExtendedHeader extendedHeader) {
		Locale loc = Locale.getDefault();
		StringBuilder sb = new StringBuilder();
		sb.append(loc.getLanguage());
		String country = loc.getCountry();
		if (!country.isEmpty()) {
			sb.append('-').append(country);
		}
		return new ExtendedHeader("Accept-Language", sb.toString(), extendedHeader);
	}

	/**
	 * Prepends an X-Ceq-Context header holding the given text to the list.
	 */
	public static final ExtendedHeader addRequestType(String text, ExtendedHeader extendedHeader) {
		return new ExtendedHeader("X-Ceq-Context", text, extendedHeader);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. The field is assigned
	 * before configure runs because configure calls getInstance again; the same thread re-enters
	 * the lock, finds the field set and gets that instance back instead of creating another.
	 */
	public static synchronized FetchUtils getInstance() {
		if (null == instance) {
			Context appContext = ShellApplication.getGlobalAppContext();
			instance = new JavaFetchUtils(appContext);
			// Configure if this is the first instance.
			configure(appContext);
		}
		return instance;
	}
}

/*
 * Runs one HTTP request described by a JSON string and fills an HttpResponseData for it. execute
 * parses the JSON and answers invalid requests with status 400. It serves content URLs through
 * FetchUrlUtils.openInternalContent and sends any other URL through fetch(), which picks one of
 * two shared HttpUrlClient instances and copies status, body, headers and redirect data into the
 * response. The caller reads the outcome afterwards through getResponse() and getCallback(), which
 * return instance state written by execute.
 */
package com.talmelix.hs.client.utils;

import android.text.TextUtils;

import com.talmelix.hs.client.core.HttpRequestData;
import com.talmelix.hs.client.core.HttpResponseData;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.util.TraceLog;

/**
 * Acts as proxy passing requests and responses between JavaScript and Android.
 *
 */
public final class JsHttpRequest
{
    /**
     * The HTTP methods that may be used when making requests.
     */
    private static final Set SUPPORTED_METHODS = new HashSet();
    static {
        Collections.addAll(SUPPORTED_METHODS,"GET", "HEAD", "POST", "PUT", "DELETE", "OPTIONS", "TRACE");
    }

    private static final HttpUrlClient strictFetcher = new HttpUrlClient();
    private static final HttpUrlClient lenientFetcher = new HttpUrlClient(1);

    private HttpRequestData request = null;
    private HttpResponseData response = new HttpResponseData();
    private String callback = null;

    /**
     * Expects execute to have set request. It returns the raw results, which may be null; the
     * response fields and callback are what the caller actually sees.
     */
    private FetchUtils.Results fetch()
    {
        // The instance built with 1 is used only when the request asks to save content from
        // error responses.
        final HttpUrlClient fetcher =
                (request.mSaveContentFromError) ?
                        lenientFetcher : strictFetcher;
        TraceLog.info("hs/FetchUtils", "saveContentFromError=" + request.mSaveContentFromError);

        FetchUtils.Results res = null;
        new HttpUrlClient.Connection();

        if (isSupportedMethod(request.mMethod)) {
            FetchUtils.ExtendedHeader headers = buildRequestHeaders();
            final byte[] content = (null != request.mContent) ? request.mContent.getBytes(StandardCharsets.UTF_8) : null;

            final FetchUtils.FetchResponse r = fetcher.httpRequest(request.mUrl, request.mMethod,
                                                                   null, null, content,
                                                                   request.mContentType, headers, null);
            response.mId = request.mId;
            res = r.getResults();
            // Status, body, URL and content fields are copied only when results exist; headers and
            // the success flag are set either way.
            if (res != null) {
                response.mStatus = res.mStatus;
                response.mStatusText = res.mReason;
                response.mRedirect = r.isRedirect();
                // A redirect reports the redirect target as the response URL; otherwise the
                // response uses the final URL recorded in the results.
                response.mUrl = (response.mRedirect)
                        ? r.getRedirectUrl() : res.mFinalUrl;
                response.mResponseText = res.mContent;
                response.mContentType = res.mContentType;
                response.mCharset = res.mCharset;
            }
            response.addHeadersFrom(r.getHeaders());
            if (r.isSuccess()) {
                response.mSuccessful = true;
                if (!TextUtils.isEmpty(request.mSuccessCallback)) {
                    callback = request.mSuccessCallback;
                }
            } else {
                response.mSuccessful = false;
                // A failed request falls back to the success callback when no failure callback is
                // given, so that callback can still be null or empty.
                if (TextUtils.isEmpty(request.mFailureCallback)) {
                    callback = request.mSuccessCallback;
                } else {
                    callback = request.mFailureCallback;
                }
            }
        } else {
            // An unsupported method leaves callback null and mId unset, since both are filled only
            // in the branch above.
            response.mStatus = 400; // Bad request
            response.mStatusText = "HTTP method is not supported: " + request.mMethod;
        }
        return res;
    }

    // Copy request headers into HTTP ExtendedHeaders object, in order.
    private FetchUtils.ExtendedHeader buildRequestHeaders() {
        FetchUtils.ExtendedHeader headers = null;
        if (request != null) {
            for (Map.Entry<String, String> entry : request.mHeaders.entrySet())
            {
                // Each new header takes the one built before it as its third argument, so the
                // returned object is the one built from the last map entry. An empty map or a null
                // request yields null.
                headers = new FetchUtils.ExtendedHeader(entry.getKey(), entry.getValue(), headers);
            }
        }
        return headers;
    }

    public static boolean isSupportedMethod(String method)
    {
        if ((method == null) || method.isEmpty())
            return false;

        // Lookup is case-sensitive: "GET" passes but "get" does not.
        return SUPPORTED_METHODS.contains(method);
    }

    /**
     * Returns the specified {@code duration} in milliseconds.
     */
    public static long toMillis(long duration)
    {
        // Conversion truncates, so 1,999,999 ns becomes 1 ms.
        return TimeUnit.MILLISECONDS.convert(duration, TimeUnit.NANOSECONDS);
    }

    public String getCallback()
    {
        return callback;
    }

    public HttpResponseData getResponse()
    {
        return response;
    }

    public void execute(final String requestJson)
    {
        // Timing starts before JSON parsing, so mElapsedMillis includes parsing and local content
        // reads as well as network time.
        final long t0 = System.nanoTime();

        request = HttpRequestData.newInstance(requestJson);
        final StringBuilder sb = new StringBuilder();
        sb.append("httpRequest(js-valid=").append(request.mValid).append(": ");
        if (request.mValid) {
            sb.append(request.mMethod)
                    .append(" to ").append(request.mUrl);
        } else {
            sb.append(request.mValidReason);
        }
        TraceLog.info("hs/FetchUtils",sb.toString());
        // Invalid JSON stops here with 400 and the validation reason; callback stays null because
        // fetch never runs.
        if (!request.mValid) {
            response.mStatus = 400; // Bad request
            response.mStatusText = request.mValidReason;
            response.mUrl = request.mUrl;
            long duration = System.nanoTime() - t0;
            response.mElapsedMillis = toMillis(duration);
            return;
        }

        final FetchUtils.Results res;
        // Content URLs are read locally with no HTTP request, and no callback is set for them.
        if (FetchUrlUtils.isContentUrl(request.mUrl)) {
            res = FetchUrlUtils.openInternalContent(request.mUrl);
            if (res == null) {
                response.mStatus = 404; // Not found
                response.mStatusText = "Cannot get local content from URL";
            } else {
                response.mStatus = 200;
                response.mStatusText = "OK";
                response.mResponseText = res.mContent;
                response.mContentType = res.mContentType;
                response.mCharset = res.mCharset;
            }
            // Falls back to the requested URL when the local read fails.
            response.mUrl = (res != null) ? res.mFinalUrl : request.mUrl;
            long duration = System.nanoTime() - t0;
            response.mElapsedMillis = toMillis(duration);
        } else {
            res = fetch();
            long duration = System.nanoTime() - t0;
            response.mElapsedMillis = toMillis(duration);
        }
    }
}

/*
 * Holds the result of one HTTP or content request and serializes it to JSON for script code.
 * Fields start out as a failed 503 "Service Unavailable" response, so an object that is never
 * filled in still reads as a failure. Both string forms build a fresh JSONObject through
 * toJsonObject on every call, and serialization errors are swallowed rather than thrown.
 */
package com.talmelix.hs.client.core;

import com.talmelix.hs.client.utils.ScriptAPI;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wrapper Javascript HttpResponse object class.
 */
@ScriptAPI
public final class HttpResponseData {
    public String  mId = "0";
    public String  mUrl = null;
    public boolean mSuccessful = false;
    public boolean mRedirect = false;
    public int     mStatus = 503;
    public String  mStatusText = "Service Unavailable";
    public Map<String, String> mHeaders = new LinkedHashMap<>();
    public String  mResponseText = null;
    public String  mContentType = null;
    public String  mCharset = null;
    public long    mElapsedMillis = 0;

    /**
     * Copies each entry into mHeaders, where an existing key takes the new value; the passed map
     * itself is not kept.
     */
    public void addHeadersFrom(Map<String, String> headers) {
        for (Map.Entry<String, String> pair : headers.entrySet()) {
            mHeaders.put(pair.getKey(), pair.getValue());
        }
    }

    @Override
    public String toString() {
        return toJsonObject().toString();
    }

    public String toStringPretty() {
        final JSONObject o = toJsonObject();
        try {
            // If indenting throws, the fallback is the text of an empty JSON object rather than an
            // exception.
            return o.toString(2); // 2 spaces makes it easy to read.
        } catch (Throwable ignore) {
            return "{}";
        }
    }

    private JSONObject toJsonObject() {
        final JSONObject o = new JSONObject();

        // A failure stops filling at that key, so the result keeps the keys already put; org.json
        // drops a key whose value is null, so a null mUrl or mResponseText is left out.
        try {
            o.put("id", mId);
            o.put("url", mUrl);
            o.put("successful", mSuccessful);
            o.put("redirect", mRedirect);
            o.put("status", mStatus);
            o.put("statusText", mStatusText);

            final JSONObject headers = new JSONObject();
            for (Map.Entry<String, String> e : mHeaders.entrySet()) {
                headers.put(e.getKey(), e.getValue());
            }
            o.put("headers", headers);

            o.put("responseText", mResponseText);
            o.put("contentType", mContentType);
            o.put("charset", mCharset);
            o.put("elapsedMillis", mElapsedMillis);
        } catch (Throwable ignore) {
        }

        return o;
    }
}

/*
 * Builds a request description from a JSON string passed in from script code. Missing keys fall
 * back to a GET with id "0". Parse errors are not thrown: they clear mValid and store the
 * exception text. The URL scheme and method checks that follow can do the same, so mValid and
 * mValidReason carry the outcome of the whole build.
 */
package com.talmelix.hs.client.core;

import com.talmelix.hs.client.utils.FetchUrlUtils;
import com.talmelix.hs.client.utils.ScriptAPI;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrapper Javascript HttpRequest object class.
 */
@ScriptAPI
public final class HttpRequestData {
    /**
     * Starts true and is cleared only inside newInstance, never set back; mValidReason holds the
     * text of the last check that failed.
     */
    public boolean mValid = true;
    public String mValidReason = null;

    public String  mId = "0";
    public String  mMethod = "GET";
    public String  mUrl = null;
    public Map<String, String> mHeaders = new LinkedHashMap<>();
    public boolean mSaveContentFromError = false;
    public String  mContent = null;
    public String  mContentType = null;
    public String  mSuccessCallback = null;
    public String  mFailureCallback = null;

    public static HttpRequestData newInstance(String json) {
        final HttpRequestData r = new HttpRequestData();

        // Parse the JSON request description.
        try {
            final JSONObject o = new JSONObject(json);
            r.mId = o.optString("id", "0");
            r.mMethod = o.optString("method", "GET");
            r.mUrl = o.optString("url", null);

            // Header order follows names() and is kept by the LinkedHashMap; an absent or empty
            // headers object leaves the map empty.
            final JSONObject headers = o.optJSONObject("headers");
            if (headers != null && headers.length() > 0) {
                final JSONArray names = headers.names();
                final int namesCount = names.length();
                for (int i = 0; i < namesCount; ++i) {
                    final String name = names.optString(i, null);
                    final String value = headers.optString(name, null);
                    // Skips any entry whose name or value comes back null, so the map never gets
                    // null keys or values.
                    if (name != null && value != null) {
                        r.mHeaders.put(name, value);
                    }
                }
            }

            r.mSaveContentFromError = o.optBoolean("saveContentFromError", false);

            r.mContent = o.optString("content", null);
            r.mContentType = o.optString("contentType", null);
            r.mSuccessCallback = o.optString("successCallback", null);
            r.mFailureCallback = o.optString("failureCallback", null);
        } catch (Throwable ignore) {
            r.mValid = false;
            r.mValidReason = ignore.toString();
        }

        // Check URL has proper protocol.
        if (!(FetchUrlUtils.isHttpUrl(r.mUrl) || FetchUrlUtils.isContentUrl(r.mUrl))) {
            r.mValid = false;
            r.mValidReason = "URL must be HTTP, HTTPS, or CONTENT";
        }

        // Check CONTENT URL has proper method.
        if (FetchUrlUtils.isContentUrl(r.mUrl) && !"GET".equals(r.mMethod)) {
            r.mValid = false;
            r.mValidReason = "CONTENT URL method must be GET instead of " + r.mMethod;
        }

        return r;
    }
}

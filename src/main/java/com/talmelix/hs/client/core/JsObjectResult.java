package com.talmelix.hs.client.core;

import android.webkit.JavascriptInterface;

import com.talmelix.hs.client.utils.ScriptAPI;

/**
 * Base class for returning a valid Javascript object from Java code, even if the result is invalid.
 */
@ScriptAPI
public class JsObjectResult {
    /**
     * Cleared to mark a result invalid; the object stays usable from script, which should check
     * isValid() first.
     */
    public boolean mIsValid = true;

    @JavascriptInterface
    public boolean isValid() {
        return mIsValid;
    }
}

/*
 * Wraps a string array for script code and offers set-like operations that each return a new
 * wrapper instead of changing this one. append concatenates two arrays. intersection and
 * difference filter this array by membership in another through selectMatching. Lookups, joining
 * and JSON output read the array in place. Validity inherited from JsObjectResult travels through
 * the operations: an invalid operand is returned as the result instead of a computed array.
 */
package com.talmelix.hs.client.core;

import android.webkit.JavascriptInterface;

import com.talmelix.hs.client.utils.ScriptAPI;
import com.talmelix.hs.client.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * JavaScriptInterface result that holds more than one string.
 */
@ScriptAPI
public final class JsStringArrayResult extends JsObjectResult {
    /**
     * Stored as passed in, not copied; no method here writes to it.
     */
    private final String[] strings;

    public JsStringArrayResult(String[] strings) {
        this.strings  = strings;
    }

    /**
     * Keeps the elements of this array whose presence in s equals match, in this array's order and
     * with its duplicates. Example: this [a,b,a,c] and s [a]; match true gives [a,a], match false
     * gives [b,c].
     */
    private JsStringArrayResult selectMatching(JsStringArrayResult s, boolean match) {
        // If either operand is invalid then propagate that fact.
        if (!mIsValid) {
            return this;
        } else if (!s.mIsValid) {
            return s;
        }

        // Used as a set of s's strings so that each membership test is a hash lookup.
        final HashMap<String, String> m = new HashMap<>();
        for (String string : s.strings) {
            m.put(string, string);
        }

        final ArrayList<String> list = new ArrayList<>(m.size());
        for (String string : strings) {
            if (m.containsKey(string) == match) {
                list.add(string);
            }
        }

        return new JsStringArrayResult(list.toArray(new String[list.size()]));
    }

    @JavascriptInterface
    public JsStringArrayResult append(JsStringArrayResult other) {
        // If either operand is invalid then propagate that fact.
        if (!mIsValid) {
            // As in selectMatching, an invalid receiver is returned as is, checked before the
            // other operand.
            return this;
        } else if (!other.mIsValid) {
            return other;
        }

        final String[] combined = new String[strings.length + other.strings.length];
        System.arraycopy(strings, 0, combined, 0, strings.length);
        System.arraycopy(other.strings, 0, combined, strings.length, other.strings.length);
        return new JsStringArrayResult(combined);
    }

    @JavascriptInterface
    public JsStringArrayResult difference(JsStringArrayResult other) {
        return selectMatching(other, false);
    }

    @JavascriptInterface
    public String get(int i) {
        // Out-of-range indexes, negatives included, give null instead of throwing.
        return i >= 0 && i < strings.length ? strings[i] : null;
    }

    @JavascriptInterface
    public int getCount() {
        return strings.length;
    }

    @JavascriptInterface
    public boolean have(String value) {
        return indexOf(value) >= 0;
    }

    @JavascriptInterface
    public int indexOf(String value) {
        final int count = strings.length;
        for (int i = 0; i < count; ++i) {
            // Returns the first match, so with duplicates the lowest index wins; -1 means not
            // found.
            if (strings[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @JavascriptInterface
    public JsStringArrayResult intersection(JsStringArrayResult other) {
        return selectMatching(other, true);
    }

    @JavascriptInterface
    public String join(String separator) {
        return StringUtils.join(strings, separator);
    }

    @JavascriptInterface
    public String json() {
        final StringBuilder builder = new StringBuilder("[");

        for (int i = 0, count = strings.length; i < count; ++i) {
            if (i > 0) {
                builder.append(',');
            }

            // Each element goes through StringUtils.toJavascriptString, with commas and no spaces
            // between them; an empty array gives "[]".
            builder.append(StringUtils.toJavascriptString(strings[i]));
        }

        return builder.append(']').toString();
    }

    @JavascriptInterface
    public JsStringArrayResult removeDuplicates() {
        // Deduplicates only when valid; an invalid result is returned as is.
        return mIsValid ? new JsStringArrayResult(StringUtils.removeDuplicates(strings)) : this;
    }
}

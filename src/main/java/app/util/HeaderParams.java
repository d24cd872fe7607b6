package app.util;

import java.util.LinkedHashMap;

/**
 * Holds key=value pairs from a comma-separated header value. Keys are lower-cased and kept in
 * first-seen order.
 */
public final class HeaderParams {

    // Lower-cased keys to prevent capitalization issues
    private final LinkedHashMap params;

    public HeaderParams(String headerValue) {
        params = new LinkedHashMap();
        parseParams(headerValue);
    }

    /**
     * headerValue must not be null. A key is every character since the previous value ended, so
     * whitespace after a comma stays in it: `a=1, b=2` stores "a" and " b". Trailing text without
     * '=' is ignored.
     */
    private void parseParams(String headerValue) {
        StringBuilder keyBuf = new StringBuilder();
        int length = headerValue.length();
        char current;
        for (int i=0; i<length; i++) {
            current = headerValue.charAt(i);
            if (current == '=') {
                String key = keyBuf.toString().toLowerCase();
                keyBuf.setLength(0);
                // Skip "="
                if (++i >= length) {
                    // With '=' as the last character, that key is never stored.
                    return;
                }
                StringBuilder valueBuf = new StringBuilder();

                for (; i<length; i++) {
                    // A quote is dropped anywhere in the value, but a quote or comma after a
                    // backslash is kept literally. `x="p\,q"` stores "p,q". A trailing backslash
                    // is dropped.
                    current = headerValue.charAt(i);
                    // Quote chars are dropped from the value
                    if (current == '"') {
                        continue;
                    }
                    // Look for next , or the end
                    if (current == ',') {
                        // Found , terminator
                        break;
                    }
                    if (current == '\\') {
                        // \ encountered, escaping next char
                        if (++i < length) {
                            current = headerValue.charAt(i);
                        } else {
                            // \ at end of String. Whatever.
                            break;
                        }
                    }
                    valueBuf.append(current);
                }
                String value = valueBuf.toString();
                // An empty value such as `a=,` stores "". A repeated key replaces the earlier
                // value but keeps the earlier position.
                params.put(key, value);
                keyBuf.setLength(0);
            } else {
                keyBuf.append(current);
            }
        }
    }

    public final String getParam(String key) {
        // The lookup is case-insensitive. A missing key gives null, and a null key throws.
        return (String)params.get(key.toLowerCase());
    }

}

package com.talmelix.hs.client.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import app.util.TraceLog;

/**
 * String helpers shared by the shell: joining, quoting, hex, sizes and the name=value parameter
 * format the server and the content package metadata use.
 */
public abstract class StringUtils {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String join(String[] parts, String separator) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; ++i) {
            if (i > 0) sb.append(separator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static String join(List<String> parts, String separator) {
        return join(parts.toArray(new String[0]), separator);
    }

    /**
     * Strips one pair of surrounding double quotes, if present.
     */
    public static String deQuote(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    public static String hexDump(byte[] data) {
        return hexDump(data, 0, data.length, HEX);
    }

    public static String hexDump(byte[] data, int offset, int length) {
        return hexDump(data, offset, length, HEX);
    }

    /**
     * Each byte gives two characters, high nibble first, looked up in the 16-entry alphabet.
     */
    public static String hexDump(byte[] data, int offset, int length, char[] alphabet) {
        final StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; ++i) {
            sb.append(alphabet[(data[i] >> 4) & 0x0f]).append(alphabet[data[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Parses an even number of hex digits; anything else throws IllegalArgumentException.
     */
    public static byte[] fromHex(String hex) {
        if ((hex.length() & 1) != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        final byte[] ret = new byte[hex.length() / 2];
        for (int i = 0; i < ret.length; ++i) {
            final int hi = Character.digit(hex.charAt(2 * i), 16);
            final int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Invalid hex digit in: " + hex);
            }
            ret[i] = (byte) ((hi << 4) | lo);
        }
        return ret;
    }

    /**
     * The address is packed with its first octet in the low byte.
     */
    public static String intToIpV4(int address) {
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff)
                + "." + ((address >>> 24) & 0xff);
    }

    /**
     * A quoted and escaped JavaScript string literal, or null.
     */
    public static String toJavascriptString(String s) {
        return (s == null) ? "null" : JSONObject.quote(s);
    }

    /**
     * A compact duration such as "1d2h", "3m20s" or "500ms".
     */
    public static String msToString(long ms) {
        if (ms == 0) return "0ms";
        final StringBuilder sb = new StringBuilder();
        if (ms < 0) {
            sb.append('-');
            ms = -ms;
        }
        final long[] units = {86400000L, 3600000L, 60000L, 1000L, 1L};
        final String[] names = {"d", "h", "m", "s", "ms"};
        for (int i = 0; i < units.length; ++i) {
            if (ms >= units[i]) {
                sb.append(ms / units[i]).append(names[i]);
                ms %= units[i];
            }
        }
        return sb.toString();
    }

    /**
     * "512", "128k", "4m" or "1g" (binary multiples) to a number of bytes.
     */
    public static long byteSizeFromString(String size) {
        final String s = size.trim().toLowerCase(Locale.US);
        final int suffix = "kmg".indexOf(s.charAt(s.length() - 1));
        if (suffix < 0) {
            return Long.parseLong(s);
        }
        return Long.parseLong(s.substring(0, s.length() - 1).trim()) << (10 * (suffix + 1));
    }

    /**
     * The strings in their first order, each once.
     */
    public static String[] removeDuplicates(String[] strings) {
        return new ArrayList<String>(new LinkedHashSet<String>(java.util.Arrays.asList(strings)))
                .toArray(new String[0]);
    }

    public static Map readNameValuePairs(String content, String sourceName) {
        return (content == null) ? null : readNameValuePairs(new StringReader(content), sourceName);
    }

    /**
     * Reads "name=value" lines. Blank lines and lines starting with '#' are skipped; a line
     * without '=' is logged and skipped. The value is everything after the first '='. Returns
     * null when the content can't be read or holds no pairs.
     */
    public static Map readNameValuePairs(Reader content, String sourceName) {
        final Map<String, String> pairs = new HashMap<String, String>();
        try {
            final BufferedReader reader = new BufferedReader(content);
            String line;
            while ((line = reader.readLine()) != null) {
                final String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    continue;
                }
                final int eq = trimmed.indexOf('=');
                if (eq <= 0) {
                    TraceLog.warn("hs/StringUtils", "Skipping bad line in " + sourceName + ": " + line);
                    continue;
                }
                pairs.put(trimmed.substring(0, eq).trim(), trimmed.substring(eq + 1).trim());
            }
        } catch (IOException ex) {
            TraceLog.recordException("hs/StringUtils", "Error reading " + sourceName, ex);
            return null;
        }
        return pairs.isEmpty() ? null : pairs;
    }

    /**
     * Reads comma-separated attributes such as "vers=3,track=beta,gunzip": "name=value" maps
     * name to value, a bare flag maps to "true".
     */
    public static Map readAttributes(String attributes) {
        final Map<String, String> ret = new HashMap<String, String>();
        for (String attr : attributes.split(",")) {
            final String a = attr.trim();
            if (a.isEmpty()) continue;
            final int eq = a.indexOf('=');
            if (eq < 0) {
                ret.put(a, "true");
            } else {
                ret.put(a.substring(0, eq).trim(), a.substring(eq + 1).trim());
            }
        }
        return ret;
    }
}

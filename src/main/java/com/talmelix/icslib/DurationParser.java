/*
 * Converts a duration such as "1.5h" or "250ms" into milliseconds. The string must be one
 * non-negative decimal number and one unit from y, w, d, h, m, s or ms, in any case, with spaces
 * allowed around it. The compiled pattern is shared through a SoftReference that is rebuilt under
 * a class lock if it has been cleared.
 */
package com.talmelix.icslib;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class DurationParser {
    private static SoftReference patternCache;

    public static long parseMillis(String duration) throws ParseException {
        if (duration == null) {
            return 0;
        }
        Pattern p;
        synchronized (DurationParser.class) {
            p = patternCache != null ? (Pattern) patternCache.get() : null;
            if (p == null) {
                p = Pattern.compile("^\\s*(\\d+(\\.\\d+)?)([ywdhms]|ms)\\s*$", Pattern.CASE_INSENSITIVE);
                patternCache = new SoftReference(p);
            }
        }
        Matcher m = p.matcher(duration);
        if (!m.find()) {
            throw new ParseException("Invalid time format: " + duration, 0);
        }
        double d = Double.parseDouble(m.group(1));
        String units = m.group(3);
        // Checked before the switch because "ms" would otherwise match the minutes case by its
        // first letter.
        if (units.equalsIgnoreCase("ms")) {
            return Math.round(d);
        }
        // larger units fall through to the smaller ones
        switch (units.charAt(0)) {
            case 'y':
            case 'Y':
                d *= 365.242199d;
            case 'd':
            case 'D':
                d *= 24.0d;
            case 'h':
            case 'H':
                d *= 60.0d;
            case 'm':
            case 'M':
                d *= 60.0d;
            case 's':
            case 'S':
                d *= 1000.0d;
                break;
            // Weeks skip the chain with one factor: 7 × 24 × 3600 × 1000 = 604,800,000.
            case 'w':
            case 'W':
                d *= 604800000.0d;
                break;
            default:
                break;
        }
        return Math.round(d);
    }
}

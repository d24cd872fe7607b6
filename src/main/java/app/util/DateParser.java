/*
 * Converts between Date values and text in UTC, keeping one SimpleDateFormat per thread in a
 * ThreadLocal. resetFormat picks the output pattern for the calling thread, and format2 uses
 * whatever pattern that thread holds. getDateFormat lazily creates the millisecond pattern for
 * threads that never called resetFormat. parse tries its cases in order: the literal "now",
 * numeric epoch values, an 8-character year and day-of-year, a "HH:mm:ss Mon dd, yyyy ZONE"
 * string, and finally a yyyy-MM-dd date with optional time, fraction and offset. The text paths
 * write fields straight into the thread's cached format calendar and read the Date back from it.
 */
package app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateParser {
    /**
     * Each thread gets its own SimpleDateFormat here. resetFormat and getDateFormat read and write
     * only the calling thread's entry, so a reset in one thread leaves other threads on their own
     * pattern or the default one.
     */
    private final ThreadLocal formatCache = new ThreadLocal();
    /**
     * parse reads seconds-with-fraction numbers only when this is 11. With 12 set here, that
     * branch is skipped and integers are taken as milliseconds.
     */
    private int formatMode = 12;

    public DateParser() {
        // Version 3 falls to the default case, so the thread that constructs a parser starts with
        // the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' pattern.
        resetFormat(3);
    }

    /**
     * Returns the calling thread's format. On first use in a thread that never called resetFormat,
     * it creates and caches the millisecond UTC pattern.
     */
    private SimpleDateFormat getDateFormat() {
        SimpleDateFormat sdf = (SimpleDateFormat) formatCache.get();
        if (sdf == null) {
            String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            sdf = createDateFormat(pattern);
            formatCache.set(sdf);
        }
        return sdf;
    }

    /**
     * The format is fixed to the "Zulu" zone, so all fields are read and written as UTC. It is
     * lenient, so out-of-range fields roll over rather than fail. If setLenient throws, the
     * failure is logged and the format is still returned.
     */
    private static SimpleDateFormat createDateFormat(String format) {
        TraceLog.info("hs/FetchUtils", "makeDateFormat(" + format + ")");
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("Zulu"));
        try {
            sdf.setLenient(true);
        } catch (Throwable ignore) {
            TraceLog.recordExceptionDetail("hs/FetchUtils", "SimpleDateFormat.setLenient method does not exist in this version of Android", ignore, false);
        }
        return sdf;
    }

    /**
     * Formats this date into a string.
     *
     * @param date the date to format
     * @return The date string
     */
    public String format2(Date date) {
        // Output depends on the calling thread's cached pattern. After resetFormat(1) a date
        // prints as "2024-03-05"; with the default pattern it prints as
        // "2024-03-05T10:20:30.123Z".
        return getDateFormat().format(date);
    }

    /**
     * The checks run in a fixed order and the first match wins, so integer text never reaches the
     * string patterns. Null text raises a ParseException at offset 0.
     */
    public Date parse(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("Date string is null", 0);
        }

        if ("now".equals(text)) {
            return new Date();
        }

        // In mode 11 a decimal is read as seconds and rounded to milliseconds, e.g. "1.5" gives
        // 1500. Non-numeric text drops through to the remaining cases.
        if (formatMode == 11) {
            try {
                double userTime = Double.parseDouble(text);
                if (userTime < 0) {
                    throw new ParseException("Numeric date cannot be negative: " + text, 0);
                }
                long millis = Math.round(userTime * 1000.0D);
                return new Date(millis);
            } catch (NumberFormatException ignore) {
                // Use normal date procedure
            }
        }

        try {
            // An integer string is taken as milliseconds since the epoch, e.g. "1700000000000".
            // Anything Long.parseLong rejects goes on to the text formats.
            long dt = Long.parseLong(text);
            if (dt < 0) {
                throw new ParseException("Invalid numeric date as a numeric time value: " + text, 0);
            }
            return new Date(dt);
        } catch (Throwable ignore) {
            // Not a numeric time value: parse as a date string
        }
        // Eight characters are read as year and day-of-year, e.g. "2024-045" gives year 2024, day
        // 45, at midnight UTC. The character at index 4 is not checked.
        if (text.length() == 8) {
            Calendar cal = getDateFormat().getCalendar();
            cal.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
            cal.set(Calendar.DAY_OF_YEAR, Integer.parseInt(text.substring(5, 8)));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal.getTime();
        }

        // Matches text such as "12:34:56 Jan 05, 2024 GMT", which has a space at index 8 and a
        // comma after it. Here cp is 15 and the year is read from cp+2 to cp+6. The day runs from
        // the space before the comma up to the comma, and the zone name starts at cp+7.
        int cp = text.indexOf(',');
        if (text.length() >= 24 && text.charAt(8) == ' ' && cp > 8) {
            Calendar cal = getDateFormat().getCalendar();
            Locale en = Locale.ENGLISH;
            cal.set(Calendar.YEAR, Integer.parseInt(text.substring(cp + 2, cp + 6)));
            String month = text.substring(9, 12);
            // The three-letter month is looked up among the calendar's English short month names.
            // These map to zero-based Calendar month numbers.
            cal.set(Calendar.MONTH, (Integer) cal.getDisplayNames(Calendar.MONTH, Calendar.SHORT, en).get(month));
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(text.lastIndexOf(' ', cp) + 1, cp)));
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(0, 2)));
            cal.set(Calendar.MINUTE, Integer.parseInt(text.substring(3, 5)));
            cal.set(Calendar.SECOND, Integer.parseInt(text.substring(6, 8)));
            cal.set(Calendar.MILLISECOND, 0);

            /*
             * Adjust non-UTC time-zones.
             */
            String tz = text.substring(cp + 7);
            TimeZone timeZone = TimeZone.getTimeZone(tz);
            // Subtracting the zone's raw offset turns the local time into UTC, e.g. for "PST" (−8
            // h) 12:34 becomes 20:34. Only the raw offset is used, so daylight saving is not
            // applied.
            cal.add(Calendar.MILLISECOND, 0 - timeZone.getRawOffset());
            return cal.getTime();
        }

        // Ten characters, "yyyy-MM-dd", is the shortest form this path accepts.
        if (text.length() < 10) {
            throw new ParseException("Date[" + text + "] is too short: " + text, 0);
        }
        Calendar cal = getDateFormat().getCalendar();
        cal.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
        // Calendar months are zero-based, so "03" is stored as 2.
        cal.set(Calendar.MONTH, Integer.parseInt(text.substring(5, 7)) - 1);
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(8, 10)));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if (text.length() == 10) {
            // Date only
            return cal.getTime();
        }

        // A time needs at least "yyyy-MM-ddTHH:mm:ssZ", which is exactly 20 characters.
        if (text.length() < 20) {
            throw new ParseException("Invalid date[" + text + "]: Incomplete time value", 10);
        }

        if (text.charAt(10) != 'T') {
            throw new ParseException("Invalid date[" + text + "]: Expecting 'T' to precede the time instead of '" + text.charAt(10) + "'", 20);
        }

        // An unparsable hour, minute or second is logged, its field stays 0, and parsing
        // continues.
        try {
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(11, 13)));
        } catch (Throwable t) {
            TraceLog.recordError("hs/FetchUtils", "Bad hours in \"" + text + "\":" + text.substring(11, 13));
        }

        try {
            cal.set(Calendar.MINUTE, Integer.parseInt(text.substring(14, 16)));
        } catch (Throwable t) {
            TraceLog.recordException("hs/FetchUtils", "Bad minutes in \"" + text + "\":" + text.substring(14, 16), t);
        }

        try {
            cal.set(Calendar.SECOND, Integer.parseInt(text.substring(17, 19)));
        } catch (Throwable t) {
            TraceLog.recordException("hs/FetchUtils", "Bad seconds in \"" + text + "\":" + text.substring(17, 19), t);
        }

        // Scans the suffix after the seconds. A '.' reads exactly three millisecond digits and
        // skips four characters. A '+' or '-' applies an HH:MM offset and ends the scan, and 'Z'
        // ends it too. Running off the end or meeting any other character is an error.
        int pos = 19;
        boolean stop = false;
        while (!stop) {
            if (pos >= text.length()) {
                throw new ParseException("Invalid date string: Missing 'Z' or +/- HH:MM offset", pos);
            }
            switch (text.charAt(pos)) {
                case '+':
                    try {
                        // A positive offset is subtracted to reach UTC: "+02:00" reads 2*60+0 =
                        // 120 minutes, so 10:20 becomes 08:20. The character between hours and
                        // minutes is not checked.
                        cal.add(Calendar.MINUTE, 0 - (Integer.parseInt(text.substring(pos + 1, pos + 3)) * 60 + Integer.parseInt(text.substring(pos + 4, pos + 6))));
                    } catch (Throwable t) {
                        TraceLog.recordExceptionDetail("hs/FetchUtils", "Bad +minutes in \"" + text + "\":" + t, t, true);
                        throw new ParseException("Invalid date[" + text + "]: Bad +HH:MM offset", pos);
                    }
                    stop = true;
                    break;
                case '-':
                    try {
                        // A negative offset is added, e.g. "-05:00" adds 300 minutes, so 10:20
                        // becomes 15:20 UTC.
                        cal.add(Calendar.MINUTE, (Integer.parseInt(text.substring(pos + 1, pos + 3)) * 60 + Integer.parseInt(text.substring(pos + 4, pos + 6))));
                    } catch (Throwable t) {
                        TraceLog.recordExceptionDetail("hs/FetchUtils", "Bad -minutes in \"" + text + "\":" + t, t, true);
                        throw new ParseException("Invalid date[" + text + "]: Bad -HH:MM offset", pos);
                    }
                    stop = true;
                    break;
                case '.':
                    try {
                        cal.set(Calendar.MILLISECOND, Integer.parseInt(text.substring(pos + 1, pos + 4)));
                    } catch (Throwable t) {
                        TraceLog.recordExceptionDetail("hs/FetchUtils", "Bad milliseconds in \"" + text + "\":" + text.substring(pos + 1), t, true);
                    }
                    pos += 4;
                    break;
                case 'Z':
                    stop = true;
                    break;
                default:
                    throw new ParseException("Invalid date string: Bad suffix character found in \"" + text + "\": '" + text.charAt(pos) + "'", pos);
            }
        }

        return cal.getTime();
    }

    /**
     * Replaces only the calling thread's cached format. Other threads keep theirs until they call
     * this method themselves.
     */
    public void resetFormat(int formatVersion) {
        // SimpleDateFormat is not thread safe, so sharing
        // one as a static member could lead to format errors

        formatCache.remove();

        SimpleDateFormat sdf;
        // Version 1 gives the date only, 2 gives seconds without a fraction, and 4 gives year and
        // day-of-year. Every other value, including 3, gives the millisecond pattern.
        switch (formatVersion) {
            case 1:
                sdf = createDateFormat("yyyy-MM-dd");
                break;
            case 2:
                sdf = createDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                break;
            case 4:
                sdf = createDateFormat("yyyy-DDD");
                break;
            default:
                sdf = createDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                break;
        }

        formatCache.set(sdf);
    }
}

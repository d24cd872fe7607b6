/*
 * Parses a one-line schedule of the form year-months-daysOfMonth-daysOfWeek-hours:minutes:seconds
 * followed by a zone ID or LOCAL, and finds the next instant that matches it. The constructor
 * splits the string with a cached regex and turns each field other than '*' into a CronField bit
 * set, where null means any value. It also rejects month and day pairs that cannot meet on any
 * date, and rejects specs that give both kinds of day. nextInterval then walks a GregorianCalendar
 * forward field by field until every set field matches or a fixed year has passed. Static helpers
 * turn strings like "1.5h" into milliseconds and render milliseconds as readable text.
 */
package com.talmelix.hs.client.utils;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cron can be used to parse and query a single-line cron
 * specification similar to unix cron (but little more featureful).
 *
 * <p>
 * A cron specification is a string that describes some intervals in time in an
 * easy-to-parse format, for example every Monday. The format is
 * year-months-daysOfMonth-daysOfWeek-hours:minutes:seconds followed by a time
 * zone ID or LOCAL.
 *
 */
@SuppressWarnings({ "unchecked", "rawtypes", "ucd" })
public final class Cron {
	// True when the year, month, hour, minute or second is '*', when any field lists more than one
	// value, or when neither day field is given; a '*' day-of-month alone, with a day-of-week
	// given, does not set it.
	public final boolean mWildcards;
	// A fixed four-digit year, or -1 for '*'; nextInterval returns -1 once the calendar is past
	// it.
	private final int year;
	private final TimeZone timeZone;
	// Each field is null when written as '*', meaning any value; months hold Calendar constants 0
	// to 11 and days of week hold Calendar.SUNDAY to SATURDAY (1 to 7).
	private final CronField months;
	private final CronField daysOfMonth;
	private final CronField daysOfWeek;
	private final CronField hours;
	private final CronField minutes;
	private final CronField seconds;

	// Compiled patterns sit behind soft references so the collector may drop them under memory
	// pressure; they are read and rebuilt under the Cron.class lock, the same monitor onLowMemory
	// holds, so a clear cannot interleave with a lookup.
	private static SoftReference intervalPatternRef;
	private static SoftReference cronPatternRef;

	public Cron(final String cron) throws ParseException {
		super();
		Pattern p;
		synchronized (Cron.class) {
			p = (cronPatternRef != null) ? (Pattern) cronPatternRef.get()
					: null;
			// get() returns null after the collector has cleared the reference, so that case
			// recompiles just as a first call does.
			if (null == p) {
				// Groups 1 to 8 are year, month names, day-of-month, day-of-week names, hours,
				// minutes, seconds and zone; number fields accept digits, ',' lists, '/' steps and
				// '~' ranges, and CASE_INSENSITIVE admits names in any case, which the tokenizers
				// upper-case before lookup.
				p = Pattern
						.compile(
								"^([0-9]{4}|\\*)-([a-z,]+|\\*)-([0-9,/~]+|\\*)-([a-z,]+|\\*)-([0-9,/~"
										+ "]+|\\*):([0-9,/~]+|\\*):([0-9,/~]+|\\*)([A-Z]{3}|LOCAL)$",
								Pattern.CASE_INSENSITIVE);
				cronPatternRef = new SoftReference(p);
			}
		}
		final Matcher matcher = p.matcher(cron);
		boolean wildcards = false;
		// With the ^ and $ anchors, find() succeeds only when the whole string matches.
		if (!matcher.find()) {
			throw new ParseException("Invalid cron format: " + cron, 0);
		}
		String t = matcher.group(1);
		if (t.equals("*")) {
			wildcards = true;
			year = -1;
		} else {
			year = Integer.valueOf(t);
		}
		t = matcher.group(2);
		if (t.equals("*")) {
			wildcards = true;
			months = null;
		} else {
			months = new CronField(0, 11);
			// The loop has no body: each comma-separated name is mapped by parseMonth and set in
			// the update clause, so "jan,jul" sets bits 0 and 6.
			for (final StringTokenizer st = new StringTokenizer(
					t.toUpperCase(Locale.US), ","); st.hasMoreTokens(); months
					.set(parseMonth(st.nextToken().trim()))) {
			}
			wildcards |= months.hasMultiple();
		}
		t = matcher.group(3);
		if (t.equals("*")) {
			daysOfMonth = null;
		} else {
			// Days 1 to 31 with a step span of 31, so "/10" sets 1, 11, 21 and 31.
			daysOfMonth = new CronField(1, 31, 31, t);
			wildcards |= daysOfMonth.hasMultiple();
		}
		// Runs at this point because it reads only months and daysOfMonth, which are both assigned
		// by now; for example "feb" with day 30 throws here.
		validateDayCombination(cron);
		t = matcher.group(4);
		if (t.equals("*")) {
			daysOfWeek = null;
		} else {
			daysOfWeek = new CronField(Calendar.SUNDAY, Calendar.SATURDAY);
			for (final StringTokenizer st = new StringTokenizer(
					t.toUpperCase(Locale.US), ","); st.hasMoreTokens(); daysOfWeek
					.set(parseDayOfWeek(st.nextToken().trim()))) {
			}
			wildcards |= daysOfWeek.hasMultiple();
		}
		t = matcher.group(5);
		if (t.equals("*")) {
			wildcards = true;
			hours = null;
		} else {
			// Hours span 0 to 23 with a step span of 24; minutes and seconds below use 0 to 59 and
			// 60.
			hours = new CronField(0, 23, 24, t);
			wildcards |= hours.hasMultiple();
		}
		t = matcher.group(6);
		if (t.equals("*")) {
			wildcards = true;
			minutes = null;
		} else {
			minutes = new CronField(0, 59, 60, t);
			wildcards |= minutes.hasMultiple();
		}
		t = matcher.group(7);
		if (t.equals("*")) {
			wildcards = true;
			seconds = null;
		} else {
			seconds = new CronField(0, 59, 60, t);
			wildcards |= seconds.hasMultiple();
		}
		// Checked after all fields are parsed, so a malformed field earlier reports its own error
		// first.
		if (this.daysOfWeek != null && daysOfMonth != null)
			throw new ParseException(
					"Can't specify both day-of-week and day-of-month", 0);
		// no day given at all counts as a wildcard
		if (this.daysOfWeek == null && daysOfMonth == null) {
			wildcards = true;
		}
		// Upper-casing lets "local" also select the default zone; other IDs go to
		// TimeZone.getTimeZone, which yields GMT for IDs it does not know.
		t = matcher.group(8).toUpperCase(Locale.US);
		timeZone = t.equals("LOCAL") ? TimeZone.getDefault() : TimeZone
				.getTimeZone(t);
		mWildcards = wildcards;
	}

	// Maps an upper-cased three-letter day name to its Calendar constant (SUN is 1, SAT is 7) and
	// throws ParseException for anything else.
	private static int parseDayOfWeek(final String s) throws ParseException {
		if (s.equals("SUN"))
			return Calendar.SUNDAY;
		if (s.equals("MON"))
			return Calendar.MONDAY;
		if (s.equals("TUE"))
			return Calendar.TUESDAY;
		if (s.equals("WED"))
			return Calendar.WEDNESDAY;
		if (s.equals("THU"))
			return Calendar.THURSDAY;
		if (s.equals("FRI"))
			return Calendar.FRIDAY;
		if (s.equals("SAT"))
			return Calendar.SATURDAY;
		else
			throw new ParseException((new StringBuilder()).append(
					"Unknown day: ").append(s).toString(), 0);
	}

	// Maps an upper-cased three-letter month name to its zero-based Calendar constant (JAN is 0,
	// DEC is 11); unknown names throw ParseException.
	private static int parseMonth(final String s) throws ParseException {
		if (s.equals("JAN"))
			return Calendar.JANUARY;
		if (s.equals("FEB"))
			return Calendar.FEBRUARY;
		if (s.equals("MAR"))
			return Calendar.MARCH;
		if (s.equals("APR"))
			return Calendar.APRIL;
		if (s.equals("MAY"))
			return Calendar.MAY;
		if (s.equals("JUN"))
			return Calendar.JUNE;
		if (s.equals("JUL"))
			return Calendar.JULY;
		if (s.equals("AUG"))
			return Calendar.AUGUST;
		if (s.equals("SEP"))
			return Calendar.SEPTEMBER;
		if (s.equals("OCT"))
			return Calendar.OCTOBER;
		if (s.equals("NOV"))
			return Calendar.NOVEMBER;
		if (s.equals("DEC"))
			return Calendar.DECEMBER;
		else
			throw new ParseException((new StringBuilder()).append(
					"Invalid month: ").append(s).toString(), 0);
	}

	// Rejects listed months and days that never meet on a real date.
	private void validateDayCombination(final String cron)
			throws ParseException {
		// When either field is '*', some date always fits, so nothing is checked.
		if (months == null)
			return;
		if (daysOfMonth == null)
			return;
		// Returns once any listed month has a listed day; nothing is set past the highest month.
		for (int calMonth = 0; calMonth <= 11; calMonth++) {
			if (months.exceedsHighest(calMonth))
				break;
			if (!months.isSet(calMonth))
				continue;
			// February accepts days 1 to 28 always, and day 29 unless a given year is not a leap
			// year: 2023 and 1900 fail, 2024 and 2000 pass.
			if (calMonth == Calendar.FEBRUARY) {
				// The mask (1L << 29) - 2L covers bits 1 to 28, so any listed day from 1 to 28
				// passes.
				if ((daysOfMonth.bits & ((1L << 29) - 2L)) != 0L)
					return;
				if (daysOfMonth.isSet(29) && (year == -1 || year % 400 == 0 || year % 4 == 0 && year % 100 != 0))
					return;
			} else {
				// April, June, September and November have 30 days, so only day 31 fails there.
				if (calMonth != Calendar.APRIL && calMonth != Calendar.JUNE && calMonth != Calendar.SEPTEMBER
						&& calMonth != Calendar.NOVEMBER)
					return;
				// The mask (1L << 31) - 2L covers bits 1 to 30; for example "apr" with only day 31
				// finds no bit and moves on.
				if ((daysOfMonth.bits & ((1L << 31) - 2L)) != 0L)
					return;
			}
		}
		// Reached only when no listed month accepts any listed day, for example "feb,apr" with day
		// 31.
		throw new ParseException((new StringBuilder()).append("Invalid cron format: ").append(cron).toString(), 0);
	}

	// Searches from one second after now in the spec's zone and returns epoch milliseconds, or -1
	// when a fixed year has passed.
	public long nextInterval() {
		GregorianCalendar gcal = new GregorianCalendar(timeZone, Locale.ENGLISH);
		gcal.setTimeInMillis(System.currentTimeMillis() + 1000L); // cleanly move a second into the future
		return nextInterval(gcal);
	}

	// Checks fields from year down to second. On a mismatch the calendar moves to the start of
	// that field's next unit and the loop restarts at year, so a rollover such as day 31 stepping
	// into the next month is checked against the coarser fields again. For example, hours 3,
	// minutes 0 and seconds 0 starting from 01:20:15 go to 02:00:00, then 03:00:00, and return.
	// The passed calendar is changed in place.
	public long nextInterval(GregorianCalendar gcal) {
        for (;;) {
            if (year != -1) {
                final int y = gcal.get(Calendar.YEAR);
                if (y > year) {
                    return -1L;
                }
                if (y != year) {
                    // Reached only while the current year is before the target, so this steps one
                    // year at a time to 1 January 00:00:00.
                    gcal.add(Calendar.YEAR, 1);
                    gcal.set(Calendar.MONTH, 0);
                    gcal.set(Calendar.DAY_OF_MONTH, 1);
                    gcal.set(Calendar.HOUR_OF_DAY, 0);
                    gcal.set(Calendar.MINUTE, 0);
                    gcal.set(Calendar.SECOND, 0);
                    continue;
                }
            }
            if (months != null) {
                final int calMonth = gcal.get(Calendar.MONTH);
                // In a fixed year, a month past the last listed month leaves no later match.
                if (year != -1 && months.exceedsHighest(calMonth))
                    return -1;
                if (!months.isSet(calMonth)) {
                    gcal.add(Calendar.MONTH, 1);
                    gcal.set(Calendar.DAY_OF_MONTH, 1);
                    gcal.set(Calendar.HOUR_OF_DAY, 0);
                    gcal.set(Calendar.MINUTE, 0);
                    gcal.set(Calendar.SECOND, 0);
                    continue;
                }
            }
            if (daysOfMonth != null) {
                final int dayOfMonth = gcal.get(Calendar.DAY_OF_MONTH);
                // In the last listed month of a fixed year, a day past the highest listed day
                // leaves no later match.
                if (year != -1 && months != null && gcal.get(Calendar.MONTH) == months.highest && daysOfMonth.exceedsHighest(dayOfMonth))
                    return -1;
                if (!daysOfMonth.isSet(dayOfMonth)) {
                    gcal.add(Calendar.DAY_OF_MONTH, 1);
                    gcal.set(Calendar.HOUR_OF_DAY, 0);
                    gcal.set(Calendar.MINUTE, 0);
                    gcal.set(Calendar.SECOND, 0);
                    continue;
                }
            }
            if (daysOfWeek != null) {
                final int dayOfWeek = gcal.get(Calendar.DAY_OF_WEEK);
                if (year != -1 && months != null && daysOfMonth != null && daysOfWeek.exceedsHighest(dayOfWeek))
                    return -1;
                if (!daysOfWeek.isSet(dayOfWeek)) {
                    gcal.add(Calendar.DAY_OF_WEEK, 1);
                    gcal.set(Calendar.HOUR_OF_DAY, 0);
                    gcal.set(Calendar.MINUTE, 0);
                    gcal.set(Calendar.SECOND, 0);
                    continue;
                }
            }
            if (hours != null) {
                final int hour = gcal.get(Calendar.HOUR_OF_DAY);
                if (year != -1 && months != null && daysOfMonth != null && daysOfWeek != null && hours.exceedsHighest(hour))
                    return -1;
                if (!hours.isSet(hour)) {
                    gcal.add(Calendar.HOUR_OF_DAY, 1);
                    gcal.set(Calendar.MINUTE, 0);
                    gcal.set(Calendar.SECOND, 0);
                    continue;
                }
            }
            if (minutes != null) {
                final int minute = gcal.get(Calendar.MINUTE);
                if (year != -1 && months != null && daysOfMonth != null && daysOfWeek != null && hours != null && minutes.exceedsHighest(minute))
                    return -1;
                if (!minutes.isSet(minute)) {
                    gcal.add(Calendar.MINUTE, 1);
                    gcal.set(Calendar.SECOND, 0);
                    continue;
                }
            }
            if (seconds != null) {
                final int sec = gcal.get(Calendar.SECOND);
                if (year != -1 && months != null && daysOfMonth != null && daysOfWeek != null && hours != null && minutes != null && seconds.exceedsHighest(sec))
                    return -1;
                if (!seconds.isSet(sec)) {
                    gcal.add(Calendar.SECOND, 1);
                    continue;
                }
            }
            // The millisecond field is never reset by the steps above, so the result keeps the
            // milliseconds of the start time.
            return gcal.getTimeInMillis();
        }
    }

	// A set of small integers in [min, max] stored as bits of a long, which is why max may not
	// exceed 62; highest and count record the largest value set and how many distinct values are
	// set.
	private static final class CronField {
		long bits;
		int highest = -1;
		int min;
		int max;
		int count;

		/**
		 * Rejects values outside min..max inclusive; setting a value twice leaves count unchanged,
		 * so "5,5" counts once and is not a multiple.
		 */
		final void set(final int i) throws ParseException {
			if (i < min || i > max)
				throw new ParseException(
						(new StringBuilder()).append(i)
								.append(" is not between ").append(min)
								.append(" and ").append(max)
								.append(", exclusive").toString(), 0);
			highest = Math.max(highest, i);
			final long flag = 1L << i;
			if ((bits & flag) == 0L)
				count++;
			bits |= flag;
		}

		final boolean isSet(final int i) {
			return (bits & 1L << i) != 0L;
		}

		/**
		 * Also true for every non-negative value while nothing is set, since highest starts at -1.
		 */
		final boolean exceedsHighest(final int i) {
			return i > highest;
		}

		final boolean hasMultiple() {
			return count > 1;
		}

		CronField(final int min, final int max) throws ParseException {
			super();
			if (min < 0 || max > 62)
				throw new ParseException((new StringBuilder()).append(min)
						.append(" is less than 0 or ").append(max).append(
								" is greater than 62").toString(), 0);
			this.min = min;
			this.max = max;
		}

		/**
		 * Parses a comma list whose items are a number, an inclusive range "a~b", or a step "/n"
		 * across skipMax values from min; for example "1~3,7" sets 1, 2, 3 and 7.
		 */
		CronField(final int min, final int max, final int skipMax,
				final String s) throws ParseException {
			super();
			if (min < 0 || max > 62)
				throw new ParseException((new StringBuilder()).append(min)
						.append(" is less than 0 or ").append(max).append(
								" is greater than 62").toString(), 0);
			this.min = min;
			this.max = max;
			for (final StringTokenizer strtok = new StringTokenizer(s, ","); strtok
					.hasMoreTokens();) {
				String t = strtok.nextToken().trim();
				if (t.startsWith("/")) {
					final int skip = Integer.parseInt(t.substring(1));
					// "/n" sets every nth of skipMax values starting at min, e.g. hours "/6" sets 0,
					// 6, 12 and 18. "/0" throws ArithmeticException from the modulo.
					for (int skipn = min; skipn < min + skipMax; skipn++)
						if ((skipn - min) % skip == 0)
							set(skipn);

					continue;
				}
				// '~' separates range bounds; a token without it is a single value.
				final int hyphen = t.indexOf('~');
				if (hyphen == -1) {
					set(Integer.parseInt(t));
				} else {
					final int lowerLimit = Integer.parseInt(t.substring(0,
							hyphen).trim());
					final int upperLimit = Integer.parseInt(t
							.substring(hyphen + 1).trim());
					// Equal bounds are rejected too, so "5~5" throws and a single value must be
					// written as "5".
					if (lowerLimit >= upperLimit)
						throw new ParseException((new StringBuilder()).append(
								lowerLimit).append(" >= ")
								.append(upperLimit).toString(), 0);
					for (int b = lowerLimit; b <= upperLimit; b++)
						set(b);

				}
			}

		}
	}

	// Converts an amount with a unit suffix to milliseconds. The other cases fall through, each
	// multiplying and then running the smaller ones: "1.5h" is 1.5 x 60 x 60 x 1000 = 5,400,000
	// and "2d" is 172,800,000. A null input gives 0; a missing unit or any other text throws
	// ParseException.
	public static long intervalFromString(final String timeExpr) throws ParseException {
		if (timeExpr == null)
			return 0L;
		Pattern p;
		synchronized (Cron.class) {
			p = (intervalPatternRef != null) ? (Pattern) intervalPatternRef
					.get() : null;
			if (null == p) {
				p = Pattern.compile(
						"^\\s*(\\d+(\\.\\d+)?)([ywdhms]|ms)\\s*$",
						Pattern.CASE_INSENSITIVE);
				intervalPatternRef = new SoftReference(p);
			}
		}
		final Matcher matcher = p.matcher(timeExpr);
		if (!matcher.find()) {
			throw new ParseException((new StringBuilder()).append(
					"Invalid time format: '").append(timeExpr).append('\'')
					.toString(), 0);
		}
		double amt = Double.parseDouble(matcher.group(1));
		final String units = matcher.group(3);
		// Handled before the switch because "ms" starts with 'm', which the switch treats as
		// minutes.
		if (units.equalsIgnoreCase("ms")) {
			return Math.round(amt);
		}
		switch (units.charAt(0)) {
		case 'Y':
		case 'y':
			amt *= 365.242199;
		case 'D':
		case 'd':
			amt *= 24;
		case 'H':
		case 'h':
			amt *= 60;
		case 'M':
		case 'm':
			amt *= 60;
		case 'S':
		case 's':
			amt *= 1000;
			break;

		// Weeks use one precomputed multiplier and break, outside the fall-through chain.
		case 'W':
		case 'w':
			amt *= 0x240c8400;
			break;
		}
		return Math.round(amt);
	}

	// Splits milliseconds into years, weeks, days, hours, minutes, seconds and milliseconds and
	// prints only the nonzero parts, joined by ", "; for example 90,061,001 gives "1 day, 1 hour,
	// 1 minute, 1 second, 1 millisecond".
	public static String intervalToHumanString(long intervalMillis) {
		double intervalSeconds = intervalMillis / 1000D;
		// The sub-second remainder is printed last as milliseconds, while the larger units come
		// from the double seconds value.
		long intervalExtraSeconds = intervalMillis % 1000;
		long years = Math.round(Math.floor(intervalSeconds / 3.1556925993600003E07));
		double secondsLeft = intervalSeconds % 3.1556925993600003E07;
		long weeks = Math.round(Math.floor(secondsLeft / 604800));
		secondsLeft = secondsLeft % 604800;
		long days = Math.round(Math.floor(secondsLeft / 86400));
		secondsLeft = secondsLeft % 86400;
		long hours = Math.round(Math.floor(secondsLeft / 3600));
		secondsLeft = secondsLeft % 3600;
		long mins = Math.round(Math.floor(secondsLeft / 60));
		secondsLeft = secondsLeft % 60;
		StringBuilder buf = new StringBuilder();
		if (years > 0) {
			buf.append(years).append(years == 1 ? " year" : " years");
		}
		if (weeks > 0) {
			if (buf.length() != 0) {
				buf.append(", ");
			}
			buf.append(weeks).append(weeks == 1 ? " week" : " weeks");
		}
		if (days > 0) {
			if (buf.length() != 0) {
				buf.append(", ");
			}
			buf.append(days).append(days == 1 ? " day" : " days");
		}
		if (hours > 0) {
			if (buf.length() != 0) {
				buf.append(", ");
			}
			buf.append(hours).append(hours == 1 ? " hour" : " hours");
		}
		if (mins > 0) {
			if (buf.length() != 0) {
				buf.append(", ");
			}
			buf.append(mins).append(mins == 1 ? " minute" : " minutes");
		}
		long secs = Math.round(Math.floor(secondsLeft));
		// Seconds are also printed when nothing else would be, so 0 gives "0 seconds", while 500
		// gives just "500 milliseconds".
		if (secs > 0 || intervalExtraSeconds == 0 && buf.length() == 0) {
			if (buf.length() != 0) {
				buf.append(", ");
			}
			buf.append(secs).append(secs == 1 ? " second" : " seconds");
		}
		if (intervalExtraSeconds > 0) {
			if (buf.length() != 0) {
				buf.append(", ");
			}
			buf.append(intervalExtraSeconds).append(intervalExtraSeconds == 1 ? " millisecond" : " milliseconds");
		}
		return buf.toString();
	}

	// Both patterns are recompiled lazily by the next constructor or intervalFromString call.
	public static synchronized void onLowMemory() {
		intervalPatternRef = null;
		cronPatternRef = null;
	}
}

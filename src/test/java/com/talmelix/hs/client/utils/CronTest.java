package com.talmelix.hs.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class CronTest {
    private static GregorianCalendar next(String spec, GregorianCalendar from) throws ParseException {
        final GregorianCalendar cal = (GregorianCalendar) from.clone();
        cal.setTimeInMillis(new Cron(spec).nextInterval(cal));
        return cal;
    }

    @Test
    public void weeklyScheduleFallsOnItsDayEveryWeekday() throws ParseException {
        // Wednesday 2025-01-01 10:00:00 UTC
        final GregorianCalendar from = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        from.clear();
        from.set(2025, Calendar.JANUARY, 1, 10, 0, 0);
        final String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        final int[] dates = {5, 6, 7, 8, 2, 3, 4};
        for (int i = 0; i < days.length; ++i) {
            final GregorianCalendar at = next("*-*-*-" + days[i] + "-9:30:0UTC", from);
            assertEquals(days[i], Calendar.SUNDAY + i, at.get(Calendar.DAY_OF_WEEK));
            assertEquals(days[i], dates[i], at.get(Calendar.DAY_OF_MONTH));
            assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, at.get(Calendar.MINUTE));
        }
        assertEquals(4, next("*-*-*-wed,sat-9:30:0UTC", from).get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void nextTimeCarriesIntoLargerFields() throws ParseException {
        // Wednesday 2025-01-01 10:07:30 UTC
        final GregorianCalendar from = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        from.clear();
        from.set(2025, Calendar.JANUARY, 1, 10, 7, 30);
        final GregorianCalendar daily = next("*-*-*-*-9:30:0UTC", from);
        assertEquals(2, daily.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, daily.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, daily.get(Calendar.MINUTE));
        final GregorianCalendar quarter = next("*-*-*-*-*:/15:0UTC", from);
        assertEquals(10, quarter.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, quarter.get(Calendar.MINUTE));
        assertEquals(0, quarter.get(Calendar.SECOND));
        final GregorianCalendar leap = next("*-feb-29-*-12:0:0UTC", from);
        assertEquals(2028, leap.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, leap.get(Calendar.MONTH));
        assertEquals(29, leap.get(Calendar.DAY_OF_MONTH));
        assertEquals(-1L, new Cron("2024-*-*-*-0:0:0UTC").nextInterval((GregorianCalendar) from.clone()));
    }

    @Test
    public void daysMeetTheirMonthsAndDayStepsStartOnTheFirst() throws ParseException {
        // Wednesday 2025-01-01 10:07:30 UTC
        final GregorianCalendar from = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        from.clear();
        from.set(2025, Calendar.JANUARY, 1, 10, 7, 30);
        for (String never : new String[] {"*-feb-30,31-*-0:0:0UTC", "*-apr,jun-31-*-0:0:0UTC", "2025-feb-29-*-0:0:0UTC"}) {
            try {
                new Cron(never);
                fail(never);
            } catch (ParseException expected) {
            }
        }
        assertEquals(30, next("*-feb,apr-30,31-*-9:0:0UTC", from).get(Calendar.DAY_OF_MONTH));
        assertEquals(3, next("*-*-/2-*-9:0:0UTC", from).get(Calendar.DAY_OF_MONTH));
        // A later listed month of a fixed year still comes.
        assertEquals(Calendar.MARCH, next("2025-jan,mar-1-*-9:0:0UTC", from).get(Calendar.MONTH));
    }

    @Test
    public void intervalUnitsScaleToMilliseconds() throws ParseException {
        assertEquals(500L, Cron.intervalFromString("500ms"));
        assertEquals(30_000L, Cron.intervalFromString("30s"));
        assertEquals(1_440_000L, Cron.intervalFromString("24m"));
        assertEquals(5_400_000L, Cron.intervalFromString("1.5h"));
        assertEquals(172_800_000L, Cron.intervalFromString("2d"));
        assertEquals(604_800_000L, Cron.intervalFromString("1w"));
        assertEquals(31_556_925_994L, Cron.intervalFromString("1y"));
    }

    @Test(expected = ParseException.class)
    public void intervalWithoutUnitIsRejected() throws ParseException {
        Cron.intervalFromString("30");
    }

    @Test
    public void intervalPrintsEachNonZeroPart() {
        assertEquals("1 day, 1 hour, 1 minute, 1 second, 1 millisecond", Cron.intervalToHumanString(90_061_001L));
        assertEquals("1 second, 500 milliseconds", Cron.intervalToHumanString(1_500L));
        assertEquals("2 weeks", Cron.intervalToHumanString(1_209_600_000L));
        assertEquals("0 seconds", Cron.intervalToHumanString(0L));
    }
}

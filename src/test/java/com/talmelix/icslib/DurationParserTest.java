package com.talmelix.icslib;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;

import org.junit.Test;

public class DurationParserTest {
    @Test
    public void unitsScaleToMilliseconds() throws ParseException {
        assertEquals(250L, DurationParser.parseMillis("250ms"));
        assertEquals(90_000L, DurationParser.parseMillis("1.5m"));
        assertEquals(5_400_000L, DurationParser.parseMillis("1.5h"));
        assertEquals(1_209_600_000L, DurationParser.parseMillis("14d"));
        assertEquals(604_800_000L, DurationParser.parseMillis(" 1W "));
        assertEquals(0L, DurationParser.parseMillis(null));
    }

    @Test(expected = ParseException.class)
    public void textWithoutUnitIsRejected() throws ParseException {
        DurationParser.parseMillis("14");
    }

    @Test
    public void invalidIntervalFallsBackToDefault() {
        assertEquals(42L, ICSUtils.parseIntervalOrDefault("key", "soon", 42L));
    }
}

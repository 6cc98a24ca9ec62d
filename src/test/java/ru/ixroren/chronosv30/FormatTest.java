/*
 * Plain JUnit checks of the static ChronoParams formatters with fixed millisecond inputs: seconds
 * with three decimals, minutes and seconds, speed from tenths, RT, and penalty with two decimals.
 * Zero and Integer.MAX_VALUE give empty text where asserted, except formatSpeed(0), which gives
 * eleven spaces.
 */
package ru.ixroren.chronosv30;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class FormatTest {

    @Test
    public void formattersKeepTheirRules() {
        assertEquals("5.123", ChronoParams.formatDragResult(5123));
        assertEquals("-5.123", ChronoParams.formatDragResult(-5123));
        assertEquals("", ChronoParams.formatDragResult(0));
        assertEquals("", ChronoParams.formatDragResult(Integer.MAX_VALUE));
        assertEquals("1:05.123", ChronoParams.formatResult(65123));
        assertEquals("-1:05.123", ChronoParams.formatResult(-65123));
        assertEquals("", ChronoParams.formatResult(Integer.MAX_VALUE));
        assertEquals("123.4", ChronoParams.formatSpeed(1234));
        assertEquals("           ", ChronoParams.formatSpeed(0));
        assertEquals("0.512", ChronoParams.formatRT(512));
        assertEquals("-0.052", ChronoParams.formatRT(-52));
        assertEquals("", ChronoParams.formatRT(0));
        assertEquals("1.50", ChronoParams.formatPenalty(1500));
        // node clocks run 7 hours ahead; the formatters take that back
        long t = 1700000000123L + 7 * 3600 * 1000L - TimeZone.getDefault().getRawOffset();
        assertEquals("22:13:20.123", ChronoParams.timeFormatter.format(new Date(t)));
        assertEquals("14.11.2023 22:13:20", ChronoParams.dateTimeFormatter.format(new Date(t)));
    }
}

/*
 * Pins TimeFormatter's two text formats: call-stats durations in words, and timestamps that show
 * only the clock for today.
 */
package com.dalsanix.connect.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

public class TimeFormatterTest {

    @Test
    public void statsTimeUsesSingularPluralAndDropsSecondsPastAnHour() {
        assertEquals("1 second", TimeFormatter.getStatsTime(1));
        assertEquals("0 seconds", TimeFormatter.getStatsTime(0));
        assertEquals("2 minutes 5 seconds", TimeFormatter.getStatsTime(125));
        assertEquals("1 minute", TimeFormatter.getStatsTime(60));
        // 3725 s is 1 h 2 min 5 s, and past an hour the seconds are dropped. 7230 s (2 h 0 min 30
        // s) shows just 2 hours, so zero parts are left out too.
        assertEquals("1 hour 2 minutes", TimeFormatter.getStatsTime(3725));
        assertEquals("2 hours", TimeFormatter.getStatsTime(7230));
    }

    @Test
    public void dateStringShowsClockForTodayAndDateBefore() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 7);
        // The hour has no leading zero and the minutes have two digits.
        assertEquals("9:07", TimeFormatter.getDateStringFromLong(today.getTimeInMillis()));

        Calendar before = Calendar.getInstance();
        before.set(2024, Calendar.MARCH, 5, 9, 7);
        // Earlier days get day/month/year, a bullet, then the clock.
        assertEquals("05/03/2024 \u2022 9:07", TimeFormatter.getDateStringFromLong(before.getTimeInMillis()));
        assertTrue(TimeFormatter.getDateStringFromLong(System.currentTimeMillis()).matches("\\d{1,2}:\\d{2}"));
    }
}

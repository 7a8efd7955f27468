/*
 * Tests three TimeUtils helpers under Robolectric: one turns a count of seconds into a day, hour,
 * minute and second label, one tells whether a moment is past the middle of a start-to-end span,
 * and one labels a time in seconds relative to the current clock. Every timestamp comes from at(),
 * which works in the default time zone, so the expected labels do not depend on where the test
 * runs.
 */
package cn.vellara.driverapp.utils;

import android.content.Context;
import android.os.SystemClock;

import cn.vellara.driverapp.StubHost;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Durations, the token's half-life check and short dates; "now" is the clock SystemClock sets. */
@Config(instrumentedPackages = "cn.vellara.driverapp.utils")
public class TimeUtilsTest extends StubHost {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @Test
    public void parseSecondDropsOnlyTrailingZeroUnits() {
        Context context = RuntimeEnvironment.getApplication();
        // Zero units after the last non-zero one are left out, but zero units before it stay, as
        // the next two lines show; every kept unit except seconds ends in a space.
        assertEquals("2 days ", TimeUtils.parseSecond(172800, context));
        assertEquals("0 days 1 h ", TimeUtils.parseSecond(3600, context));
        assertEquals("0 days 0 h 2 min ", TimeUtils.parseSecond(120, context));
        // 90061 = 86400 + 3600 + 60 + 1, so each of the four units is exactly one.
        assertEquals("1 days 1 h 1 min 1 s", TimeUtils.parseSecond(90061, context));
    }

    @Test
    public void isPassHalfDaysCountsWholeDaysFromTheStart() {
        long start = at(2025, Calendar.MARCH, 1, 8, 0);
        // Ten-day span, so the middle falls at day 5.
        long end = start + 10 * DAY;
        assertFalse(TimeUtils.isPassHalfDays(start, end, start + 3 * DAY));
        // Five and a half days is still not past the middle, while six days is, so part of a day
        // beyond day 5 does not count.
        assertFalse(TimeUtils.isPassHalfDays(start, end, start + 5 * DAY + DAY / 2));
        assertTrue(TimeUtils.isPassHalfDays(start, end, start + 6 * DAY));
    }

    @Test
    public void formatShortDateNamesTodayAndTomorrow() {
        Context context = RuntimeEnvironment.getApplication();
        // Sets "now" to noon on June 10; the Today, Tomorrow and full-date outcomes below are all
        // measured from this moment.
        SystemClock.setCurrentTimeMillis(at(2025, Calendar.JUNE, 10, 12, 0));
        // formatShortDate takes seconds, hence the division of the millisecond value.
        assertEquals("Today 08:30", TimeUtils.formatShortDate(context, at(2025, Calendar.JUNE, 10, 8, 30) / 1000));
        assertEquals("Tomorrow 23:45", TimeUtils.formatShortDate(context, at(2025, Calendar.JUNE, 11, 23, 45) / 1000));
        assertEquals("2025-06-09 20:00", TimeUtils.formatShortDate(context, at(2025, Calendar.JUNE, 9, 20, 0) / 1000));
        // Same month and day as tomorrow but a year later, so it must get the full date; the year
        // is part of the comparison.
        assertEquals("2026-06-11 09:00", TimeUtils.formatShortDate(context, at(2026, Calendar.JUNE, 11, 9, 0) / 1000));
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so each value falls exactly on the minute;
        // month is the zero-based Calendar constant.
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }
}

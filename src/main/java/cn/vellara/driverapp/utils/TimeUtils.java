/*
 * Converts between second-based Unix timestamps, Date objects and display strings in the device's
 * default time zone, and compares dates by calendar day. IsToday and IsTomorrow feed
 * formatShortDate, which labels near dates with localized words. isSameDay and isPassHalfDays take
 * milliseconds, while most other methods take seconds and multiply by 1000 themselves. parseSecond
 * turns a duration in seconds into day, hour, minute and second parts.
 */
package cn.vellara.driverapp.utils;

import android.content.Context;

import cn.vellara.driverapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

	/***
	 * 以 yyyy-MM-dd 格式来格式化秒级时间戳
	 */
	public static String formatDate(long timeStamp) {
		// Scales seconds to the milliseconds that Date expects.
		Date date = new Date(timeStamp * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The timeStamp is UTC, we need show in current's timezone.
        sdf.setTimeZone(TimeZone.getDefault());
		return sdf.format(date);
	}

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and returns null for text that does
     * not match, so callers must check for null.
     */
    public static Date parseDate(String timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf.parse(timeStamp);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date timestampToDate(long timeStamp) {
        // A zero timestamp is treated as no value and gives null rather than the epoch.
        if (timeStamp == 0) {
            return null;
        } else {
            return new Date(timeStamp * 1000);

        }
    }

    /**
     * Integer division drops the millisecond part, so 1500 ms becomes 1 second.
     */
    public static long dateToTimestamp(Date date) {
        return date.getTime() / 1000;
    }

    public static String formatDateTime(long utctime) {
        Date date = new Date(utctime * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The utctime is UTC, we need show in current's timezone.
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * Compares the year and day-of-year of the date with the current moment in the default zone;
     * both must match.
     */
    public static boolean IsToday(Date date) {
        Calendar pre = Calendar.getInstance();
        Date predate = new Date(System.currentTimeMillis());
        pre.setTime(predate);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        if (cal.get(Calendar.YEAR) == (pre.get(Calendar.YEAR)))
            {
            int diffDay = cal.get(Calendar.DAY_OF_YEAR)
                    - pre.get(Calendar.DAY_OF_YEAR);

            if (diffDay == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the date's day-of-year is exactly one more than today's, within the same
     * calendar year.
     */
    public static boolean IsTomorrow(Date date) {
        Calendar pre = Calendar.getInstance();
        Date predate = new Date(System.currentTimeMillis());
        pre.setTime(predate);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        if (cal.get(Calendar.YEAR) == (pre.get(Calendar.YEAR)))
            {
            int diffDay = cal.get(Calendar.DAY_OF_YEAR)
                    - pre.get(Calendar.DAY_OF_YEAR);

            if (diffDay == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the date's day-of-year is exactly one less than today's, within the same
     * calendar year.
     */
    public static boolean IsYesterday(Date date) {
        Calendar pre = Calendar.getInstance();
        Date predate = new Date(System.currentTimeMillis());
        pre.setTime(predate);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        if (cal.get(Calendar.YEAR) == (pre.get(Calendar.YEAR)))
            {
            int diffDay = cal.get(Calendar.DAY_OF_YEAR)
                    - pre.get(Calendar.DAY_OF_YEAR);

            if (diffDay == -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts seconds to milliseconds and leaves the formatting to the Date overload.
     */
    public static String formatShortDate(Context context, long utctime) {
		Date date = new Date(utctime*1000);
        return formatShortDate(context, date);
    }

    /**
     * 格式化日期，如果是今天或明天就返回“今天/明天 时间”，否则就返回年月日时分
     */
    public static String formatShortDate(Context context, Date date) {
        // Today and tomorrow get a localized word plus hour and minute. Every other date,
        // yesterday included, gets the full date and time.
        if (IsToday(date)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            return context.getString(R.string.today) + " " + sdf.format(date);
        } else if (IsTomorrow(date)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            return context.getString(R.string.tomorrow) + " " + sdf.format(date);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.format(date);
        }
    }

    /**
     * Compares calendar fields, so two instants a minute apart across midnight count as different
     * days.
     */
    public static boolean isSameDay(Calendar c1, Calendar c2) {
        if (c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)) {
            return true;
        }
        return false;
    }

    /**
     * Inputs are milliseconds, not seconds, and both are read in the default zone.
     */
    public static boolean isSameDay(long time1, long time2) {
        Date d1 = new Date(time1);
        Date d2 = new Date(time2);
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);

        return isSameDay(c1, c2);
    }

    /**
     * All three values are milliseconds. passDays is whole days from sdate to ndate, and the
     * result is true when that exceeds half the span. A 10-day span with ndate on day 7 gives 7 >
     * 5, true; spans under two days make the threshold 0.
     */
    public static boolean isPassHalfDays(long sdate, long edate, long ndate) {
        int days = (int) ((edate - sdate) / (1000 * 60 * 60 * 24));
        int passDays = (int) ((ndate - sdate) / (1000 * 60 * 60 * 24));

        // Halving with integers rounds odd spans down: a 9-day span gives a threshold of 4, so day
        // 5 already counts as past half.
        int days2 = days / 2;
        if (passDays > days2) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Input is in seconds. Each remainder strips off a larger unit, and the first remainder that
	 * is zero decides where printing stops, so trailing zero units are left out while inner zeros
	 * stay. For example, 90061 gives 1 day 1 hour 1 minute 1 second, 86401 gives 1 day 0 hours 0
	 * minutes 1 second, 3600 gives 0 days 1 hour, and 0 gives just 0 days.
	 */
	public static String parseSecond(long time,Context context) {
		long millis = time * 1000;
		try{
			long dayRemainder = millis % (1000 * 60 * 60 * 24);
			long hourRemainder = millis % (1000 * 60 * 60 * 24) % (1000 * 60 * 60);
			long minuteRemainder = millis % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) % (1000 * 60);

			if (dayRemainder == 0) {
				return millis / (1000 * 60 * 60 * 24) + (context.getString(R.string.day));
			} else if (hourRemainder == 0) {
				return millis / (1000 * 60 * 60 * 24) + (context.getString(R.string.day)) + dayRemainder / (1000 * 60 * 60) + (context.getString(R.string.hour));
			} else if (minuteRemainder == 0) {
				return millis / (1000 * 60 * 60 * 24) + (context.getString(R.string.day)) + dayRemainder / (1000 * 60 * 60) + (context.getString(R.string.hour)) + hourRemainder / (1000 * 60) + (context.getString(R.string.mins));
			} else {
				return millis / (1000 * 60 * 60 * 24) + (context.getString(R.string.day)) + dayRemainder / (1000 * 60 * 60) + (context.getString(R.string.hour)) + hourRemainder / (1000 * 60) + (context.getString(R.string.mins)) + minuteRemainder / (1000) + (context.getString(R.string.second));
			}
		}catch (Exception e){
			e.printStackTrace();
			return "";
		}
	}

}

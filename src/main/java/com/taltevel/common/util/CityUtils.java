package com.taltevel.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers of the local-city (and push) features, in the device's time zone.
 */
public class CityUtils {

    /** Today as a number, e.g. 20240131: equal for all times of one day. */
    public static long getCurrentDate() {
        return Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    /** Today's date as text (e.g. "20240131"): the anchor that makes the city check run once a day. */
    public static String getCurrentCity() {
        return String.valueOf(getCurrentDate());
    }

    /** Milliseconds of today's 00:00. */
    public static long getDayStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** "yyyy-MM-dd HH:mm" of a time in milliseconds. */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }
}

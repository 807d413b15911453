package com.evrovan.ttnews.push;

import java.util.Calendar;

/**
 * The filter policy for incoming pushes, applied while it is switched on (debug panel, off by default):
 * quiet hours, and messages aimed (aim 1) at users who have not opened the app today.
 */
public class QuietHoursChecker {

    /** 23:00 to 7:00. */
    public static boolean isInQuietHours() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return PushPreferences.getInstance().isFilterPolicyEnabled() && (hour >= 23 || hour < 7);
    }

    public static boolean isAimRestricted() {
        return PushPreferences.getInstance().isFilterPolicyEnabled() && ActiveDateHelper.isActiveToday();
    }
}

/*
 * Records in push preferences the date of the first active day and the date of the latest app use,
 * and checks whether today matches either one. Dates come from CityUtils.getCurrentDate and are
 * stored as longs. Each is- check only turns true after the matching save has run with the same
 * current date.
 */
package com.evrovan.ttnews.push;

import com.taltevel.common.util.CityUtils;

/**
 * 记录用户每天和第一天使用应用的时间
 */

public class ActiveDateHelper {

    /**
     * 获取今天是否首次使用应用
     */
    public static boolean isFirstActiveToday() {
        // A key that was never saved reads as 0, so this is false until saveFirstActiveDate has
        // run, unless the current date is itself 0.
        return CityUtils.getCurrentDate() == getFirstActiveDate();
    }

    /**
     * 获取今天是否使用过应用
     */
    public static boolean isActiveToday() {
        return CityUtils.getCurrentDate() == getLastActiveAppDate();
    }

    /**
     * 保存首次使用应用的时间
     */
    public static void saveFirstActiveDate() {
        long currentDate = CityUtils.getCurrentDate();
        PushPreferences.getInstance().putLong("pref_key_new_user_first_active_date",
                currentDate);
    }

    /**
     * 获取首次使用应用的时间
     */
    public static long getFirstActiveDate() {
        return PushPreferences.getInstance().getLong("pref_key_new_user_first_active_date", 0);
    }

    /**
     * 每次app使用都存
     */
    public static void saveLastActiveAppDate() {
        long currentDate = CityUtils.getCurrentDate();
        PushPreferences.getInstance().putLong("pref_key_user_last_active_app_date",
                currentDate);
    }

    /**
     * 每次app使用都取
     */
    public static long getLastActiveAppDate() {
        return PushPreferences.getInstance().getLong("pref_key_user_last_active_app_date", 0);
    }
}

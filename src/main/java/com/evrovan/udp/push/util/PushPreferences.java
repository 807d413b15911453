/*
 * Wraps SharedPreferences for the push SDK. Most methods read or write one key in
 * push_service_setting, with apply(), so writes are asynchronous.
 */
package com.evrovan.udp.push.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The push SDK's stored flags and times, in the preferences "push_service_setting" (which also hold
 * "appid" and "client_id").
 */
public final class PushPreferences {

    private static final String SETTING = "push_service_setting";

    /**
     * MODE_PRIVATE; the name picks the preferences file.
     */
    public static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The preferences of the push app pkg. */
    public static SharedPreferences getPreferences(Context context, String pkg, String name) {
        try {
            // Uses this app's own context for its own package. For another package it opens that
            // package's context, so the preferences read are that app's file.
            return getPreferences(context.getPackageName().equals(pkg) ? context : context.createPackageContext(pkg, 0), name);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not installed, this falls back to this app's own preferences of
            // the same name.
            return getPreferences(context, name);
        }
    }

    public static void setPushOpenFlag(Context context, boolean open) {
        getPreferences(context, SETTING).edit().putBoolean("push_open", open).apply();
    }

    public static void setPushCloseFlag(Context context, boolean close) {
        getPreferences(context, SETTING).edit().putBoolean("push_close", close).apply();
    }

    /** The SDK version recorded at the previous call ("" the first time); the current one is recorded. */
    public static String getRecordSdkVersion(Context context) {
        SharedPreferences sp = getPreferences(context, SETTING);
        String recorded = sp.getString("record_sdk_version", "");
        // Overwrites the stored value on every call, so only the first call after a version change
        // sees the old value.
        sp.edit().putString("record_sdk_version", "4.0").apply();
        return recorded;
    }

    public static long getNextActivityReportTime(Context context) {
        // 0 when never set, which is earlier than any real time.
        return getPreferences(context, SETTING).getLong("next_activity_time", 0L);
    }

    public static void setNextActivityReportTime(Context context, long time) {
        getPreferences(context, SETTING).edit().putLong("next_activity_time", time).apply();
    }

    public static long getNextInActivityReportTime(Context context) {
        return getPreferences(context, SETTING).getLong("next_in_activity_time", 0L);
    }

    public static void setNextInActivityReportTime(Context context, long time) {
        getPreferences(context, SETTING).edit().putLong("next_in_activity_time", time).apply();
    }
}

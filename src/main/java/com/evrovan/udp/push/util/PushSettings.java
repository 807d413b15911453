package com.evrovan.udp.push.util;

import android.content.Context;

/** The switches of the push SDK: push enabled by the app, and the logs the server turns on (see PushLog). */
public final class PushSettings {

    public static void setEnabled(Context context, boolean enabled) {
        set(context, "enabled", enabled);
    }

    /** The restart alarm runs while the app has push enabled. */
    public static boolean isAlarmEnabled(Context context) {
        return isOn(context, "enabled");
    }

    public static void setCommLogEnabled(Context context, boolean enabled) {
        set(context, "commlog", enabled);
    }

    public static void setErrorLogEnabled(Context context, boolean enabled) {
        set(context, "errorlog", enabled);
    }

    static boolean isOn(Context context, String key) {
        return PushPreferences.getPreferences(context, "push_service_setting").getBoolean(key, false);
    }

    private static void set(Context context, String key, boolean on) {
        PushPreferences.getPreferences(context, "push_service_setting").edit().putBoolean(key, on).apply();
    }
}

package com.evrovan.udp.push.util;

import android.content.Context;

/** Whether push may run: switched on by the app, opened and not closed (see PushLauncher). */
public final class PushRateLimiter {

    public static boolean isPushSwitchOn(Context context) {
        return PushSettings.isOn(context, "enabled");
    }

    /** Push stays stopped while not opened or closed. */
    public static boolean isLimited(Context context) {
        return !PushSettings.isOn(context, "push_open") || PushSettings.isOn(context, "push_close");
    }

    /** The push app that stored this app id at its start (PushLauncher), or null. */
    public static String findPackageName(String appId, Context context) {
        for (String pkg : AppUtils.getPushAppList(context)) {
            if (appId != null && appId.equals(PushPreferences.getPreferences(context, pkg, "push_service_setting").getString("appid", null))) {
                return pkg;
            }
        }
        return null;
    }
}

package com.evrovan.udp.push.util;

import android.content.Context;
import android.os.Build;

public final class PushUtils {

    /** The version name of the package, "" when unknown. */
    public static String getVersion(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** The handset, sent along with a device id the SDK made itself (see PushEnvUtils). */
    public static String getPhoneId(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}

package com.evrovan.plus.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersionUtil {

    /** The installed version code of the app, 0 when it can't be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

/*
 * Sends one-off startup statistics. activateOnce starts an asynchronous log write the first time
 * it runs with a network connection. reportInstallType reports through both LogUploader and
 * UmengStats whether a fixed package is installed as a system app or a user app.
 */
package com.evrovan.log;

import android.app.Application;
import android.content.Context;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.taltevel.common.util.NetworkUtil;

public class ActivationHelper {
    public static void activateOnce(Context context) {
        // An offline launch leaves the flag false, so the next launch with a network tries again.
        if (!SogouPreferences.getInstance().getBoolean("hasActivate_2_1_0", false) && NetworkUtil.isNetworkAvailable(context)) {
            LogUploader.writeLogAsync();
            SogouPreferences.getInstance().setBoolean("hasActivate_2_1_0", true);
        }
    }

    public static void reportInstallType(Application app) {
        if (SogouPreferences.getInstance().getBoolean("app_install_type", true)) {
            //统计安卓版本检测升级路径
            try {
                // Result 2, which getInstallType returns on any exception, matches no case, so
                // nothing is reported.
                switch (PackageChecker.getInstallType(SogouApplication.getInstance(), "com.evrovan.ttnews")){
                    case 0:
                        LogUploader.sendLog("-200", "0");
                        UmengStats.onEvent("apkpath_system");
                        break;
                    case 1:
                        LogUploader.sendLog("-200", "1");
                        UmengStats.onEvent("apkpath_app");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

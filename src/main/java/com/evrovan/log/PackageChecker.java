/*
 * Classifies how a package is installed by reading its ApplicationInfo flags: 0 for system or
 * updated system apps, 1 for other installs, and 2 when the lookup fails.
 */
package com.evrovan.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

public class PackageChecker {
    /**
     * 0代表系统安装，1代表APP安装，2代表检测异常
     * @param context
     * @param packageName
     * @return
     */
    public static int getInstallType(Context context, String packageName){
        try {
            // Flags of 0 request no extra data; a package that is not installed throws
            // NameNotFoundException, which the catch turns into 2.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (isSystemApp(packageInfo) || isPersistentApp(packageInfo)) {
                return 0;
            } else {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 2;
    }

    /**
     *检测安装类型中的系统app
     */
    public static boolean isSystemApp(PackageInfo pi) {
        return (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * 检测安装类型中已更新过的系统app
     */
    public static boolean isPersistentApp(PackageInfo pi) {
        // Tests FLAG_UPDATED_SYSTEM_APP, which is set on a system app that has had an update
        // installed over it.
        return (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }
}

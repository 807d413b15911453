package com.evrovan.plus.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * The device and app, as sent in the body of sign-up and sign-in (its fields, as JSON).
 */
public class DeviceInfoProvider {

    private static DeviceInfoProvider instance;

    private final String osName = "android";
    private final String osVer = Build.VERSION.RELEASE;
    private final String sdk = String.valueOf(Build.VERSION.SDK_INT);
    private final String brand = Build.BRAND;
    private final String model = Build.MODEL;
    private final String appVer;

    private DeviceInfoProvider(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("DeviceInfoProvider", "no package info");
        }
        appVer = version;
    }

    public static synchronized DeviceInfoProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoProvider(context);
        }
        return instance;
    }

    public String getOsName() {
        return osName;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getSdk() {
        return sdk;
    }
}

package com.taltevel.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Screen size and density of the device (the system's display metrics).
 */
public class DensityUtil {

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float getDensity() {
        return metrics().density;
    }

    public static int dp2px(float dp) {
        return (int) (dp * getDensity() + 0.5f);
    }

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    public static int getScreenWidthDp() {
        return (int) (getScreenWidth() / getDensity());
    }

    public static int getScreenHeightDp() {
        return (int) (getScreenHeight() / getDensity());
    }

    /** The screen's size in pixels, "widthxheight". */
    public static String getSid(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /** Notifications had a dark background before Material (API 21). */
    public static boolean hasDarkNotificationTheme() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /** The status bar can't be light before API 23. */
    public static boolean hasDarkStatusBar() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /** Launchers ignore the INSTALL_SHORTCUT broadcast from API 26 on. */
    public static boolean isShortcutUnsupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}

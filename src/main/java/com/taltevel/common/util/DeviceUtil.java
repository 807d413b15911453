package com.taltevel.common.util;

import android.os.Build;

public class DeviceUtil {

    public static int getSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    /** From API 21 bitmaps live on the Java heap, so pinning their memory is not needed. */
    public static boolean skipBitmapPin() {
        return getSdkInt() >= Build.VERSION_CODES.LOLLIPOP;
    }
}

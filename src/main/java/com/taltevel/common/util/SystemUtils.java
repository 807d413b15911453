package com.taltevel.common.util;

import android.os.Build;

public class SystemUtils {

    /** ListView accepts footers added or removed after setAdapter from API 19 on. */
    public static boolean supportsDynamicFooter() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}

/*
 * Reports how many bytes a bitmap occupies, choosing the count that the running Android version
 * supports.
 */
package com.taltevel.common.util;

import android.graphics.Bitmap;
import android.os.Build;

public class BitmapUtil {

    /** Bytes the bitmap takes in memory. */
    public static int getBitmapSize(Bitmap bitmap) {
        // From API 19 this counts the whole allocated buffer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return bitmap.getAllocationByteCount();
        }
        return bitmap.getByteCount();
    }
}

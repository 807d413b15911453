package com.taltevel.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class BitmapCompressor {

    /**
     * A new bitmap decoded from the source encoded in format, at the highest quality (in steps of
     * 10, down to 10) whose encoding fits in maxKb kilobytes. The source is left as it is.
     */
    public static Bitmap compress(Bitmap bitmap, Bitmap.CompressFormat format, int maxKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(format, quality, out);
        while (out.size() > maxKb * 1024 && quality > 10) {
            out.reset();
            quality -= 10;
            bitmap.compress(format, quality, out);
        }
        return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
    }
}

package com.taltevel.common.imagecache;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Released mutable bitmaps kept for reuse as BitmapFactory.Options.inBitmap, oldest dropped first
 * past maxBytes.
 */
public class BitmapPool {
    private final LinkedList<Bitmap> bitmaps = new LinkedList<>();
    private final int maxBytes;
    private int bytes;

    public BitmapPool(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * A pooled bitmap large enough to decode width x height into (API 19+ reuse rule), or null.
     */
    public synchronized Bitmap get(int width, int height, Bitmap.Config config) {
        int needed = width * height * (config == Bitmap.Config.RGB_565 ? 2 : 4);
        for (Iterator<Bitmap> it = bitmaps.iterator(); it.hasNext(); ) {
            Bitmap bitmap = it.next();
            if (bitmap.getAllocationByteCount() >= needed) {
                it.remove();
                bytes -= bitmap.getAllocationByteCount();
                return bitmap;
            }
        }
        return null;
    }

    public synchronized void put(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) return;
        bitmaps.add(bitmap);
        bytes += bitmap.getAllocationByteCount();
        while (bytes > maxBytes) {
            bytes -= bitmaps.removeFirst().getAllocationByteCount();
        }
    }

    public synchronized void clear() {
        bitmaps.clear();
        bytes = 0;
    }
}

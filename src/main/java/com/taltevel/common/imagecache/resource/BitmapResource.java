/*
 * Wraps a decoded bitmap as a resource whose size is the bitmap's byte size. On release, the
 * bitmap is handed to the shared ImageLoader bitmap pool.
 */
package com.taltevel.common.imagecache.resource;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.util.BitmapUtil;

public class BitmapResource implements Resource<Bitmap> {
    private Bitmap bitmap;

    public BitmapResource(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public int getSize() {
        return BitmapUtil.getBitmapSize(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Replaces the bitmap that getSize and release will use afterwards.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void release() {
        ImageLoader.bitmapPool.put(bitmap);
    }
}

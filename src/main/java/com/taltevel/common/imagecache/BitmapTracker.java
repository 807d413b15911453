/*
 * Singleton set of bitmaps that add only records. Because the set holds its entries weakly,
 * recording a bitmap never keeps it alive.
 */
package com.taltevel.common.imagecache;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Weak record of the bitmaps pinned by BitmapDecoder below API 21.
 */
public class BitmapTracker {
    private static final BitmapTracker instance = new BitmapTracker();
    /**
     * WeakHashMap keys drop out once a bitmap is otherwise unreachable. synchronizedSet lets add
     * be called from several threads.
     */
    private final Set<Bitmap> bitmaps = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>()));

    public static BitmapTracker getInstance() {
        return instance;
    }

    public void add(Bitmap bitmap) {
        bitmaps.add(bitmap);
    }
}

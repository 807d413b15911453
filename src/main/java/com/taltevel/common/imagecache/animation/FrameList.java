/*
 * Holds a list of animation frames together with a separate frame count. It answers per-frame
 * lookups for delay and bitmap, and reports total memory use.
 */
package com.taltevel.common.imagecache.animation;

import android.graphics.Bitmap;

import com.taltevel.common.util.BitmapUtil;
import com.taltevel.common.util.ListUtil;

import java.util.ArrayList;

public class FrameList {
    private ArrayList<Frame> frames;
    private int count;

    FrameList(ArrayList<Frame> frames, int count) {
        this.frames = frames;
        this.count = count;
    }



    /**
     * Any index outside 0..count-1 returns -1 instead of throwing. Bounds come from count, not
     * from the list size.
     */
    protected int getDelay(int i) {
        return i >= 0 && i<count ? frames.get(i).delay : -1;
    }

    /**
     * Adds up the sizes of non-null frame bitmaps only, so a null or empty list gives 0.
     */
    public int getByteCount() {
        int byteCount = 0;
        if(ListUtil.isNotEmpty(frames)) {
            for (Frame bitmap : frames) {
                if (bitmap.bitmap != null) {
                    byteCount += BitmapUtil.getBitmapSize(bitmap.bitmap);
                }
            }
        }
        return byteCount;
    }

    public int getCount() {
        return count;
    }

    public Bitmap getBitmap(int i) {
        return i >= 0 && i<count ? frames.get(i).bitmap : null;
    }

}

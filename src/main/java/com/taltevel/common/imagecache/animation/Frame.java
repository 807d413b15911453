package com.taltevel.common.imagecache.animation;

import android.graphics.Bitmap;

/**
 * One frame of an animation and how long it shows, in ms.
 */
class Frame {
    final Bitmap bitmap;
    final int delay;

    Frame(Bitmap bitmap, int delay) {
        this.bitmap = bitmap;
        this.delay = delay;
    }
}

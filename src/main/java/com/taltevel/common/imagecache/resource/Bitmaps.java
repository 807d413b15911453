package com.taltevel.common.imagecache.resource;

import android.graphics.Bitmap;

class Bitmaps {
    /**
     * Makes sure a purgeable bitmap's pixels are decoded before it is drawn.
     */
    static void pin(Bitmap bitmap) {
        bitmap.prepareToDraw();
    }
}

/*
 * A single hook that turns one drawable into another.
 */
package com.taltevel.common.imagecache.transform;

import android.graphics.drawable.Drawable;

public interface Transformation {
    Drawable transform(Drawable input);
}

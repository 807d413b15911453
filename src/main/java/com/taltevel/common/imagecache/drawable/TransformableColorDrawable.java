/*
 * A solid color for TransformableDrawable, with -1 as its intrinsic width and height.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

/**
 * A plain color with no intrinsic size.
 */
public class TransformableColorDrawable extends TransformableDrawable {
    private final int color;

    private TransformableColorDrawable(int color) {
        super(-1, -1);
        this.color = color;
    }

    public static TransformableColorDrawable create(ColorDrawable drawable) {
        return new TransformableColorDrawable(drawable.getColor());
    }

    @Override
    protected void preparePaint(Paint paint, Rect bounds) {
        // Clears any shader from an earlier draw, which would otherwise paint over the color; the
        // color's own alpha becomes the base alpha.
        paint.setShader(null);
        paint.setColor(color);
    }
}

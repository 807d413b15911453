/*
 * A bitmap drawable for TransformableDrawable whose intrinsic size is the bitmap's size scaled to
 * the display density. Each draw scales a clamped shader so the whole bitmap fills the current
 * bounds.
 */
package com.taltevel.common.imagecache.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap stretched over the bounds.
 */
public class TransformableBitmapDrawable extends TransformableDrawable {
    private final Bitmap bitmap;
    private final BitmapShader shader;
    private final Matrix matrix = new Matrix();

    private TransformableBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(bitmap.getScaledWidth(resources.getDisplayMetrics()), bitmap.getScaledHeight(resources.getDisplayMetrics()));
        this.bitmap = bitmap;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    public static TransformableBitmapDrawable create(Resources resources, BitmapDrawable drawable) {
        return new TransformableBitmapDrawable(resources, drawable.getBitmap());
    }

    @Override
    protected void preparePaint(Paint paint, Rect bounds) {
        // For a 200x100 bitmap in bounds (10, 20, 410, 120) the scale is 2 by 1, then the shader
        // is shifted by (10, 20) so it starts at the bounds' corner.
        matrix.setScale(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        matrix.postTranslate(bounds.left, bounds.top);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // The base draw multiplies this alpha by the fade and drawable alpha, so it must be reset
        // every time or the paint would keep an earlier, lower alpha.
        paint.setAlpha(255);
    }
}

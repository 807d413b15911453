/*
 * A base drawable that paints an optional background color, then its content, each as a rounded
 * rectangle filling the bounds. Subclasses only set up the shared paint in preparePaint; draw then
 * scales its alpha by the cross-fade progress and the drawable alpha. The fade clock starts at the
 * first draw after setCrossFade, and draw keeps invalidating itself until the fade is complete.
 */
package com.taltevel.common.imagecache.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Draws its content in a rounded rectangle of the given radius over an optional background
 * color, fading the content in over FADE_MS from the first draw when cross-fade is on. A ratio
 * (width / height) above 0 sets the intrinsic height from the intrinsic width.
 */
public abstract class TransformableDrawable extends Drawable {
    private static final long FADE_MS = 200;

    /**
     * Shared by the background and the content, so each draw step sets shader and color again
     * before using it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final int width;
    private final int height;
    private boolean crossFade;
    /**
     * Zero means the fade has not started; the first draw stores the uptime clock here.
     */
    private long fadeStart;
    private float ratio;
    private int color;
    private float radius;
    private int alpha = 255;

    protected TransformableDrawable(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets paint to fill bounds with the content, at full alpha.
     */
    protected abstract void preparePaint(Paint paint, Rect bounds);

    public void setCrossFade(boolean crossFade) {
        this.crossFade = crossFade;
        fadeStart = 0;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public void setColorAndRadius(int color, float radius) {
        this.color = color;
        this.radius = radius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        // A color of 0 means no background is drawn.
        if (color != 0) {
            paint.setShader(null);
            paint.setColor(color);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        float fade = 1f;
        if (crossFade) {
            long now = SystemClock.uptimeMillis();
            if (fadeStart == 0) {
                fadeStart = now;
            }
            // 50 ms after the first draw fade is 0.25, so with full paint and drawable alpha the
            // content is drawn at alpha 63.
            fade = Math.min(1f, (now - fadeStart) / (float) FADE_MS);
            if (fade < 1f) {
                invalidateSelf();
            }
        }
        preparePaint(paint, getBounds());
        // The content paint alpha (from preparePaint), times the fade, times the drawable alpha
        // over 255.
        paint.setAlpha((int) (paint.getAlpha() * fade * alpha / 255));
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        // A width of 300 with ratio 1.5 gives a height of 200; without a positive ratio or width
        // the constructor's height is returned.
        return ratio > 0 && width > 0 ? Math.round(width / ratio) : height;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Rounded corners, fading and alpha can leave pixels partly covered.
        return PixelFormat.TRANSLUCENT;
    }
}

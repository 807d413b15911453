/*
 * Wraps bitmap and color drawables in transformable versions and applies the same cross-fade,
 * ratio, color and radius settings to each. Any other drawable is returned unchanged.
 */
package com.taltevel.common.imagecache.transform;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.taltevel.common.imagecache.drawable.TransformableBitmapDrawable;
import com.taltevel.common.imagecache.drawable.TransformableColorDrawable;
import com.taltevel.common.imagecache.drawable.TransformableDrawable;
import com.taltevel.common.imagecache.ImageCacheManager;

public class DrawableTransformer implements Transformation {
    private boolean crossFade;
    private float ratio;
    private int color;
    private float radius;

    public DrawableTransformer(boolean crossFade, float ratio, int color, float radius) {
        this.crossFade = crossFade;
        this.ratio = ratio;
        this.color = color;
        this.radius = radius;
    }

    @Override
    public Drawable transform(Drawable input) {
        TransformableDrawable result;
        if(input instanceof BitmapDrawable) {

            // The wrapper is built with the Resources held by the ImageCacheManager singleton.
            result = TransformableBitmapDrawable.create(ImageCacheManager.getInstance().getResources(), (BitmapDrawable) input);
            applyEffects(result);
            input = result;
        } else if(input instanceof ColorDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            result = TransformableColorDrawable.create((ColorDrawable) input);
            applyEffects(result);
            input = result;
        }
        return input;
    }

    /**
     * Every wrapped drawable gets the same three settings, in this order, from the values fixed at
     * construction.
     */
    private void applyEffects(TransformableDrawable result) {
        result.setCrossFade(crossFade);
        result.setRatio(ratio);
        result.setColorAndRadius(color, radius);
    }
}

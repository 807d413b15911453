/*
 * Makes a new square bitmap holding the circle inscribed in the centred square of the source,
 * leaving the source bitmap as it is. A single shared instance is used; it keeps no state between
 * calls.
 */
package com.taltevel.common.imagecache.processor;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Crops a bitmap to the circle inside its centred square.
 */
public class CircleImageProcessor {
    private static final CircleImageProcessor instance = new CircleImageProcessor();

    public static CircleImageProcessor getInstance() {
        return instance;
    }

    public Bitmap process(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Centers the source on the square: a 300x200 source gives a 200 square and a shift of
        // (-50, 0).
        matrix.setTranslate((size - source.getWidth()) / 2f, (size - source.getHeight()) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // The circle touches every edge of the square, so the area outside it stays transparent.
        new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return result;
    }
}

/*
 * A target with no view that only reports the width and height set by the caller. Placeholders and
 * delivered resources are ignored, and both sizes stay 0 until set.
 */
package com.taltevel.common.imagecache.target;

import android.graphics.drawable.Drawable;

import com.taltevel.common.imagecache.ImageLoadParams;
import com.taltevel.common.imagecache.resource.Resource;

public class SizedTarget extends BaseTarget implements Target {
    private int width;
    private int height;

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void setPlaceholder(Drawable placeholder) {

    }

    @Override
    public void onResourceReady(Resource resource, ImageLoadParams loadParams) {

    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}

/*
 * Binds the view-target base to a RecyclingImageView. It registers as the view's attach listener,
 * stretches images with FIT_XY, and delivers drawables through the setter that leaves the load
 * running.
 */
package com.taltevel.common.imagecache.target;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class RecyclingImageViewTarget extends BaseViewTarget<RecyclingImageView> {
    public RecyclingImageViewTarget(RecyclingImageView object) {
        super(object);
        // The view reports its current attach state back at once, during this constructor.
        object.setViewAttachCallback(this);
    }

    @Override
    protected void applyScaleType(RecyclingImageView view) {
        view.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    protected void setResource(RecyclingImageView view, Drawable resource, boolean fromMemory) {
        view.setImageDrawableFromLoader(resource);
    }


}

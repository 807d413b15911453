/*
 * Binds a loaded image to a view: placeholders and results both pass through setResource, and
 * results also get the request's ImageOptions and the subclass's scale type. A running load is
 * cancelled when the view detaches and flagged as recycled; on attach, a recycled load with no
 * current task and known request info is started again for this same target.
 */
package com.taltevel.common.imagecache.target;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.taltevel.common.imagecache.ImageLoadParams;
import com.taltevel.common.imagecache.RequestInfo;
import com.taltevel.common.imagecache.TaskDispatcher;
import com.taltevel.common.imagecache.resource.BitmapResource;
import com.taltevel.common.imagecache.resource.Resource;
import com.taltevel.common.imagecache.transform.ImageOptions;

/**
 * Shows placeholders and decoded bitmaps in a view. A load cut off by the view detaching is
 * recycled: it is issued again when the view is attached.
 */
public abstract class BaseViewTarget<V extends View> extends BaseTarget implements ViewTarget, AttachListener {
    private final V view;
    /**
     * Set only when a detach cancels a running task; cleared on every attach.
     */
    private boolean recycled;

    public BaseViewTarget(V view) {
        this.view = view;
    }

    protected abstract void applyScaleType(V view);

    protected abstract void setResource(V view, Drawable resource, boolean fromMemory);

    @Override
    public V getView() {
        return view;
    }

    @Override
    public int getWidth() {
        return view.getWidth();
    }

    @Override
    public int getHeight() {
        return view.getHeight();
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void cancelLoad() {
        TaskDispatcher.Task task = getTask();
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    public void setPlaceholder(Drawable placeholder) {
        // Placeholders are passed with fromMemory true.
        setResource(view, placeholder, true);
    }

    @Override
    public void onResourceReady(Resource resource, ImageLoadParams loadParams) {
        // Without a task the result came straight from the memory cache.
        boolean fromMemory = getTask() == null;
        // Expects a BitmapResource; any other Resource type fails this cast with
        // ClassCastException.
        Drawable drawable = new BitmapDrawable(view.getResources(), ((BitmapResource) resource).getBitmap());
        ImageOptions options = loadParams.getOptions();
        if (options != null) {
            drawable = options.transform(drawable);
        }
        // The scale type is applied before the drawable is set.
        applyScaleType(view);
        setResource(view, drawable, fromMemory);
    }

    @Override
    public void onDetached() {
        // With no task in flight there is nothing to resume, so the target is not flagged.
        if (getTask() != null) {
            cancelLoad();
            recycled = true;
        }
    }

    @Override
    public void onAttached() {
        RequestInfo requestInfo = getRequestInfo();
        // The load is issued again only when this target was flagged, has no task now and still
        // has its request info.
        if (recycled && getTask() == null && requestInfo != null) {
            requestInfo.load(this);
        }
        recycled = false;
    }
}

/*
 * An ImageView that acts as a load target by passing every Target method to a helper view target
 * created in each constructor. It reports attach and detach changes to one listener. Each standard
 * image setter first cancels the helper's pending load, so an image set by hand is not replaced
 * later. Loader results go through setImageDrawableFromLoader, which skips that cancel.
 */
package com.taltevel.common.imagecache.target;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.taltevel.common.imagecache.ImageLoadCallback;
import com.taltevel.common.imagecache.ImageLoadParams;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.RequestInfo;
import com.taltevel.common.imagecache.TaskDispatcher;
import com.taltevel.common.imagecache.resource.Resource;

/**
 * 可加载的ImageView
 */
public class RecyclingImageView extends ImageView implements ViewTarget {
    /**
     * Created by initViewTarget in every constructor. The default helper registers itself as this
     * view's attach listener.
     */
    private BaseViewTarget<RecyclingImageView> mViewTarget;
    /**
     * Starts false and follows onAttachedToWindow and onDetachedFromWindow.
     */
    private boolean mIsAttach;
    private AttachListener mViewAttachListener;

    public RecyclingImageView(Context context) {
        super(context);
        mViewTarget = initViewTarget();
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewTarget = initViewTarget();
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mViewTarget = initViewTarget();
    }

    /**
     * Called from the constructors, so an override runs before the subclass's own fields are
     * initialized.
     */
    protected BaseViewTarget<RecyclingImageView> initViewTarget() {
        return new RecyclingImageViewTarget(this);
    }

    /**
     * Shows resId as the placeholder while imageKey loads into this view.
     */
    public void loadImage(@DrawableRes int resId, String imageKey) {
        ImageLoader.load(imageKey)
                .placeholder(resId)
                .into(this);
    }

    public void loadImage(@DrawableRes int resId, String imageKey, ImageLoadCallback callback) {
        ImageLoader.load(imageKey)
                .placeholder(resId)
                .into(this, callback);
    }



    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsAttach = true;
        notifyAttachChange();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttach = false;
        notifyAttachChange();
    }

    /**
     * Tells the new listener the current state straight away. A listener set before attachment
     * therefore gets onDetached first.
     */
    public void setViewAttachCallback(AttachListener viewAttachListener) {
        mViewAttachListener = viewAttachListener;
        notifyAttachChange();
    }

    private void notifyAttachChange() {
        if (mViewAttachListener != null) {
            if (mIsAttach) {
                mViewAttachListener.onAttached();
            } else {
                mViewAttachListener.onDetached();
            }
        }
    }

    @Override
    public RequestInfo getRequestInfo() {
        return mViewTarget.getRequestInfo();
    }

    @Override
    public void setRequestInfo(RequestInfo requestInfo) {
        mViewTarget.setRequestInfo(requestInfo);
    }

    @Override
    public TaskDispatcher.Task getTask() {
        return mViewTarget.getTask();
    }

    @Override
    public void setTask(TaskDispatcher.Task task) {
        mViewTarget.setTask(task);
    }

    @Override
    public void clearTask() {
        mViewTarget.clearTask();
    }

    @Override
    public void setPlaceholder(@Nullable Drawable placeholder) {
        mViewTarget.setPlaceholder(placeholder);
    }

    @Override
    public void onResourceReady(@NonNull Resource resource, ImageLoadParams loadParams) {
        mViewTarget.onResourceReady(resource, loadParams);
    }

    public boolean isRecycle() {
        return mViewTarget.isRecycled();
    }

    /**
     * A load counts as in progress while the helper still holds a task.
     */
    public boolean isLoading() {
        return mViewTarget.getTask() != null;
    }

    @Nullable
    @Override
    public View getView() {
        return mViewTarget.getView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // The null check is needed because ImageView's constructor can call these setters, for
        // example for an XML src, before mViewTarget is assigned.
        if (mViewTarget != null) {
            mViewTarget.cancelLoad();
        }
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        if (mViewTarget != null) {
            mViewTarget.cancelLoad();
        }
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageResource(int resId) {
        if (mViewTarget != null) {
            mViewTarget.cancelLoad();
        }
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (mViewTarget != null) {
            mViewTarget.cancelLoad();
        }
        super.setImageURI(uri);
    }

    /**
     * Bypasses the cancel, so a drawable delivered by the loader does not cancel its own request.
     */
    public void setImageDrawableFromLoader(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

}

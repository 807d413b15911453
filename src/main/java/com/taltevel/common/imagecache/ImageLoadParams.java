package com.taltevel.common.imagecache;

import android.graphics.drawable.Drawable;

import com.taltevel.common.imagecache.processor.CircleImageProcessor;
import com.taltevel.common.imagecache.resource.Resource;
import com.taltevel.common.imagecache.target.Target;
import com.taltevel.common.imagecache.transform.ImageOptions;

/**
 * One request, built by ImageLoader.load(url) and handed to the target with its result.
 */
public class ImageLoadParams {
    final String url;
    Drawable placeholder;
    int errorRes;
    ImageLoadError errorType;
    private ImageOptions options;
    CircleImageProcessor processor;

    ImageLoadParams(String url) {
        this.url = url;
    }

    public ImageLoadParams placeholder(int resId) {
        return placeholder(ImageCacheManager.getInstance().getResources().getDrawable(resId));
    }

    public ImageLoadParams placeholder(Drawable placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /**
     * Shows resId instead of the placeholder when the load fails with error.
     */
    public ImageLoadParams error(int resId, ImageLoadError error) {
        errorRes = resId;
        errorType = error;
        return this;
    }

    public ImageLoadParams options(ImageOptions options) {
        this.options = options;
        return this;
    }

    public ImageLoadParams processor(CircleImageProcessor processor) {
        this.processor = processor;
        return this;
    }

    public ImageOptions getOptions() {
        return options;
    }

    /** Memory cache key: processed results are kept apart from plain ones. */
    String key() {
        return url + (processor != null ? "#circle" : "");
    }

    public void into(Target target) {
        into(target, null);
    }

    /**
     * Replaces the target's earlier request. A memory hit is delivered at once; otherwise the
     * placeholder shows while the image is fetched and decoded off the main thread.
     */
    public void into(Target target, ImageLoadCallback callback) {
        ImageLoader.clear(target);
        target.setRequestInfo(new RequestInfo(this, callback));
        Resource cached = ImageLoader.memoryCache.get(key());
        if (cached != null) {
            target.onResourceReady(cached, this);
        } else {
            target.setPlaceholder(placeholder);
            TaskDispatcher.submit(new TaskDispatcher.Task(this, target, callback, true), true);
        }
    }

    /**
     * Fetches into the disk cache and hands the target the undecoded file as a StreamResource.
     * When async is false it runs and delivers on the calling thread (not the main thread).
     */
    public void fetch(boolean async, Target target, ImageLoadCallback callback) {
        TaskDispatcher.submit(new TaskDispatcher.Task(this, target, callback, false), async);
    }

    /** Fetches into the disk cache only. */
    public void preload() {
        fetch(true, null, null);
    }
}

/*
 * The contract between the loader and whatever receives an image. A target carries the request
 * info and current task, accepts a placeholder, receives the finished resource and reports a width
 * and height.
 */
package com.taltevel.common.imagecache.target;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.taltevel.common.imagecache.ImageLoadParams;
import com.taltevel.common.imagecache.RequestInfo;
import com.taltevel.common.imagecache.TaskDispatcher;
import com.taltevel.common.imagecache.resource.Resource;

/**
 * 处理加载完毕的图片
 */
public interface Target {

    /**
     * May be null when no request has been attached yet.
     */
    @Nullable
    RequestInfo getRequestInfo();

    void setRequestInfo(RequestInfo requestInfo);

    @Nullable
    TaskDispatcher.Task getTask();

    void setTask(TaskDispatcher.Task task);

    /**
     * Drops the task reference once the target no longer has a running load.
     */
    void clearTask();

    /**
     * Receives the decoded resource, which is never null, together with the parameters of the
     * load.
     */
    void onResourceReady(@NonNull Resource resource, ImageLoadParams loadParams);

    void setPlaceholder(@Nullable Drawable placeholder);

    int getWidth();

    int getHeight();
}

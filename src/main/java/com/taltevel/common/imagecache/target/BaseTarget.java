/*
 * Stores the request info and current task that every target carries, and leaves placeholder,
 * delivery and size to subclasses. clearTask has the same effect as setting the task to null.
 */
package com.taltevel.common.imagecache.target;

import com.taltevel.common.imagecache.RequestInfo;
import com.taltevel.common.imagecache.TaskDispatcher;

abstract class BaseTarget implements Target {
    private RequestInfo requestInfo;
    private TaskDispatcher.Task task;

    @Override
    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    @Override
    public void setRequestInfo(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    @Override
    public TaskDispatcher.Task getTask() {
        return task;
    }

    @Override
    public void setTask(TaskDispatcher.Task task) {
        this.task = task;
    }

    @Override
    public void clearTask() {
        task = null;
    }


}

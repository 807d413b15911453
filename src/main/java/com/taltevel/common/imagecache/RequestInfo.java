package com.taltevel.common.imagecache;

import com.taltevel.common.imagecache.target.Target;

/**
 * The last request given to a target; it outlives the task so the request can be issued again.
 */
public class RequestInfo {
    private final ImageLoadParams params;
    private final ImageLoadCallback callback;

    RequestInfo(ImageLoadParams params, ImageLoadCallback callback) {
        this.params = params;
        this.callback = callback;
    }

    public void load(Target target) {
        params.into(target, callback);
    }
}

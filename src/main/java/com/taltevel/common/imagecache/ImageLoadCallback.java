package com.taltevel.common.imagecache;

/**
 * Told on the main thread when a load is cancelled or fails; results go to the target.
 */
public interface ImageLoadCallback {
    void onLoadCancelled(String url);

    void onLoadFailed(String url, ImageLoadError error);
}

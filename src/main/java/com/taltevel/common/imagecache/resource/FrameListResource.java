/*
 * Wraps a FrameList as a cached resource, weighing it by the frame list's byte count.
 */
package com.taltevel.common.imagecache.resource;

import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.animation.FrameList;

/**
 * The frames of an animated image.
 */
public class FrameListResource implements Resource<FrameList> {
    private final FrameList frameList;

    public FrameListResource(FrameList frameList) {
        this.frameList = frameList;
    }

    @Override
    public int getSize() {
        return frameList.getByteCount();
    }

    @Override
    public void release() {
        // Hands each frame's bitmap, from index 0 to getCount() - 1, to the shared bitmap pool.
        for (int i = 0; i < frameList.getCount(); i++) {
            ImageLoader.bitmapPool.put(frameList.getBitmap(i));
        }
    }
}

/*
 * Splits onResourceReady into two steps: subclasses convert the incoming resource to their own
 * type, then handle the converted one. A null conversion throws IllegalStateException, so nothing
 * is passed on. Width and height report 0 and placeholders are ignored unless a subclass overrides
 * them.
 */
package com.taltevel.common.imagecache.target;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.taltevel.common.imagecache.ImageLoadParams;
import com.taltevel.common.imagecache.resource.Resource;

/**
 * 可能会被转换处理的resource
 */
abstract class ConvertingTarget<T extends Resource<?>> extends BaseTarget {
    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public final void onResourceReady(@NonNull Resource resource, ImageLoadParams loadParams) {
        T convertResource = convertResource(resource);
        if (convertResource == null) {
            throw new IllegalStateException("cannot support resource convert to target");
        }
        onResourceConverted(convertResource, loadParams);
    }

    protected abstract T convertResource(@NonNull Resource resource);

    public abstract void onResourceConverted(@NonNull T resource, ImageLoadParams loadParams);

    @Override
    public void setPlaceholder(Drawable placeholder) {

    }
}

/*
 * Skips conversion by casting the incoming resource to T without a check. A wrong type therefore
 * fails only where the subclass uses it.
 */
package com.taltevel.common.imagecache.target;

import android.support.annotation.NonNull;

import com.taltevel.common.imagecache.resource.Resource;

/**
 * 不处理resource
 */
public abstract class PassThroughTarget<T extends Resource<?>> extends ConvertingTarget<T> {
    @Override
    protected T convertResource(@NonNull Resource resource) {
        return (T) resource;
    }
}

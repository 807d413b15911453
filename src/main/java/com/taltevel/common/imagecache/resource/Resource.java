package com.taltevel.common.imagecache.resource;

/**
 * A loaded image in some form (T); getSize is its weight in the memory cache.
 */
public interface Resource<T> {
    int getSize();

    void release();
}

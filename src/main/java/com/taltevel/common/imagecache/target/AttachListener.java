/*
 * Callbacks for a view being attached to or detached from its window.
 */
package com.taltevel.common.imagecache.target;

public interface AttachListener {
    void onDetached();

    void onAttached();
}

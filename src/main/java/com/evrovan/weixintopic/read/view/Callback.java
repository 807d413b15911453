/*
 * Declares show, hide and reset hooks for an implementer to react to.
 */
package com.evrovan.weixintopic.read.view;

public interface Callback {
    void onShow();

    void onHide();

    void onReset();
}

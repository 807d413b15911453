/*
 * Passes the content view, size and focusability straight to PopupWindow and adds nothing of its
 * own.
 */
package com.evrovan.base.view;

import android.view.View;
import android.widget.PopupWindow;

/**
 * The app's menu and tip popups.
 */
public class SogouPopupWindow extends PopupWindow {

    public SogouPopupWindow(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
    }
}

/*
 * Forwards a view's background and the removal of a global-layout listener straight to the
 * framework calls of the same name, with no version check.
 */
package com.taltevel.common.util;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

public class ViewCompatUtil {

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer,
                                                    ViewTreeObserver.OnGlobalLayoutListener listener) {
        observer.removeOnGlobalLayoutListener(listener);
    }
}

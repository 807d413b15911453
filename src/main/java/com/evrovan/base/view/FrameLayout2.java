package com.evrovan.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The container of the H5 channel page's web view.
 */
public class FrameLayout2 extends FrameLayout {

    public FrameLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

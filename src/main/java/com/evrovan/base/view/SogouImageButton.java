package com.evrovan.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The image button of the app's bars; its selected state picks the drawable state.
 */
public class SogouImageButton extends ImageButton {

    public SogouImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

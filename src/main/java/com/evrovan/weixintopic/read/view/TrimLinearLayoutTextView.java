/*
 * TextView that hides itself when it does not fit. It measures against its parent's last measured
 * width and becomes INVISIBLE when the result is wider than the width it was offered, otherwise
 * VISIBLE.
 */
package com.evrovan.weixintopic.read.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TrimLinearLayoutTextView extends TextView{
    public TrimLinearLayoutTextView(Context context) {
        super(context);
    }

    public TrimLinearLayoutTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrimLinearLayoutTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads the parent's width from its previous measure pass, not from the current spec.
        final int trimWidth = ((View) getParent()).getMeasuredWidth();
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(trimWidth, heightMeasureSpec);
        // INVISIBLE, unlike GONE, keeps the view's space in the layout.
        if(getMeasuredWidth() > width){
            setVisibility(INVISIBLE);
        }else{
            setVisibility(VISIBLE);
        }
    }
}

package com.evrovan.weixintopic.channel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.evrovan.ttnews.R;

/**
 * A panel that drops down over the screen like a curtain and rolls back up. It starts hidden.
 * Only one is on screen at a time, so whether it shows is kept for the class.
 */
public abstract class CurtainView extends FrameLayout {

    private static boolean sShowed;

    public CurtainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(INVISIBLE);
        sShowed = false;
    }

    public static boolean isShowed() {
        return sShowed;
    }

    public void onSwitchShow() {
        if (sShowed) {
            hide();
        } else {
            sShowed = true;
            setVisibility(VISIBLE);
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.read_channel_expand));
            expandCondition();
        }
    }

    public void hide() {
        if (!sShowed) {
            return;
        }
        sShowed = false;
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.read_channel_collapse));
        setVisibility(INVISIBLE);
        closeCondition();
    }

    /** Called once the panel has been shown. */
    protected abstract void expandCondition();

    /** Called once the panel has been hidden. */
    protected abstract void closeCondition();
}

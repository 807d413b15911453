/*
 * A strip whose content is inflated from a layout and fades in or out with two alpha animations.
 * show makes it visible when its animation starts. dismiss hides it with GONE after its animation
 * ends and detaches the animation first.
 */
package com.evrovan.ttnews.entry.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.evrovan.ttnews.R;

public class WeixinChannelManageBar extends LinearLayout {

    private Animation mChannelBarLeftAnimationWhenChannelExpand;
    private Animation mChannelBarLeftAnimationWhenChannelClose;

    public WeixinChannelManageBar(Context context) {
        super(context);
        initViews();
    }

    public WeixinChannelManageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_entry_weixin_channel_managebar, this);

        initAnimation();
    }

    private void initAnimation() {
        mChannelBarLeftAnimationWhenChannelExpand = AnimationUtils.loadAnimation(
                getContext(), R.anim.read_channel_view_alpha_show);
        mChannelBarLeftAnimationWhenChannelClose = AnimationUtils.loadAnimation(
                getContext(), R.anim.read_channel_view_alpha_close);
    }

    /**
     * Each call sets a new listener on the shared expand animation, replacing the previous one.
     * The listener is attached right after startAnimation, which only schedules the animation for
     * a later draw.
     */
    public void show() {
        startAnimation(mChannelBarLeftAnimationWhenChannelExpand);
        mChannelBarLeftAnimationWhenChannelExpand.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    public void dismiss() {
        startAnimation(mChannelBarLeftAnimationWhenChannelClose);
        mChannelBarLeftAnimationWhenChannelClose.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The finished close animation is detached before hiding, so the view is left
                // without an animation when it is next shown.
                clearAnimation();
                setVisibility(View.GONE);
            }
        });

    }
}

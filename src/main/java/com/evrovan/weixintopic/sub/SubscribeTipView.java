/*
 * Controls a tip bar pinned to the top of a page: show makes rootView visible and slides it in,
 * and hide slides it out and sets it GONE once that animation ends. Tapping the icon or the text
 * hides the bar; tapping the text also notifies the OnTipClickListener, if one is set.
 */
package com.evrovan.weixintopic.sub;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evrovan.ttnews.R;

/**
 * 通用的提示view，固定在页面顶部，
 * 点击消失，并提供监听器
 */
public class SubscribeTipView {

    private View rootView;
    private View tipText;
    private View tipIcon;

    private OnTipClickListener listener;

    private Context context;

    public SubscribeTipView(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        // Both child views must exist inside rootView; a missing id gives null, and the
        // setOnClickListener calls below then throw.
        this.tipText = rootView.findViewById(R.id.weixin_sublist_tv_tip);
        this.tipIcon = rootView.findViewById(R.id.weixin_sublist_iv_tip);
        tipIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        tipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                // listener is read at click time, so setListener may be called after construction,
                // or with null to stop notifications.
                if (listener != null)
                    listener.onTipClick();
            }
        });
    }

    public void setListener(OnTipClickListener listener) {
        this.listener = listener;
    }

    /**
     * do show animation
     */
    public void show() {
        // There is no visibility check here, so calling show on a bar that is already shown
        // replays the slide-in.
        final Animation anim = AnimationUtils.loadAnimation(context, R.anim.in_from_top);
        rootView.setVisibility(View.VISIBLE);
        rootView.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * do hide animation
     */
    public void hide() {
        // Hiding a bar that is GONE or INVISIBLE does nothing.
        if (rootView.getVisibility() == View.VISIBLE) {
            final Animation anim = AnimationUtils.loadAnimation(context, R.anim.out_to_top);
            rootView.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Visibility changes only after the slide-out ends, so until then the bar is
                    // still VISIBLE and another hide call passes the check above.
                    rootView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    public interface OnTipClickListener {
        void onTipClick();
    }
}

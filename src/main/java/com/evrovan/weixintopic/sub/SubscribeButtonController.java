/*
 * Drives one button and one progress bar as a small widget with three states: subscribe, go to
 * detail, or loading. Each show method rewrites the button's look and replaces its click listener,
 * so a click reaches whichever ButtonActionListener callback matches the state shown last. The
 * listener field is read only when a click happens, so it can be set after construction; until
 * then clicks do nothing.
 */
package com.evrovan.weixintopic.sub;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.R;

/**
 * 展示「订阅」及相关按钮的控件。
 */
public class SubscribeButtonController {
    private final Button subscribeButton;
    private final ProgressBar progressBar;
    private final Context context;
    /**
     * Set to 0, 1 or 2 by the show methods, matching the codes that showState accepts.
     */
    private int state;
    private ButtonActionListener listener;

    public SubscribeButtonController(Context context, Button subscribeButton, ProgressBar progressBar) {
        this.subscribeButton = subscribeButton;
        this.progressBar = progressBar;
        this.context = context;
        // Starts in the go-to-detail state, so the button is visible and has a click handler
        // before any caller picks a state.
        showGoToDetail();
    }

    public void setListener(ButtonActionListener listener) {
        this.listener = listener;
    }

    /**
     * 展示订阅按钮。
     */
    public void showSubscribe() {
        state = 0;
        subscribeButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        subscribeButton.setBackgroundResource(R.drawable.button_readfirst_suborview);
        subscribeButton.setText(R.string.weixin_read_subscribe);
        subscribeButton.setTextColor(context.getResources().getColor(R.color.text_ff7b69));
        // Each call installs a fresh listener in place of the detail one, and the null check drops
        // clicks that come before setListener.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSubscribeClick();
                }
            }
        });
    }

    /**
     * 展示进入详情按钮。
     */
    public void showGoToDetail() {
        state = 1;
        subscribeButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        subscribeButton.setBackgroundResource(R.drawable.button_readfirst_subdetail);
        subscribeButton.setText(R.string.weixin_read_goto_detail);
        subscribeButton.setTextColor(context.getResources().getColor(R.color.text_889ec2));
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDetailClick();
                }
            }
        });
    }

    /**
     * 展示加载中动态小圈圈。
     */
    public void showLoading() {
        state = 2;
        // INVISIBLE rather than GONE keeps the button's space in the layout, so views around it do
        // not shift while the bar spins.
        subscribeButton.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 显示指定状态：1为进入详情，2为加载中，其余为订阅。
     */
    public void showState(int state) {
        // Any code other than 1 or 2, negative values included, falls through to the subscribe
        // state; for example, showState(5) shows the subscribe button.
        switch (state) {
            case 1:
                showGoToDetail();
                return;
            case 2:
                showLoading();
                return;
            case 0:
            default:
                showSubscribe();
                break;
        }
    }

    /**
     * 同时作用于按钮和进度条。
     */
    public void setEnabled(boolean enabled) {
        // Passes the same flag to ViewUtils.setVisible for both the button and the progress bar,
        // whatever the current state is, so the pair is switched together.
        ViewUtils.setVisible(subscribeButton, enabled);
        ViewUtils.setVisible(progressBar, enabled);
    }

    /**
     * Click targets for the two clickable states; the loading state has no callback.
     */
    public interface ButtonActionListener {
        void onSubscribeClick();

        void onDetailClick();
    }
}

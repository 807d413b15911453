// Stand-in for LoadingFooter of the open-source LRecyclerView library (com.github.jdsjlzx): the load-more row at the end of the list, built in code.
package com.github.jdsjlzx.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A centered row 50dp high holding a small progress bar and a hint text. setState shows the bar
 * only in Loading and picks the hint for each state.
 */
public class LoadingFooter extends LinearLayout {

    public enum State {
        Normal, NoMore, Loading, NetWorkError
    }

    private final ProgressBar mProgress;
    private final TextView mHint;
    private State mState;

    public LoadingFooter(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (50 * getResources().getDisplayMetrics().density)));
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHint = new TextView(context);
        addView(mProgress);
        addView(mHint);
        setState(State.Normal);
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        mProgress.setVisibility(state == State.Loading ? VISIBLE : GONE);
        mHint.setText(state == State.Loading ? "正在加载..." : state == State.NoMore ? "已经到底了"
                : state == State.NetWorkError ? "网络不给力，点击重试" : "");
    }

    public void setViewColor(int indicatorColor, int hintColor, int backgroundColor) {
        mProgress.getIndeterminateDrawable().setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        mHint.setTextColor(hintColor);
        setBackgroundColor(backgroundColor);
    }
}

/*
 * Calls OnLastItemVisibleListener when a list stops scrolling with its end in view. onScroll only
 * records whether the end is reached, and onScrollStateChanged fires the callback when the list
 * goes idle, so one fling gives one call, not one per frame.
 */
package com.evrovan.weixintopic.read.comment.helper;

import android.widget.AbsListView;

public class AutoLoadMoreListener implements AbsListView.OnScrollListener {

    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    private boolean mLastItemVisible;

    public AutoLoadMoreListener(OnLastItemVisibleListener l) {
        mOnLastItemVisibleListener = l;
    }

    public final void setOnLastItemVisibleListener(OnLastItemVisibleListener l) {
        mOnLastItemVisibleListener = l;
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem,
                               int visibleItemCount, int totalItemCount) {
        if (mOnLastItemVisibleListener != null) {
            // The end counts as reached one item early: with 20 items, first 15 and 4 visible
            // shows items 15 to 18, and 19 >= 19 is true.
            mLastItemVisible = totalItemCount > 0
                    && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && mOnLastItemVisibleListener != null && mLastItemVisible) {
            mOnLastItemVisibleListener.onLastItemVisible();
        }
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

}

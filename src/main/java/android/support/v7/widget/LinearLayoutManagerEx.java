package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Placed in the support package so it can reach package-private LinearLayoutManager members such
 * as ensureLayoutState, mOrientationHelper, mShouldReverseLayout and findOneVisibleChild. Only the
 * vertical scroll bar math is changed; horizontal uses the inherited logic.
 */
public class LinearLayoutManagerEx extends LinearLayoutManager {

    int mStartIgnoreComputeScroll,  // 忽略computeScrollOffset的起始view数量
            mEndIgnoreComputeScroll; // 忽略computeScrollOffset的结束view数量

    public LinearLayoutManagerEx(Context context, int orientation, boolean reverseLayout, int startIgnoreComputeScroll, int endIgnoreComputeScroll) {
        super(context, orientation, reverseLayout);
        mStartIgnoreComputeScroll = startIgnoreComputeScroll;
        mEndIgnoreComputeScroll = endIgnoreComputeScroll;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        ensureLayoutState();
        OrientationHelper mOrientationHelper = this.mOrientationHelper;
        View startChild = this.findFirstVisibleChildClosestToStart(!this.isSmoothScrollbarEnabled(), true);
        // smoothScrollbar == 0 equals !isSmoothScrollbarEnabled(), the same flag passed when
        // finding the start child.
        byte smoothScrollbar;
        if (isSmoothScrollbarEnabled()) {
            smoothScrollbar = 1;
        } else {
            smoothScrollbar = 0;
        }

        return ScrollbarHelper.computeScrollRange(state, mOrientationHelper, startChild, findFirstVisibleChildClosestToEnd(smoothScrollbar == 0, true), this, this.isSmoothScrollbarEnabled());
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        // Clamped at 0, so skipping edge children never yields a negative scroll bar offset.
        return getChildCount() == 0 ? 0 :
                Math.max(ScrollbarHelper.computeScrollOffset(state, this.mOrientationHelper, this.findFirstVisibleChildClosestToStart(!this.isSmoothScrollbarEnabled(), true), this.findFirstVisibleChildClosestToEnd(!this.isSmoothScrollbarEnabled(), true), this, this.isSmoothScrollbarEnabled(), this.mShouldReverseLayout), 0);
    }

    /**
     * Looks only at children from index start up to childCount - end - 1; findOneVisibleChild's
     * second bound is exclusive. With 10 children, start 2 and end 1, the forward scan runs 2 up
     * to 8 and the reverse scan runs 8 down to 2.
     */
    private View findFirstVisibleChildClosestToStart(boolean completelyVisible, boolean acceptPartiallyVisible) {
        return this.mShouldReverseLayout ? this.findOneVisibleChild(this.getChildCount() - 1 - mEndIgnoreComputeScroll, mStartIgnoreComputeScroll - 1, completelyVisible, acceptPartiallyVisible) : this.findOneVisibleChild(mStartIgnoreComputeScroll, this.getChildCount() - mEndIgnoreComputeScroll, completelyVisible, acceptPartiallyVisible);
    }

    /**
     * Same window as the start search, with the scan directions swapped.
     */
    private View findFirstVisibleChildClosestToEnd(boolean completelyVisible, boolean acceptPartiallyVisible) {
        return this.mShouldReverseLayout ? this.findOneVisibleChild(mStartIgnoreComputeScroll, this.getChildCount() - mEndIgnoreComputeScroll, completelyVisible, acceptPartiallyVisible) : this.findOneVisibleChild(this.getChildCount() - 1 - mEndIgnoreComputeScroll, mStartIgnoreComputeScroll - 1, completelyVisible, acceptPartiallyVisible);
    }

}

// Stand-in for LRecyclerView of the open-source LRecyclerView library (com.github.jdsjlzx): a RecyclerView with pull-to-refresh (header built in code) and load-more.
package com.github.jdsjlzx.recyclerview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.view.LoadingFooter;

public class LRecyclerView extends RecyclerView {

    public interface LScrollListener {
        void onScrollUp();

        void onScrollDown();

        void onScrolled(int distanceX, int distanceY);

        void onScrollStateChanged(int state);
    }

    private static final float DRAG_RATE = 2f;

    private final LinearLayout mRefreshHeader;
    private final ImageView mArrow;
    private final ProgressBar mProgress;
    private final TextView mHint;
    private final int mRefreshHeight;
    private final Runnable mCollapse = new Runnable() {
        @Override
        public void run() {
            setHeaderHeight(0);
        }
    };
    private LRecyclerViewAdapter mWrapAdapter;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private LScrollListener mScrollListener;
    private boolean mPullRefreshEnabled = true;
    private boolean mRefreshing;
    private boolean mNoMore;
    private float mLastY = -1;
    private int[] mFooterColors;

    public LRecyclerView(Context context) {
        this(context, null);
    }

    public LRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRefreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
        mArrow = new ImageView(context);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setVisibility(GONE);
        mHint = new TextView(context);
        mRefreshHeader = new LinearLayout(context);
        mRefreshHeader.setGravity(Gravity.CENTER);
        mRefreshHeader.addView(mArrow);
        mRefreshHeader.addView(mProgress);
        mRefreshHeader.addView(mHint);
        mRefreshHeader.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    /** Takes an LRecyclerViewAdapter, whose first row becomes the refresh header. */
    @Override
    public void setAdapter(Adapter adapter) {
        mWrapAdapter = (LRecyclerViewAdapter) adapter;
        mWrapAdapter.setRefreshHeader(mRefreshHeader);
        super.setAdapter(adapter);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    public void setLScrollListener(LScrollListener listener) {
        mScrollListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        mPullRefreshEnabled = enabled;
    }

    public void setArrowImageView(int resId) {
        mArrow.setImageResource(resId);
    }

    // The library picks one of its indicator animations by style; here both show a plain ProgressBar.
    public void setRefreshProgressStyle(int style) {
    }

    public void setLoadingMoreProgressStyle(int style) {
    }

    /** Colour resources of the footer's indicator, hint text and background. */
    public void setFooterViewColor(int indicatorColor, int hintColor, int backgroundColor) {
        Context c = getContext();
        mFooterColors = new int[] {ContextCompat.getColor(c, indicatorColor),
                ContextCompat.getColor(c, hintColor), ContextCompat.getColor(c, backgroundColor)};
    }

    @Override
    public void onChildAttachedToWindow(View child) {
        super.onChildAttachedToWindow(child);
        if (mFooterColors != null && child instanceof LoadingFooter) {
            ((LoadingFooter) child).setViewColor(mFooterColors[0], mFooterColors[1], mFooterColors[2]);
        }
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** Opens the header and starts a refresh, when pull refresh is on and none is running. */
    public void setRefreshing(boolean refreshing) {
        if (refreshing && mPullRefreshEnabled && !mRefreshing && mRefreshListener != null) {
            mRefreshing = true;
            removeCallbacks(mCollapse);
            setHeaderHeight(mRefreshHeight);
            mArrow.setVisibility(GONE);
            mProgress.setVisibility(VISIBLE);
            mHint.setText("正在刷新...");
            mRefreshListener.onRefresh();
        }
    }

    public void forceToRefresh() {
        scrollToPosition(0);
        setRefreshing(true);
    }

    public void refreshComplete() {
        refreshComplete(null);
    }

    /** Ends the refresh; a tip is shown in the header for a second before it closes. */
    public void refreshComplete(String tip) {
        mRefreshing = false;
        mNoMore = false;
        mProgress.setVisibility(GONE);
        mArrow.setRotation(0);
        removeCallbacks(mCollapse);
        if (TextUtils.isEmpty(tip)) {
            mArrow.setVisibility(VISIBLE);
            setHeaderHeight(0);
        } else {
            mArrow.setVisibility(GONE);
            mHint.setText(tip);
            setHeaderHeight(mRefreshHeight);
            postDelayed(mCollapse, 1000);
        }
    }

    /** No load-more until the next refresh completes. */
    public void noMoreLoading() {
        mNoMore = true;
    }

    private void setHeaderHeight(int height) {
        mRefreshHeader.getLayoutParams().height = height;
        mRefreshHeader.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (mLastY == -1) {
            mLastY = e.getRawY();
        }
        // The header is attached only while the list is at its top.
        boolean pulling = mPullRefreshEnabled && !mRefreshing && mRefreshHeader.getParent() != null;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int current = mRefreshHeader.getLayoutParams().height;
                int height = Math.max(0, current + (int) ((e.getRawY() - mLastY) / DRAG_RATE));
                mLastY = e.getRawY();
                if (pulling && (height > 0 || current > 0)) {
                    removeCallbacks(mCollapse);
                    setHeaderHeight(height);
                    mArrow.setVisibility(VISIBLE);
                    mArrow.setRotation(height > mRefreshHeight ? 180 : 0);
                    mHint.setText(height > mRefreshHeight ? "松开刷新" : "下拉刷新");
                    return false;
                }
                break;
            default:
                mLastY = -1;
                if (pulling) {
                    if (mRefreshHeader.getLayoutParams().height > mRefreshHeight) {
                        setRefreshing(true);
                    }
                    if (!mRefreshing) {
                        setHeaderHeight(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (mScrollListener != null) {
            if (dy > 0) {
                mScrollListener.onScrollUp();
            } else if (dy < 0) {
                mScrollListener.onScrollDown();
            }
            mScrollListener.onScrolled(dx, dy);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(state);
        }
        if (state != SCROLL_STATE_IDLE || mLoadMoreListener == null || mRefreshing || mNoMore) {
            return;
        }
        LinearLayoutManager lm = (LinearLayoutManager) getLayoutManager();
        View footer = mWrapAdapter == null ? null : mWrapAdapter.getFooterView();
        boolean loading = footer instanceof LoadingFooter
                && ((LoadingFooter) footer).getState() == LoadingFooter.State.Loading;
        if (!loading && lm.getChildCount() > 0 && lm.getItemCount() > lm.getChildCount()
                && lm.findLastVisibleItemPosition() >= lm.getItemCount() - 1) {
            mLoadMoreListener.onLoadMore();
        }
    }
}

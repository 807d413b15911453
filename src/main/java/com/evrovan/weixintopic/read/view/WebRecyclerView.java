/*
 * Lets one vertical gesture scroll a ReadFirstWebView item at the top of a RecyclerView and then
 * the list items after it. dispatchTouchEvent records the finger's direction.
 * onInterceptTouchEvent combines that direction with canWebViewScroll and the visible positions to
 * either leave a move to the WebView or take it for the list. setWebView passes flings across in
 * both directions. The scrollbar methods mix both scroll amounts, and a task posted every second
 * while attached realigns the list and the page as the page height changes.
 */
package com.evrovan.weixintopic.read.view;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evrovan.log.Logger;
import com.evrovan.weixintopic.read.adapter.ReadFirstAdapter;
import com.taltevel.common.util.ReflectUtils;

public class WebRecyclerView extends RecyclerView {

    /**
     * Null until setWebView is called; while it is null, each override below acts as a plain
     * RecyclerView and the periodic check does nothing.
     */
    @Nullable
    private ReadFirstWebView mWebView;

    public WebRecyclerView(Context context) {
        super(context);
    }

    public WebRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * mScrollUp is true when the finger moved up since the previous dispatched event: a last Y of
     * 500 and a move to 480 give -20, so it is true.
     */
    private float mLastDispatchY;
    private boolean mScrollUp;

    /**
     * Runs before super so that onInterceptTouchEvent, reached through super, already sees this
     * event's direction; the last Y is updated on every action, so a DOWN sets the baseline.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mWebView != null) {

            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                mScrollUp = ev.getY() - mLastDispatchY < 0;
            }

            mLastDispatchY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Pixel tolerance used when comparing page height with view height and when measuring how much
     * of the page is left below.
     */
    private static final int MIN_DELTA = 5;
    private static final int MIN_VELOCITY = -3000;

    /**
     * Returns true only when the page is taller than the view by more than 5 px and more than 5 px
     * of it are still below the visible bottom. For example, content 2000, height 800 and scrollY
     * 1190 leave 10, giving true; scrollY 1196 leaves 4, giving false.
     */
    private boolean canWebViewScroll(WebView webView) {

        final float contentHeight = webView.getContentHeight() * webView.getScale();
        if (Math.abs(webView.getHeight() - contentHeight) <= MIN_DELTA)
            return false;

        final float bottom = contentHeight - (webView.getHeight() + webView.getScrollY());

        return bottom > MIN_DELTA;
    }


    /**
     * A gesture that began outside the WebView item stays with the list. Otherwise the WebView
     * keeps the gesture while its page can still scroll down. Once the page is at its end, a
     * downward finger move with item 0 fully on screen also stays with the WebView; anything else
     * is taken by the list.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (mWebView == null) {
            return super.onInterceptTouchEvent(e);
        }

        final int action = e.getActionMasked();

        // reset
        if (action == MotionEvent.ACTION_DOWN) {

            // downInWebView is decided only on DOWN, from the holder type under the finger, and
            // holds for the rest of the gesture.
            View childView = findChildViewUnder(e.getX(), e.getY());

            downInWebView = childView != null && getChildViewHolder(childView) instanceof ReadFirstAdapter.WebViewHolder;
        }

        try {

            if (!downInWebView) {
                log("onInterceptTouchEvent 3 , " + e.getActionMasked());
                notIntercept = false;
                return super.onInterceptTouchEvent(e);
            }


            if (!canWebViewScroll(mWebView)) {
                if (!mScrollUp && e.getActionMasked() == MotionEvent.ACTION_MOVE) {

                    if (isOnlyWebViewVisible()) {
                        log("onInterceptTouchEvent 0 , " + e.getActionMasked());
                        notIntercept = true;
                        return false;
                    }
                    // fake down
                    checkFakeOnInterceptTouchEvent(e, action);
                    log("onInterceptTouchEvent 1 , " + e.getActionMasked());
                    notIntercept = false;
                    return super.onInterceptTouchEvent(e);

                } else {
                    // fake down
                    checkFakeOnInterceptTouchEvent(e, action);
                    log("onInterceptTouchEvent 2 , " + e.getActionMasked());
                    notIntercept = false;
                    return super.onInterceptTouchEvent(e);
                }
            } else {
                log("onInterceptTouchEvent -1 , " + e.getActionMasked());
                notIntercept = true;
                return false; // let webview intercept event
            }
        } finally {
            // Stored on every return path, so a later fake DOWN starts at the previous event's
            // position.
            lastInterceptX = e.getX();
            lastInterceptY = e.getY();
        }
    }

    float lastInterceptX;
    float lastInterceptY;
    boolean notIntercept;
    boolean downInWebView;

    /**
     * When the list takes over a gesture whose earlier moves went to the WebView, it has seen no
     * DOWN at the current position. A copy of this event is turned into a DOWN at the last
     * intercept point and fed in first, so the list's drag starts where the hand-over happened.
     */
    private void checkFakeOnInterceptTouchEvent(MotionEvent e, int action) {
        if (notIntercept && action == MotionEvent.ACTION_MOVE) {
            // fake down
            MotionEvent down = MotionEvent.obtain(e);
            down.setLocation(lastInterceptX, lastInterceptY);
            down.setAction(MotionEvent.ACTION_DOWN);
            super.onInterceptTouchEvent(down);
            log("onInterceptTouchEvent fakeDown!!!!");
        }
    }

    private boolean isOnlyWebViewVisible() {
        return ((LinearLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0;
    }

    private boolean isWebViewVisible() {
        return ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition() == 0;
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Scrolls in the WebView wake the list's scrollbars, whose offset includes the page's offset,
     * and a fling reported by the WebView continues as a list fling.
     */
    public void setWebView(final ReadFirstWebView webView) {
        mWebView = webView;
        mWebView.setOnScrollChangedListener(new ReadFirstWebView.ScrollListener() {
            @Override
            public void onScrollChanged2(int l, int t, int oldl, int oldt) {
                awakenScrollBars();
            }

            @Override
            public void onFlingVelocity(int vec) {
                log("fling listview " + vec);
                fling(0, vec);
            }
        });
        // Hands motion back to the page. When the list settles after scrolling toward its start
        // (last dy negative), the page is at its end and item 0 is fully shown, the WebView is
        // flung toward its top.
        addOnScrollListener(new OnScrollListener() {
            int lastDy;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == SCROLL_STATE_IDLE && lastDy < 0) {
                    if (!canWebViewScroll(mWebView) && isOnlyWebViewVisible()) {
                        // hand the RecyclerView's last fling velocity over to the WebView
                        Object mViewFlinger = ReflectUtils.getFieldValue(WebRecyclerView.this, "mViewFlinger");
                        int mLastFlingY = ReflectUtils.getIntFieldValue(mViewFlinger, "mLastFlingY");

                        // Math.min keeps the value at -3000 or below: -1200 becomes -3000, and
                        // -5000 stays -5000.
                        int velocity = Math.min(mLastFlingY, MIN_VELOCITY);
                        webView.flingScroll(0, velocity);
                        log("fling WebView " + velocity + ", " + mLastFlingY);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                lastDy = dy;
            }
        });
    }

    /**
     * The offset is the sum of the page's and the list's offsets, halved, so 600 and 200 give 400.
     * The extent is also halved, while the range is the plain sum.
     */
    @Override
    public int computeVerticalScrollOffset() {
        if (mWebView == null) {
            return super.computeVerticalScrollOffset();
        }

        int webViewOffset = 0;
        if (mWebView != null) {
            webViewOffset = mWebView.computeVerticalScrollOffset() + super.computeVerticalScrollOffset();
        } else {
            webViewOffset = super.computeVerticalScrollOffset();
        }
        return webViewOffset / 2;
    }

    @Override
    public int computeVerticalScrollExtent() {
        if (mWebView == null) {
            return super.computeVerticalScrollExtent();
        }

        return super.computeVerticalScrollExtent() / 2;
    }

    @Override
    public int computeVerticalScrollRange() {

        int allVericalScrollRange = 0;

        // An exception from either call leaves the range at 0.
        try {

            if (mWebView == null) {
                allVericalScrollRange = super.computeVerticalScrollRange();
            } else {
                allVericalScrollRange = mWebView.computeVerticalScrollRange() + super.computeVerticalScrollRange();
            }

        } catch (Exception e) {
        }

        return allVericalScrollRange;
    }

    private static final boolean ENABLE_CHECK_WEBVIEW_SCROLL = true;
    private Handler mHandler = new Handler();

    /**
     * Sets the view's height to half this list's current height, so 1600 gives 800; a view whose
     * layout params are not FrameLayout.LayoutParams fails the cast.
     */
    public void adjustHeightToFullPage(View view) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.height = getHeight() / 2;
        view.setLayoutParams(layoutParams);
    }

    private static final int CHECK_WEBVIEW_SCROLL_INTERVAL = 1000;
    /**
     * lastHeight belongs to this runnable and starts at 0, so the first run that finds a
     * scrollable page only records its height.
     */
    private Runnable mCheckWebViewScrollRunnable = new Runnable() {
        private float lastHeight;

        @Override
        public void run() {
            log("check scroll....");
            if (mWebView != null && canWebViewScroll(mWebView)) {
                float contentHeight = mWebView.getContentHeight() * mWebView.getScale();
                // When the page height has changed since the last check while item 0 is off
                // screen, the page is scrolled to its getVerticalScrollRange() value.
                if (lastHeight != 0 && lastHeight != contentHeight && !isWebViewVisible()) {
                    mWebView.scrollTo(0, mWebView.getVerticalScrollRange());
                    log("check scroll 1 scroll to bottom");
                }

                // If item 0 is partly but not fully visible, the list jumps back to position 0.
                if (isWebViewVisible() && !isOnlyWebViewVisible()) {
                    scrollToPosition(0);
                    log("check scroll 1 select to 0");
                }

                lastHeight = contentHeight;
            }
            // Reposts itself every 1000 ms only while attached; mAttach also stops a run already
            // in progress from reposting after detach.
            if (ENABLE_CHECK_WEBVIEW_SCROLL) {
                if (mAttach) {
                    mHandler.postDelayed(this, CHECK_WEBVIEW_SCROLL_INTERVAL);
                }
            }
        }
    };

    boolean mAttach;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttach = true;
        if (ENABLE_CHECK_WEBVIEW_SCROLL) {
            mHandler.postDelayed(mCheckWebViewScrollRunnable, CHECK_WEBVIEW_SCROLL_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttach = false;
        if (ENABLE_CHECK_WEBVIEW_SCROLL) {
            mHandler.removeCallbacks(mCheckWebViewScrollRunnable);
        }
    }

    void log(String log) {
        Logger.logDebug(log);
    }
}

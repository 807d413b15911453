/*
 * Turns each vertical drag into nested-scroll calls, so a parent can scroll both before and after
 * the page. Each move first lets the parent consume part of dy, then hands the rest to the web
 * view, then offers back whatever the page did not scroll. The parent's scrolling moves this view
 * on screen, so nestedOffsetY adds up that movement and shifts every later event of the gesture,
 * giving the page steady coordinates. All the NestedScrollingChild methods hand off to helper.
 */
package com.evrovan.base.view.webview;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;

/**
 * A web view that takes part in nested scrolling, so a collapsing bar above it (design
 * AppBarLayout) scrolls away with the page.
 */
public class NestedScrollCustomWebView extends CustomWebView implements NestedScrollingChild {

    private final NestedScrollingChildHelper helper = new NestedScrollingChildHelper(this);
    /**
     * The helper fills these on each move: consumed[1] is the parent's share of dy, and offset[1]
     * is how far this view moved in the window.
     */
    private final int[] consumed = new int[2];
    private final int[] offset = new int[2];
    private int lastY;
    private int nestedOffsetY;

    public NestedScrollCustomWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A copy, so the offsets below never change the caller's event; it is recycled at the end.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        int y = (int) ev.getY();
        event.offsetLocation(0, nestedOffsetY);
        boolean result;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: lastY 500 and y 480 give dy 20; if
                // the parent consumes 15, the page gets 5.
                int dy = lastY - y;
                // The parent (the app bar) scrolls first; the page gets what is left.
                if (dispatchNestedPreScroll(0, dy, consumed, offset)) {
                    dy -= consumed[1];
                    event.offsetLocation(0, offset[1]);
                    nestedOffsetY += offset[1];
                }
                // The view itself moved by offset[1], so the next y comes from a shifted origin;
                // subtracting it keeps the next dy true to the finger.
                lastY = y - offset[1];
                int oldScrollY = getScrollY();
                result = super.onTouchEvent(event);
                int scrolled = getScrollY() - oldScrollY;
                // The page's actual scroll is reported as consumed and the remainder as
                // unconsumed, so the parent can take what the page could not scroll, such as when
                // the page is at its top.
                if (dispatchNestedScroll(0, scrolled, 0, dy - scrolled, offset)) {
                    event.offsetLocation(0, offset[1]);
                    nestedOffsetY += offset[1];
                    lastY -= offset[1];
                }
                break;
            default:
                // Any other action, such as up or cancel, ends the nested scroll.
                stopNestedScroll();
                result = super.onTouchEvent(event);
        }
        event.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        helper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return helper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return helper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        helper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return helper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed,
                                        int[] offsetInWindow) {
        return helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return helper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return helper.dispatchNestedPreFling(velocityX, velocityY);
    }
}

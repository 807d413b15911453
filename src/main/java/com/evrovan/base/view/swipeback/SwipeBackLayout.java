/*
 * Moves an activity's content view out of the window's decor and into this frame, where a
 * ViewDragHelper drags it sideways from the tracked edges. attachToActivity must run before any
 * drag, because the callback captures content and finishes activity. Each drag position goes to
 * the listeners. A release settles the content either back to 0 or out to the full width, and
 * reaching the full width finishes the activity. computeScroll steps the settle animation frame by
 * frame.
 */
package com.evrovan.base.view.swipeback;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an activity's content: a drag from a tracked edge slides the content to the right, and a
 * drag released past a third of the width (or flung) finishes the activity.
 */
public class SwipeBackLayout extends FrameLayout {

    public interface SwipeListener {
        /** position: the content's left edge; fraction: how far the content is out, 0..1. */
        void onSwipeScroll(int position, float fraction);

        /** A drag has taken the content. */
        void onSwipeOpened(int position);

        /** The content is back in place. */
        void onSwipeClosed();
    }

    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private Activity activity;
    private View content;
    /**
     * Zero is the initial value and turns swiping off: touches are then neither intercepted nor
     * handled here.
     */
    private int edges;

    public SwipeBackLayout(Context context) {
        super(context);
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    /** edges: ViewDragHelper.EDGE_* flags, e.g. 1 for the left edge. */
    public void setEdgeTrackingEnabled(int edges) {
        this.edges = edges;
        dragHelper.setEdgeTrackingEnabled(edges);
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /** Moves the activity's content into this layout. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child is taken as the whole content and reparented under this layout,
        // which then takes its place in the decor.
        content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return edges != 0 && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (edges == 0) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame advances the settle started in onViewReleased, and requests another frame
        // while it runs.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // There is no direct capture: the content is taken only in onEdgeDragStarted, so a
            // drag must begin at an enabled edge.
            return false;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            dragHelper.captureChildView(content, pointerId);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            for (SwipeListener listener : listeners) {
                listener.onSwipeOpened(capturedChild.getLeft());
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the content between 0 and the layout width, so it moves only rightward and at
            // most fully out.
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            for (SwipeListener listener : listeners) {
                listener.onSwipeScroll(left, (float) left / getWidth());
            }
            // The full width is reached when a release settles there. The isFinishing check stops
            // later callbacks from finishing again, and the zero transition suppresses the window
            // animation.
            if (left >= getWidth() && !activity.isFinishing()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Any rightward fling closes, and so does a release past a third of the width: with
            // width 1080, left 361 settles out, while left 360 with no fling settles back to 0.
            boolean close = xvel > 0 || releasedChild.getLeft() > getWidth() / 3;
            dragHelper.settleCapturedViewAt(close ? getWidth() : 0, 0);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Closed is reported only when motion stops with the content at 0, not after it
            // settles out.
            if (state == ViewDragHelper.STATE_IDLE && content.getLeft() == 0) {
                for (SwipeListener listener : listeners) {
                    listener.onSwipeClosed();
                }
            }
        }
    }
}

/*
 * Lets the user reorder grid items by dragging. A long press snapshots the item into a bitmap and
 * records where the finger was. Each move then asks the adapter to reorder, and the dragged
 * position follows the finger. drawChild leaves the dragged item's slot empty, and dispatchDraw
 * paints the snapshot on top, shifted by the finger's travel. Touch coordinates are recorded on
 * every event, so startDrag can read where the press happened.
 */
package com.evrovan.weixintopic.channel.draggridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * A grid whose items are reordered by dragging: a long press lifts the item, it follows the
 * finger, and the others make room wherever it is held. The grid is as tall as all its rows, so it
 * can sit in a ScrollView. The adapter must be a BaseDynamicGridAdapter.
 */
public class DynamicGridView extends GridView {

    /**
     * Holds the caller's long-click listener, because the grid's own listener is the one
     * registered with the superclass.
     */
    private OnItemLongClickListener mLongClickListener;
    /**
     * The adapter position of the lifted item. INVALID_POSITION means no drag is in progress.
     */
    private int mDragPosition = INVALID_POSITION;
    private Bitmap mHover;
    private int mHoverLeft;
    private int mHoverTop;
    private int mDownX;
    private int mDownY;
    private int mLastX;
    private int mLastY;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered through super, so the override below cannot replace it. The caller's listener
        // still runs first, and then the drag starts.
        super.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mLongClickListener != null) {
                    mLongClickListener.onItemLongClick(parent, view, position, id);
                }
                startDrag(position, view);
                return true;
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mLongClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge size lets the grid lay out every row at full height. The value is
        // shifted right by 2 so it fits beside the mode bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    private void startDrag(int position, View view) {
        mDragPosition = position;
        mHover = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(mHover));
        mHoverLeft = view.getLeft();
        mHoverTop = view.getTop();
        // mLastX/mLastY hold the finger position of the touch that triggered the long press, and
        // this becomes the origin for the hover offset.
        mDownX = mLastX;
        mDownY = mLastY;
        // Stops an enclosing ScrollView from taking the move events for scrolling while the item
        // is held.
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Recorded before the drag check, so startDrag, which runs during ordinary touch handling,
        // sees the current finger position.
        mLastX = (int) ev.getX();
        mLastY = (int) ev.getY();
        if (mDragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int target = pointToPosition(mLastX, mLastY);
                if (target != INVALID_POSITION && target != mDragPosition) {
                    ((BaseDynamicGridAdapter) getAdapter()).reorder(mDragPosition, target);
                    // The empty slot moves along with the item, so the next move compares against
                    // its new place.
                    mDragPosition = target;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = INVALID_POSITION;
                mHover = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                // Super gets a cancelled copy of the event, so the grid clears its pressed state
                // instead of treating the release as a tap.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                invalidate();
                break;
        }
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The lifted item's slot stays empty; the item itself is drawn under the finger.
        if (mDragPosition != INVALID_POSITION && getFirstVisiblePosition() + indexOfChild(child) == mDragPosition) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHover != null) {
            // Example: an item whose left is 100, pressed at x 150 and now at x 230, is drawn at
            // 180.
            canvas.drawBitmap(mHover, mHoverLeft + mLastX - mDownX, mHoverTop + mLastY - mDownY, null);
        }
    }
}

/*
 * View helpers: a touch listener that mirrors a press onto other views, screen hit-testing,
 * detaching a view, a global throttle against repeated clicks, and null-tolerant visibility
 * setters. The touch listener uses isTouchInside to notice when a drag leaves the view. Nearly all
 * methods are stateless. The exception is isDoubleClick, which keeps one timestamp shared by every
 * caller.
 */
package com.evrovan.log;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
    /**
     * Time of the last click accepted by isDoubleClick, shared across all callers and all views.
     */
    private static long lastClickTime;

    /** 触摸时显示按下的颜色 */
    public static void setPressedOnTouch(final View view, final View[] views){
        // The touching flag records whether the current gesture began on the view and has not yet
        // left it. Only then does ACTION_UP set the view pressed.
        view.setOnTouchListener(new View.OnTouchListener() {
            private boolean touching = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    for (View view : views) {
                        if (view != null) {
                            view.setSelected(true);
                        }
                    }
                   break;
                case MotionEvent.ACTION_UP:
                    for (View view : views) {
                        if (view != null) {
                            view.setSelected(false);
                        }
                    }

                    if (touching) {
                        // Here view is the method parameter, since the loop variable's scope has
                        // ended.
                        view.setPressed(true);
                    }
                    touching = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touching) {
                        if(!ViewUtils.isTouchInside(view, event, true)){
                            for (View view : views) {
                                if (view != null) {
                                    view.setSelected(false);
                                }
                           }
                            touching = false;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    for (View view : views) {
                        if (view != null) {
                            view.setSelected(false);
                        }
                    }
                    touching = false;
                    break;
                }

                // Returning false leaves the event to the view's own touch handling, so clicks
                // still fire.
                return false;
            }
        });
    }

    /**
     *
     * 触摸点是否在view的区域内
     * @param view
     *            当前view
     * @param event
     * @param defaultValue
     *            当view还没有布局时，返回的默认值
     * @return 触摸点是否在view的区域内
     */
    public static boolean isTouchInside(View view, MotionEvent event, boolean defaultValue){
        // Compares raw screen coordinates with the view's location on screen. Until layout gives
        // the view a nonzero size, the caller's default is returned.
        int width = view.getWidth();
        int height = view.getHeight();

        // 如果view已布局，则判断触摸点是否在view的范围内
        boolean inside = false;
        if(width > 0 && height > 0){
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            int[] p = new int[2];
            view.getLocationOnScreen(p);

            // The bounds are strict. For a view at (100, 200) sized 50 by 40, x must fall in 101
            // to 149 and y in 201 to 239, so the edges count as outside.
            inside = x > p[0] && x < p[0] + width && y > p[1] && y < p[1] + height;
        }else{
            // view还没有布局，返回default
            inside = defaultValue;
        }

        return inside;
    }


    /**
     * 从父视图中移除视图
     */
    public static void removeFromParent(View view) {
        try {
            // A view without a ViewGroup parent is left alone, and a null view's exception is
            // swallowed.
            if (view.getParent() instanceof ViewGroup) {
                ViewGroup vp = (ViewGroup) view.getParent();
                if (vp != null) {
                    vp.removeView(view);
                }
            }
        } catch (Exception e) {
        }
    }



    /**
     * 判断是否快速双击
     */
    public static boolean isDoubleClick() {
        // From a first call at 5000 ms, a call at 5400 gives gap 400 and returns true without
        // moving the timestamp. A call at 6100 gives gap 1100, returns false and records 6100. A
        // gap of 0 also counts as a fresh click.
        long currentTime = System.currentTimeMillis();
        long gap = currentTime - lastClickTime;
        boolean isDoubleClick = false;
        if (0 < gap && gap < 1000) {
            isDoubleClick = true;
        } else {
            lastClickTime = currentTime;
        }
        return isDoubleClick;
    }

    /**
     * 当结果为真时，和android:visibility="visible"效果一致
     * 否则，和android:visibility="gone"效果一致
     *
     * @param view
     */
    public static void setVisible(View view, boolean visible) {
        // A null view is ignored. GONE also releases the view's layout space.
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 当结果为真时，和android:visibility="visible"效果一致
     * 否则，和android:visibility="invisible"效果一致
     *
     * @param view
     */
    public static void setInvisible(View view, boolean visible) {
        if (view != null) {
            // INVISIBLE hides the view but keeps its layout space.
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

}

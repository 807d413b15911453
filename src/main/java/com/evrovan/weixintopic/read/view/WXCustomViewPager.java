package com.evrovan.weixintopic.read.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that tells its listener whether a page change came from a user gesture or from
 * setCurrentItem. Listeners must be registered with setOnCustomPageChangeListener, because the
 * standard setter is overridden to do nothing.
 */
public class WXCustomViewPager extends ViewPager {

    private FixedSpeedScroller mScroller = null;
    private CustomPageChangeListener mOnCustomPageChangeListener;
    private int mDuration = 300;//两个相邻 page 的切换速度
    /**
     * setCurrentItem sets this to false. onPageSelected reads it and then sets it back to true, so
     * any selection not started by setCurrentItem counts as a gesture.
     */
    private boolean mTriggerPageSelectedByGesture = true;

    public WXCustomViewPager(Context context) {
        super(context);
        postInitViewPager(context);
    }

    public WXCustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        postInitViewPager(context);
    }

    /**
     * 两个相邻 page 的切换速度
     *
     * @param mDuration
     */
    public void setScrollerDuration(int mDuration) {
        // Duration in milliseconds, 300 by default. FixedSpeedScroller reads it each time a scroll
        // starts, so a change here affects the next scroll.
        this.mDuration = mDuration;
    }

    public int getScrollerDuration() {
        return this.mDuration;
    }

    /**
     * 已禁用，请使用 {@link #setOnCustomPageChangeListener(CustomPageChangeListener)}
     */
    @Override
    @Deprecated
    public void setOnPageChangeListener(OnPageChangeListener listener) {
    }

    public void setOnCustomPageChangeListener(CustomPageChangeListener listener) {
        this.mOnCustomPageChangeListener = listener;
    }

    @Override
    public void setCurrentItem(int item) {
        // Cleared before super.setCurrentItem because ViewPager can call onPageSelected
        // synchronously from inside that call.
        mTriggerPageSelectedByGesture = false;
        super.setCurrentItem(item);
        mTriggerPageSelectedByGesture = true;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        mTriggerPageSelectedByGesture = false;
        super.setCurrentItem(item, smoothScroll);
        mTriggerPageSelectedByGesture = true;
    }

    ///////////////////////////////////////////////////////////////////////////
    // private methods
    ///////////////////////////////////////////////////////////////////////////

    private void postInitViewPager(Context context) {
        // The scroller is swapped in before anything scrolls. The internal listener goes through
        // super because this class's own setOnPageChangeListener ignores its argument.
        initCustomScroller(context);
        //禁止使用 ViewPager 的 setOnPageChangeListener 方法
        super.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (null != mOnCustomPageChangeListener) {
                    mOnCustomPageChangeListener.onPageSelected2(position, mTriggerPageSelectedByGesture);
                }
                // Reset after the callback so the listener sees the value that setCurrentItem set.
                mTriggerPageSelectedByGesture = true;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (null != mOnCustomPageChangeListener) {
                    mOnCustomPageChangeListener.onPageScrolled2(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (null != mOnCustomPageChangeListener) {
                    mOnCustomPageChangeListener.onPageScrollStateChanged2(state);
                }
            }
        });
    }

    /**
     * 使用自定义
     */
    private void initCustomScroller(Context context) {
        // 通过反射 更改 滑动的时长
        try {
            // Reads ViewPager's private fields "mScroller" and "sInterpolator" by name. On any
            // failure the exception is only printed, mScroller stays null and ViewPager keeps its
            // own scroller.
            Field mScrollerField = ViewPager.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            Field sInterpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            sInterpolatorField.setAccessible(true);
            // sInterpolator is static, hence get(null). Reusing it keeps ViewPager's own easing
            // curve and changes only the timing.
            mScroller = new FixedSpeedScroller(context, (Interpolator) sInterpolatorField.get(null));
            mScrollerField.set(this, mScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 自定义的切换 page 事件监听
    ///////////////////////////////////////////////////////////////////////////

    public static abstract class CustomPageChangeListener {
        /**
         * This method will be invoked when a new page becomes selected. Animation is not
         * necessarily complete.
         *
         * @param position                Position index of the new selected page.
         * @param triggeredByUserGesture  true表示是通过用户滑动这种手势来切换 page 的，可参考 {@link ViewPager.OnPageChangeListener#onPageSelected(int)}
         */
        public void onPageSelected2(int position, boolean triggeredByUserGesture) {
        }

        /**
         * This method will be invoked when the current page is scrolled, either as part
         * of a programmatically initiated smooth scroll or a user initiated touch scroll.
         *
         * @param position             Position in adapter
         * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
         * @param positionOffsetPixels Value in pixels indicating the offset from position.
         */
        public void onPageScrolled2(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Called when the scroll state changes. Useful for discovering when the user
         * begins dragging, when a fake drag is started, when the pager is automatically
         * settling to the current page, or when it is fully stopped/idle.
         *
         * @param state The new scroll state.
         * @see ViewPager#SCROLL_STATE_IDLE
         * @see ViewPager#SCROLL_STATE_DRAGGING
         * @see ViewPager#SCROLL_STATE_SETTLING
         */
        public void onPageScrollStateChanged2(int state) {
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // other
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 继承 Scroller，滑动时长固定为 mDuration
     */
    public class FixedSpeedScroller extends Scroller {

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * The duration ViewPager computes from distance and velocity is discarded in both
         * overloads, so every page switch takes mDuration ms.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }
}

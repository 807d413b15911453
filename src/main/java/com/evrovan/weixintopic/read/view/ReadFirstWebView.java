/*
 * WebView that forwards scroll changes to a ScrollListener and estimates fling speed when
 * scrolling reaches the end of the content. While a scroll stays inside the range, overScrollBy
 * keeps the last ten vertical deltas with uptime timestamps. On the call that reaches or passes
 * the range end, it turns them into pixels per second and reports that rate, raised to at least
 * 3000, for a non-touch downward scroll. The framework's scroll range, extent and offset are also
 * cached whenever they are computed.
 */
package com.evrovan.weixintopic.read.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;

import com.evrovan.base.view.webview.CustomWebView;
import com.evrovan.log.Logger;

import java.util.LinkedList;

public class ReadFirstWebView extends CustomWebView {
    /**
     * The reported velocity is raised to this floor, in pixels per second.
     */
    private static final int MIN_VELOCITY = 3000;
    private LinkedList<TimeValue> mTimeValueList = new LinkedList<TimeValue>();
    private static final int TIME_VALUE_COUNT   = 10;
    private static class TimeValue{
        public final int value;
        public final long timeMillis;

        private TimeValue(int value, long timeMillis) {
            this.value = value;
            this.timeMillis = timeMillis;
        }
    }
    private int mVerticalScrollRange = 0;
    private int mVerticalScrollExtent = 0;
    private int mVerticalScrollOffset = 0;
    ScrollListener mOnScrollChangedListener;
    public ReadFirstWebView(Context context) {
        super(context);
    }

    public ReadFirstWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(ScrollListener onScrollChangedListener) {
        this.mOnScrollChangedListener = onScrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Used only for the debug log line.
        final float height = getContentHeight() * getScale();
        log(", content = " +height+ ", top = "+(getHeight()+getScrollY())+ ", height = "+this.getHeight());
        if(mOnScrollChangedListener != null){
            mOnScrollChangedListener.onScrollChanged2(l, t, oldl, oldt);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        log("overScrollBy deltaY = "+deltaY+", isTouchEvent =  " + isTouchEvent);
        // The oldest sample is dropped before a new one is added, so the list never holds more
        // than TIME_VALUE_COUNT samples.
        if(mTimeValueList.size() >= TIME_VALUE_COUNT){
            mTimeValueList.removeFirst();
        }
        // A delta that stays inside the range is only recorded. Reaching or passing the end
        // triggers the velocity calculation.
        if(deltaY+scrollY < scrollRangeY){
            mTimeValueList.add(new TimeValue(deltaY, SystemClock.uptimeMillis()));
        }else if(!mTimeValueList.isEmpty()){
            int totalValue = 0;
            for(TimeValue v : mTimeValueList){
                totalValue += v.value;
            }
            // A single sample gives a time of 0, and then nothing is reported.
            long time = mTimeValueList.getLast().timeMillis-mTimeValueList.getFirst().timeMillis;
            // Cleared so the next time the end is reached, only fresh samples are used.
            mTimeValueList.clear();
            if(totalValue > 0 && time != 0 && !isTouchEvent){
                // For example, deltas that sum to 600 px over 200 ms give 600*1000/200 = 3000
                // px/s. A sum of 300 px over the same 200 ms gives 1500, which is then raised to
                // 3000.
                int v  = (int) (totalValue*1000/time);
                if(v != 0){
                    if(mOnScrollChangedListener != null){
                        final int velocity = Math.max(v, MIN_VELOCITY);
                        mOnScrollChangedListener.onFlingVelocity(velocity);
                    }
                }

            }
        }
        //每条消息都会执行
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    /**
     * These overrides keep the value the framework last computed. The getters below return those
     * cached values, which are 0 until the first computation.
     */
    @Override
    public int computeVerticalScrollRange() {
        mVerticalScrollRange = super.computeVerticalScrollRange();
        return mVerticalScrollRange;
    }

    @Override
    public int computeVerticalScrollExtent() {
        mVerticalScrollExtent = super.computeVerticalScrollExtent();
        return mVerticalScrollExtent;
    }

    @Override
    public int computeVerticalScrollOffset() {
        mVerticalScrollOffset = super.computeVerticalScrollOffset();
        return mVerticalScrollOffset;
    }

    public int getVerticalScrollRange() {
        return mVerticalScrollRange;
    }

    public int getVerticalScrollOffset() {
        return mVerticalScrollOffset;
    }

    public int getVerticalScrollExtent() {
        return mVerticalScrollExtent;
    }

    public interface ScrollListener{
        void onScrollChanged2(int l, int t, int oldl, int oldt);

        void onFlingVelocity(int velocity);
    }

    private void log(String msg) {
        Logger.logDebug(msg);
    }
}

/*
 * RelativeLayout that watches every touch, including ones its children take. On a short, mainly
 * vertical drag it sends message 3 to its handler and hides the soft keyboard. The check fires at
 * most once per gesture and resets on each ACTION_DOWN.
 */
package com.evrovan.ttnews.search.suggestion;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.evrovan.app.SogouApplication;
import com.evrovan.log.Logger;
import com.taltevel.common.util.KeyboardUtils;

public class SuggestionRelativeLayout extends RelativeLayout {
	
	private float downX;
	private float downY;
	private Handler mHandler;
	private boolean doneAIntercept;
	
	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public SuggestionRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public SuggestionRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SuggestionRelativeLayout(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Calling onTouchEvent first lets the layout see events before children consume them; its
		// return value is ignored here.
		onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			downX = event.getRawX();
			downY = event.getRawY();
			doneAIntercept = false;
		}
		// Example with a touch slop of 8: a drag of 30 down and 10 across qualifies. A drag of 120
		// down fails the under-100 limit, and 20 down with 25 across is not mainly vertical.
		if (!doneAIntercept && event.getAction() == MotionEvent.ACTION_MOVE){
			// 只处理单次方向
			if (Math.abs(event.getRawY() - downY) > ViewConfiguration.get(SogouApplication.getInstance()).getScaledTouchSlop()
					&& Math.abs(event.getRawY() - downY) < 100
					&& Math.abs(event.getRawY() - downY) - Math.abs(event.getRawX() - downX) > 0){
				doneAIntercept = true;
				// Without a handler the gesture is still marked done and consumed, but nothing is
				// sent and the keyboard stays up.
				if (mHandler != null) {
					Logger.logWarn("SuggestionRelativeLayout", "隐藏软键盘");
					mHandler.sendMessage(mHandler.obtainMessage(3));
					if (getContext() instanceof Activity){
						KeyboardUtils.hideSoftInput((Activity)getContext());
					}
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}

/*
 * Wraps view clicks so a listener runs at most once per 300 ms burst, and separately offers a
 * global check that reports whether a click lands within 1800 ms of the last accepted one.
 */
package com.evrovan.base;

import android.os.Handler;
import android.view.View;

public class ClickGuard {
	
	/**
	 * The guard state lives in the view's tag and replaces any tag already set there; busy is
	 * raised before the delegate runs and cleared 300 ms later on the calling thread's looper, so
	 * clicks in between are dropped.
	 */
	public static void setGuardedClick(final View target, View.OnClickListener listener){
		DebouncedClickTag tag = new DebouncedClickTag(listener);
		target.setTag(tag);
		target.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final DebouncedClickTag tag = (DebouncedClickTag) target.getTag();
				if(tag != null && !tag.busy){
					tag.busy = true;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tag.busy = false;
						} 
					}, 300L);
					tag.delegate.onClick(v);
				}
			}
		});
	}
	
	private static class DebouncedClickTag{
		View.OnClickListener delegate;
		boolean busy = false;
		public DebouncedClickTag(View.OnClickListener delegate) {
			this.delegate = delegate;
		}
	}
	
	private static long FAST_DOUBLE_CLICK_TIME_DELTA = 1800;
	private static long lastClickTime = 0;
	public static boolean isFastClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		boolean result;
		// lastClickTime moves only on an accepted click: with one accepted at 1000 ms, a click at
		// 2000 ms is fast (delta 1000) and one at 2900 ms is not (delta 1900); a delta of 0 counts
		// as not fast.
		if (0 < timeD && timeD < FAST_DOUBLE_CLICK_TIME_DELTA) {
			result = true;
		} else {
			lastClickTime = time;
			result = false;
		}
		return result;
	}
	
}

/*
 * Drives a time-based animation from 0 to 1 on a Handler loop. start posts message 0, which
 * records the start time, fires onAnimationStart and falls through to draw the first frame; later
 * frames come from message 1, posted about every 10 ms. Each frame maps elapsed time through the
 * interpolator and reports the value until the duration passes, when it reports the end value and
 * onAnimationEnd. The running flag, shared between stop and the handler, ends the loop.
 */
package com.evrovan.base;

import android.os.Handler;
import android.os.Message;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class FrameAnimator {
	private AnimationListener listener;
	private boolean running;
	private long startTime;
	private long frameInterval = 10;
	private long duration = 0;
	private float startValue = 0;
	private float endValue = 1;
	private Interpolator interpolator;
	
	public Interpolator getInterpolator() {
		// With no interpolator set, a new accelerate-decelerate one is returned on each call.
		return interpolator == null ? new AccelerateDecelerateInterpolator() : interpolator;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void setListener(AnimationListener listener) {
		this.listener = listener;
	}
	
	public void setDuration(long duration){
		this.duration = duration;
	}
	
	public void start(){
		// The Handler binds to the looper of the thread calling start, so that thread needs one,
		// and every listener callback runs there.
		new AnimationHandler().sendEmptyMessage(0);
	}

	public void stop() {
		// Only halts further frames; onAnimationEnd is not called on this path.
		running = false;
	}

	private void onFrame(long time) {
		float delta = time - startTime;
		// For a duration of 200 and 50 ms elapsed the ratio is 0.25, which the interpolator
		// reshapes before it is scaled into startValue..endValue.
		float elapsedRatio = delta / duration;

		// Once past the duration the frame reports exactly endValue instead of an interpolated
		// value.
		if (elapsedRatio > 1) {
			running = false;
			dispatchValue(endValue);
			finishAnimation();
		} else {
			float ratio = getInterpolator().getInterpolation(elapsedRatio);
			float value = ratio * (endValue - startValue) + startValue;
			dispatchValue(value);
		}
	}
	
	private void dispatchValue(float value){
		if(listener != null){
			listener.onAnimationUpdate(value);
		}
	}
	
	private void beginAnimation(){
		startTime = AnimationUtils.currentAnimationTimeMillis();
		if (listener != null) {
			listener.onAnimationStart();
		}
	}

	private void finishAnimation() {
		if (listener != null) {
			listener.onAnimationEnd();
		}
	}

	private class AnimationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// No break: case 0 falls into case 1 so the first frame runs at once.
			case 0:
				beginAnimation();
				running = true;
			case 1:
				if (running) {
					long current = AnimationUtils.currentAnimationTimeMillis();
					onFrame(current);
					// The delay subtracts the time spent in onFrame: a 3 ms frame schedules the
					// next one in 7 ms, and a frame over 10 ms schedules it with no delay.
					sendEmptyMessageDelayed(1, Math.max(0,
							frameInterval - (AnimationUtils.currentAnimationTimeMillis() - current)));
				}
			}
		}
	}
	
	public static interface AnimationListener {
		void onAnimationStart();
		void onAnimationUpdate(float value);
		void onAnimationEnd();
	}
	
	public static void animate(AnimationListener listener, int duration){
		FrameAnimator animator = new FrameAnimator();
		animator.setDuration(duration);
		animator.setListener(listener);
		animator.start();
	}
}

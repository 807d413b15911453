/*
 * Plays two 0-to-1 float animators together in one AnimatorSet. Each asks for 20 repeats, but a
 * listener on a2 cancels both animators as soon as a2 first repeats.
 */
package com.evrovan.app.debug;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;

public class DualAnimationDemo {
    public void play() {
        // 准备两组动画
        ValueAnimator a1 = ValueAnimator.ofFloat(0f, 1f);
        ValueAnimator a2 = ValueAnimator.ofFloat(0f, 1f);
        a1.setRepeatCount(20);
        a2.setRepeatCount(20);

        // 在第二组动画里加一个监听器
        a2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // Both animators are cancelled from inside a2's own repeat callback, not through
                // the set, so the set is left to react to its children being cancelled.
                a1.cancel();
                a2.cancel();
            }
        });

        AnimatorSet set = new AnimatorSet();
        // The set applies this duration to both children, so a2's first repeat arrives after about
        // one second.
        set.setDuration(1000);
        set.playTogether(a1, a2);
        set.start();
    }
}

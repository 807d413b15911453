/*
 * Pulses the comment icon with a scale animation centred on the icon. The animation is kept in a
 * static field, so a new call, or release, cancels the one still running.
 */
package com.evrovan.weixintopic.read;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Draws the reader's attention to the comment icon once there are comments: the icon pulses a
 * few times.
 */
public class CommentGuideHelper {

    private static Animation sAnimation;

    public static void showCommentGuide(Activity activity, View commentIcon) {
        if (commentIcon == null || activity.isFinishing()) {
            return;
        }
        // Cancels any earlier pulse before starting a new one.
        release();
        sAnimation = new ScaleAnimation(1f, 1.3f, 1f, 1.3f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sAnimation.setDuration(300);
        sAnimation.setRepeatMode(Animation.REVERSE);
        // With REVERSE, three repeats give four 300 ms runs (grow, shrink, grow, shrink), so the
        // icon ends at its normal size after 1.2 s.
        sAnimation.setRepeatCount(3);
        commentIcon.startAnimation(sAnimation);
    }

    public static void release() {
        if (sAnimation != null) {
            sAnimation.cancel();
            sAnimation = null;
        }
    }
}

/*
 * Shows a 12dp image in a popup centred above an anchor view. The image grows in over 100 ms,
 * holds for 300 ms, then shrinks over 100 ms and is dismissed. show builds the window and its
 * FrameLayout container, fadeOut animates that container, and dismiss clears both fields, so
 * whenever popupWindow is non-null, container is too. A touch passed to the popup's interceptor
 * dismisses it at once and is consumed.
 */
package com.evrovan.weixintopic.read.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evrovan.ttnews.R;
import com.taltevel.common.util.DensityUtil;

public class TipPopup {

    PopupWindow popupWindow;

    public void show(View originTitle) {
        // This runs before the null check, so show(null) still removes the current popup, and
        // repeated calls replace the window instead of stacking windows.
        dismiss();
        if (originTitle == null) {
            return;
        }

        final Context context = originTitle.getContext();
        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.jia1);
        int size = DensityUtil.dp2px(12);
        container = new FrameLayout(context);
        container.addView(arrow, new ViewGroup.LayoutParams(size, size));
        popupWindow = new PopupWindow(
                container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setTouchable(true);
        // The popup is not focusable, so the window underneath keeps input focus.
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });

        // The x offset centres the image on the anchor. The y offset lifts the popup from below
        // the anchor to 5dp above its top. With an anchor of 100x40 px, size 36 and 5dp = 15, x =
        // 32 and y = -91, so the popup spans from 51 to 15 px above the anchor's top.
        popupWindow.showAsDropDown(
                originTitle,
                (int) ((originTitle.getWidth() - size) / 2f),
                -(size + originTitle.getHeight() + DensityUtil.dp2px(5)));

        // Scales from zero about the image's centre.
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1f, 0, 1f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The 300 becomes the start offset of the shrink, so the image stays at full size
                // for that long first.
                fadeOut(300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        container.startAnimation(scaleAnimation);
    }

    private FrameLayout container;

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
            container = null;
        }
    }

    public void fadeOut(long delay) {
        if (popupWindow != null) {
            ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(100);
            // Keeps the zero scale after the animation ends, so the image does not reappear at
            // full size before dismiss runs.
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setStartOffset(delay);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            container.startAnimation(scaleAnimation);
        }
    }
}

/*
 * Sets an ImageView's layout size for a three-picture card row, taking a third of the screen width
 * minus the list's side spacing, less the view's own horizontal margins, with height two thirds of
 * that width.
 */
package com.evrovan.weixintopic;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrovan.ttnews.R;
import com.taltevel.common.util.DensityUtil;

/**
 * Sizes the images of a three-picture card: a third of the list width each, in 3:2.
 */
public class CardImageSizer {

    public static void applyCardImageSize(ImageView image) {
        ViewGroup.LayoutParams lp = image.getLayoutParams();
        // Example: a 1080 px screen with 60 px of side spacing gives (1080 − 60) / 3 = 340 px
        // before margins.
        int width = (DensityUtil.getScreenWidth()
                - image.getResources().getDimensionPixelSize(R.dimen.read_list_space_left_and_right)) / 3;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            width -= ((ViewGroup.MarginLayoutParams) lp).leftMargin + ((ViewGroup.MarginLayoutParams) lp).rightMargin;
        }
        lp.width = width;
        // Integer division truncates, so a width of 340 gives a height of 226.
        lp.height = width * 2 / 3;
        image.setLayoutParams(lp);
    }
}

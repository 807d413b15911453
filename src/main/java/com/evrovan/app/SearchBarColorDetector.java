/*
 * Works out whether notification text on this device is light or dark. It builds a throwaway
 * notification whose title is a marker string, inflates its content view and reads the colour of
 * the TextView that shows the marker. If the marker isn't found or anything throws, the colour
 * falls back on the dark-theme checks in DensityUtil. isTextNearWhite runs the detection again on
 * every call, then classifies the stored colour.
 */
package com.evrovan.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltevel.common.util.DensityUtil;

@SuppressLint("NewApi")
public class SearchBarColorDetector {
    /**
     * Last detected colour; null until detectTextColor first runs, and overwritten on each check.
     */
    private Integer textColor = null;

    private final String markerText = "SOGOU_SEARCH_SOGOU_SEARCH";

    public SearchBarColorDetector(){
    };

    private static class Holder {
        static SearchBarColorDetector INSTANCE = new SearchBarColorDetector();
    }

    public static SearchBarColorDetector getInstance() {
        return Holder.INSTANCE;
    }
    
    /**
     * 
     * @return 接近白色返回true；接近黑色返回false
     */
    public boolean isTextNearWhite(){
        return !isTextNearBlack();
    }

    // 判断文字颜色是否近似于黑色
    private boolean isTextNearBlack() {
        detectTextColor();
        float[] textColorHSV = new float[3];
        float[] whiteHSV = new float[3];
        float[] blackHSV = new float[3];
        Color.colorToHSV(textColor, textColorHSV);
        Color.colorToHSV(Color.WHITE, whiteHSV);
        Color.colorToHSV(Color.BLACK, blackHSV);

        // White is HSV (0,0,1) and black is (0,0,0), so hue and saturation add the same amount to
        // both sums and only value decides: black wins when value is at most 0.5. Example:
        // 0x808080 has value about 0.502, giving 0.498 to white against 0.502 to black, so it
        // counts as near white.
        float distanceToWhite = Math.abs(textColorHSV[0] - whiteHSV[0]) + Math.abs(textColorHSV[1] - whiteHSV[1]) + Math
                .abs(textColorHSV[2] - whiteHSV[2]);
        float distanceToBlack = Math.abs(textColorHSV[0] - blackHSV[0]) + Math.abs(textColorHSV[1] - blackHSV[1]) + Math
                .abs(textColorHSV[2] - blackHSV[2]);
        return distanceToWhite >= distanceToBlack;
    }

    private void detectTextColor() {
        try {
            final SogouApplication application = SogouApplication.getInstance();
            Notification notification = new Notification.Builder(application).setContentTitle(markerText).setContentText("SEARCH_HERE").build();
            LinearLayout parentView = new LinearLayout(application);
            ViewGroup group = (ViewGroup) notification.contentView.apply(application, parentView);
            boolean found = findMarkerColor(group);
            // On success findMarkerColor has already stored the colour.
            if (!found) {
                textColor = defaultTextColor();
            }
            parentView.removeAllViews();
        } catch (Throwable throwable) {
            textColor = defaultTextColor();
        }
    }
    
    private Integer defaultTextColor() {
        if (DensityUtil.hasDarkNotificationTheme() || DensityUtil.hasDarkStatusBar()) {
            return Color.WHITE;
        } else {
            return Color.BLACK;
        }
    }

    // 递归查找标记文字所在的TextView并记录其颜色
    private boolean findMarkerColor(ViewGroup group) {
        // Children are visited in index order, recursing into nested groups as they come; the
        // first TextView whose text equals the marker ends the whole search.
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            if (group.getChildAt(i) instanceof TextView) {
                TextView textView = (TextView) group.getChildAt(i);
                if (markerText.equals(textView.getText().toString())) {
                    textColor = textView.getTextColors().getDefaultColor();
                    return true;
                }
            } else if (group.getChildAt(i) instanceof ViewGroup) {
                if (findMarkerColor((ViewGroup) group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

}

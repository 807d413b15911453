/*
 * Vertical index strip that draws 27 labels, "#" and A to Z, in equal slots over its height, and
 * maps touches to the label under the finger. During a gesture, each change of label calls the
 * listener and shows the label in an optional TextView. On up or cancel it hides that TextView and
 * calls onTouchingEnded. choose holds the current index, so moving within one slot fires only
 * once.
 */
package com.evrovan.weixintopic.read.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.taltevel.common.util.DensityUtil;

/**
 * <b>功能描述 : 字母滑动索引<br></b>
 */
public class LetterSortView extends View {
    /**
     * <b>功能描述 : 索引字母<br></b>
     */
    public static String[] letters = new String[]{
            "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
            "Y", "Z"
    };
    private TextView mTextDialog;
    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    /**
     * -1 means no label is selected. It is reset on up or cancel, so touching the same letter
     * again fires again.
     */
    private int choose = -1;
    private Paint paint = new Paint();

    /**
     * <b>功能描述 : LetterSortView<br></b>
     *
     * @param context Context
     */
    public LetterSortView(Context context) {
        super(context);
    }

    /**
     * <b>功能描述 : LetterSortView<br></b>
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public LetterSortView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * <b>功能描述 : LetterSortView<br></b>
     *
     * @param context  Context
     * @param attrs    AttributeSet
     * @param defStyle int
     */
    public LetterSortView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * <b>功能描述 : mTextDialog<br></b>
     *
     * @param mTextDialog TextView
     */
    public void setTextView(TextView mTextDialog) {
        this.mTextDialog = mTextDialog;
    }

    /**
     * <b>功能描述 : 画图<br></b>
     *
     * @param canvas Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();// 获取对应高度
        int width = getWidth(); // 获取对应宽度
        // Integer division: for example, a height of 540 gives 20 px per slot. Any leftover pixels
        // at the bottom stay empty.
        int singleHeight = height / letters.length;// 获取每一个字母的高度
        float scale = DensityUtil.getDensity();

        for (int i = 0; i < letters.length; i++) {
            paint.setColor(Color.parseColor("#666666"));
            // 设置字体大小
            paint.setAntiAlias(true);
            // Text size by screen density: below 2 gives 16, above 2.5 gives 34, otherwise 22. For
            // example, density 3 gives 34.
            if (scale < 2) {
                paint.setTextSize(16);
            } else if (scale > 2.5) {
                paint.setTextSize(34);
            } else {
                paint.setTextSize(22);
            }
            // 测量字母的宽度.以便于能够居中显示
            float xPos = width / 2 - paint.measureText(letters[i]) / 2;
            // The baseline sits at the bottom of slot i. For example, with 20 px slots, slot 0
            // draws at y 20 and slot 1 at y 40.
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], xPos, yPos, paint);
            // reset clears the color, antialias and size, so they are set again on every pass of
            // the loop.
            paint.reset();

        }
    }

    /**
     * <b>功能描述 : dispatchTouchEvent<br></b>
     *
     * @param event 事件
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldChoose = choose;
        final OnTouchingLetterChangedListener listener = onTouchingLetterChangedListener;
        // For example, with height 540 and y 100, 100 / 540 * 27 is about 5.0, giving index 5,
        // "E". A touch above or below the view gives an index the range check below ignores.
        final int c = (int) (y / getHeight() * letters.length); // 算点击在第几个字母上面.
        // 点击y坐标所占总高度的比例*letters.length就是在点击字母数组中的位置

        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                invalidate();
                if (mTextDialog != null)
                    mTextDialog.setVisibility(View.INVISIBLE);
                if (listener != null)
                    listener.onTouchingEnded();
                break;

            default:
                if (oldChoose != c) {
                    if (c >= 0 && c < letters.length) {

                        if (listener != null)
                            listener.onTouchingLetterChanged(letters[c]);

                        if (mTextDialog != null) {
                            mTextDialog.setText(letters[c]);
                            mTextDialog.setVisibility(View.VISIBLE);
                        }

                        choose = c;
                        invalidate();
                    }
                }
                break;
        }
        // Always consumes the event, so the whole gesture stays with this view.
        return true;
    }

    /**
     * <b>功能描述 : setOnTouchingLetterChangedListener<br></b>
     *
     * @param onTouchingLetterChangedListener OnTouchingLetterChangedListener
     */
    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    /**
     * <b>功能描述 : 接口<br></b>
     */
    public interface OnTouchingLetterChangedListener {

        /**
         * <b>功能描述 : onTouchingLetterChanged<br></b>
         *
         * @param s String
         */
        void onTouchingLetterChanged(String s);

        /**
         * <b>功能描述 : 事件结束<br></b>
         */
        void onTouchingEnded();
    }
}

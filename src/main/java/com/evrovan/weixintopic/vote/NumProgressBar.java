/*
 * Draws a horizontal progress bar as a reached segment starting at the left padding, an optional
 * unreached segment ending at the right padding and, optionally, a percentage label between the
 * two. The constructor reads sizes, colors and start values from the NumProgressBar styleable and
 * then builds the three paints from them. setProgress stores a value and invalidates; onDraw then
 * recomputes the segment rectangles and the label position from the current size and progress
 * before drawing. Progress and style fields are written to a Bundle on save and read back on
 * restore.
 */
package com.evrovan.weixintopic.vote;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.evrovan.base.FrameAnimator;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.DensityUtil;

public class NumProgressBar extends View {

    /**
     * Bundle keys under which onSaveInstanceState writes each field and onRestoreInstanceState
     * reads it back.
     */
    private static final String PROGRESS = "progress";
    private static final String MAX_PROGRESS = "max_progress";
    private static final String INSTANCE_STATE = "instance_state";

    private static final String UNREACHCOLOR = "unreachcolor";
    private static final String UNREACHHEIGHT = "unreachheight";

    private static final String IS_SHOW_TEXT = "is_show_text";
    private static final String IS_SHOW_UNREACH = "is_show_unreach";

    private static final String REACHCOLOR = "reachcolor";
    private static final String REACHHEIGHT = "reachheight";

    private static final String TXTSISE = "txtsise";
    private static final String TXTCOLOR = "txtcolor";
    private static final String TEXTOFFSET = "textoffset";
    private static final String TEXTVISIBLE = "textvisible";

    /**
     * Used when the layout sets no color, and as fallbacks when restoring the two bar colors.
     */
    private final int DEFAULT_TEXT_COLOR = 0xFF4291F1;
    private final int DEFAULT_REACHED_COLOR = 0xFF4291F1;
    private final int DEFAULT_UNREACHED_COLOR = 0xFFCCCCCC;

    private Context mContext;
    /**
     * Denominator of every progress ratio; the styleable value read in initTypeAttrs replaces this
     * 100.
     */
    private int mMaxProgress = 100;
    private int mCurProgress;

    private int mUnReachColor = 0;
    private float mUnReachHeight;

    private int mReachColor = 0;
    private float mReachHeight;

    private float mTxtSise;
    private int mTxtColor;
    private float mTextOffset;
    private int mTextVisible;

    private Paint textPaint;
    private Paint mUnReacherPaint;
    private Paint mReacherPaint;

    /**
     * Both flags default to false, so a bar with no attributes set draws only the reached segment.
     */
    private boolean isShowProgressText;

    private boolean isShowUnreach;

    public NumProgressBar(Context context) {
        this(context, null);
    }

    public NumProgressBar(Context context, AttributeSet attrs) {
        // Passes the theme's numberProgressBarStyle attribute as the default style for values the
        // layout leaves out.
        this(context, attrs, R.attr.numberProgressBarStyle);
    }

    public NumProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Attributes are read before the paints are built, because initPaint copies the colors and
        // the text size from the fields.
        initTypeAttrs(context, attrs, defStyle);
        initPaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measure(widthMeasureSpec, true);
        int height = measure(heightMeasureSpec, false);
        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY takes the spec size. Otherwise the start value is the suggested minimum plus
     * padding; AT_MOST then takes the smaller of that and the spec size, and other modes the
     * larger.
     */
    private int measure(int measureSpec, boolean isWidth) {
        // For example, AT_MOST 300 with a 10 px minimum and 8 px padding gives min(18, 300) = 18,
        // while UNSPECIFIED with size 0 gives max(18, 0) = 18.
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int padding = isWidth ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = isWidth ? getSuggestedMinimumWidth() : getSuggestedMinimumHeight();
            result += padding;
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            } else {
                result = Math.max(result, size);
            }
        }
        return result;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        int result = 0;
        // Uses the largest of the text size and the two bar heights, truncated; with the defaults,
        // the 10dp text outweighs the 1dp and 1.5dp bars.
        result = (int) Math.max(mTxtSise, Math.max(mUnReachHeight, mReachHeight));
        return result;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        int result = 0;
        // Uses only the text size, so under AT_MOST the bar measures about one text height wide
        // plus padding.
        result = (int) mTxtSise;
        return result;
    }

    private void initPaint() {
        // Colors and text size are copied into the paints only here; later changes to the fields
        // do not reach them.
        mUnReacherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnReacherPaint.setColor(mUnReachColor);

        mReacherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mReacherPaint.setColor(mReachColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(mTxtColor);
        textPaint.setTextSize(mTxtSise);
    }

    public void setProgress(final int progress, boolean isAnimator) {
        if (isAnimator) {
            // Each update redraws with the target scaled by value, e.g. 80 × 0.5 = 40, so the last
            // update sets the final progress.
            FrameAnimator.animate(new FrameAnimator.AnimationListener() {
                @Override
                public void onAnimationStart() {

                }

                @Override
                public void onAnimationEnd() {

                }

                @Override
                public void onAnimationUpdate(float value) {
                    int mProgress = (int) (progress * value);
                    setProgress(mProgress);
                }
            }, 800);
        } else {
            setProgress(progress);
        }
    }

    private void setProgress(int progress) {
        // Values outside 0..mMaxProgress are ignored rather than clamped, e.g. 120 with a max of
        // 100 leaves the bar unchanged.
        if (progress >= 0 && progress <= mMaxProgress) {
            mCurProgress = progress;
            invalidate();
        }
    }

    private void resetProgressAndInvalidate() {
        mCurProgress = 0;
        invalidate();
    }

    private void initTypeAttrs(Context context, AttributeSet attrs, int defStyle) {
        // Values set in the layout take precedence over the default style, which in turn overrides
        // the hard-coded defaults passed below.
        TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.NumProgressBar, defStyle, 0);
        mCurProgress = typeArray.getInt(R.styleable.NumProgressBar_number_progress, 0);
        mMaxProgress = typeArray.getInt(R.styleable.NumProgressBar_max_number_progsress, 100);

        mUnReachColor = typeArray.getColor(R.styleable.NumProgressBar_unreach_color, DEFAULT_UNREACHED_COLOR);
        mUnReachHeight = typeArray.getDimension(R.styleable.NumProgressBar_unreach_height, DensityUtil.dp2px(1.0f));
        isShowProgressText = typeArray.getBoolean(R.styleable.NumProgressBar_is_show_text, false);
        isShowUnreach = typeArray.getBoolean(R.styleable.NumProgressBar_is_show_unreach, false);

        mReachColor = typeArray.getColor(R.styleable.NumProgressBar_reach_color, DEFAULT_REACHED_COLOR);
        mReachHeight = typeArray.getDimension(R.styleable.NumProgressBar_reach_height, DensityUtil.dp2px(1.5f));

        mTxtSise = typeArray.getDimension(R.styleable.NumProgressBar_progress_text_size, DensityUtil.dp2px(10));
        mTxtColor = typeArray.getColor(R.styleable.NumProgressBar_progress_text_color, DEFAULT_TEXT_COLOR);

        mTextOffset = typeArray.getDimension(R.styleable.NumProgressBar_progress_text_offset, DensityUtil.dp2px(3.0f));
        mTextVisible = typeArray.getInt(R.styleable.NumProgressBar_progress_text_visibility, 0);
        // Recycling hands the TypedArray back for reuse, so no attribute can be read from it after
        // this.
        typeArray.recycle();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is nested under INSTANCE_STATE so that restore can pass it back to
        // View unchanged.
        bundle.putParcelable(INSTANCE_STATE, super.onSaveInstanceState());

        bundle.putInt(PROGRESS, mCurProgress);
        bundle.putInt(MAX_PROGRESS, mMaxProgress);
        bundle.putInt(UNREACHCOLOR, mUnReachColor);
        bundle.putFloat(UNREACHHEIGHT, mUnReachHeight);
        bundle.putBoolean(IS_SHOW_UNREACH, isShowUnreach);
        bundle.putBoolean(IS_SHOW_TEXT, isShowProgressText);
        bundle.putInt(REACHCOLOR, mReachColor);
        bundle.putFloat(REACHHEIGHT, mReachHeight);

        bundle.putFloat(TXTSISE, mTxtSise);
        bundle.putInt(TXTCOLOR, mTxtColor);

        bundle.putFloat(TEXTOFFSET, mTextOffset);
        bundle.putInt(TEXTVISIBLE, mTextVisible);

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE));
            // Missing keys keep the current progress and max, fall back to the default colors, and
            // leave text size, color, offset and visibility at 0.
            mCurProgress = bundle.getInt(PROGRESS, mCurProgress);
            mMaxProgress = bundle.getInt(MAX_PROGRESS, mMaxProgress);

            mUnReachColor = bundle.getInt(UNREACHCOLOR, DEFAULT_UNREACHED_COLOR);
            mReachColor = bundle.getInt(REACHCOLOR, DEFAULT_REACHED_COLOR);

            mTxtSise = bundle.getFloat(TXTSISE);
            mTxtColor = bundle.getInt(TXTCOLOR);

            mTextOffset = bundle.getFloat(TEXTOFFSET);
            mTextVisible = bundle.getInt(TEXTVISIBLE);
        } else {
            // Any other state type is passed to View as is.
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Geometry is recomputed on every draw from getWidth and getHeight, so a size change needs
        // no extra handling.
        if (isShowProgressText) {
            calculateNumProgressWithText();
        } else {
            calculateNumProgressNoText();
        }
        startDraw(canvas);
    }

    private void startDraw(Canvas canvas) {
        // The reached segment is drawn every time, even at progress 0, where its width is 0.
        canvas.drawRoundRect(reachProgressRect, 0, 10, mReacherPaint);
        //绘制未完成
        if (isShowUnreach)
            canvas.drawRoundRect(unReachProgressRect, 0, 0, mUnReacherPaint);
        if (isShowProgressText) {
            // progressNumDrawY is a text baseline, not a top edge.
            canvas.drawText(progressNumDrawName, progressNumDrawX, progressNumDrawY, textPaint);
        }
    }

    /**
     * Both rectangles are fields overwritten by each calculation, so onDraw allocates none.
     */
    private RectF unReachProgressRect = new RectF(); //未达到的区域
    private RectF reachProgressRect = new RectF(); //已经达到的区域

    private void calculateNumProgressNoText() {
        // With no text, one offset is still taken off the width. Right edge = left padding +
        // progressWidth × cur/max, e.g. with no padding 200 × 40/100 = 80.
        int progressWidth = (int) (getWidth() - getPaddingLeft() - getPaddingRight() - mTextOffset);
        reachProgressRect.left = getPaddingLeft();
        // Centers the bar vertically: height 20 and bar height 4 give top 8 and bottom 12;
        // getHeight() / 2 is integer division.
        reachProgressRect.top = (int) (getHeight() / 2 - mReachHeight / 2.0F);
        reachProgressRect.bottom = (int) (reachProgressRect.top + mReachHeight);
        reachProgressRect.right = (int) (getPaddingLeft() + progressWidth * ((float) mCurProgress / mMaxProgress));

        unReachProgressRect.left = reachProgressRect.right; //未完成左边距是已完成的右边界
        unReachProgressRect.top = (int) (getHeight() / 2 - mUnReachHeight / 2.0F);
        unReachProgressRect.bottom = (int) (unReachProgressRect.top + mUnReachHeight);
        unReachProgressRect.right = getWidth() - getPaddingRight();
    }

    /**
     * Label text, its baseline origin and its measured width, set by calculateNumProgressWithText
     * and used only when the text is shown.
     */
    private String progressNumDrawName;
    private float progressNumDrawX;
    private float progressNumDrawY;
    private float progressNumDrawWidth;

    private void calculateNumProgressWithText() {
        //计算出文本
        //计算已经达到的边界
        //计算未达到的边界
        progressNumDrawName = String.format("%d", mCurProgress * 100 / mMaxProgress) + "%";
        // The label above uses an integer percent, e.g. 37 of 80 gives 3700 / 80 = 46, drawn as
        // "46%", and its measured width is reserved in the layout below.
        progressNumDrawWidth = textPaint.measureText(progressNumDrawName);
        // An offset on each side of the label plus its width are reserved, so at full progress the
        // reached segment, gap, label and gap end exactly at the right padding; with width 200, no
        // padding, offset 3 and a label 24 wide: 200 − 6 − 24 = 170.
        int progressWidth = (int) (getWidth() - getPaddingLeft() - getPaddingRight() - mTextOffset * 2 - progressNumDrawWidth);
        //下面是实际计算区域
        reachProgressRect.left = getPaddingLeft();
        reachProgressRect.top = (int) (getHeight() / 2 - mReachHeight / 2.0F);
        reachProgressRect.bottom = (int) (reachProgressRect.top + mReachHeight);
        // At 50% this gives a right edge of 170 × 0.5 = 85.
        reachProgressRect.right = (int) (getPaddingLeft() + progressWidth * ((float) mCurProgress / mMaxProgress));
        // The label starts one offset past the reached segment, here 88.
        progressNumDrawX = mTextOffset + reachProgressRect.right;
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down
        // until the glyphs sit centered on the bar.
        progressNumDrawY = (int) (getHeight() / 2 - ((textPaint.descent() + textPaint.ascent()) / 2));
        // The unreached segment begins after the label and a second offset: 85 + 3 + 24 + 3 = 115.
        unReachProgressRect.left = (int) (reachProgressRect.right + mTextOffset + progressNumDrawWidth + mTextOffset);
        unReachProgressRect.top = (int) (getHeight() / 2 - mUnReachHeight / 2.0F);
        unReachProgressRect.bottom = (int) (unReachProgressRect.top + mUnReachHeight);
        unReachProgressRect.right = getWidth() - getPaddingRight();
    }
}

/*
 * Skeleton placeholder shown while a list loads. It inflates a fixed layout and, for each child
 * row that has a picture and two text placeholders, gives both text views a shimmer background. A
 * single ValueAnimator runs from 0 to 100 and back every 2 seconds, pushing its value into every
 * ShadowDrawable, which slides a repeating gradient across itself. The animation starts on
 * construction, is cancelled on detach and is started again on reattach. The inner ScrollView
 * ignores the user's touches.
 */
package com.evrovan.weixintopic.read.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.nineoldandroids.animation.ValueAnimator;
import com.evrovan.ttnews.R;

import java.util.LinkedList;
import java.util.List;

public class ListLoadingView extends FrameLayout{

    private List<LoadingItem> mLoadingItems ;
    private List<ShadowDrawable> mShadowDrawables;
    private ValueAnimator mShadowAnim;

    public ListLoadingView(Context context) {
        super(context);
        initView();
    }

    public ListLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ListLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_weixin_list_loading, this);
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.sv_weixin_list_loading);
        // Returning true consumes every touch, so the placeholder cannot be scrolled.
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.ll_weixin_list_loading);
        int childCount = linearLayout.getChildCount();
        mLoadingItems = new LinkedList<>();
        for (int index = 0; index < childCount; index++) {
            // Rows that lack any of the three placeholder ids are skipped.
            LoadingItem loadingItem = findLoadingItem(linearLayout.getChildAt(index));
            if(loadingItem != null){
                mLoadingItems.add(loadingItem);
            }
        }
        // Must exist before createShadowDrawable runs, because each new drawable is registered in
        // this list.
        mShadowDrawables = new LinkedList<>();
        for (LoadingItem loadingItem : mLoadingItems) {
            loadingItem.text1.setBackgroundDrawable(createShadowDrawable());
            loadingItem.text2.setBackgroundDrawable(createShadowDrawable());
        }

        startAnim();
    }

    private ShadowDrawable createShadowDrawable(){
        // The resource color is the base fill; the moving gradient is painted over it.
        @SuppressWarnings("deprecation")
        ShadowDrawable shadowDrawable = new ShadowDrawable(getContext().getResources().getColor(com.video.R.color.background_f0f0f0));
        mShadowDrawables.add(shadowDrawable);
        return shadowDrawable;
    }

    private void startAnim(){
        mShadowAnim = ValueAnimator.ofInt(new int[]{0,100});
        mShadowAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int offset = (int) animation.getAnimatedValue();
                // Every registered drawable gets the same offset, so all placeholders shimmer in
                // step.
                for (ShadowDrawable shadowDrawable : mShadowDrawables) {
                    shadowDrawable.setOffset(offset);
                }
            }
        });
        mShadowAnim.setDuration(2000);
        // -1 repeats forever. REVERSE makes each cycle run 0 to 100 and then back to 0.
        mShadowAnim.setRepeatCount(-1);
        mShadowAnim.setRepeatMode(ValueAnimator.REVERSE);
        mShadowAnim.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // mShadowAnim is null only after a detach has cancelled it. initView has already started
        // one, so the first attach does not start a second.
        if(mShadowAnim == null){
            startAnim();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mShadowAnim != null){
            mShadowAnim.cancel();
            mShadowAnim = null;
        }
    }

    @Nullable
    private LoadingItem findLoadingItem(View childView){
        View pic = childView.findViewById(R.id.listitem_weixin_list_loading_pic);
        View text1 = childView.findViewById(R.id.listitem_weixin_list_loading_text1);
        View text2 = childView.findViewById(R.id.listitem_weixin_list_loading_text2);
        if(pic != null && text1 != null && text2 !=null){
            return new LoadingItem(pic, text1, text2);
        }
        return null;
    }

    private class LoadingItem{
        final View pic;
        final View text1;
        final View text2;

        private LoadingItem(View pic, View text1, View text2) {
            this.pic = pic;
            this.text1 = text1;
            this.text2 = text2;
        }
    }

    class ShadowDrawable extends ColorDrawable {
        int offset = 0;
        private boolean shaderCreated = false;
        Paint paint = new Paint();

        public ShadowDrawable(int color) {
            super(color);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if(!shaderCreated){
                // The shader is built once, on the first draw, from that canvas's width and
                // height. Its REPEAT tiling keeps the paint covering the canvas after the shift
                // below.
                paint.setShader(new LinearGradient(0f, 0f, canvas.getWidth(), canvas.getHeight(), new int[]{0xfff0f0f0, 0xffdedede, 0xfff0f0f0}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.REPEAT));
                shaderCreated = true;
            }
            // Saving and restoring keeps the translation from affecting later drawing on the same
            // canvas.
            int saveCount = canvas.save();
            // Shifts the gradient left by offset percent of the canvas width. For example, offset
            // 50 on a 200 px canvas shifts it 100 px.
            canvas.translate(-canvas.getWidth() * (offset * 1f / 100), 0f);
            canvas.drawPaint(paint);
            canvas.restoreToCount(saveCount);
        }

        public void setOffset(int offset) {
            this.offset = offset;
            // Asks the host view to redraw with the new offset.
            invalidateSelf();
        }
    }
}

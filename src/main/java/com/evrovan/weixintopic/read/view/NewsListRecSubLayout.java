/*
 * A horizontal LinearLayout that rebuilds its children from a list. addChild clears every view,
 * asks the caller's factory for one TrimLinearLayoutTextView per item, and adds each one
 * wrap-sized, vertically centered and with a 6dp left margin. A click on a child is passed to the
 * registered ItemClickListener as that child's index in the list.
 */
package com.evrovan.weixintopic.read.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.ListUtil;

import java.util.List;

public class NewsListRecSubLayout extends LinearLayout{
    public interface ViewFactory<T>{
        TrimLinearLayoutTextView createView(T t);
    }

    public void setOnItemClickListener(ItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public interface ItemClickListener{
        void onItemClick(int position);
    }
    private ItemClickListener mOnItemClickListener;

    public NewsListRecSubLayout(Context context) {
        super(context);
        init();
    }

    public NewsListRecSubLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public NewsListRecSubLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        setOrientation(HORIZONTAL);
    }

    /**
     * Replaces all children on every call, so a null or empty list leaves the layout empty.
     */
    public <T> void addChild(List<T> tags, @NonNull ViewFactory<T> viewFactory){
        removeAllViews();
        if(ListUtil.isNotEmpty(tags)){
            for(int i=0;i<tags.size();i++){
                TrimLinearLayoutTextView view = viewFactory.createView(tags.get(i));
                final LinearLayout.LayoutParams pm = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                pm.gravity = Gravity.CENTER_VERTICAL;
                pm.leftMargin = DensityUtil.dp2px(6.0F);
                addView(view, pm);

                // A final copy of i is captured by the click handler, so child k always reports k.
                // The listener field is read at click time, so a listener set after addChild still
                // receives clicks.
                final int position = i;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mOnItemClickListener != null){
                            mOnItemClickListener.onItemClick(position);
                        }
                    }
                });
            }
        }


    }
}

/*
 * Loading panel that inflates a layout holding a description text and a logo image and adds it to
 * fill this LinearLayout. Every constructor runs initView. updateDesc changes the text, and
 * visibleWeixinLogo shows or removes the image.
 */
package com.evrovan.weixintopic.read.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovan.ttnews.R;

/**
 * <b>功能描述 : 加载View <br></b>
 */
public class LoadingView extends LinearLayout {

    private TextView mTvDesc;
    private ImageView mIvLoading;

    /**
     * <b>功能描述 : 创建LoadingView的新实例<br></b>
     *
     * @param context Context
     * @param attrs   AttributeSet
     * @param style   style
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LoadingView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initView(context);
    }

    /**
     * <b>功能描述 : 创建LoadingView的新实例<br></b>
     *
     * @param context Context
     */
    public LoadingView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * <b>功能描述 : 创建LoadingView的新实例<br></b>
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * <b>功能描述 : initView <br></b>
     *
     * @param context Context
     */
    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View loadingView = null;
        try {
            // Inflated with no parent, so the layout params are supplied at addView below, filling
            // both width and height.
            loadingView = inflater.inflate(R.layout.view_loading, null);
        } catch (Exception e) {
            if (loadingView != null) {
                ProgressBar progressBar = (ProgressBar) loadingView.findViewById(R.id.ll_loading_progress);
                if (null != progressBar) {
                    try {
                        Drawable di = context.getResources().getDrawable(R.drawable.weixin_loading_progress);
                        if (null != di) {
                            progressBar.setIndeterminateDrawable(di);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(loadingView, lp);
        // The fields are set after the view is added. updateDesc and visibleWeixinLogo rely on
        // them.
        mTvDesc = (TextView) loadingView.findViewById(R.id.tv_loading_desc);
        mIvLoading = (ImageView) loadingView.findViewById(R.id.iv_loading_weixinlogo);
    }

    /**
     * <b>功能描述 : updateDesc<br></b>
     *
     * @param desc String
     */
    public void updateDesc(String desc) {
        mTvDesc.setText(desc);
    }

    /**
     * <b>功能描述 : visibleWeixinLogo <br></b>
     *
     * @param visible boolean
     */
    public void visibleWeixinLogo(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden logo takes up no space.
        mIvLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}

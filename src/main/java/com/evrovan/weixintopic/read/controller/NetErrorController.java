/*
 * Wraps the view shown when a page fails to load: it clears the view's background and forwards
 * taps on its refresh button to the OnRefreshClickListener given at construction.
 */
package com.evrovan.weixintopic.read.controller;

import android.view.View;

import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.R;

/**
 * 页面数据加载失败时的ViewController
 *
 */
public class NetErrorController extends BaseViewController implements View.OnClickListener {

    public interface OnRefreshClickListener {
        void onRefreshClick();
    }

    private final OnRefreshClickListener iRefreshListener;

    public NetErrorController(BaseActivity a, View errorView, OnRefreshClickListener listener) {
        super(a, errorView);
        // Resource id 0 removes any background the layout set.
        errorView.setBackgroundResource(0);
        iRefreshListener = listener;
        findViewById(R.id.tv_btn_refresh).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_btn_refresh :
                iRefreshListener.onRefreshClick();
                break;
            default:
                break;
        }
    }

}

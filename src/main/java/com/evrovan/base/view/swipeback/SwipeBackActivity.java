package com.evrovan.base.view.swipeback;

import android.os.Bundle;

import com.evrovan.base.BaseActivity;

/**
 * An activity that a swipe to the right closes, once a subclass turns on an edge with
 * getSwipeBackLayout().setEdgeTrackingEnabled.
 */
public class SwipeBackActivity extends BaseActivity {

    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        swipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeBackLayout.attachToActivity(this);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    public void addSwipeListener(SwipeBackLayout.SwipeListener listener) {
        swipeBackLayout.addSwipeListener(listener);
    }
}

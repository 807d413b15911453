/*
 * Base for view components that build their view once and redraw it whenever data is set. The
 * constructor falls back to the application context when given none, stores the params and calls
 * onInit and then createView. It tags the resulting view with the component so the view can lead
 * back to it. setData stores the value and calls bindData only when the value is non-null.
 */
package com.evrovan.lbs;

import android.content.Context;
import android.view.View;

import com.evrovan.app.SogouApplication;

/**
 * 基本部件
 *
 * @param <D> 此部件展示的数据
 * @param <P> 初始化此部件时传的参数
 */
public abstract class BaseComponent<D,P> {
	protected D data;
	protected Context context;
	protected P[] params;
	protected View view;

    public BaseComponent() {
        this(null);
    }

    public BaseComponent(Context context, P... params) {
		this.context = context;
        if (this.context==null){
            this.context = SogouApplication.getInstance();
        }
		this.params = params;
		// onInit runs before createView, so subclasses can read params here and use them to choose
		// a layout.
		this.onInit();
		this.view = createView();
		this.view.setTag(this);
	}
	protected  void onInit(){

	}
	public final void setData(D data){
		this.data = data;
		// With null data, bindData is skipped and the view keeps whatever it showed before.
		if (this.data!=null){
			this.bindData();
		}
	}

	protected abstract View createView();
	protected abstract void bindData();
}

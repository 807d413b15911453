/*
 * Adds show and hide to BaseComponent by switching the root view between VISIBLE and GONE.
 * ComponentBase lets inner pieces such as popups reuse BaseComponent without these methods.
 */
package com.evrovan.lbs;

import android.content.Context;
import android.view.View;

/**
 * 标题栏组件
 *
 * @param <D> 此部件展示的数据
 * @param <P> 初始化此部件时传的参数
 */
public abstract class TitleBarComponent<D,P> extends BaseComponent<D,P> {
	public TitleBarComponent(Context context, P... params) {
		super(context, params);
	}

	public void hide(){
		this.view.setVisibility(View.GONE);
	}
	public void show(){
		this.view.setVisibility(View.VISIBLE);
	}
	public static abstract class ComponentBase<D,P> extends BaseComponent<D,P>{
		
	}
}

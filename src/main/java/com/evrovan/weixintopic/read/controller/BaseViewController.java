/*
 * Base for controllers that each manage one root view inside an activity: lookups go through that
 * view, and register/unregister attach the controller to the default greenrobot EventBus, with
 * isRegister making repeated calls no-ops.
 */
package com.evrovan.weixintopic.read.controller;

import android.app.Activity;
import android.view.View;

import org.greenrobot.eventbus.EventBus;

/**
 * Controller的基类
 */
public class BaseViewController {
	protected Activity act;
	View view;
	private boolean isRegister;

	public BaseViewController(Activity a, View view) {
		act = a;
		this.view = view;
	}

	public void setVisible(int view) {
		this.view.setVisibility(view);
	}

	public final View findViewById(int id) {
		return this.view.findViewById(id);
	}

	public View getView() {
		return view;
	}

	public void register() {
		if (!isRegister) {
			EventBus.getDefault().register(this);
			isRegister = true;
		}

	}

	public void unRegister() {
		if (isRegister) {
			EventBus.getDefault().unregister(this);
			isRegister = false;
		}
	}

}

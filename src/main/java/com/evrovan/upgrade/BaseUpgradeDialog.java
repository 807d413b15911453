/*
 * Base for upgrade dialogs that share one frame layout. A subclass sets contentLayoutId and
 * overrides initView. show() then builds a fresh Dialog, inflates that layout into the frame,
 * calls initView, shows the dialog and stretches it to screen width.
 */
package com.evrovan.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.evrovan.ttnews.R;

/**
 * 
 * 升级Dialog的基类
 *
 */
public class BaseUpgradeDialog {

	protected Activity activity;

	protected Context context;

	protected Dialog dialog;

	/** 标题 */
	protected String title;

	/** 内容View的布局id */
	protected int contentLayoutId = -1;

	public BaseUpgradeDialog(Activity activity) {
		this.activity = activity;
		context = activity.getApplicationContext();
	}

	/**
	 * Builds a new Dialog on every call, and does nothing while the activity is finishing.
	 */
	public void show() {
		if (activity.isFinishing()) {
			return;
		}
		dialog = new Dialog(activity, R.style.dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.dialog_boring);

		FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.dialog_content);

		// The default of -1 means nothing is inflated into the frame.
		if (contentLayoutId > 0) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			layoutInflater.inflate(contentLayoutId, contentFrameLayout, true);
		}
		
		// Runs after inflation so subclasses can find their views through findViewById.
		initView();
		dialog.show();
		Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
		android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
		p.width = d.getWidth(); // 宽度设置为屏幕
		dialog.getWindow().setAttributes(p);
	}

	protected void initView() {
	}

	/**
	 * Returns null until show() has created the dialog.
	 */
	public View findViewById(int id) {
		return dialog != null ? dialog.findViewById(id) : null;
	}

}

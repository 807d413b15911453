/*
 * Non-cancelable progress dialog for a forced upgrade download. show() widens it to the screen and
 * starts the APK download for the bean given to setmNewVersionBean. setProgress moves a clipped
 * image and a percent label. Back needs two presses within about three seconds, and the second
 * press dismisses the dialog and exits through the host EntryActivity.
 */
package com.evrovan.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.log.ExecutorTask;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;

public class ForceUpgradeDownloadLoadingDialog extends Dialog {

	private Activity mActivity;
	private TextView txtProgress;
	private ClipDrawable mClipDrawable;
	private UpgradeVersionBean mNewVersionBean;

	public ForceUpgradeDownloadLoadingDialog(Activity activity) {
		super(activity, R.style.dialog);
		mActivity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_upgrade_loading);
		ImageView mIvProgress = (ImageView) findViewById(R.id.iv_progress);
		txtProgress = (TextView) findViewById(R.id.txt_progress);
		// The layout's image must hold a ClipDrawable, or this cast throws.
		mClipDrawable = (ClipDrawable) mIvProgress.getDrawable();
	}

	/**
	 * Call only after show, because the views are bound in onCreate. A percent of 45 gives level
	 * 4500 of ClipDrawable's 10000 and the label "45%"; 0 to 100 covers the whole image.
	 */
	public void setProgress(int percent) {
		mClipDrawable.setLevel(percent * 100);
		txtProgress.setText(percent + "%");
	}

	public void setmNewVersionBean(UpgradeVersionBean newVersionBean) {
		mNewVersionBean = newVersionBean;
	}

	public void show() {
		super.show();
		Display d = mActivity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
		android.view.WindowManager.LayoutParams p = getWindow()
				.getAttributes(); // 获取对话框当前的参数值
		p.width = d.getWidth(); // 宽度设置为屏幕
		getWindow().setAttributes(p);
		// The download starts on every show call, using whatever bean was set before it, including
		// null.
		VersionManager.getInstance().startApkDownload(mActivity,
				mNewVersionBean);
	}

	private boolean backexist = false;

	/**
	 * Returns true for all keys. A first back press shows the hint; a second press within three
	 * seconds logs, dismisses and exits.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (backexist == false) {
				backexist = true;
				Toast.makeText(
						mActivity,
						((EntryActivity) mActivity)
								.getStringById(R.string.activity_entry_exit_toast),
						Toast.LENGTH_SHORT).show();
				// 3秒后重置返回键状态
				Runnable r = new Runnable() {
					@Override
					public void run() {
						Thread.currentThread();
						try {
							Thread.sleep(3000);
							backexist = false;
						} catch (InterruptedException e) {
							// 被中断时不重置
						}
					}
				};

				new ExecutorTask(r).execute();
			} else {
				LogUploader.sendLog("1", "-1");
				dismissMyDialog();
				((EntryActivity) mActivity).exitApp();
			}
			break;
		default:
			break;
		}
		return true;
	}

	public void dismissMyDialog() {
		dismiss();
	}
}

/*
 * Runs a version check with no layout of its own; only a loading dialog is shown while
 * VersionManager reports a result. Results arrive through a callback and are forwarded as message
 * codes to a Handler on the main thread, which updates the dialog. Dismissing the dialog finishes
 * the activity, so each of the result codes 1 to 3 closes the screen.
 */
package com.evrovan.ttnews.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evrovan.base.BaseActivity;
import com.evrovan.base.view.dlg.CustomLoadingDialog;
import com.evrovan.ttnews.R;
import com.evrovan.upgrade.VersionManager;
import com.taltevel.common.util.ToastUtil;

/**
 * Description : 检查更新
 */
public class CheckUpgradeActivity extends BaseActivity {

	private CustomLoadingDialog customdialog;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Codes: 0 shows the dialog with the verifying message, 1 just dismisses it, 2 dismisses
		// it and reports the app is current, and 3 dismisses it and reports no network.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
					case 0:
						customdialog.show();
						customdialog
								.setMessage(R.string.activity_about_verifying);
						break;
					case 1:
						customdialog.dismiss();
						break;
					case 2:
						customdialog.dismiss();
						ToastUtil.show(CheckUpgradeActivity.this,
								R.string.activity_about_already_new_version);
						break;
					case 3:
						customdialog.dismiss();
						ToastUtil.show(CheckUpgradeActivity.this,
								R.string.no_network_alert);
						break;
					}
				}
				super.handleMessage(msg);
			}

		};
		customdialog = new CustomLoadingDialog(this);
		// Any dismissal, whether from a result code or from the back key, ends the activity.
		customdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});

		checkUpdate();
	}

	@Override
	public void onBackPressed() {
		customdialog.dismiss();
		// Drops queued result messages so none reach the dialog after the back press.
		handler.removeCallbacksAndMessages(null);
		super.onBackPressed();
	}

	private void checkUpdate() {
		handler.sendEmptyMessage(0);

		VersionManager.getInstance().checkUpdateWithCallback(this,
				new VersionManager.UpdateStateCallback() {
					@Override
					public void onStateChanged(int updateResult) {
						// Results that arrive once the activity is finishing or destroyed are
						// ignored. Values other than 1, 2 or 3 send nothing and leave the dialog
						// showing.
						if (isFinishOrDestroy()) {
							return;
						}
						if (updateResult == 1) {
							handler.sendEmptyMessage(1);
							return;
						} else if (updateResult == 2) {
							handler.sendEmptyMessage(2);
						} else if (updateResult == 3) {
							handler.sendEmptyMessage(3);
						}
					}
				});
	}
}

/*
 * Privacy settings screen with a back button, a link to local search settings, two clear actions
 * behind confirmation dialogs, and a private-mode checkbox. Clearing search history empties the
 * search history table and then broadcasts so listeners reload. Clearing browsing data wipes form
 * data, history and cache through a WebView made in initViews, then removes all cookies while a
 * loading dialog shows. The dialogs are built on first tap and reused, and the WebView lives until
 * onDestroy destroys it.
 */
package com.evrovan.ttnews.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.view.dlg.CustomAlertDialog;
import com.evrovan.base.view.dlg.CustomLoadingDialog;
import com.evrovan.base.view.dlg.DialogCallback;
import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.search.suggestion.SearchHistoryTable;

/**
 * 隐私设置界面
 */
public class PreferencesPrivateActivity extends BaseActivity {
	private WebView webView;
	private CustomAlertDialog clearHistoryDialog;
	private CustomAlertDialog clearDataDialog;
	private CustomLoadingDialog prgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preference_private);
		initViews();
		setGestureCloseOn();
	}

	private void initViews() {
		// Built with the application context and never added to the layout; it exists only so its
		// clear methods can be called, and onDestroy releases it.
		webView = new WebView(
				getApplicationContext());

		((TextView) findViewById(R.id.title_tv))
				.setText(R.string.private_setting);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finishWithDefaultAnim();
			}
		});
		findViewById(R.id.localsearch_setting).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						PreferencesLocalActivity.class);
				startActivityWithDefaultAnim(intent);
			}
		});

		// 清除浏览数据
		final View clearDataSetting = findViewById(R.id.clear_data);
		clearDataSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {	
				onClearDataClick();
			}
		});
		ViewUtils.setPressedOnTouch(clearDataSetting, new View[] {
				clearDataSetting,
				findViewById(R.id.clear_data_tv) });

		// 清除搜索历史
		final View clearHSsetting = findViewById(R.id.clear_history_setting);
		clearHSsetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onClearHistoryClick();
			}
		});
		ViewUtils.setPressedOnTouch(clearHSsetting, new View[] { clearHSsetting,
				findViewById(R.id.clear_history_tv) });
		
		final CheckBox recordHistoryCB = (CheckBox) findViewById(R.id.record_history_cb);
		// The saved state is applied before the listener is attached, so opening the screen does
		// not log an event, rewrite the preference or show a toast.
		recordHistoryCB.setChecked(mSogouPerference.isPrivateControl());
		recordHistoryCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The stats code depends on the new state: 26 when private mode turns on, 27 when
				// it turns off.
				LogUploader.sendLog("6", isChecked ? "26" : "27");
				mSogouPerference.setPrivateControl(isChecked);
				Toast.makeText(PreferencesPrivateActivity.this, isChecked ? R.string.private_mode_open_tip : R.string.private_mode_close_tip, 
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void onClearHistoryClick() {
		// 统计项
		LogUploader.sendLog("6", "25");

		// Built on the first tap and kept in the field, so later taps show the same dialog
		// instance.
		if (clearHistoryDialog == null) {
			initClearHistoryDialog();
		}

		clearHistoryDialog.show();
	}

	private void onClearDataClick() {
		// 统计项
		LogUploader.sendLog("6", "24");

		// Same build-once pattern as the history dialog.
		if (clearDataDialog == null) {
			initClearDataDialog();
		}

		clearDataDialog.show();
	}

	private void initClearHistoryDialog() {
		clearHistoryDialog = new CustomAlertDialog(this);
		clearHistoryDialog.setTitle(R.string.delete_history);
		clearHistoryDialog.setMessage(R.string.delete_history_message);
		clearHistoryDialog.setCanceledOnTouchOutside(true);
		clearHistoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		clearHistoryDialog.setDialogCallback(new DialogCallback() {
			@Override
			public void onPositiveButtonClick() {
				super.onPositiveButtonClick();
				// Runs only after the user confirms; the table is emptied before the broadcast, so
				// listeners that reload see the cleared records.
				SearchHistoryTable.getInstance().clearRecords(0);
				// The suggestion screen reloads its history on this broadcast.
				sendBroadcast(new Intent("com.evrovan.activity.src.searchhistory"));
				Toast.makeText(PreferencesPrivateActivity.this, 
						R.string.clear_search_history_succeed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void initClearDataDialog() {
		clearDataDialog = new CustomAlertDialog(this);
		clearDataDialog.setTitle(R.string.delete_cookie);
		clearDataDialog.setMessage(R.string.delete_cookie_message);
		clearDataDialog.setCanceledOnTouchOutside(true);
		clearDataDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		clearDataDialog.setDialogCallback(new DialogCallback() {
			@Override
			public void onPositiveButtonClick() {
				// The loading dialog is also created once and reused across confirmations.
				if (prgDialog == null) {
					prgDialog = new CustomLoadingDialog(
							PreferencesPrivateActivity.this);
				}

				// Created with no Looper argument, so it delivers to the looper of the thread
				// running this callback; message 1 dismisses the loading dialog and shows the
				// success toast.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (!Thread.currentThread().isInterrupted()) {
							switch (msg.what) {
							case 0:
								prgDialog.show();
								break;
							case 1:
								prgDialog.dismiss();
								Toast.makeText(PreferencesPrivateActivity.this,
										R.string.clear_succeed,
										Toast.LENGTH_SHORT).show();
								break;
							}
						}
						super.handleMessage(msg);
					}
				};

				prgDialog.show();
				prgDialog.setMessage(R.string.clear_data_progress_msg);

				// WebView methods must be called on the UI thread, so the clearing steps run in
				// this Runnable; message 1 is sent only after every step returns.
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							webView.clearFormData();
							webView.clearHistory();
							// Passing true also deletes the cached files on disk, not only the
							// in-memory cache.
							webView.clearCache(true);

							CookieManager
									.getInstance().removeAllCookie();				
							handler.sendEmptyMessage(1);
						} catch (Exception | Error e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Releases the WebView made in initViews.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected boolean onBackKeyDown() {
		finishWithDefaultAnim();
		// Returning true marks the back key as handled after the screen closes with its default
		// animation.
		return true;
	}
}

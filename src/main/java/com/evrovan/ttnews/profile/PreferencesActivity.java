/*
 * Builds the settings screen, where each row toggles a stored switch, opens another screen, runs
 * an update check or logs out. onCreate creates the switch handler and loading dialog, wires all
 * rows in initViews, then creates the main-thread Handler in showUpdateAlert. The check-upgrade
 * row relies on that Handler, which works because clicks are only delivered after onCreate
 * returns. onResume refreshes the logout row and the update red dot each time the screen returns.
 * Registration on the default EventBus in onCreate is paired with unregistering in onDestroy.
 */
package com.evrovan.ttnews.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.app.AppConfig;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.view.dlg.CustomAlertDialog;
import com.evrovan.base.view.dlg.CustomLoadingDialog;
import com.evrovan.base.view.dlg.DialogCallback;
import com.evrovan.share.LoginHelper;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.upgrade.VersionManager;
import com.evrovan.weixintopic.read.comment.event.CommentEvent;
import com.tencent.connect.UserInfo;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Description : 设置页面
 * */
public class PreferencesActivity extends BaseActivity {
	public static final String PREFERENCES_FROM = "preferncesFrom";
	public static final int FROM_OTHER = 0;// from other

	public static final String NETWORK_DIAGNOSIS_URL = "network.diagnosis.url";
	private SettingsSwitchHandler mProfileManager;
	private int mFrom = FROM_OTHER;
	private CheckBox autonotify_checkbox;
	private CheckBox autoupdate_checkbox;
	private static ProgressDialog prgDialog;
	private RelativeLayout disclaimer;
	private String networkDiagnosisUrl;

	private Handler handler;
	/**
	 * 「检查更新」按钮
	 */
	private RelativeLayout checkUpgrade;

	private CustomLoadingDialog customdialog;

	private View relativeLoginOut;

	private RelativeLayout about;
	private UserInfo userInfo;
	/**
	 * 检查更新的小红点
	 */
	private ImageView imCheckUpgradeRedButton;

	public static void gotoActivity(Activity activity) {
		gotoActivity(activity, null);
	}

	/**
	 * Adds the diagnosis URL extra only when it is non-empty, so the receiving onCreate reads null
	 * for both a missing and an empty value. The activity argument must be non-null.
	 */
	public static void gotoActivity(Activity activity, String networkDiagnosisUrl) {
		Intent it = new Intent(activity, PreferencesActivity.class);
		if (!TextUtils.isEmpty(networkDiagnosisUrl)) {
			it.putExtra(NETWORK_DIAGNOSIS_URL, networkDiagnosisUrl);
		}
		activity.startActivity(it);
		activity.overridePendingTransition(R.anim.activity_in_from_right,
				R.anim.activity_scale);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference);
		mProfileManager = new SettingsSwitchHandler(this);
		// With no extra, mFrom stays FROM_OTHER.
		mFrom = getIntent().getIntExtra(PREFERENCES_FROM, FROM_OTHER);
		networkDiagnosisUrl = getIntent().getStringExtra(NETWORK_DIAGNOSIS_URL);
		customdialog = new CustomLoadingDialog(this);
		// 初始化部分
		initViews();
		setGestureCloseOn();
		showUpdateAlert();
		EventBus.getDefault().register(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateRedDot(CommentEvent event) {
		if (event.getType() != 4) {
		}
	}

	private void initViews() {
		TextView tv = ((TextView) findViewById(R.id.title_tv));
		tv.setText(R.string.setting);
		relativeLoginOut = findViewById(R.id.login_out);
		relativeLoginOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUploader.sendLog("6", "15");
				showLoginOutDialog();
			}
		});
		View back = findViewById(R.id.back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUploader.sendLog("6", "13");
				finishWithDefaultAnim();
			}
		});

		imCheckUpgradeRedButton = (ImageView) findViewById(R.id.im_check_upgrade_button);
		checkUpgrade = (RelativeLayout) findViewById(R.id.check_upgrade);
		checkUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUploader.sendLog("6", "12");
				// Without a connection the click only shows a toast; the check and the red dot are
				// left untouched.
				if (!NetworkUtil.isNetworkAvailable(PreferencesActivity.this)) {
					ToastUtil.show(PreferencesActivity.this,
							R.string.no_network_alert);
					return;
				}
				checkUpdate();
				// isShown is true only when the dot and all its ancestors are visible. The
				// dismissal is recorded in VersionManager as well as hidden locally.
				if (imCheckUpgradeRedButton.isShown()) {
					VersionManager.getInstance().markRedPointDismissed();
					imCheckUpgradeRedButton.setVisibility(View.INVISIBLE);
				}
			}
		});

		autoupdate_checkbox = (CheckBox) findViewById(R.id.auto_update_cb);
		// The row is hidden when disabled by config, but its checkbox is still bound and
		// initialised below.
		if (!AppConfig.autoUpdateRowEnabled) {
			View view = findViewById(R.id.auto_update_setting);
			view.setVisibility(View.GONE);
		}
		// The stored state is applied before the listener is attached, so setting it here does not
		// trigger applyCommonSwitch or the toast. The listener fires only for later changes.
		autoupdate_checkbox.setChecked(mSogouPerference.isAutoUpdate());
		autoupdate_checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mProfileManager.applyCommonSwitch(isChecked);
						int tipId = isChecked ? R.string.auto_update_open_tip
								: R.string.auto_update_close_tip;
						Toast.makeText(PreferencesActivity.this, tipId,
								Toast.LENGTH_SHORT).show();
					}
				});

		autonotify_checkbox = (CheckBox) findViewById(R.id.auto_notify_cb);
		// Defaults to on when the autoNotify key has never been written. Like the update box, it
		// is set before its listener is attached, so startup makes no applyPushSwitch call.
		autonotify_checkbox.setChecked(mSogouPerference.getBoolean(
				"autoNotify", true));
		autonotify_checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						mProfileManager.applyPushSwitch(isChecked);
					}

				});

		findViewById(R.id.private_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getApplicationContext(),
						PreferencesPrivateActivity.class);
				startActivityWithDefaultAnim(it);
			}
		});
		findViewById(R.id.use_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getApplicationContext(),
						UseHelpActivity.class);
				// The help page is a bundled asset passed under BrowserActivity's open-url key.
				it.putExtra(BrowserActivity.KEY_OPEN_URL, "file:///android_asset/set/help.html");
				startActivityWithDefaultAnim(it);
			}
		});
		disclaimer = (RelativeLayout) findViewById(R.id.disclaimer);
		disclaimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUploader.sendLog("6", "16");
				Intent it = new Intent(getApplicationContext(),
						DisclaimerActivity.class);
				startActivityWithDefaultAnim(it);
			}
		});
		about = (RelativeLayout) findViewById(R.id.about_setting);
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the same log pair as the disclaimer row.
				LogUploader.sendLog("6", "16");
				Intent it = new Intent(getApplicationContext(),
						AboutActivity.class);
				startActivityWithDefaultAnim(it);
			}
		});
	}

	@Override
	protected void onResume() {
		LogUploader.sendLog("6", "-10");
		// Re-evaluated on each resume because login state may change while another screen is in
		// front.
		checkIfShowLoginoutButton(relativeLoginOut);

		// 通过回调刷新检查更新的红点
		VersionManager.getInstance().checkForUpdate(new VersionManager.UpdateResultCallback() {
					@Override
					public void onResult(boolean hasNewVersion) {
						if (hasNewVersion && !isFinishOrDestroy()) {
							if (imCheckUpgradeRedButton != null) {
								imCheckUpgradeRedButton
										.setVisibility(View.VISIBLE);
							}
						}
					}
				});
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Any progress dialog held in the static field is dismissed and the field cleared.
		// Exceptions are printed and swallowed so the EventBus unregister after this block still
		// runs.
		super.onDestroy();
		try {
			if (prgDialog != null) {
				if (prgDialog.isShowing()) {
					prgDialog.dismiss();
				}
				if (prgDialog != null) {
					prgDialog = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected boolean onBackKeyDown() {
		finishWithDefaultAnim();
		return true;
	}

	/**
	 * Drives the loading dialog through the Handler codes set up in showUpdateAlert: 0 shows it, 1
	 * to 3 dismiss it, and 2 and 3 also show a toast. Here no dismiss listener is set, so the
	 * activity stays open, and other result values leave the dialog up.
	 */
	private void checkUpdate() {
		handler.sendEmptyMessage(0);

		VersionManager.getInstance().checkUpdateWithCallback(this,
				new VersionManager.UpdateStateCallback() {

					@Override
					public void onStateChanged(int updateResult) {
						if (updateResult == 1) {
							handler.sendEmptyMessage(1);
						} else if (updateResult == 2) {
							handler.sendEmptyMessage(2);
						} else if (updateResult == 3) {
							handler.sendEmptyMessage(3);
						}
					}
				});
	}

	private void showUpdateAlert() {
		// Handler() binds to the looper of the calling thread, here the main thread. Results
		// posted from VersionManager callbacks are therefore handled where dialogs and toasts may
		// be touched.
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
						ToastUtil.show(PreferencesActivity.this,
								R.string.activity_about_already_new_version);
						break;
					case 3:
						customdialog.dismiss();
						ToastUtil.show(PreferencesActivity.this,
								R.string.no_network_alert);
						break;
					}
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Opens a blocking HTTP connection and decodes the response body, so it must run off the main
	 * thread, where Android rejects network calls. Returns null when an IOException occurs,
	 * including a malformed URL, or when the stream cannot be decoded.
	 */
	public static Bitmap getbitmap(String imageUri) {
		Bitmap bitmap = null;
		// 从网络加载图片
		try {
			URL myFileUrl = new URL(imageUri);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private void showLoginOutDialog() {
		CustomAlertDialog dialog = new CustomAlertDialog(this);
		dialog.setMessage(R.string.if_login_out);
		dialog.setTitle(R.string.logout);
		dialog.setBtnResId(R.string.exit, R.string.cancel);
		// Only confirm has a callback: it logs out and hides the row at once rather than waiting
		// for the next onResume.
		dialog.setDialogCallback(new DialogCallback() {
			@Override
			public void onConfirm() {
				LoginHelper.getInstance().logout(PreferencesActivity.this);
				relativeLoginOut.setVisibility(View.GONE);
			}
		});
		dialog.show();
	}

	/**
	 * The parameter shadows the field; the row is shown only while LoginHelper reports
	 * isWeixinLogin.
	 */
	private void checkIfShowLoginoutButton(View relativeLoginOut) {
		if (LoginHelper.getInstance().isWeixinLogin()) {
			relativeLoginOut.setVisibility(View.VISIBLE);
		} else {
			relativeLoginOut.setVisibility(View.GONE);
		}
	}
}

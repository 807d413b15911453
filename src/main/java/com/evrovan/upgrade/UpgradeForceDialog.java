/*
 * Forced-upgrade dialog that cannot be cancelled. It fills in the new version's name, time and
 * notes, passes the upgrade button to an UpgradeImmediatelyListener, and ends the app from the
 * close button. Back presses follow a double-press rule, with the flag reset by a background task,
 * and the final press exits through the host, which must be an EntryActivity. Callers set the bean
 * and the listener before show, because onCreate binds the bean once and the button calls the
 * listener without checking for null.
 */
package com.evrovan.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.log.ExecutorTask;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;

public class UpgradeForceDialog extends Dialog{
	private Button upgradeImmediatelyButton;
	private LinearLayout close;
	
	private UpgradeLaterListener upgradeLaterListener;
	private UpgradeImmediatelyListener upgradeImmediatelyListener;
	
	private Dialog mWrappedDialog;
	private UpgradeVersionBean mNewVersionBean;
	
	private TextView versionValue;
	private TextView updateTimeValue;
	private TextView updatecontent;
	

	private Activity activity;
	
	public UpgradeForceDialog(Activity activity) {
		super(activity, R.style.dialog);
		this.activity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses and outside touches cannot dismiss it; only onKeyDown sees the back key.
		setCancelable(false);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_upgrade_force);
		initView();
	}
	
	/**
	 * True between a first back press and the reset about 3000 ms later.
	 */
	private boolean backexist = false;

/**
 * Consumes every key by returning true. Example: presses at 0 s and 1 s exit the app, while
 * presses at 0 s and 5 s each show the hint.
 */
public boolean onKeyDown(int keyCode, KeyEvent event) {// 点击一次不退出，点击第二次退出
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (backexist == false) {
				backexist = true;
				Toast.makeText(activity,
						((EntryActivity) activity)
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

				// The sleep-and-reset runnable runs through ExecutorTask, not inside this handler.
				new ExecutorTask(r).execute();
			} else {
				// The log entry is sent before exitApp is called.
				LogUploader.sendLog("1", "-1");
                ((EntryActivity) activity).exitApp();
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
	
	public void setVersionBean(UpgradeVersionBean bean) {
		this.mNewVersionBean = bean;
	}
	
	private void initView() {
		TextView title = (TextView) findViewById(com.video.R.id.title);
		title.setText(R.string.about_upgrade_text);
		
		close = (LinearLayout) findViewById(R.id.close);
		
		versionValue = (TextView) findViewById(R.id.versionvalue);
		updateTimeValue = (TextView) findViewById(R.id.updatetimevalue);
		updatecontent = (TextView) findViewById(R.id.updatecontentvalue);
		// A null bean leaves the layout's default texts.
		if (mNewVersionBean != null) {
			versionValue.setText(mNewVersionBean.getVersionName());
			updateTimeValue.setText(mNewVersionBean.getUpdateTime());
			// The text is label, newline, then the trimmed notes; the grey span lands on the
			// label's first characters.
			String updateContent = activity.getResources().getString(
					R.string.update_content_label)
					+ "\n"
					+ mNewVersionBean.getUpdateContent().trim();
			updatecontent.setText(separatePartStringShowColor(updateContent));
		}
		upgradeImmediatelyButton = (Button) findViewById(R.id.upgrade_immediately);
		// Nothing is dismissed or downloaded here; that is left to the listener.
		upgradeImmediatelyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// upgrade button
				upgradeImmediatelyListener.onUpgradeImmediately(v);
			}
		});
		
		// Exits the app instead of dismissing the dialog.
		close.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				((EntryActivity) activity).exitApp();
			}});
	}
	
	/**
	 * 丰富updatelog,将 标题变成高亮显示
	 */
	protected SpannableStringBuilder separatePartStringShowColor(String text) {
		SpannableStringBuilder contentUpdatelog = new SpannableStringBuilder(
				text);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(activity
				.getResources().getColor(R.color.card_grey));

		// Colours characters 0 through 4 (end 5 is exclusive); a text under five characters makes
		// setSpan throw.
		contentUpdatelog.setSpan(colorSpan, 0, 5,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return contentUpdatelog;
	}
	
	public void setUpgradeLaterListener(UpgradeLaterListener upgradeLaterListener) {
		this.upgradeLaterListener = upgradeLaterListener;
	}
	public void setUpgradeImmediatelyListener(UpgradeImmediatelyListener upgradeImmediatelyListener) {
		this.upgradeImmediatelyListener = upgradeImmediatelyListener;
	}
	
	/**
	 * Declares no methods.
	 */
	public interface UpgradeLaterListener{
		
	}
	
	public interface UpgradeImmediatelyListener{
		public void onUpgradeImmediately(View view);
	}
	
}

/*
 * Cancelable dialog that offers to install an already downloaded version. It shows the bean's
 * name, time and notes. Its install button logs a stat, dismisses the dialog and passes the bean
 * to VersionManager.installApk. The bean must be set before the first show, because onCreate reads
 * it only once.
 */
package com.evrovan.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.ttnews.R;

public class UpgradeInstallDialog extends Dialog {
	
	private UpgradeVersionBean mNewVersionBean;
	private Button upgradeImstallButton;
	private LinearLayout close;
	
	private TextView versionValue;
	private TextView updateTimeValue;
	private TextView updatecontent;
	

	private Activity activity;
	
	public UpgradeInstallDialog(Activity activity) {
		super(activity, R.style.dialog);
		this.activity = activity;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses and outside touches dismiss it without installing.
		setCancelable(true);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_install);
		initView();
	}
	public void setVersionBean(UpgradeVersionBean bean) {
		this.mNewVersionBean = bean;
	}
	
	private void initView() {
		TextView title = (TextView) findViewById(com.video.R.id.title);
		title.setText(R.string.install_newest_text);
		
		close = (LinearLayout) findViewById(R.id.close);
		
		versionValue = (TextView) findViewById(R.id.versionvalue);
		updateTimeValue = (TextView) findViewById(R.id.updatetimevalue);
		updatecontent = (TextView) findViewById(R.id.updatecontentvalue);
		// Without a bean, the texts keep their layout defaults, and the install button passes null
		// on.
		if (mNewVersionBean != null) {
			versionValue.setText(mNewVersionBean.getVersionName());
			updateTimeValue.setText(mNewVersionBean.getUpdateTime());
			String updateContent = activity.getResources().getString(
					R.string.update_content_label)
					+ "\n"
					+ mNewVersionBean.getUpdateContent().trim();
			updatecontent.setText(separatePartStringShowColor(updateContent));
		}
		upgradeImstallButton = (Button) findViewById(R.id.upgrade_install);
		upgradeImstallButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same log codes, "14" and "1", as the download button in
				// UpgradeContentDialog.
				LogUploader.sendLog("14", "1");
				UpgradeInstallDialog.this.dismiss();
				// VersionManager handles the install, including locating the APK; no path is built
				// here.
				VersionManager.getInstance().installApk(activity,mNewVersionBean);
			}
		});
		
		close.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// close button
				UpgradeInstallDialog.this.dismiss();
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

		// Greys characters 0 up to 5, end exclusive; setSpan throws when the text is shorter than
		// five characters.
		contentUpdatelog.setSpan(colorSpan, 0, 5,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return contentUpdatelog;
	}
}

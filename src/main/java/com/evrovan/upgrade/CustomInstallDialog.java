/*
 * Cancelable dialog that shows a downloaded version's name, time and notes, and starts the system
 * package installer from its install button. The version bean must be set before the first show,
 * because onCreate runs on that show and fills the views from the bean only once. The install
 * button logs a stat and dismisses the dialog. It then builds a Uri for the APK in the download
 * directory and fires an ACTION_VIEW intent with the APK MIME type.
 */
package com.evrovan.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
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
import com.evrovan.log.Logger;
import com.evrovan.log.StorageDirs;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.AppLauncher;

import java.io.File;

public class CustomInstallDialog extends Dialog {
	
	private UpgradeVersionBean mNewVersionBean;
	private Button upgradeImstallButton;
	private LinearLayout close;
	
	private TextView versionValue;
	private TextView updateTimeValue;
	private TextView updatecontent;
	

	private Activity activity;
	
	public CustomInstallDialog(Activity activity) {
		super(activity, R.style.dialog);
		this.activity = activity;
		// Window features must be requested before onCreate sets the content view.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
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
		// Without a bean, the text views keep their layout defaults.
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
				LogUploader.sendLog("14", "1");
				CustomInstallDialog.this.dismiss();
				installApk(mNewVersionBean);
			}
		});
		
		close.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// close button
				CustomInstallDialog.this.dismiss();
			}});
	}
	

	
	private void installApk(UpgradeVersionBean newVersionBean) {
		// installApk
		Logger.logDebug("jdoe","CustomInstallDialog installApk");

		Logger.logDebug("jdoe","mNewVersionBean "+newVersionBean);
		if (newVersionBean != null) {
			Logger.logDebug("jdoe","mNewVersionBean.getVersionFileName "+newVersionBean.getFileName());
			Logger.logDebug("jdoe","mNewVersionBean.getUpdateUrl "+newVersionBean.getUpdateUrl());
			Logger.logDebug("jdoe","mNewVersionBean.getVersionCode "+newVersionBean.getVersionCode());
			Logger.logDebug("jdoe","mNewVersionBean.getVersionName "+newVersionBean.getVersionName());
		}
			
		// The path is the download dir, then the file name, then ".apk"; a file name "news_5"
		// gives "<dir>news_5.apk", so getDownloadDir must end with a separator.
		String filePathName = StorageDirs.getDownloadDir() + newVersionBean.getFileName()
				+ ".apk";
		
		Logger.logDebug("jdoe","filePathName "+filePathName);
		Logger.logInfo("jdoe","--------------------------------------------");
		// The Uri comes from AppLauncher rather than being a raw file path; the intent flags below
		// grant the installer read access to it.
		Uri uri = AppLauncher.getUriForFile(activity, new File(filePathName));
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// FLAG_ACTIVITY_NEW_TASK starts the installer in its own task, and
		// FLAG_GRANT_READ_URI_PERMISSION lets it open the Uri.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(intent);
	}
	
	/**
	 * 丰富updatelog,将 标题变成高亮显示
	 */
	protected SpannableStringBuilder separatePartStringShowColor(String text) {
		SpannableStringBuilder contentUpdatelog = new SpannableStringBuilder(
				text);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(activity
				.getResources().getColor(R.color.card_grey));

		// Greys characters 0 up to 5, end exclusive; setSpan throws if the text is shorter than
		// five characters. With the exclusive-exclusive flag, text inserted at either edge is not
		// coloured.
		contentUpdatelog.setSpan(colorSpan, 0, 5,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return contentUpdatelog;
	}
}

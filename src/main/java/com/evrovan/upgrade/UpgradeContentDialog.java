/*
 * Optional upgrade prompt built on BaseUpgradeDialog. It inflates its own content layout, fills in
 * version details from the bean, and offers close, cancel and download buttons. Cancel stores a
 * running cancel count and the day of the cancel in preferences. Download restarts the APK
 * download through VersionManager. setVersionBean must be called before show, because show runs
 * initView.
 */
package com.evrovan.upgrade;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.ttnews.R;

import java.util.Calendar;

/**
 * 
 * 升级
 * 
 */
public class UpgradeContentDialog extends BaseUpgradeDialog {

	private UpgradeVersionBean versionBean;

	private TextView versionValue;
	private TextView updateTimeValue;
	private TextView updatecontent;

	public UpgradeContentDialog(Activity activity) {
		super(activity);
		// The title is left blank; initView sets the heading from a string resource.
		title = "";
		contentLayoutId = R.layout.dialog_upgrade_content;
	}

	public void setVersionBean(UpgradeVersionBean bean) {
		this.versionBean = bean;
	}

	@Override
	protected void initView() {
		super.initView();

		TextView title = (TextView) findViewById(com.video.R.id.title);
		title.setText(R.string.about_upgrade_text);

		versionValue = (TextView) findViewById(R.id.versionvalue);
		updateTimeValue = (TextView) findViewById(R.id.updatetimevalue);
		updatecontent = (TextView) findViewById(R.id.updatecontentvalue);
		if (versionBean != null) {
			versionValue.setText(versionBean.getVersionName());
			updateTimeValue.setText(versionBean.getUpdateTime());
			// Unlike the other upgrade dialogs, the notes are shown plain, with no label and no
			// grey span.
			updatecontent.setText(versionBean.getUpdateContent().trim());
		}

		// Close only dismisses; it leaves the cancel count and date unchanged.
		LinearLayout close = (LinearLayout) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// close button
				dialog.dismiss();
			}
		});

		Button exit = (Button) findViewById(R.id.upexit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int numCountCancel = SogouPreferences.getInstance().getInt(
						"update_cancel_num", 0);
				// Starts from 0 when nothing is stored, so the first cancel stores 1.
				numCountCancel = numCountCancel + 1;
				SogouPreferences.getInstance().setInt("update_cancel_num",
						numCountCancel);

				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; values are stored
				// unpadded, so month index 0 and day 5 end in ",1,5".
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DATE);
				String cancelDate = year + "," + month + "," + day;
				SogouPreferences.getInstance().setString(
						"last_cancel_update_time", cancelDate);
				
				LogUploader.sendLog("14", "0");
				dialog.dismiss();
			}
		});

		Button download = (Button) findViewById(R.id.updownload);
		download.setText(context.getResources().getString(R.string.upgrade_text));
		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUploader.sendLog("14", "1");
				dialog.dismiss();
				// cancelTempDownload runs before startApkDownload; both get the application
				// context and the same bean.
				VersionManager.getInstance().cancelTempDownload(context,
						versionBean);
				VersionManager.getInstance().startApkDownload(context,
						versionBean);
			}
		});
	}

}

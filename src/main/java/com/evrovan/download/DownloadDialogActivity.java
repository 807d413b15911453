/*
 * Presents a save-as dialog for a download. A static launcher packs the request into intent extras
 * through DownloadLauncher. The activity unpacks those extras into its own DownloadLauncher, whose
 * fileName and directory fill the form. OK validates the edited name and the directory, submits
 * the task, and then closes either plainly or with a RESULT_OK intent carrying the URL, depending
 * on the launcher's needShowLookDownToast flag. Cancel closes without submitting.
 */
package com.evrovan.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.KeyboardUtils;
import com.taltevel.common.util.ToastUtil;

public class DownloadDialogActivity extends BaseActivity {

	/**
	 * Builds the extras with a null third argument and starts the dialog only when
	 * javaScriptRequest is false, so a JavaScript-originated request builds the intent but
	 * launches nothing. Passing 0, 0 to overridePendingTransition removes the opening animation.
	 * Any throwable is caught, so the caller gets no dialog rather than an exception.
	 */
	public static void showDownloadDialog(Activity context, String url, String userAgent, String contentDisposition, boolean javaScriptRequest, int fileType) {
		try {
			Intent intent = new Intent(context, DownloadDialogActivity.class);
			Bundle bundle = DownloadLauncher.buildBundle(url, contentDisposition, null, javaScriptRequest, fileType);
			intent.putExtras(bundle);
			if(!javaScriptRequest){
				context.startActivity(intent);
				context.overridePendingTransition(0, 0);
			}
		} catch (Throwable e) {

		}
	}
	
	/**
	 * Overload for ordinary requests: javaScriptRequest is false, so the dialog is launched, and
	 * fileType is -1.
	 */
	public static void showDownloadDialog(Activity context, String url, String userAgent, String contentDisposition){
		showDownloadDialog(context, url, userAgent, contentDisposition, false, -1);
	}
	
	private EditText mEditText_FileName;
	
	private DownloadLauncher easyDownloadHelper;
	public static final String RESULT_DOWNLOAD_URL = "result_download_url";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_download_dialog);
			TextView titleTv = (TextView) findViewById(com.video.R.id.title);
			titleTv.setText(R.string.xml_activity_download_window_save_as);
			easyDownloadHelper = new DownloadLauncher();
			// Parsing must come before initViews, which reads fileName and directory from the
			// helper to fill the form.
			easyDownloadHelper.parseBundle(getIntent().getExtras());
			initViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	private void initViews() {
		mEditText_FileName = (EditText) findViewById(R.id.download_filename);
		mEditText_FileName.setText(easyDownloadHelper.fileName);
		mEditText_FileName.selectAll();
		mEditText_FileName.requestFocus();

		TextView textView_SavePath = (TextView) findViewById(R.id.download_addr);
		// The save-path label shows the value held in directory, which is the same field the OK
		// check below requires to be non-empty.
		textView_SavePath.setText(easyDownloadHelper.directory);

		Button okBtn = (Button) findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clicks are disabled while the input is checked so a double tap cannot submit
				// twice; each rejecting branch turns clicks back on.
				v.setClickable(false);
				if (mEditText_FileName != null) {
					// The name is trimmed, so "  a.apk " becomes "a.apk" and a name of only spaces
					// counts as empty.
					easyDownloadHelper.fileName = mEditText_FileName.getText().toString().trim();
				}
				if (TextUtils.isEmpty(easyDownloadHelper.fileName)) {
					ToastUtil.show(DownloadDialogActivity.this, R.string.activity_download_window_filename_can_not_empty);
					v.setClickable(true);
				} else if (easyDownloadHelper.fileName.length() > 100) {
					ToastUtil.show(DownloadDialogActivity.this, R.string.activity_download_window_filename_can_not_more_than_100);
					v.setClickable(true);
				} else if (TextUtils.isEmpty(easyDownloadHelper.directory)) {
					ToastUtil.show(DownloadDialogActivity.this, R.string.activity_download_window_sdcard_not_exist_or_create_dir_failed);
					v.setClickable(true);
				} else {
					startDownload();
				}

			}
		});

		Button cancelBtn = (Button) findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finishActivity();
				
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void startDownload() {
		try {
			easyDownloadHelper.submitTask();
			// When needShowLookDownToast is set, the caller receives the URL as an activity
			// result; otherwise the dialog just closes.
			if(!easyDownloadHelper.needShowLookDownToast){
				finishActivity();
			} else {
				finishActivityForResult();
			}
		} catch (Exception e) {
		}
		
	}
	
	private void finishActivity(){
		// Hides the keyboard first, since the filename field takes focus when the dialog opens.
		KeyboardUtils.hideSoftInput(this);
		finish();
	}
	
	private void finishActivityForResult(){
		KeyboardUtils.hideSoftInput(this);
		Intent i = new Intent();
		i.putExtra(RESULT_DOWNLOAD_URL, easyDownloadHelper.url);
		setResult(RESULT_OK, i);
		finish();
	}

}

/*
 * Displays a web page in a JavaScript-enabled WebView under a title bar, defaulting to the bundled
 * disclaimer page and a disclaimer title. openUrl is the entry point for other screens: it puts
 * the URL and title into the intent. onCreate reads them back before initView and initWebview, so
 * both can fall back to defaults when an extra is missing or empty.
 */
package com.evrovan.ttnews.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.R;

@SuppressLint("SetJavaScriptEnabled")
public class DisclaimerActivity extends BaseActivity {
	public static String KEY_LOAD_URL = "load_url";
	public static String KEY_TITLE = "title";
	public static String APP_DISCLAIMER_URL = "file:///android_asset/set/disclaimer.html";
	private View back;
	private WebView wView;
	private String loadUrl;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);
		Intent intent = getIntent();
		// Extras stay null when absent; null and empty values are both treated as missing below.
		if (null != intent) {
			loadUrl = intent.getStringExtra(KEY_LOAD_URL);
			title = intent.getStringExtra(KEY_TITLE);
		}
		initView();
		initWebview();
	}

	private void initWebview() {
		wView = (WebView) findViewById(R.id.webview);
		wView.getSettings().setJavaScriptEnabled(true);
		showDisclaimerCacheWebview();
	}

	private void initView() {
		back = findViewById(R.id.back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith2RightAnim();
			}
		});
		TextView tv = (TextView) findViewById(R.id.title_tv);
		if (TextUtils.isEmpty(title)) {
			tv.setText(R.string.disclaimer);
		} else {
			tv.setText(title);
		}
	}

	public void showDisclaimerCacheWebview() {
		if (TextUtils.isEmpty(loadUrl)) {
			wView.loadUrl(APP_DISCLAIMER_URL);
		} else {
			wView.loadUrl(loadUrl);
		}
	}

	@Override
	protected boolean onBackKeyDown() {
		finishWithDefaultAnim();
		return true;
	}

	/**
	 * context can be any Context, but the slide-in transition is applied only when it is an
	 * Activity, since overridePendingTransition belongs to Activity. Passing a null url or title
	 * opens the default disclaimer page or shows the default title.
	 */
	public static void openUrl(Context context, String loadUrl, String title) {
		Intent intent = new Intent(context, DisclaimerActivity.class);
		intent.putExtra(KEY_LOAD_URL, loadUrl);
		intent.putExtra(KEY_TITLE, title);
		context.startActivity(intent);
		if (context instanceof Activity) {
			Activity ac = (Activity) context;
			ac.overridePendingTransition(R.anim.activity_in_from_right,
					R.anim.activity_scale);
		}
	}
}

/*
 * Shows the about screen: a title bar with a back button, the app version line and a bundled local
 * HTML page in a custom web view. The web view field is assigned in initWebview during onCreate.
 * onResume, onPause and onDestroy then hand that same view to WebViewLifecycle, so its state
 * follows the activity's lifecycle.
 */
package com.evrovan.ttnews.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evrovan.app.SogouApplication;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.view.webview.CustomWebView;
import com.evrovan.base.view.webview.WebViewLifecycle;
import com.evrovan.ttnews.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class AboutActivity extends BaseActivity {
	private TextView tv;
	private CustomWebView wView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about1);
		initView();
		showVersion();
		setGestureCloseOn();
		initWebview();
	}

	@Override
	protected void onResume() {
		super.onResume();
		WebViewLifecycle.resume(wView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		WebViewLifecycle.pause(wView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WebViewLifecycle.destroy(wView);
	}

	private void initView() {
		tv = (TextView) findViewById(R.id.title_tv);
		tv.setText(R.string.activity_about_title);
		findViewById(R.id.back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishWith2RightAnim();
					}
				});
	}

	/**
	 * Reuses the tv field, so after this call it points to the version label rather than the
	 * title. With a version name set, the label shows the version prefix string followed by the
	 * name, e.g. the prefix plus "2.1"; with none, it shows a default string.
	 */
	private void showVersion() {
		tv = (TextView) findViewById(R.id.app_ver);
		if (SogouApplication.VERSION_NAME != null) {
			String string = getString(R.string.activity_about_version);
			tv.setText(string + SogouApplication.VERSION_NAME);
		} else {
			tv.setText(R.string.activity_about_version_default);
		}
	}

	private void initWebview() {
		wView = (CustomWebView) findViewById(R.id.webview);
		showDisclaimerCacheWebview();
	}

	public void showDisclaimerCacheWebview() {
		String url = "file:///android_asset/set/about.html";
		wView.loadUrl(url);

	}

	/**
	 * Wraps the UTF-8 bytes of the given string in an in-memory stream; the argument must be
	 * non-null.
	 */
	public static InputStream StringTOInputStream(String fileurl)
			throws Exception {
		ByteArrayInputStream bis = new ByteArrayInputStream(
				fileurl.getBytes("utf-8"));
		return bis;
	}

	/**
	 * The hardware back key closes with the default animation, while the title-bar back button
	 * uses finishWith2RightAnim.
	 */
	@Override
	protected boolean onBackKeyDown() {
		finishWithDefaultAnim();
		return true;
	}

}

/*
 * Opens a remote feedback page inside the shared browser screen, contributing only its layout and
 * empty hooks. The static starters build the page address with query parameters and pass it in the
 * intent.
 */
package com.evrovan.ttnews.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;

import java.net.URLEncoder;

/**
 * 意见反馈Activity
 * 
 */
public class FeedbackActivity extends BrowserActivity {

	public static void startFeedbackActivity(Activity act, String entryType) {
		FeedbackActivity.startFeedbackActivity(act, entryType, null);
	}

	/**
	 * Builds base?entrytype=<entryType>&url=<encoded url>. entryType is appended as given, and an
	 * empty or null url leaves the address ending in "url=". For entryType "2" and url "a b", the
	 * result ends "?entrytype=2&url=a+b". A null act starts nothing.
	 */
	public static void startFeedbackActivity(Activity act, String entryType,
			String url) {
		if (act == null) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("http://feedback.example/wxpage/ttnews_feedback.html");
		sb.append("?").append("entrytype").append("=").append(entryType);
		sb.append("&").append("url").append("=");

		try {
			if (!TextUtils.isEmpty(url)) {
				sb.append(URLEncoder.encode(url, "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(act, FeedbackActivity.class);
		intent.putExtra("key.open.url", sb.toString());
		intent.putExtra("key.stay.on.current.activity", true);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getContent() {
		return R.layout.activity_feedback;
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void onWebViewLoadFinished() {
	}

}

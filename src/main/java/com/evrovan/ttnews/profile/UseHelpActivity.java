/*
 * Help screen built on BrowserActivity. It overrides getContent to supply its own layout, and
 * initView to wire a back button to goBack and a feedback entry that records a stats event before
 * opening FeedbackActivity.
 */
package com.evrovan.ttnews.profile;

import android.os.Bundle;
import android.view.View;

import com.evrovan.app.stats.UmengStats;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;

/**
 * 使用帮助页面
 */
public class UseHelpActivity extends BrowserActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int getContent() {
		return R.layout.activity_usehelp;
	}
	
	@Override
	protected void initView() {
		findViewById(R.id.titlebar_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		findViewById(R.id.to_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengStats.onEvent("home_feedback");
	    		// Passes 33001 here, where the profile screen passes 33 for the same call.
	    		FeedbackActivity.startFeedbackActivity(UseHelpActivity.this, "33001");
			}
		});
	}
}

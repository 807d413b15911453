/*
 * Debug screen with a button that fires a test push through PushNotifier. A text view shows
 * PushRateLimiter's status and copies it to the clipboard when tapped.
 */
package com.evrovan.app.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.push.PushNotifier;
import com.evrovan.ttnews.push.PushRateLimiter;
import com.taltevel.common.util.ToastUtil;

public class TestPushStyleActivity extends BaseActivity {
	private TextView tvInfo;

	public static void gotoActivity(Activity activity) {
		// A null activity is ignored, so nothing starts.
		if (activity != null) {
			Intent intent = new Intent(activity, TestPushStyleActivity.class);
			activity.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_push_style);
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithDefaultAnim();
			}
		});
		((TextView) findViewById(R.id.title_tv)).setText("测试Push样式");
		findViewById(R.id.btn_send_push).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PushNotifier.showTestPush();
			}
		});
		
		tvInfo = (TextView)findViewById(R.id.tv_info);
		tvInfo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies whatever the view shows at tap time, which is empty if the posted status
				// update has not run yet.
				ClipboardManager cmd = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				cmd.setText(tvInfo.getText());
				ToastUtil.show(TestPushStyleActivity.this, "已复制");
			}
		});

		// The Handler is bound to the main looper, so the status text is filled in on a later pass
		// of the message loop, after onCreate returns. It is read only once per screen.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				String content = PushRateLimiter.getStatusText();
				tvInfo.setText(content);
			}
		});
	}
}

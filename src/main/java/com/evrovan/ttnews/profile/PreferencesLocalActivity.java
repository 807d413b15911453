/*
 * Shows two local search switches, one for contacts and one for apps, each read from and written
 * back to the preference store inherited from the base activity. Both default to on when their key
 * has never been stored. Every toggle sends a log event and saves the new value immediately.
 */
package com.evrovan.ttnews.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.R;

public class PreferencesLocalActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference_local);
		initViews();
		setGestureCloseOn();
	}

	private void initViews() {
		((TextView)findViewById(R.id.title_tv)).setText(R.string.local_search_setting);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithDefaultAnim();
			}
		});

		CheckBox contactasCheckBox = (CheckBox) findViewById(R.id.contacts_cb);
		// The stored value is set before the listener is attached, so opening the screen neither
		// logs nor rewrites the key.
		contactasCheckBox.setChecked(mSogouPerference.getBoolean("contacts_switch", true));
		contactasCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each state sends its own log pair and writes the matching boolean to
						// contacts_switch.
						if (isChecked) {
							LogUploader.sendLog("6", "20");
							mSogouPerference.setBoolean("contacts_switch", true);
						} else {
							LogUploader.sendLog("6", "21");
							mSogouPerference.setBoolean("contacts_switch", false);
						}
					}

				});
		CheckBox localAppCheckBox = (CheckBox) findViewById(R.id.local_app_cb);
		localAppCheckBox.setChecked(mSogouPerference.getBoolean("app_switch", true));
		localAppCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Same pattern for app_switch, with its own log pair for each state.
						if (isChecked) {
							LogUploader.sendLog("6", "22");
							mSogouPerference.setBoolean("app_switch", true);
						} else {
							LogUploader.sendLog("6", "23");
							mSogouPerference.setBoolean("app_switch", false);
						}
					}
				});
	}

	@Override
	protected boolean onBackKeyDown() {
		finishWithDefaultAnim();
		return true;
	}
}

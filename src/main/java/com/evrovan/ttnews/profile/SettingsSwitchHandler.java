/*
 * Applies the two settings switches: each call logs a stats code chosen by the new state, then
 * either stores the auto-update flag or turns push on or off through PushNotifier.
 */
package com.evrovan.ttnews.profile;

import android.content.Context;

import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.ttnews.push.PushNotifier;

public class SettingsSwitchHandler {

	private Context context;
	private SogouPreferences settings;

	public SettingsSwitchHandler(Context context) {
		this.context = context;
		// The preferences singleton is fetched once at construction and reused by
		// applyCommonSwitch.
		this.settings = SogouPreferences.getInstance();
	}

	/**
	 * 根据开关状态更新自动更新设置
	 * @param isChecked
	 */
	public void applyCommonSwitch(boolean isChecked) {
		if (isChecked) {
			LogUploader.sendLog("6", "13");
			settings.setAutoUpdate(true);
		} else {
			LogUploader.sendLog("6", "14");
			settings.setAutoUpdate(false);
		}
	}

	/**
	 * 这里是处理推送的开关的设置
	 * @param isChecked 推送开关状态
	 */
	public void applyPushSwitch(boolean isChecked){
		if (isChecked) {
			LogUploader.sendLog("6", "10");
			PushNotifier.enablePush();
		} else {
			LogUploader.sendLog("6", "11");
			PushNotifier.disablePush();
		}
	}
}

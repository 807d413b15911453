/*
 * Checks a downloaded APK against an expected MD5 and reacts when they differ.
 * checkApkMd5WithNotify resolves the path through VersionManager and hashes the file. On a
 * mismatch it deletes the file, can post a toast, raises a repeat-failure counter in preferences,
 * and sends a log entry and a stats event. checkApkMd5 runs the same check with the toast always
 * on.
 */
package com.evrovan.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.FileUtils2;
import com.taltevel.common.util.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ApkFileChecker {

    /**
     * 判断apk的md5值与配置里面是否一致，如果一致认为APK下载成功
     * @param fileMd5
     * @param apkFile
     * @param isToasted 不一致时是否弹出下载失败的toast
     * @return
     */
    public static boolean checkApkMd5WithNotify(Context context, String fileMd5, String apkFile, boolean isToasted) {
		// Stays false when the file is missing, when either hash is empty, when the hashes differ,
		// or on a FileNotFoundException; only an equal pair sets it true.
		boolean result = false;
		try {
			String filePath = VersionManager.getInstance().getApkPath(apkFile);
			File apk = new File(filePath);
			
			if (apk.exists()) {
				String md5FromFile = Md5Util.getStreamMd5(new FileInputStream(apk));
				// If either hash is empty, nothing is compared or deleted and the result stays
				// false.
				if (!TextUtils.isEmpty(md5FromFile) && !TextUtils.isEmpty(fileMd5)) {   //两个md5值都不为空的时候再去比较
					// The comparison ignores case, so "AB12" and "ab12" count as equal.
					if (!fileMd5.equalsIgnoreCase(md5FromFile)) {
						// Removing the bad file means the next check finds no file and returns
						// false, instead of hashing the same content again.
						FileUtils2.deleteFile(filePath);
						if (isToasted) {
							showDownloadFailToast(context, apk.getName());
						}
						// The counter is keyed by the APK's file name, which arrives in the
						// parameter named md5str.
						recordSameApkMd5Error(apk.getName());
						LogUploader.sendLog("1", "166");
						UmengStats.onEvent("home_update_fail");
					} else {
						result = true;
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}
    
	/**
	 * 校验md5，不一致时弹出toast
	 * @param context
	 * @param fileMd5
	 * @param apkFile
	 * @return
	 */
	public static boolean checkApkMd5(Context context, String fileMd5, String apkFile) {
		return checkApkMd5WithNotify(context,fileMd5,apkFile,true);
	}
    
    /**
     * 弹出下载失败的toast
     */
	public static void showDownloadFailToast(final Context context, final String fileName) {
		try {
			// Posting to the main looper lets callers on any thread trigger the toast; Toast needs
			// a looper thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					String str = context.getString(R.string.apk_download_fail_please_retry);
					Toast.makeText(context.getApplicationContext(), fileName + str, Toast.LENGTH_SHORT).show(); // 无关紧要
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * 记录同一apk文件md5错误的次数
     * @param md5str
     */
	public static void recordSameApkMd5Error(String md5str) {

		// The value is stored as "name&count"; an empty value means nothing has been recorded yet.
		String localmd5 = SogouPreferences.getInstance().getString("same_apk_file_md5_error_num", "");
		String md5strTemp;
		if (TextUtils.isEmpty(localmd5)) {
			md5strTemp = "";
		} else {
			md5strTemp = localmd5.split("&")[0];
		}
		String SameNumValueStr;
		if (TextUtils.isEmpty(localmd5)) {
			SameNumValueStr = "";
		} else {
			SameNumValueStr = localmd5.split("&")[1];
		}
		// Example: with "a.apk&2" stored, name "a.apk" writes "a.apk&3", while name "b.apk"
		// replaces it with "b.apk&1". A non-numeric count restarts at 1.
		if ((!TextUtils.isEmpty(localmd5)) && md5str.equalsIgnoreCase(md5strTemp)) { //如果与上次记录的相同
			try {
				int sameNumValue = Integer.parseInt(SameNumValueStr);
				md5str = md5str + "&" + (sameNumValue + 1);
				SogouPreferences.getInstance().setString("same_apk_file_md5_error_num", md5str);
			} catch (NumberFormatException e1) {
				md5str = md5str + "&" + (1);
				SogouPreferences.getInstance().setString("same_apk_file_md5_error_num", md5str);
				e1.printStackTrace();
			}
		} else {
			md5str = md5str + "&" + (1);
			SogouPreferences.getInstance().setString("same_apk_file_md5_error_num", md5str);
		}
	}
}

/*
 * Starts and restarts the push client, and sends a registration request once per app version and
 * channel. The app preferences remember whether that request succeeded. initPush enables push,
 * sets the channel and reports activity. When online and the flag is unset, it runs the request on
 * an ExecutorTask. A 200 response posts a message to a Handler, and the Handler's callback sets
 * the flag. initPush, reportInactive and reRegisterPush return early on a null context and only
 * print any Throwable they catch.
 */
package com.evrovan.ttnews.push;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.ExecutorTask;
import com.evrovan.udp.httprequest.request.ResponseCallback;
import com.evrovan.udp.push.PushLauncher;
import com.evrovan.udp.push.util.PushSettings;
import com.taltevel.common.util.NetworkUtil;

public class PushHelper {

    /**
     * 初始化并注册push，上报渠道
     */
   public static void initPush(Context ctx) {
		if (ctx == null) return;
		try {
			PushLauncher.enablePush(ctx, true);
			
			PushSettings.setEnabled(ctx, true);
			PushLauncher.initWithChannel(ctx, DeviceIds.getChannel(ctx));
			PushLauncher.reportActivity(ctx);
			PushLauncher.disablePush(ctx, false);
			
			if (NetworkUtil.isNetworkAvailable(ctx)) {
				final String channel = DeviceIds.getChannel(ctx);
				// The key holds both the version code and the channel, so a new version or channel
				// causes one more upload.
				final String key = "pref_push_upload_app_channel_" + SogouApplication.VERSION_CODE + "_" + channel;
				if (!SogouPreferences.getInstance().getBoolean(key, false)) {
					Handler.Callback callback = new Handler.Callback() {
						@Override public boolean handleMessage(Message msg) {
							if (msg != null && msg.what == 1) {
								SogouPreferences.getInstance().setBoolean(key, true);
							}
							return false;
						}
					};
					// Handler(callback) binds to the calling thread's Looper, so the flag is
					// written on that thread and not on the worker thread. Without a Looper the
					// constructor throws, and the outer catch swallows it.
					final Handler handler = new Handler(callback);
					ExecutorTask task = new ExecutorTask(new Runnable() {
						@Override public void run() {
							try {
								// Only code 200 sets the flag. Any other code, an exception or
								// being offline leaves it false, so a later initPush tries again.
								PushLauncher.sendRequest(new String[]{}, false, new ResponseCallback() {
									@Override public void onResponse(final int code, String message) {
										if (code == 200) {
											handler.sendEmptyMessage(1);
										}
									}
								});
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					});
					task.execute();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

    }
    public static void reportInactive(Context ctx) {
		if (ctx == null) return;

		try {
			PushLauncher.reportInActivity(ctx);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

    /**
     * 重新注册push：先关闭再开启
     */
    public static void reRegisterPush(Context ctx) {
		if (ctx == null) return;

		try {
	           	PushLauncher.disablePush(ctx, false);
           
           		PushLauncher.enablePush(ctx, true);

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
    /**
	 * 保存客户端ID
	 * @param clientid 客户端ID
	 */
	public static void saveClientId(String clientid) {
		// A null or empty id is ignored and any stored client id is kept.
		if (!TextUtils.isEmpty(clientid)) {
			PushPreferences.getInstance().setClientId(clientid);
		}
	}

}

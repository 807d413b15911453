/*
 * Routes requests and server messages for a push service that runs inside one app process and
 * serves several client apps. Incoming intents pass a rate-limit gate in handleIntent, then
 * handleAction dispatches them by action and by the "method" or "command" extra. Messages from the
 * server go through dealMessage, dealBindMessage and dealPushState, which build intents for the
 * client apps and hand them to sendIntentToPackage. That method starts the target's
 * PushReceiveService directly, or falls back to a broadcast paced by the Handler. appPackageMap is
 * the shared state: handleMethod and registerCurrentApp fill it, and the deal methods read it to
 * find the package for an app id.
 */
package com.evrovan.udp.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evrovan.m.android.tool.traffic.TrafficTool;
import com.evrovan.ttnews.push.PushReceiveService;
import com.evrovan.udp.push.core.PushCore;
import com.evrovan.udp.push.message.BindMessage;
import com.evrovan.udp.push.message.PushTokenManager;
import com.evrovan.udp.push.report.MessageReporter;
import com.evrovan.udp.push.connection.ActiveConnectionManager;
import com.evrovan.udp.push.connection.ConnectionManager;
import com.evrovan.udp.push.connection.NetDetector;
import com.evrovan.udp.push.config.PushAppConfig;
import com.evrovan.udp.push.util.PushEnvUtils;
import com.evrovan.udp.push.util.PushLog;
import com.evrovan.udp.push.util.PushPreferences;
import com.evrovan.udp.push.util.PushRateLimiter;
import com.evrovan.udp.push.util.PushSettings;
import com.evrovan.udp.push.util.PushUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推送管理类
 */
public final class PushManager 
{
	/**
	 * Chosen by handleAction from the intent's "method" extra. handleMethod switches on these
	 * values to decide which PushCore call to make.
	 */
	public enum MethodType
	{
		METHOD_BIND,
		METHOD_UNBIND,
		METHOD_ACTIVE,
		METHOD_INACTIVE,
		METHOD_START,
		METHOD_SEND_MSG_TO_SERVER,
		METHOD_TEMP
	}
	
	/**
	 * Chosen by handleAction from the "command" extra of a COMMAND intent, then passed to
	 * handleLbsCommand.
	 */
	public enum LbsCommand
	{
		LBS_START,
		LBS_STOP
	}
	
	/**
	 * Created lazily by getInstance. The context passed on the first call is kept for the life of
	 * the process.
	 */
	private static PushManager instance;
	private Context context = null;
	private PushCore pushCore = null;
	private ConnectionManager connectionManager = null;
	
	/**
	 * Period of the restart alarm: 5 × 60 × 1000 = 300000 ms, which is five minutes.
	 */
	private static int alarmIntervalMs = 5 * 60 * 1000;
	
	/**
	 * 记录每个appid对应的包名
	 */
	private HashMap<String, String> appPackageMap = null;
	/**
	 * Time of the last fallback broadcast, read and updated by the Handler. It is set at
	 * construction, so a broadcast made within 20 ms of creation is delayed.
	 */
	private long lastSendTime = 0;
	
	/**
	 * Shares the PushCore and ConnectionManager singletons, and initialises the connection manager
	 * with the same context.
	 */
	private PushManager(Context context)
	{
		PushLog.log("TAG", "PushSDK new,context:" + context);
		
		this.context = context;
		pushCore = PushCore.getInstance(this.context);
		appPackageMap = new HashMap<String, String>();
		lastSendTime = System.currentTimeMillis();
		this.connectionManager = ConnectionManager.getInstance();
		this.connectionManager.init(this.context);
	}
	
	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static PushManager getInstance(Context context)
	{
		PushLog.log("TAG", "PushSDK getInstantce 1:" + instance);
		if(null == instance)
		{
			instance = new PushManager(context);
		}
		return instance;
	}
	
	/**
	 * 初始化时调用，设置定时重启推送服务的闹钟。
	 */
	public boolean init()
	{
		PushLog.log("TAG", "PushSDK init===");
		// When the rate limiter blocks the service, the core is stopped and no alarm is scheduled.
		// Otherwise a repeating restart alarm is set at the default five-minute interval.
		if(PushRateLimiter.isLimited(this.context))
		{
			this.pushCore.stop();
			return false;
		}
		else
		{
			startAlarm(alarmIntervalMs);
			return true;
		}
	}
	
	public boolean handleIntent(Intent intent)
	{		
		if(PushRateLimiter.isLimited(this.context))
		{
			this.pushCore.stop();
			return false;
		}
		else
		{
			// A service restarted by the system can arrive with a null intent. Replacing it with
			// RESTART_PUSH makes that case re-register the current app.
			if(null == intent)
			{
				intent = new Intent("com.evrovan.pushservice.action.RESTART_PUSH");
			}
			// Read before the filter, but applied to pushCore only when the intent passes it.
			boolean directConnect = intent.getBooleanExtra("direct_connect", false);
			// Any intent that isStartPushIntent rejects is dropped, but the method still returns
			// true, as it does after a successful rate-limit check.
			if(isStartPushIntent(intent))
			{
				pushCore.setDirectConnect(directConnect);
				return handleAction(intent);
			}
			return true;
		}
	}
	
	/**
	 * 判断是否继续处理传入的intent：
	 * 直连方式的启动请求只接受本应用包名发起的。
	 */
	private boolean isStartPushIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if("com.evrovan.pushservice.action.METHOD".equals(action))
			{
				String method = intent.getStringExtra("method");
				if("start_push".equals(method))
				{
					boolean directConnect = intent.getBooleanExtra("direct_connect", false);
					String packageName = intent.getStringExtra("package");
					if(directConnect)
					{
						// Only a direct-connect start_push whose "package" extra is this app's own
						// package gets through. That case falls through to the final return true,
						// like every other non-null intent.
						if(context==null||!context.getPackageName().equals(packageName))
						{
							PushLog.write(context, PushLog.buildEntry(2, "PushSDK.doBusinessBefore()-direct-cut!"));
							return false;
						}
					}
					else
					{
						return true;
					}
				}
			}
			return true;
		}
		return false;
	}
	
	public void startAlarm(int intervalMs)
	{
		// Does nothing when the context is null or the alarm setting is off, so an earlier alarm
		// stays in place in that case.
		if( null!=context && PushSettings.isAlarmEnabled(context))
		{
			cancelAlarm();
			Intent intent = new Intent("com.evrovan.pushservice.action.RESTART_PUSH");
			intent.setClass(context, PushService.class);
			// Request code 0, the same action and the same target class make this PendingIntent
			// match the one built in cancelAlarm, so cancelAlarm can remove it.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			long startTime = SystemClock.elapsedRealtime();
			PushLog.log("TAG", "setAlarmRepeat:" + intervalMs);
			// ELAPSED_REALTIME does not wake the device. Because startTime is the current time,
			// the first RESTART_PUSH fires at once and then repeats every intervalMs.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, startTime, intervalMs, pendingIntent);
		}
	}
	
	private void cancelAlarm()
	{
		if(null != context)
		{
			PushLog.log("TAG", "cancelAlarmRepeat");
			Intent intent = new Intent("com.evrovan.pushservice.action.RESTART_PUSH");
			intent.setClass(context, PushService.class);
			// Has to be built exactly as in startAlarm, because AlarmManager.cancel only removes
			// alarms whose PendingIntent matches.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
	}
	
	public HashMap<String, String> getAppPackageMap()
	{
		// Returns the field itself, so callers share the same map that the deal methods read.
		return appPackageMap;
	}
	
	public void dealMessage(PushTokenManager pushMessage)
	{
		if(null != pushMessage)
		{
			try
			{
				PushLog.log("TAG", "dealMessage()_1");
				// The core is told about the message id and the reporter records it before any
				// delivery. Both happen even if the target package cannot be found later.
				pushCore.onMessage(pushMessage.getMessageId());
				PushLog.log("TAG", "dealMessage()_2");
				
				MessageReporter.getInstance(context).recordMessage(pushMessage.getMessageId());
				
				String appId = pushMessage.getAppId();
				String type = pushMessage.getType();
				String sendTimes = pushMessage.getSendTimes();
				// Messages with app id "1" and type "0" are internal control commands run by this
				// service. They are never delivered to a client app.
				if(isDirectAck(type, appId))
				{
					//内部控制指令
					dealCommandMessage(pushMessage);
				}
				else
				{
					PushLog.log("TAG", "dealMessage()_3");
					if(!TextUtils.isEmpty(type))
					{
						PushLog.log("TAG", "dealMessage()_4");
						//根据appid去获取对应的包名
						String packageName = appPackageMap.get(appId);
						// Falls back to the rate limiter's lookup when this process has not yet
						// seen the app id through handleMethod or registerCurrentApp.
						if(TextUtils.isEmpty(packageName))
						{
							packageName = PushRateLimiter.findPackageName(appId, context);
						}
						PushLog.log("TAG", "dealMessage()_5");
						if(!TextUtils.isEmpty(packageName))
						{
							PushLog.log("TAG", "dealMessage()_6");
							// Throws NameNotFoundException if the package is not installed. The
							// outer catch swallows it, so the message is dropped silently.
							ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
							//sdk的版本号
							float sdkVersion = 0;
							if(info.metaData!=null)
							{
								// A package without metadata, or without the SdkVersion key, keeps
								// 0. Such a package only receives messages whose sendTimes is "1".
								sdkVersion = info.metaData.getFloat("SdkVersion");
							}
							
							//sendTimes为"1"或接收方sdk版本不低于3.9时才投递
							if("1".equals(sendTimes)||!(sdkVersion<3.9))
							{
								PushLog.log("TAG", "dealMessage()_7");
								if("0".equals(type))
								{
									PushLog.write(context, PushLog.buildEntry(2, "PushSDK.dealMessage()-receive payload!"));
									//通知透传消息
									String payLoad = pushMessage.getPayload();
									// A type "0" message with an empty payload is dropped without
									// being delivered.
									if(!TextUtils.isEmpty(payLoad))
									{
										Intent intent = new Intent("com.evrovan.pushservice.action.message.RECEIVE");
										intent.putExtra("payload", payLoad);
										intent.putExtra("app_id", appId);
										intent.putExtra("message_id", pushMessage.getMessageId());
										intent.putExtra("send_times", sendTimes);
										
										sendIntentToPackage(packageName, intent);
									}
								}
								else if("1".equals(type))
								{
									PushLog.write(context, PushLog.buildEntry(2, "PushSDK.dealMessage()-receive common!"));
									//通知显示通知消息
									Intent intent = new Intent("com.evrovan.pushservice.action.notification.SHOW");
									intent.setPackage(packageName);
									// Tells the receiving app which service and package to
									// address, for example when it sends back a click ack.
									intent.putExtra("push_service_package", context.getPackageName());
									intent.putExtra("push_service_name", PushService.class.getName());
									intent.putExtra("data", pushMessage.getData());
									intent.putExtra("app_id", appId);
									intent.putExtra("message_id", pushMessage.getMessageId());
									intent.putExtra("payload", pushMessage.getPayload());
									intent.putExtra("send_times", sendTimes);
									intent.putExtra("message_key", pushMessage.getMessageKey());
									
									sendIntentToPackage(packageName, intent);
								}
							}
						}
						else
						{
							PushLog.log("TAG", "packageName:" + packageName + " not found!!!");
						}
					}
				}			
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public void dealBindMessage(BindMessage bindMessage)
	{
		if(null != bindMessage)
		{
			try
			{
				//处理bind_push方法的返回值
				String clientId = bindMessage.getClientId();
				String msg = bindMessage.getMessage();
				// The "+ \"\"" turns the app id into a string key for appPackageMap. A null id
				// becomes the key "null".
				String appId = bindMessage.getAppId() + "";
				String packageName = appPackageMap.get(appId);
				if(TextUtils.isEmpty(packageName))
				{
					packageName = PushRateLimiter.findPackageName(appId, context);
				}
				if(!TextUtils.isEmpty(packageName))
				{
					SharedPreferences sharedPreferences = PushPreferences.getPreferences(context, "push_service_setting_bind");
					String appVersion = PushUtils.getVersion(context, packageName);
					//bindpush时记录bind的状态
					PushLog.log("TAG", packageName + appVersion + " bind succ,save to preference");
					Editor e = sharedPreferences.edit();
					// The key is the package name joined with its installed version, for example
					// "com.x.app" and "2.1" give "com.x.app2.1". The METHOD_BIND branch of
					// handleMethod reads this flag to skip a repeat bind.
					e.putBoolean(packageName + appVersion, true).apply();
					
					Intent intent = new Intent("com.evrovan.pushservice.action.bind.RECEIVE");
					intent.setPackage(packageName);
					intent.putExtra("clientid", clientId);
					intent.putExtra("msg", msg);
					sendIntentToPackage(packageName, intent);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 处理通知当前push连接状态的消息
	 */
	public void dealPushState(Object[] params)
	{
		if(null != params && params.length > 0)
		{
			try
			{
				Intent intent = null;
				
				// params[0] must be an Integer, or the cast throws and the catch swallows it. 0
				// maps to the unconnected action and 1 to the connected one. Any other value
				// leaves intent null, which sendIntentToPackage ignores.
				switch ((Integer)params[0]) 
				{
					case 0:
						intent = new Intent("com.evrovan.pushservice.action.pushstate.unconn");
						break;                  
					case 1:
						intent = new Intent("com.evrovan.pushservice.action.pushstate.conn");
						break;
					default:
						break;
				}
				
				//不指定包名，广播给所有应用
				sendIntentToPackage(null, intent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void dealCommandMessage(PushTokenManager pushMessage)
	{
		if(null != pushMessage)
		{
			try
			{
				String payload = pushMessage.getPayload();
				String model = "";
				String command = "";
				int appid = -1;
				JSONArray httpServers = null;
				JSONArray tcpServers = null;
				String taskId = "";
				
				// A payload that is not a JSON object throws JSONException, which the catch below
				// swallows. Each key that is absent keeps the default set above.
				JSONObject jo = new JSONObject(payload);
				if(jo.has("model"))
				{
					model = jo.getString("model").trim();
				}
				if(jo.has("command"))
				{
					command = jo.getString("command").trim();
				}
				if(jo.has("appid"))
				{
					appid = jo.getInt("appid");
				}
				if(jo.has("http"))
				{
					httpServers = jo.getJSONArray("http");
				}
				if(jo.has("tcp"))
				{
					tcpServers = jo.getJSONArray("tcp");
				}
				if(jo.has("taskId"))
				{
					taskId = jo.getString("taskId");
				}
				
				if("collect_map_lbs".equals(model))
				{
					// LBS commands run only when the payload's appid equals this service's
					// configured app id and TrafficTool can provide an instance.
					if(appid == PushAppConfig.getInstance().getAppId() && null != TrafficTool.getInstance(context))
					{
						if("start".equals(command))
						{
							connectionManager.start();
						}
						else if("stop".equals(command))
						{
							connectionManager.stop(true);
						}
					}
				}
				else if("push_core".equals(model))
				{
					if("commlog_start".equals(command))
					{
						PushSettings.setCommLogEnabled(context, true);
					}
					else if("commlog_stop".equals(command))
					{
						PushSettings.setCommLogEnabled(context, false);
					}
					else if("errolog_start".equals(command))
					{
						PushSettings.setErrorLogEnabled(context, true);
					}
					else if("errolog_stop".equals(command))
					{
						PushSettings.setErrorLogEnabled(context, false);
					}
					else if("active_start".equals(command))
					{
						ActiveConnectionManager.getInstance(context).start();
					}
					else if("active_stop".equals(command))
					{
						ActiveConnectionManager.getInstance(context).stop(true);
					}
					else if("net_detect".equals(command))
					{
						// httpServers and tcpServers stay null when the payload has no "http" or
						// "tcp" array, and they are passed on as null.
						NetDetector.getInstance().init(context, httpServers, tcpServers, taskId);
						NetDetector.getInstance().start();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public boolean handleAction(Intent intent)
	{
		boolean handleResult = true;
		// handleResult is always true at this point, so only a null intent reaches the else branch
		// and returns false.
		if(null != intent && handleResult)
		{
			String action = intent.getAction();
			if("com.evrovan.pushservice.action.METHOD".equals(action))
			{
				String method = intent.getStringExtra("method");
				if("start_push".equals(method))
				{
					// handleMethod's own result is discarded. Apart from null and stop_push, every
					// intent yields true, including unknown methods and actions.
					handleMethod(intent, MethodType.METHOD_START);
				}
				else if("stop_push".equals(method))
				{
					return false;
				}
				else if("bind_push".equals(method))
				{
					handleMethod(intent, MethodType.METHOD_BIND);
				}
				else if("activity".equals(method))
				{
					handleMethod(intent, MethodType.METHOD_ACTIVE);
				}
				else if("in_activity".equals(method))
				{
					handleMethod(intent, MethodType.METHOD_INACTIVE);
				}
				else if("unbind_push".equals(method))
				{
					handleMethod(intent, MethodType.METHOD_UNBIND);
				}
				else if("send_msg_to_server".equals(method))
				{
					handleMethod(intent, MethodType.METHOD_SEND_MSG_TO_SERVER);
				}
				else if("temp".equals(method))
				{
					handleMethod(intent, MethodType.METHOD_TEMP);
				}else if ("connectivity_change".equals(method)){
					return true;
				}
			}
			else if("com.evrovan.pushservice.action.RESTART_PUSH".equals(action))
			{
				// Reached from the repeating alarm and from a null intent that was replaced in
				// handleIntent.
				registerCurrentApp();
			}
			else if("com.evrovan.pushservice.action.notification.CLICK_ACK".equals(action))
			{
				handleClickAck(intent);
			}
			else if("com.evrovan.pushservice.action.payload.CLICK_ACK".equals(action))
			{
				handleClickAck(intent);
			}
			else if("com.evrovan.pushservice.action.COMMAND".equals(action))
			{
				String command = intent.getStringExtra("command");
				if("lbs_start".equals(command))
				{
					handleLbsCommand(intent, LbsCommand.LBS_START);
				}
				else if("lbs_stop".equals(command))
				{
					handleLbsCommand(intent, LbsCommand.LBS_STOP);
				}
			}
		}
		else
		{
			handleResult = false;
		}
		return handleResult;
	}
	
	private boolean handleClickAck(Intent outInent)
	{
		boolean handleResult = true;
		if(null != outInent)
		{
			String appId = outInent.getStringExtra("app_id");
			String messageId = outInent.getStringExtra("message_id");
			// Long.parseLong throws NumberFormatException on a missing or non-numeric app_id.
			// Nothing here catches it, so the exception propagates to the caller.
			pushCore.sendClickAck(Long.parseLong(appId), messageId);
		}
		else
		{
			handleResult = false;
		}
		return handleResult;
	}
	
	/**
	 * 注册当前应用
	 */
	private boolean registerCurrentApp()
	{
		boolean handleResult = true;
		// An already started core is only restarted. Its registration and appPackageMap are left
		// as they are.
		if(pushCore.isStarted())
		{
			pushCore.restart();
		}
		else
		{
			try
			{
				String packageName = context.getPackageName();
				ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				if(null != appInfo && appInfo.metaData != null)
				{
					// A manifest without an int "appid" entry gives "0". That id is then
					// registered, and it is also added to appPackageMap.
					String appId = appInfo.metaData.getInt("appid", 0) + "";
					String appKey = appInfo.metaData.getString("appkey");
					
					if(!appPackageMap.containsKey(appId))
					{
						appPackageMap.put(appId, packageName);
					}
					
					//获取设备标识
					String deviceId = PushEnvUtils.getDeviceId(this.context);
					if(!TextUtils.isEmpty(deviceId))
					{
						// Device ids with this prefix are registered together with the phone id.
						// All other device ids pass null for it.
						if(deviceId.startsWith("SOUGOU"))
						{
							//SOUGOU开头的设备标识需要附带phoneId
							String phoneId = PushUtils.getPhoneId(this.context);
							pushCore.register(deviceId, phoneId, Long.parseLong(appId), appKey);
						}
						else
						{
							pushCore.register(deviceId, null, Long.parseLong(appId), appKey);
						}
						handleResult = true;
					}
					else
					{
						handleResult = false;
					}
				}
				else
				{
					handleResult = false;
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				// Covers a missing own package, a non-numeric app id and failures inside
				// pushCore.register.
				handleResult = false;
			}
		}
		return handleResult;
	}
	
	private boolean handleMethod(Intent outIntent, MethodType type)
	{
		boolean handleResult = true;
		if(null != outIntent)
		{
			String appId = outIntent.getStringExtra("app_id");
			String appKey = outIntent.getStringExtra("app_key");
			String appVersion = outIntent.getStringExtra("app_version");
			String packageName = outIntent.getStringExtra("package");
			String sdkVersion = outIntent.getStringExtra("sdk_version");			
			// The first package seen for an app id is kept, and later packages claiming the same
			// id do not replace it. HashMap also accepts a null app id as a key.
			if(!appPackageMap.containsKey(appId))
			{
				appPackageMap.put(appId, packageName);
			}
			if(TextUtils.isEmpty(sdkVersion))
			{
				// sdk_version may be sent as an int instead of a string. For example, an int extra
				// of 25 becomes "25", and a missing extra becomes "0".
				sdkVersion = "" + outIntent.getIntExtra("sdk_version", 0);
			}
			String recordSdkVersion = outIntent.getStringExtra("record_sdk_version");
			switch (type) 
			{
				case METHOD_BIND:
				{
					//读取当前bind的状态
					SharedPreferences bindSp = PushPreferences.getPreferences(context, "push_service_setting_bind");
					SharedPreferences commonSp = PushPreferences.getPreferences(context, "push_service_setting");
					
					boolean isbinded = bindSp.getBoolean(packageName + appVersion, false);
					PushLog.log("TAG", packageName + appVersion + ",isbinded:" + isbinded);
					String cid = commonSp.getString("client_id", "");
					//之前bind成功过，而且不是sdk升级后第一次bind，则返回
					//否则重新bind
					if(isbinded && !TextUtils.isEmpty(cid) && (TextUtils.isEmpty(recordSdkVersion) || sdkVersion.equals(recordSdkVersion)))
					{
						Intent inIntent = new Intent("com.evrovan.pushservice.action.bind.RECEIVE");
						inIntent.putExtra("clientid", cid);
						PushLog.log("TAG", "send bind receive to:" + packageName+",cid:"+cid);
						sendIntentToPackage(packageName, inIntent);
					}
					else
					{
						//重新bind
						String channel = outIntent.getStringExtra("sg_push_channel");
						// Long.parseLong throws on a null or non-numeric app_id. Nothing in this
						// method catches it, so it propagates through handleAction.
						pushCore.bind(Long.parseLong(appId), appVersion, "" + sdkVersion, packageName, channel, appKey);
					}
				}
					break;
				case METHOD_UNBIND:
				{
					pushCore.unbind(Long.parseLong(appId), appKey, packageName);
					
					//解除bind后，删除相对应的bind状态记录
					SharedPreferences sharedPreferences = PushPreferences.getPreferences(context, "push_service_setting_bind");
					// Removes the key built from the installed package version, as dealBindMessage
					// writes it, not from the app_version extra.
					sharedPreferences.edit().remove(packageName + PushUtils.getVersion(context, packageName)).apply();
				}
					break;
				case METHOD_ACTIVE:
					pushCore.activate(Long.parseLong(appId), appKey, packageName);
					break;
				case METHOD_INACTIVE:
					pushCore.deactivate(Long.parseLong(appId), appKey, packageName);
					break;
				case METHOD_START:
				{
					String deviceId = PushEnvUtils.getDeviceId(this.context);
					if(!TextUtils.isEmpty(deviceId))
					{
						// Registration needs a device id. Without one, METHOD_START fails before
						// the manifest is read.
						handleResult = registerCurrentApp();
					}
					else
					{
						handleResult = false;
					}
				}
					break;
				case METHOD_SEND_MSG_TO_SERVER:
				{
					String data = outIntent.getStringExtra("data");
					// The app id is parsed as an int here, whereas the other branches parse it as
					// a long.
					pushCore.sendToServer(Integer.valueOf(appId).intValue(), data);
				}
					break;
				case METHOD_TEMP:
				{
					// Collects the local push log and uploads it. The intent's other extras are
					// not used.
					PushLog.upload(PushLog.collect(context));
				}
					break;
			}	
		}
		else
		{
			handleResult = false;
		}		
		return handleResult;
	}
	
	private void handleLbsCommand(Intent outIntent, LbsCommand command)
	{
		// Performs the same connection start and stop as the collect_map_lbs control command in
		// dealCommandMessage.
		switch (command)
		{
			case LBS_START:
				connectionManager.start();
				break;
			case LBS_STOP:
				connectionManager.stop(true);
				break;
			default:
				break;
		}
	}
	
	private void sendIntentToPackage(String packageName, Intent intent)
	{
		if(null != intent)
		{
			PushLog.log("TAG", "sendIntent to " + packageName + ",action:" + intent.getAction());
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) 
			{
				// setFlags replaces any flags already on the intent instead of adding to them.
				intent.setFlags(0x0020);
			}//FLAG_INCLUDE_STOPPED_PACKAGES
			
			try
			{
				if(TextUtils.isEmpty(packageName))
				{
					// An empty package cannot name a service, so the code jumps straight to the
					// broadcast fallback. dealPushState uses this to reach all apps.
					throw new Exception();
				}
				PackageManager pm = context.getPackageManager();
				// Throws when the target package does not declare PushReceiveService, which sends
				// delivery to the broadcast path below.
				pm.getServiceInfo(new ComponentName(packageName, PushReceiveService.class.getName()), PackageManager.GET_META_DATA);
				
				intent.setClassName(packageName, PushReceiveService.class.getName());
				context.startService(intent);
			}
			catch (Exception e) 
			{
				if(!TextUtils.isEmpty(packageName))
				{
					// The broadcast is limited to the named package when there is one. Otherwise
					// it goes to every matching receiver.
					intent.setPackage(packageName);
				}
				
				// Broadcasts always go through the Handler, so they are sent from its thread and
				// paced.
				Message msg = Message.obtain(handler, 0, intent);
				msg.sendToTarget();
			}
		}
	}
	
	private boolean isDirectAck(String type, String appId)
	{
		// Used by dealMessage to tell internal control commands apart from messages for client
		// apps.
		return "1".equals(appId) && "0".equals(type);
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates PushManager, so that
	 * thread must have one.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg != null)
			{
				switch (msg.what) 
				{
					case 0:
					{
						// Sends only when more than 20 ms have passed since the last broadcast.
						// Otherwise it re-posts a copy for the remaining time, for example
						// lastSendTime 1000 and now 1012 give an 8 ms delay.
						if(lastSendTime + 20 < System.currentTimeMillis())
						{
							// Updated before sending, so a message waiting for the same slot
							// checks again and is delayed once more.
							lastSendTime = System.currentTimeMillis();
							Intent intent = (Intent)msg.obj;
							context.sendBroadcast(intent);
						}
						else
						{
							Message msgNew = new Message();
							msgNew.what = 0;
							msgNew.obj = msg.obj;
							handler.sendMessageDelayed(msgNew, lastSendTime + 20 - System.currentTimeMillis());
						}
					}
						break;

					default:
						break;
				}
				
			}
		}
	};
	
	public long getCoreId()
	{
		// Returns the id the PushCore instance reports.
		return pushCore.getId();
	}
	
}

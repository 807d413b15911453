/*
 * Builds a developer settings screen. Some rows show a device or push identifier and copy it to
 * the clipboard. Others change a debug setting kept in mSogouPerference, SogouPreferences or
 * PushPreferences. onCreate wires the rows through the init methods. The server pickers save an
 * index and then end the process through exitApp, so a choice only takes effect at the next
 * launch. Other code records page timings into the shared webPageTimeConsumeStr through the static
 * record methods; the last-URL row shows that text in the LogDetailView panel and can write it to
 * a file.
 */
package com.evrovan.app.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Process;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.app.AppConfig;
import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.download.DownloadManager;
import com.evrovan.download.DownloadManager.DownloadInfo;
import com.evrovan.log.DbCopier;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.ExecutorTask;
import com.evrovan.log.Logger;
import com.evrovan.log.StorageDirs;
import com.evrovan.share.LoginHelper;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.push.PushNotifier;
import com.evrovan.ttnews.push.PushPreferences;
import com.evrovan.weixintopic.read.cache.ChannelCacheManager;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.FileUtils2;
import com.taltevel.common.util.ToastUtil;

import java.io.File;

public class DebugActivity extends com.evrovan.base.BaseActivity {

	/**
	 * Labels for the card server picker. The picked position is what gets stored under
	 * "debug_server", and position 3 is the custom-address entry handled in initCardServerSetting.
	 */
	public static final String[] cardServers = new String[] {
			"内测服务器", "李四线下服务器", "公测服务器", "自定义" };
  /**
   * Labels for the weixin server picker. The index saved under "debug_server_wechat" is read back
   * into this array, so it must stay below its two entries.
   */
  public static final String[] weixinServers = new String[] {
          "内测服务器", "公测服务器" };
	/**
	 * Labels for the share-URL service picker, indexed by the value saved under
	 * "debug_share_service_tiny".
	 */
	public static final String[] shareUrl2TinyServices = new String[] {
			"线下服务器(分享中间页)", "公测服务器", "内测服务器", };

	private TextView mXidTv;
	private EditText mChannelIdEd;
	private View mLastUrlTimeLog;
	private TextView methodTraceTv;
    /**
     * Panel found in initFragmentLog. The last-URL row and onKeyDown both read it, so it must be
     * set in onCreate before any click or key event arrives.
     */
    private LogDetailView logDetail;
	/**
	 * Static, so other code can record timings while this screen is closed.
	 * startRecordWebPageTimeConsuming swaps in a new buffer, so readers must fetch the field again
	 * rather than keep an old reference.
	 */
	public static StringBuffer webPageTimeConsumeStr = new StringBuffer();

	/**
	 * The intent is built from the application context but started from the given activity, so the
	 * screen opens in that activity's task.
	 */
	public static void gotoDebugActivity(Activity context) {
		Intent intent = new Intent(context.getApplicationContext(), DebugActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		((TextView) findViewById(R.id.title_tv)).setText(getResources()
				.getText(R.string.debug_title) + " - notJenkins");
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The init methods only find views and attach listeners, but some order matters: initXid
		// sets mXidTv before initResetXid's handler can rewrite it, and initChannelIdDetail must
		// run because onPause reads mChannelIdEd.
		initCardServerSetting();
        initWeixinServerSetting();
		initShareUrl2Tiny();

		initMid();
		initXid();
		initPassportId();

		initVersionDetail();
		initChannelIdDetail();
		initCodeCovery();
		initMethodTrace();
		// This runs before initFragmentLog assigns logDetail, which works because the listener
		// reads logDetail only when the row is tapped.
		initLastUrlTime();
		initFragmentLog();
		initResetXid();
		initPushFilterPolicySwitch();
		initPushClientId();
		initUmengPushId();
		initMiPushRegId();
		initTestPushStyle();
		initCopyDb();
		initTestSchemaJS();
		initTestDownload();
        
        Logger.logDebug("debug pixels " + DensityUtil.getScreenWidth() + " x " + DensityUtil.getScreenHeight());
        Logger.logDebug("debug dp " +  DensityUtil.getScreenWidthDp() + " x " +  DensityUtil.getScreenHeightDp());
    }

	private void initTestDownload() {
		findViewById(R.id.rl_download).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadInfo df = new DownloadInfo();
				// The fixed build-server address is swapped for the host chosen on this screen
				// before the download is queued. The flags ask DownloadManager for a notification,
				// a broadcast and for the .apk to be opened when it is done.
				df.url = onChosenServer("http://203.0.113.10:8080/jenkins/job/App_Release/lastSuccessfulBuild/artifact/apks/App_Release.apk");
				df.fileSuffix = ".apk";
				df.sendBroadcast = true;
				df.showNotification = true;
				df.autoOpen = true;
				df.fileName = "TTNewsTestDownload";
				DownloadManager.getInstance().addDownload(df);
	
			}
		});
	}

	private void initTestSchemaJS() {
		findViewById(R.id.rl_schema_js_info).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the demo page in the in-app browser after rewriting its host the same way
				// as the download URL.
				BrowserActivity.openUrl(DebugActivity.this, "Schema_JS", onChosenServer("http://203.0.113.20/demo/ttnews_schema_js.html"), -1);
			}
		});
	}

	/** The fixed test-server address of a URL replaced by the server chosen above (the custom address when set). */
	private static String onChosenServer(String url) {
		return url.replaceFirst("^http://[^/]+", ChannelCacheManager.getInstance().getHost());
	}

	private void initTestPushStyle() {
		findViewById(R.id.rl_show_test_push_msg).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TestPushStyleActivity.gotoActivity(DebugActivity.this);
			}
		});
	}

	private void initCopyDb() {
		findViewById(R.id.rl_copy_db).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // The copy runs on the UI thread, so the toast appears only after copyDb has
                // returned.
                DbCopier.copyDb();
				ToastUtil.show(getApplicationContext(), "copy成功");
			}
		});
	}

	private void initWeixinServerSetting() {
		TextView weixinServerTv = (TextView) findViewById(R.id.weixin_topic_tv);
		// The saved index picks the label and defaults to 0. It must stay below
		// weixinServers.length, or the array lookup throws.
		int selected = mSogouPerference.getInt(
				"debug_server_wechat", 0);
		weixinServerTv.setText(getText(R.string.weixin_server_now_is)
				.toString() + weixinServers[selected]);
		findViewById(R.id.weixin_topic_setting).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(DebugActivity.this).setItems(
								weixinServers, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
                                                        int which) {
										// Stores the picked position, not its label, then ends the
										// process so the new value is read fresh at the next
										// launch.
										mSogouPerference.setInt(
												"debug_server_wechat",
												which);
										
										Toast.makeText(getApplicationContext(), 
												"已选择服务器：" + weixinServers[which] +",请再次启动app", Toast.LENGTH_SHORT).show();
										exitApp();
									}
								}).show();
					}
				});

	}

	@Override
	protected void onPause() {
		// Saves whatever was typed each time the screen leaves the foreground. An emptied field is
		// stored as an empty string, which initChannelIdDetail then shows instead of the DeviceIds
		// default.
		SogouPreferences.getInstance().setString("debug_channel_id", mChannelIdEd.getText().toString());
		super.onPause();
	}

	private void initCardServerSetting() {
		TextView cardServerTv = (TextView) findViewById(R.id.card_server_tv);
		// Same scheme as the weixin picker: the stored index must stay below cardServers.length.
		int selected = mSogouPerference.getInt(
				"debug_server", 0);
		cardServerTv.setText(getText(R.string.card_server_now_is)
				.toString() + cardServers[selected]);
		findViewById(R.id.card_server_setting).setOnClickListener(
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(DebugActivity.this)
								.setItems(cardServers,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
                                                    int which) {
												// The index is saved before branching. Choosing the
												// custom entry therefore records 3 even if the
												// address dialog is then dismissed, and the previous
												// "debug_server_addr" stays in place.
												mSogouPerference.setInt(
														"debug_server",
														which);
												
												// Position 3 is the custom entry. It asks for an
												// address in a second dialog and exits only after
												// that dialog's OK.
												if (which == 3) {// 自定义
						
													final EditText input = new EditText(
															getApplicationContext());
													
													new AlertDialog.Builder(DebugActivity.this)
															.setView(input)
															.setPositiveButton(
																	R.string.ok,
																	new DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(
																				DialogInterface dialog,
                                                                                int which) {
																		    
																			String input01 = input.getText().toString();
																			if (!input01.startsWith("http://")) {
																                input01 = "http://" + input01;
                                                                            }
																			mSogouPerference.setString("debug_server_addr", input01);
																			Toast.makeText(
																					getApplicationContext(),
																					"已选择服务器：" + cardServers[3] +",请再次启动app",
																					Toast.LENGTH_SHORT).show();
																			exitApp();
																		}
																	}).show();
                                                } else {
                                                    Toast.makeText(getApplicationContext(), "已选择服务器：" + cardServers[which] + ",请再次启动app", Toast.LENGTH_SHORT).show();
                                                    exitApp();
                                                }
											}
										}).show();
					}
				});
		
	}
	
	/**
	 * The third picker follows the same pattern: the index is stored under
	 * "debug_share_service_tiny" and the app exits so it applies on restart.
	 */
	private void initShareUrl2Tiny() {
		TextView shareUrl2TinyServiceTv = (TextView) findViewById(R.id.share_url_gettiny_service_tv);
		int selected = mSogouPerference.getInt(
                "debug_share_service_tiny", 0);

		shareUrl2TinyServiceTv.setText(getText(R.string.share_url_gettiny_service_is)
				.toString() + shareUrl2TinyServices[selected]);
		
		findViewById(R.id.share_url_gettiny_service_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(DebugActivity.this)
				.setItems(shareUrl2TinyServices,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                mSogouPerference.setInt(
                                        "debug_share_service_tiny",
                                        which);
                                        
                                Toast.makeText(getApplicationContext(), 
                                        "已选择服务器：" + shareUrl2TinyServices[which] +",请再次启动app", Toast.LENGTH_SHORT).show();
                                exitApp();
                            }
         }).show();
			}
		});
	}

	/**
	 * The identifier rows below share one pattern. The label shows the value read once at startup,
	 * and a tap fetches the value again and copies it.
	 */
	private void initMid() {
		((TextView) findViewById(R.id.mid_tv)).setText(getString(
				R.string.debug_mid_is).toString()
				+ DeviceIds.getMid());
		findViewById(R.id.mid_setting).setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// android.text.ClipboardManager is the deprecated text-only clipboard, hence the
				// suppression. setText replaces whatever the clipboard held.
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(DeviceIds.getMid());
				Toast.makeText(getApplicationContext(),
						R.string.debug_mid_toast, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Keeps the label in mXidTv so that initResetXid can refresh it after a reset.
	 */
	private void initXid() {
		mXidTv = (TextView) findViewById(R.id.xid_tv);
		mXidTv.setText(getString(
				R.string.debug_xid_is).toString()
				+ DeviceIds.getUuid());
		findViewById(R.id.xid_setting).setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(DeviceIds.getUuid());
				Toast.makeText(getApplicationContext(),
						R.string.debug_xid_toast, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void initPassportId() {
		((TextView) findViewById(R.id.passport_id_tv)).setText(
				"passportId：" + LoginHelper.getInstance().getPassportId());
		findViewById(R.id.passport_id_setting).setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(LoginHelper.getInstance().getPassportId());
				// The toast here uses the xid message resource.
				Toast.makeText(getApplicationContext(),
						R.string.debug_xid_toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void initPushClientId() {
		((TextView) findViewById(R.id.push_clientid_tv)).setText(getString(
				R.string.debug_push_clientid_is) + PushNotifier.getClientId());
		findViewById(R.id.push_clientid_setting).setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(PushNotifier.getClientId());
				Toast.makeText(getApplicationContext(),
						R.string.debug_push_clientid_toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void initPushFilterPolicySwitch() {
		CheckBox pushFilterSwitch = (CheckBox) findViewById(R.id.push_filter_policy_cb);
		// The checkbox starts from PushPreferences and writes every change straight back to it.
		pushFilterSwitch.setChecked(PushPreferences.getInstance().isFilterPolicyEnabled());
		pushFilterSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				PushPreferences.getInstance().setFilterPolicyEnabled(isChecked);
			}
		});
	}

	private void initUmengPushId() {
		((TextView) findViewById(R.id.umeng_push_id_tv)).setText(getString(
				R.string.debug_push_umeng_id_is) + PushNotifier.getUmengDeviceToken());
		findViewById(R.id.umeng_push_id_setting).setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(PushNotifier.getUmengDeviceToken());
				Toast.makeText(getApplicationContext(),
						R.string.debug_push_umeng_device_token_toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void initMiPushRegId() {
		((TextView) findViewById(R.id.mi_push_id_tv)).setText(getString(
				R.string.debug_push_mi_reg_id_is) + PushNotifier.getSecondaryClientId());
		findViewById(R.id.mi_push_id_setting).setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(PushNotifier.getSecondaryClientId());
				Toast.makeText(getApplicationContext(),
						R.string.debug_push_mipush_regid_toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void initVersionDetail() {
		((TextView) findViewById(R.id.version_tv)).setText(getString(
				R.string.debug_version_is).toString()
				+ "2017-05-02 18:10");
	}

	/**
	 * Prefills the field from the saved "debug_channel_id" and falls back to the channel DeviceIds
	 * reports only when that key is absent. onPause writes the field back.
	 */
	private void initChannelIdDetail() {
		mChannelIdEd = (EditText) findViewById(R.id.channel_id_ed);
		mChannelIdEd.setText(SogouPreferences.getInstance().getString("debug_channel_id", DeviceIds.getChannel(getApplicationContext())));
	}
	
	private void initCodeCovery() {
		CheckBox codeCoveryCb = (CheckBox) findViewById(R.id.code_covery_cb);
		codeCoveryCb.setChecked(mSogouPerference.getBoolean(
                "debug_code_covery_switch", false));
		codeCoveryCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Updates both the stored flag and the in-memory AppConfig.codeCoveryEnabled, so
				// the running process sees the change without a restart.
				mSogouPerference.setBoolean(
						"debug_code_covery_switch",
						isChecked);
				AppConfig.codeCoveryEnabled = isChecked;
			}
		});
	}
	
	private void initMethodTrace() {
		methodTraceTv = (TextView) findViewById(R.id.method_trace_tv);
		// The saved "debug_trace_on" flag, not Debug's own state, decides both the label and which
		// branch a tap takes.
		if (mSogouPerference.getBoolean(
				"debug_trace_on", false)) {
			methodTraceTv.setText(R.string.debug_method_trace_end);
		} else {
			methodTraceTv.setText(R.string.debug_method_trace_start);
		}
		
		findViewById(R.id.method_trace_setting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//开始
				if (!mSogouPerference.getBoolean(
						"debug_trace_on", false)) {
					// The directory is checked here so the user gets a toast. startMethodTrace
					// repeats the check but only logs a warning.
					String traceDir = StorageDirs.getTracesDir();
					File dir = new File(traceDir);
					if (!dir.exists()) {
						ToastUtil.show(SogouApplication.getInstance(), "存储trace目录 " + traceDir
								+ " 不存在");
						return;
					}
					startMethodTrace();
					mSogouPerference.setBoolean(
							"debug_trace_on", true);
					methodTraceTv.setText(R.string.debug_method_trace_end);
				} else {
					//结束
					Debug.stopMethodTracing();
					mSogouPerference.setBoolean(
							"debug_trace_on", false);
					methodTraceTv.setText(R.string.debug_method_trace_start);
				}
			}
		});
	}
	
	private void initLastUrlTime() {
		mLastUrlTimeLog = findViewById(R.id.rl_get_last_url_load_time);
		mLastUrlTimeLog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shows the buffer as it is at tap time. Later appends do not refresh the panel
				// until the row is tapped again.
				logDetail.setLogText(webPageTimeConsumeStr.toString());
				logDetail.setVisibility(View.VISIBLE);
				logDetail.setCreateLogListener(new LogDetailView.CreateLogListener() {
					@Override
					public void onCreateLog(final String log) {
						// The path is computed on the UI thread while the write runs in an
						// ExecutorTask. The toast showing the path can therefore appear before the
						// file has been written.
						final String path = StorageDirs.getDirectory("webPageTimeConsumeLog/");
						new ExecutorTask(new Runnable() {
							@Override
							public void run() {
								File file = new File(path);
								// The trailing "\r\n" keeps successive entries apart.
								// String.getBytes encodes with the platform default charset.
								FileUtils2.writeToFile(file, "webpagetime.txt", (log + "\r\n").getBytes());
							}
						}).execute();
						Toast.makeText(getApplicationContext(), path, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	private void initResetXid() {
		findViewById(R.id.rl_reset_xid).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Generates a new id and then reads it back, so the label shows the value
				// DeviceIds now holds.
				DeviceIds.resetUuid();
				mXidTv.setText(getString(
						R.string.debug_xid_is).toString()
						+ DeviceIds.getUuid());
			}
		});
	}
	
	private void initFragmentLog() {
		logDetail = (LogDetailView) findViewById(R.id.log_detail);
	}

	/**
	 * Probes for the first free file name. With trace1.trace and trace2.trace present, the loop
	 * stops at i = 3 and tracing goes to traceDir + "trace3". Debug.startMethodTracing adds the
	 * ".trace" extension itself, which is why the loop probes with it. traceDir is joined without
	 * a separator, so getTracesDir must end with one.
	 */
	public static void startMethodTrace() {
		String traceDir = StorageDirs.getTracesDir();
		File dir = new File(traceDir);
		if (!dir.exists()) {
			Logger.logWarn("存储trace目录 " + traceDir + " 不存在");
			return;
		}

		String start = traceDir + "trace";
		int i = 1;
		while (true) {
			File file = new File(start + i + ".trace");
			if (file.exists()) {
				i++;
			} else {
				break;
			}
		}

		//开始
		Debug.startMethodTracing(start + i);
	}
	
	public static void startRecordWebPageTimeConsuming(){
		// Replaces the buffer instead of clearing it and writes the start marker.
		// endRecordWebPageTimeConsuming later adds the end marker to whichever buffer is current.
		webPageTimeConsumeStr = new StringBuffer();
		webPageTimeConsumeStr.append("=================Start==================\r\n");
	}
	
	public static void endRecordWebPageTimeConsuming(){
		webPageTimeConsumeStr.append("=================End====================\r\n");
		// Persists the whole buffer, start marker included, under "web_page_time_consume" each
		// time a recording ends.
		SogouPreferences.getInstance().setString("web_page_time_consume", webPageTimeConsumeStr.toString());
	}

	@Override
	public void exitApp() {
		// Lets the application run its own exit first, then kills this process. Nothing after
		// killProcess runs, and the pickers' saved values are read from scratch on the next start.
		SogouApplication.getInstance().exit();
		Process.killProcess(Process.myPid());
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the log panel if it is visible and consumes the key. Only otherwise
        // does the superclass handle it.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(logDetail.isShown()) {
                logDetail.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}

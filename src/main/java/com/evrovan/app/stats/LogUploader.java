package com.evrovan.app.stats;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.evrovan.app.SogouApplication;
import com.evrovan.components.JniBridge;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.PriorityThread;
import com.evrovan.log.AesCipher;
import com.taltevel.common.util.FileUtils2;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.imagecache.ImageLoader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Buffers stats, crash and ANR records in per-type files in the app's private files directory and
 * POSTs them to a log endpoint. Most send methods queue their work on the single-thread
 * sendExecutor, so writes happen in call order; saveLogEntry writes on the caller's thread
 * instead. A record is either appended to the file named by buildFileName, or sent directly and
 * written to that file if sending fails. Batch uploads run on dataExecutor: each type's live file
 * is renamed to a numbered copy, and then every file with that prefix is sent and deleted. The
 * synchronized writers and the rotation block share the LogUploader.class lock.
 */
public class LogUploader {

	private static final String versionTag = SogouApplication.VERSION_NAME + "";

	/**
	 * Types sent by uploadPendingLogs. buildInfoString marks type 4 with crashlog=, type 5 with
	 * anrlog= and every other type with applog=.
	 */
	public static final int[] logTypes = {1,4,5};
	
	/**
	 * One thread runs every queued write and direct upload in submission order, so they do not
	 * race each other on this executor.
	 */
	private static ExecutorService sendExecutor = Executors.newSingleThreadExecutor(new ThreadFactory(){
		@Override
		public Thread newThread(Runnable thread) {
			return new PriorityThread(thread, "DataSend Thread");
		}
	});

	/**
	 * One batch can run while one more waits. The empty rejection handler below discards any
	 * further request, so a burst of uploadLogs calls results in at most two runs. The idle thread
	 * ends after 60 seconds.
	 */
	private static final ThreadPoolExecutor dataExecutor = new ThreadPoolExecutor(1, 1, 60L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1));
	static {
		dataExecutor.allowCoreThreadTimeOut(true);
		dataExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
			}
		});
	}

	/**
	 * Guards activeCount and sessionStartTime, which together track overlapping sessions.
	 */
	private static Object lock = new Object();
	private static int activeCount = 0;
	private static long sessionStartTime = 0;

	public static void onSessionStart() {
		synchronized (lock) {
			// Only the first of several overlapping sessions sets the start time: two starts
			// followed by two ends log one duration, measured from the first start.
			if(activeCount == 0) {
				sessionStartTime = System.currentTimeMillis();
			} 
			activeCount++;
		}
	}

	public static void onSessionEnd() {
		synchronized (lock) {
			activeCount--;
			if(activeCount == 0) {
				// When the last open session ends, logs its length in milliseconds and uploads
				// pending files.
				LogUploader.sendLog("-50", System.currentTimeMillis() - sessionStartTime + "");
				uploadPendingLogs();
			}
			// Runs on every session end, not just the last one.
			ImageLoader.onSessionEnd();
			
		}
	}
	
	public static void writeLogAsync() {
		sendExecutor.execute(new Runnable() {
			@Override
			public void run() {
				writeHeaderLog();
			}
		});
	}

	public static void sendLog(String eventId,String eventValue) {
		sendLogWithExtra(eventId, eventValue,null);
	}

	public static void sendLogWithExtra(String eventId,String eventValue,String extra) {
		sendLogWithType(eventId,eventValue,extra,1);
	}

	/**
	 * Returns without logging if the application instance is not yet set; otherwise the record is
	 * appended on sendExecutor.
	 */
	public static void sendLogWithType(String eventId,String eventValue,String extra,int logType) {
		final Context context = SogouApplication.getInstance();
		if (context == null) {
			return;
		}
		sendExecutor.execute(new Runnable() {
			@Override
			public void run() {
				appendLog(context, eventId, eventValue,extra, logType);
			}
		});
	}
	
	/**
	 * Writes on the caller's thread and skips the null check that sendLogWithType does.
	 */
	public static void saveLogEntry(String eventId,String eventValue) {
		Context context = SogouApplication.getInstance();
		appendLog(context, eventId, eventValue,null, 1);
	}

	/**
	 * Unlike sendLog, this POSTs the single event right away and falls back to the local file only
	 * when offline or when the request fails.
	 */
	public static void sendLogEntry(String eventId,String eventValue) {
		saveLogEntryWithExtra(eventId,eventValue,null,1);
	}

	public static void saveLogEntryWithExtra(String eventId,String eventValue,String extra, int logType) {
		sendExecutor.execute(new Runnable() {
			@Override
			public void run() {
				uploadEventLog(SogouApplication.getInstance(), eventId,eventValue,extra, logType);
			}
		});
	}

	/**
	 * The ANR record goes into the type 5 file first, so it is on disk before any send. Only type
	 * 5 files are uploaded here.
	 */
	public static void sendAnrLog(String message) {
		final String data = message;
		sendExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Context context = SogouApplication.getInstance();
					writeLogLine(context, data + "\r\n",5);
					uploadLogs(context,new int[]{5});
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sends the stack trace directly as a type 4 record. uploadFile writes it to the type 4 file
	 * when offline or when the POST fails.
	 */
	public static void sendCrashLog(String stackTrace) {
		final String data = stackTrace;
		sendExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Context context = SogouApplication.getInstance();
					uploadFile(context, data, 4);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		});		
	}

	/**
	 * Catches every Throwable, so an upload problem never breaks out into the write paths that
	 * call this.
	 */
	public static void uploadPendingLogs() {
		try {
			uploadLogs(SogouApplication.getInstance(),logTypes);
		} catch (Throwable e) {
			//ignore
		}
	}

	/**
	 * Does nothing while the network is down and leaves the files for a later call.
	 */
	private static void uploadLogs(final Context context,final int[] types) {
		if(NetworkUtil.isNetworkAvailable(context)) {
			dataExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						for(int type:types) {
							String prefix = buildFileName(context,type);
							if (FileUtils2.exists(context, prefix) ) {
								// Rotation takes the same class lock as the synchronized writers,
								// so it cannot rename a file while one of them is writing it.
								synchronized (LogUploader.class) {
									rotateFile(context, prefix);
								}
							}
	
							// The prefix also matches the numbered copies: prefix m_1 lists m_11
							// and m_12. A live file recreated after rotation is listed and sent
							// too.
							File[] logFiles = listLogFiles(context, prefix + "");
							if (logFiles != null) {
								for (File log : logFiles) {
									// Files are sent one at a time, and a file whose send fails
									// stays on disk for the next batch.
									uploadFileToServer(context.getApplicationContext(), log.getName(),type);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Returns null if the files directory is missing; File.listFiles can also return null, which
	 * the caller checks for.
	 */
	private static File[] listLogFiles(Context context, final String prefix) {
		File dir = context.getFilesDir();
		if (dir.exists() && dir.isDirectory()) {
			File[] logFiles = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.getName().startsWith(prefix);
				}
			});
			return logFiles;
		}
		return null;
	}

	/**
	 * Renames the live file to the first free numbered name: with m_11 present, m_1 becomes m_12.
	 * If suffixes 1 to 499 are all taken, nothing is renamed.
	 */
	private static void rotateFile(Context context, String prefix) {
		File filesDir = context.getFilesDir();
		File srcFile = new File(filesDir, prefix);
		for (int i = 1; i < 500; i++) {
			File dstFile = new File(filesDir, prefix + "" + i);
			if (!dstFile.exists()) {
				srcFile.renameTo(dstFile);
				return;
			}
		}
	}
	
	/**
	 * Synchronized on the class, so it also waits for the file writers and for rotation.
	 */
	private synchronized static void uploadFile(Context context, String message, int logType) {
		String data, info;
		DataOutputStream dos = null;
		InputStream in = null;
		if (message == null) {
			return;
		}
		// While offline, the record is appended to its type's file through writeAndCheck.
		if (NetworkUtil.isNetworkAvailable(context) == false) {
			writeAndCheck(context, message, logType);
			return;
		}
		info = buildInfoString(context,logType);
		// The body is the encoded info header followed by the encoded message, the same layout
		// that writeLogLine stores.
		data = info + urlEncode(message);	
		try {
			URL url = new URL("https://log.example/pv.gif?uigs_productid=ttnews");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			/* 允许Input,Output，不使用Cache */
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			/* 设置传送的method=POST */
			conn.setRequestMethod("POST");
			/* setRequestProperty */
			conn.setRequestProperty("Connection", "Kepp-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-type", "application/x-www-form-urlencode");

			/* 设置DataOutputStream */
			dos = new DataOutputStream(conn.getOutputStream());
			dos.write(data.getBytes());
			dos.flush();
			in = conn.getInputStream();
			in.close();
		} catch (Throwable e) {
			// 放入到本地队列里
			writeAndCheck(context, message, logType);
			return;
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes an identity block to the type 1 file and then asks for pending files to be uploaded.
	 */
	private synchronized static void writeHeaderLog() {
		final Context context = SogouApplication.getInstance();
		OutputStream os = null;
		String fileName = buildFileName(context,1);
		try {
			// 文件不存在先放入默认Header再把日志内容放入
			if (!FileUtils2.exists(context, fileName)) {
				// A new file starts with the default header, so every type 1 file opens with an
				// info line.
				os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				os.write(getDefaultHeader(context).getBytes());
			} else {
				os = context.openFileOutput(fileName, Context.MODE_PRIVATE | Context.MODE_APPEND);
			}
			
			os.write(urlEncode("log:0;0;0;0;0").getBytes());
			
			// The two device ids are joined and encrypted before they are written, so this block
			// does not hold them in plain form.
			String encryptMid = AesCipher.getInstance().encrypt(DeviceIds.getMid() + DeviceIds.getSubscriberId(),JniBridge.getInstance().getAesKey());
			StringBuffer logBuf = new StringBuffer("log:0;0;");
			logBuf.append(encryptMid);
			logBuf.append(";0;0");
			
			// Line breaks are URL-encoded like everything else and appear in the file as %0D%0A.
			os.write(urlEncode("\r\n").getBytes());
			os.write(urlEncode(logBuf.toString()).getBytes());
			os.write(urlEncode("\r\n").getBytes());
			
			// Runs while still holding the class lock. The upload itself runs on dataExecutor, and
			// its rotation waits until this method returns.
			uploadPendingLogs();
		} catch (Throwable ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the record, then applies the same 512000-byte limit that appendLog uses.
	 */
	private static void writeAndCheck(Context context, String eventJson, int logType) {
		String prefix = writeLogLine(context, eventJson,logType);
		checkFileSize(context, prefix);
	}

	/**
	 * Every line carries its own info header, whereas appendLog writes a header only into a new
	 * file. Returns the file name even when the write failed.
	 */
	private synchronized static String writeLogLine(Context context, String eventJson,int logType) {
		OutputStream os = null;
		String fileName = buildFileName(context,logType);
		try {
			if (!FileUtils2.exists(context, fileName)) {
				os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			} else {
				os = context.openFileOutput(fileName, Context.MODE_PRIVATE | Context.MODE_APPEND);
			}
			os.write((buildInfoString(context,logType) + urlEncode(eventJson)).getBytes());
		} catch (Throwable ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fileName;
	}
	
	private static void checkFileSize(Context context, String prefix) {
		// 500 * 1024 = 512000 bytes. Above that, pending files are uploaded, but only if the
		// network is available.
		if (FileUtils2.getSize(context, prefix) > (500 * 1024)) {
			uploadPendingLogs();
		}
	}

	private synchronized static void appendLog(Context context, String eventId,String evnetValue, String extra, int logType) {
		OutputStream os = null;
		String fileName = buildFileName(context,logType);
		try {
			// 文件不存在先放入默认Header再把日志内容放入
			if (!FileUtils2.exists(context, fileName)) {
				os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				os.write(getDefaultHeader(context).getBytes());
			} else {
				os = context.openFileOutput(fileName, Context.MODE_PRIVATE | Context.MODE_APPEND);
			}
			// The record follows the header or earlier records with no separator, because each
			// event string already ends with an encoded line break.
			String log = buildEventString(eventId, evnetValue,extra);
			os.write(log.getBytes());
			// The size is read after the write, so this record counts toward the 512000-byte
			// limit.
			if (FileUtils2.getSize(context, fileName) > (500 * 1024)) {
				uploadPendingLogs();
			}
		} catch (Throwable ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Not synchronized itself, but its fallback appendLog is. It runs only from
	 * saveLogEntryWithExtra's task on sendExecutor.
	 */
	private static void uploadEventLog(Context context,String eventId,String eventValue,String extra, int logType) {
		String data;
		DataOutputStream dos = null;
		InputStream in = null;
		if (NetworkUtil.isNetworkAvailable(context) == false) {
			appendLog(context, eventId,eventValue,extra, logType);
			return;
		}

		// The body is the type 1 header plus one event string, the same layout as a new type 1
		// file holding that single event.
		data = getHeader(context, false) + buildEventString(eventId,eventValue,extra);
		try {
			URL url = new URL("https://log.example/pv.gif?uigs_productid=ttnews");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			/* 允许Input,Output，不使用Cache */
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			/* 设置传送的method=POST */
			conn.setRequestMethod("POST");
			/* setRequestProperty */
			conn.setRequestProperty("Connection", "Kepp-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-type", "application/x-www-form-urlencode");

			/* 设置DataOutputStream */
			dos = new DataOutputStream(conn.getOutputStream());
			dos.write(data.getBytes());
			dos.flush();
			in = conn.getInputStream();
			in.close();
		} catch (Throwable e) {
			// 放入到本地队列里
			appendLog(context, eventId,eventValue,extra, logType);
			return;
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Names combine the device id and the type: id m with type 5 gives m_5. Rotation and listing
	 * use this name as a prefix.
	 */
	private static String buildFileName(Context context ,int logType) {
		return DeviceIds.getMid() + "_" + logType;
	}

	private static void uploadFileToServer(Context context, String logFileName,int logType) {
		try {
			String uploadUrl = null;
			// All three known types map to the same endpoint. Any other type returns without
			// sending and leaves its files in place.
			switch (logType) {
				case 1:
					uploadUrl = "https://log.example/pv.gif?uigs_productid=ttnews";
					break;
				case 4:
					uploadUrl = "https://log.example/pv.gif?uigs_productid=ttnews";
					break;
				case 5:
					uploadUrl = "https://log.example/pv.gif?uigs_productid=ttnews";
					break;
			}
			if(TextUtils.isEmpty(uploadUrl)) {
				return;
			}
			URL url = new URL(uploadUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			/* 允许Input,Output，不使用Cache */
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			/* 设置传送的method=POST */
			con.setRequestMethod("POST");
			/* setRequestProperty */
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

			DataOutputStream dos = new DataOutputStream(con.getOutputStream());
			int bufferSize = 4096;
			if (FileUtils2.exists(context, logFileName)) {
				InputStream fis = context.openFileInput(logFileName);
				byte[] buffer = new byte[bufferSize];
				int length = -1;
				// Streams the file in 4096-byte chunks straight into the request body, so it is
				// sent exactly as stored.
				while ((length = fis.read(buffer)) != -1) {
					dos.write(buffer, 0, length);
				}
				fis.close();
				dos.flush();
				InputStream reader = con.getInputStream();
				reader.close();
				// The file is deleted only after the response stream has opened, so a failed send
				// leaves it for the next batch.
				context.deleteFile(logFileName);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static String getDefaultHeader(Context context){
		return getHeader(context,false);
	}

	/**
	 * isException selects type 4 info; otherwise type 1 info is built.
	 */
	private static String getHeader(Context context,boolean isException){
		return buildInfoString(context,isException ? 4 : 1);
	}

	/**
	 * Builds one semicolon-separated line of app, device, screen and id fields ending in CRLF,
	 * URL-encodes it and prefixes the form key for the type. Any Throwable leaves an empty string,
	 * and records are then written without a header.
	 */
	private static String buildInfoString(Context context,int logType){
		String data = "";
		try{
			boolean isException = logType == 4;
			StringBuilder dataBuilder = new StringBuilder();
			String mid = DeviceIds.getMid();
			String process = DeviceIds.getNetworkType(context);
			String manufactor = Build.BRAND;
			String model = Build.MODEL;
			String device = Build.DEVICE;
			String product = Build.PRODUCT;
			String sdk = Build.VERSION.SDK;
			String version = Build.VERSION.RELEASE;
			
			DisplayMetrics dm  = context.getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			
			String channel = DeviceIds.getChannel(context);
			String xchannel = DeviceIds.getSubscriberId();
            String xxchannel = DeviceIds.getSourceChannel(context);
			String uuid = DeviceIds.getUuid();
			String appId = DeviceIds.getAndroidId(context);

			// The field order is the record layout: adding, removing or moving a field shifts the
			// position of every later field.
			dataBuilder.append("info:ttnews;");
			dataBuilder.append(SogouApplication.VERSION_NAME).append(";");
			dataBuilder.append(manufactor).append(";");
			dataBuilder.append(model).append(";");
			dataBuilder.append(device).append(";");
			dataBuilder.append(product).append(";");
			dataBuilder.append(sdk).append(";");
			dataBuilder.append(version).append(";");
			dataBuilder.append(mid).append(";");
			// Type 4 records put the literal exception.log where the network type would go.
			dataBuilder.append(isException ? "exception.log" : process).append(";");
			dataBuilder.append(channel).append(";");
			dataBuilder.append(width).append(";");
			dataBuilder.append(height).append(";");

			dataBuilder.append(xchannel).append(";");
			dataBuilder.append(xxchannel).append(";");

			dataBuilder.append(DeviceIds.getEncryptedDeviceId(context)).append(";");
			dataBuilder.append(uuid).append(";");
			dataBuilder.append("normal").append(";");

			dataBuilder.append(versionTag).append(";");
			dataBuilder.append(DeviceIds.getCloudUuid()).append(";");
			dataBuilder.append(appId);

			dataBuilder.append("\r\n");

			String type = "applog=";
			switch (logType) {
				case 4:
					type = "crashlog=";
					break;
				case 5:
					type = "anrlog=";
					break;
			}
			data = type + urlEncode(dataBuilder.toString());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return data;
	}

	/**
	 * Builds log:1;id;value;time;extra followed by CRLF, then URL-encodes it. Id -50, value 1200
	 * and a null extra give log:1;-50;1200;<millis>;-1 before encoding. A null value is written as
	 * the text null.
	 */
	private static String buildEventString(String eventId, String eventValue,String extra) {
		StringBuilder data = new StringBuilder();
		data.append("log:1;");
		data.append(eventId).append(";");
		data.append(eventValue).append(";");
		data.append(System.currentTimeMillis()).append(";");
		if(extra == null){
		    extra = "-1";
		}
		data.append(extra);
		data.append("\r\n");
		return urlEncode(data.toString());
	}

	/**
	 * Null or empty input gives an empty string, and if encoding throws, the input comes back
	 * unencoded. URLEncoder turns spaces into + and ; into %3B.
	 */
	private static String urlEncode(String data) {
		String ret = data;
		try {
			if (TextUtils.isEmpty(data)) {
				ret = "";
			} else {
				ret = URLEncoder.encode(data, "utf-8");
			}
		} catch (Throwable t) {
		}
		return ret;
	}

}

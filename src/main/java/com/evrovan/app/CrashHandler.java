/*
 * Installs itself as the process-wide uncaught exception handler and, on a crash, sends the stack
 * trace through LogUploader before killing the process. init must run first: it stores the Context
 * and the handler that was installed before it, which uncaughtException hands the crash to only
 * when saveCrashLog reports false. Separately, reportPendingCrashes finds .cr files in the app
 * files directory, copies each into the crash log directory as a .log file and deletes the source,
 * in name order.
 */
package com.evrovan.app;

import android.content.Context;
import android.os.Process;

import com.evrovan.base.JsInvoker;
import com.evrovan.log.StorageDirs;
import com.evrovan.app.stats.LogUploader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance; //CrashHandler实例
    /**
     * The handler that was the default before init replaced it, or null if none was set.
     */
    private Thread.UncaughtExceptionHandler defaultHandler; //系统默认的UncaughtException处理类
    private Context context; //程序的Context对象 , 取成员是为了在需要的时候使用
    private Properties properties = new Properties();

    private CrashHandler() {
    } //保证只有一个CrashHandler实例

    public static CrashHandler getInstance() //获取CrashHandler实例 ,单例模式
    {
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); //获取系统默认的UncaughtException处理器
        Thread.setDefaultUncaughtExceptionHandler(this); //设置该CrashHandler为程序的默认处理器
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        boolean mc = saveCrashLog(exception);
        if(!mc && defaultHandler!=null)
        {
            defaultHandler.uncaughtException(thread, exception); //如果用户没有处理则让系统默认的异常处理器来处理
        }else{
            try{
                Thread.sleep(5000); //如果处理了, 让程序继续运行5秒再退出
            }catch(InterruptedException e){
            }
            //退出程序
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }
    
    private boolean saveCrashLog(Throwable exception)
    {
    	// A null throwable has nothing to report and counts as handled, so the process still
    	// sleeps and exits.
    	if (exception == null) {
			return true;
		}
		StringWriter sw = new StringWriter(); 
		exception.printStackTrace(new PrintWriter(sw));
		String exceptionLog = sw.toString();
		
		// 签名正确时上传异常日志的前100个字符
        if(new JsInvoker(null,null).isCorrectSignature())
		    LogUploader.sendLogWithExtra("-100", "-1", exceptionLog.substring(0, exceptionLog.length()<=100?exceptionLog.length():100));

		// Besides the optional summary above, which keeps the first 100 characters (a
		// 250-character trace is cut to 100, a 40-character one is sent whole), the full trace is
		// sent here on every path, then printed to standard error.
		LogUploader.sendCrashLog(exceptionLog);
		exception.printStackTrace();
		return true;
    }
    
    
    /**
     * 处理遗留的.cr异常文件：复制到日志目录后删除
     * @param context
     */
    private void processCrashFiles(Context context) {
    	// Null comes back when the directory can't be listed or context is null, because
    	// listCrashFiles catches the exception, so reportPendingCrashes before init does nothing.
    	String[] alarms = listCrashFiles(context);
    	if(alarms != null && alarms.length > 0) {
    		TreeSet<String> files = new TreeSet<String>();
    		files.addAll(Arrays.asList(alarms)); // 按名字排序
    		for(String name : files) {
    			// Each file is deleted right after its copy attempt, even if copying threw or the
    			// .log target already existed, so a crash file is handled at most once.
    			File file = new File(context.getFilesDir(), name);
    			
    			// 复制到日志目录
    			copyToLogFile(file);
    			
    			// 删除文件
    			file.delete();
    		}
    	}
    }
    private String[] listCrashFiles(Context context) {
    	String[] alarms = null;
    	try {
    		File dir = context.getFilesDir();
    		if(dir != null) {
    			alarms = dir.list( new FilenameFilter() {
    			    @Override
    			    public boolean accept(File dir, String name) {
    			        return name.endsWith(".cr");
    			    }
    			} );
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
		
    	return alarms;
    }
    
	private void copyToLogFile(File file) {
		try {
			String fileName = StorageDirs.getCrashLogDir();
			String name = file.getName();
			// The target path is the crash log directory string with the file name and .log
			// appended directly, e.g. a.cr becomes a.cr.log; no separator is added here.
			File outFile = new File(fileName + name + ".log");
			StringBuilder stringBuilder = new StringBuilder();
			// An existing .log of the same name is left as it is and nothing is copied.
			if(!outFile.exists()) {
				outFile.createNewFile();
				FileOutputStream out = new FileOutputStream(outFile);
				try {
				FileInputStream in = new FileInputStream(file);
				try {
				BufferedInputStream bin = new BufferedInputStream(in);
				byte[] bytes = new byte[1024];
				int count = -1;
				
				// Copies in 1024-byte chunks and writes only count bytes, so the last partial
				// chunk carries no leftover bytes from the previous read.
				while((count = bin.read(bytes)) != -1) {
					out.write(bytes, 0, count);
					out.flush();
                    stringBuilder.append(new String(bytes));
				}
				
				bin.close();
				} finally {
				in.close();
				}
				} finally {
				out.close();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void reportPendingCrashes() {
		processCrashFiles(context);
	}

}

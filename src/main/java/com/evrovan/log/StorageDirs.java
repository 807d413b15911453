/*
 * Returns paths under a SogouSearch folder on external storage and creates each directory on
 * demand; every helper goes through getDirectory, which builds on getAppRootDir.
 */
package com.evrovan.log;

import android.os.Environment;

import com.evrovan.app.SogouApplication;
import com.taltevel.common.util.FileUtils2;

import java.io.File;

public class StorageDirs {
    public static String getAppRootDir() {
        // An unavailable card is only logged; the path is still built and returned, and mkdirs may
        // then fail without notice because its result is ignored.
        if (!FileUtils2.isSdCardAvailable()) {
            Logger.logDebug("SD Card is unaviliable");
        }
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SogouSearch/";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }

    public static String getDirectory(String dirName) {
        // dirName ends with a slash so callers can append file names; a nested name such as
        // download/images/ is created in one mkdirs call.
        String finalDir = getAppRootDir() + dirName;
        File file = new File(finalDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return finalDir;
    }

    public static String getImgCacheDir() {
        return getDirectory("imgCache/");
    }

    public static String getDownloadDir() {
        return getDirectory("download/");
    }

    public static String getImageDownloadDir() {
        return getDirectory("download/images/");
    }

    public static String getCrashLogDir() {
        return getDirectory("crashlog/");
    }

    public static String getTracesDir() {
        return getDirectory("traces/");
    }

    public static boolean isSignatureEmpty() {
        // Both sides are upper-cased, so the comparison ignores letter case.
        return "".toUpperCase().equals(DeviceIds.getAppSignatureHash(SogouApplication.getInstance()).toUpperCase());
    }
}

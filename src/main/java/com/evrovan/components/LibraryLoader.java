/*
 * Loads a native library by name, first through the system search path and, failing that, from a
 * copy kept in the app's private files directory. When no copy exists, the library is extracted
 * from the installed APK, which is read as a zip. Extraction tries the ABI folder named by the
 * device first, then that name cut at its first hyphen. Names that loaded are remembered, so later
 * requests for them return at once.
 */
package com.evrovan.components;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.FileUtils;

import com.evrovan.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LibraryLoader {

    /**
     * Names loaded by either path; checked before any load is attempted.
     */
    private static List<String> loadedLibraries = new ArrayList<>();

    public static synchronized boolean loadLibrary(Context context, String library) {
        if (loadedLibraries.contains(library)) {
            return true;
        }

        try {
            System.loadLibrary(library);
            loadedLibraries.add(library);
            return true;
        } catch (UnsatisfiedLinkError error1) {
            return loadFromFile(context, library);
        }
    }

    /**
     * 在私有目录下查找 library,如果不存在,就从主 apk 文件中提取
     */
    public static boolean loadFromFile(Context context, String libName) {
        boolean loaded = false;
        File libFile = getLibFile(context, libName);
        // An existing copy is loaded as it is, without re-extracting; the APK is read only when
        // the copy is absent.
        if (libFile.exists() || extractLibrary(context, libName)) {
            try {
                System.load(libFile.getAbsolutePath());
                loadedLibraries.add(libName);
                loaded = true;
            } catch (UnsatisfiedLinkError error) {
                loaded = false;
            }

        }
        return loaded;
    }

    private static File getLibDir(Context context) {
        // The directory is recreated on every lookup, so it exists again after extractLibrary has
        // deleted it.
        File result = new File(context.getFilesDir(), "private_lib_so");
        if (!result.exists()) {
            result.mkdirs();
        }
        return result;
    }

    private static File getLibFile(Context context, String libName) {
        // On Android, mapLibraryName turns "foo" into "libfoo.so".
        String fileName = System.mapLibraryName(libName);
        return new File(getLibDir(context), fileName);
    }

    private static boolean extractLibrary(Context context, String libName) {

        FileOutputStream output = null;
        InputStream input = null;
        ZipFile zipFile = null;
        File libDir = getLibDir(context);
        try {
            //先清空库目录
            deleteRecursively(libDir);
            ApplicationInfo ai = context.getApplicationInfo();
            zipFile = new ZipFile(new File(ai.sourceDir), ZipFile.OPEN_READ);

            // Build.CPU_ABI is the device's primary ABI; for example "arm64-v8a" gives
            // "lib/arm64-v8a/libfoo.so".
            String pathInZip = "lib/" + Build.CPU_ABI + "/" + System.mapLibraryName(libName);
            ZipEntry entry = zipFile.getEntry(pathInZip);
            if (entry == null) {
                Logger.logError("LibraryLoader", ai.sourceDir + " doesn't have file " + pathInZip);
                //某些特殊设备上CPU_ABI可能有特殊的名字，这里去除尾部，再次查找一遍。比如CPU_ABI="armeabi-v7a-hard"会对应lib名为"armeabi"
                int end = Build.CPU_ABI.indexOf('-');
                // With no hyphen (indexOf returns -1) the whole name is kept, so the retry repeats
                // the same path; for example "x86" gives -1, then the length 3, then "x86".
                end = end > 0 ? end : Build.CPU_ABI.length();
                pathInZip = "lib/" + Build.CPU_ABI.substring(0, end) + "/" + System.mapLibraryName(libName);
                entry = zipFile.getEntry(pathInZip);
                if (entry == null) {
                    Logger.logError("LibraryLoader", ai.sourceDir + " doesn't have file " + pathInZip);
                    zipFile.close();
                    deleteRecursively(libDir);
                    return false;
                }
            }

            File lib = getLibFile(context, libName);
            // createNewFile returns false if the file already exists or cannot be created, and
            // then nothing is copied.
            if (!lib.createNewFile()) {
                return false;
            }
            input = zipFile.getInputStream(entry);
            output = new FileOutputStream(lib);
            byte[] buffer = new byte[16 * 1024];
            int read = -1;
            // read returns -1 at end of stream; a zero-byte read also ends the loop.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            // 0755 is an octal literal: the owner gets read, write and execute, while group and
            // others get read and execute.
            FileUtils.setPermissions(lib.getAbsolutePath(), 0755, -1, -1);
            return true;
        } catch (IOException ex) {
            // Any I/O failure removes the directory, so a partial file is not loaded later.
            deleteRecursively(libDir);
            return false;
        } catch (NoSuchMethodError e) {
            // The copied file is complete here, so it is kept and loaded with its default
            // permissions.
            e.printStackTrace();
            return true;
        } finally {
            // Runs on every path, including the early returns, closing whichever streams were
            // opened.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Goes one level deep: it deletes the directory's entries and then the directory, ignoring any
     * errors.
     */
    private static void deleteRecursively(File file) {
        try {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            file.delete();
        } catch (Exception ex) {
            return;
        }
    }

}

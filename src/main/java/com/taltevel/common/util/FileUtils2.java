package com.taltevel.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.webkit.URLUtil;

import com.taltevel.common.imagecache.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class FileUtils2 {

    public static boolean isSdCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    /** Whether the app's private file (Context.openFileOutput) exists. */
    public static boolean exists(Context context, String name) {
        return context.getFileStreamPath(name).exists();
    }

    /** Byte size of the app's private file, 0 when missing. */
    public static long getSize(Context context, String name) {
        return context.getFileStreamPath(name).length();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static void ensureDirectory(String dir) {
        new File(dir).mkdirs();
    }

    /**
     * A name (without suffix) that no file in dir has yet: name, then name(1), name(2)...
     * dir must end with a separator.
     */
    public static String buildFileName(String dir, String name, String suffix) {
        String result = name;
        for (int i = 1; new File(dir + result + suffix).exists(); i++) {
            result = name + "(" + i + ")";
        }
        return result;
    }

    /** A local file, or an http(s) URL fetched into the image cache first. */
    public static Bitmap loadBitmap(String path) {
        if (URLUtil.isNetworkUrl(path)) {
            ImageLoader.load(path).fetch(false, null, null);
            path = ImageLoader.getCachePath(path);
        }
        return BitmapFactory.decodeFile(path);
    }

    /** Copies in to out and closes both. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Reads the whole stream and closes it. */
    public static String readToString(InputStream in, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString(charset);
    }

    /** The file's text (UTF-8), or null when it can't be read. */
    public static String readString(String path) {
        try {
            return readToString(new FileInputStream(path), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeString(String path, String content, boolean append) {
        return write(new File(path), content.getBytes(Charset.forName("UTF-8")), append);
    }

    public static void writeToFile(File dir, String name, byte[] data) {
        write(new File(dir, name), data, false);
    }

    private static boolean write(File file, byte[] data, boolean append) {
        try {
            copy(new ByteArrayInputStream(data), new FileOutputStream(file, append));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}

/*
 * Opens downloaded files and system screens from any Context, and asks the media scanner to index
 * files. An upgrade APK goes to the installer; any other file is sent as an ACTION_VIEW intent,
 * with a toast if that fails. Scanning connects a MediaScannerConnection whose client scans the
 * given paths one after another, each completion starting the next, and disconnects after the last
 * one.
 */
package com.evrovan.log;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrovan.download.MimeUtils;
import com.evrovan.ttnews.R;
import com.evrovan.upgrade.VersionManager;
import com.taltevel.common.util.AppLauncher;

import java.io.File;

/**
 * 打开文件
 */
public class FileOpener {
    /**
     * Paths ending in .apk that VersionManager accepts as upgrade packages go to its installer.
     * Every other path, including null or empty, goes to openFileInPackage with no target package,
     * where an empty path does nothing.
     */
    public static void openFile(final Context context, final String filePath) {
        if(!TextUtils.isEmpty(filePath) && filePath.endsWith(".apk")
                && VersionManager.isUpgradeApkPath(filePath)){
            VersionManager.installDownloadedApk(filePath);
        }else{
            openFileInPackage(context, filePath, "");
        }
    }

    public static void openFileWithDefault(final Context context, final String filePath) {
        openFileInPackage(context, filePath, "");
    }

    /**
     * 尝试在指定的包名下打开文件
     *
     * @param context       Context
     * @param filePath      文件路径
     * @param packageName   包名
     */
    public static void openFileInPackage(final Context context, final String filePath,
            final String packageName) {
        try {
            if (!TextUtils.isEmpty(filePath)) {
                Uri uri = Uri.parse(filePath);
                if (uri.getScheme() == null) {
                    uri = AppLauncher.getUriForFile(context, new File(filePath));
                }
                File file = new File(filePath);
                // The MIME type comes from a File built on the raw string, whether or not that
                // string carried a scheme.
                String mimetype = MimeUtils.getMimeType(file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimetype);
                if (!TextUtils.isEmpty(packageName)) {
                    intent.setPackage(packageName);
                }
                // NEW_TASK lets a non-Activity context start the viewer, and the read grant lets
                // the receiving app open the Uri.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }
        } catch (Throwable e) {
            // Any Throwable lands here, for example when no app handles the intent. Toast needs a
            // Looper thread, so from any other thread the message is posted to the main looper.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.activity_download_done_can_not_find_open_method),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Toast.makeText(context, context.getString(R.string.activity_download_done_can_not_find_open_method),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Utility method to launch the settings activity
     *
     * @param context Context
     */
    public static void openSettings(Context context) {
        // A null context is ignored rather than throwing.
        if (context != null) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Scans one path with no MIME type and no completion callback; any Exception or Error raised
     * while setting up the connection is swallowed.
     */
    public static void scanMediaFile(Context context, String filePath) {
        try {
            MediaScanner.scanFiles(context, new String[]{filePath}, null, null);
        } catch (Exception e) {
        } catch (Error e) {
        }
    }

    /**
     * A connection to a media scanner service. This class handles constructing the connection
     * and cleaning up afterward, and invoking callbacks for scan completion.
     *
     */
    static private class MediaScanner extends MediaScannerConnection {

        public MediaScanner(Context context, MediaScannerConnectionClient client) {
            super(context, client);
        }

        @Override
        public void scanFile(String path, String mimeType) {
            // A NullPointerException from the base scanFile call is caught and ignored.
            try {
                super.scanFile(path, mimeType);
            } catch (NullPointerException e) {
            }
        }

        public static void scanFiles(Context context, String[] filePaths, String[] mimeTypes,
                                     OnScanCompletedListener callback) {
            ScanClient client = new ScanClient(filePaths, mimeTypes, callback);
            MediaScanner connection = new MediaScanner(context, client);
            // The client must hold the connection before connect(), because
            // onMediaScannerConnected calls scanNext, which uses it.
            client.connection = connection;
            connection.connect();
        }

        static class ScanClient implements MediaScannerConnectionClient {

            final String[] filePaths;
            final String[] mimeTypes;
            final OnScanCompletedListener callback;
            /**
             * Index of the next path to scan. It starts at 0 and rises by one after each scanFile
             * call.
             */
            int index;
            MediaScannerConnection connection;

            ScanClient(String[] filePaths, String[] mimeTypes, OnScanCompletedListener callback) {
                this.filePaths = filePaths;
                this.mimeTypes = mimeTypes;
                this.callback = callback;
            }

            @Override
            public void onMediaScannerConnected() {
                scanNext();
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
                scanNext();
            }

            /**
             * With two paths, connecting scans path 0 and sets index to 1. Its completion scans
             * path 1 and sets index to 2. The next completion finds 2 >= 2 and disconnects. An
             * empty array disconnects as soon as the connection opens. A non-null mimeTypes must
             * be at least as long as filePaths.
             */
            void scanNext() {
                if (index >= filePaths.length) {
                    connection.disconnect();
                    return;
                }
                String mimeType = (mimeTypes != null) ? mimeTypes[index] : null;
                connection.scanFile(filePaths[index], mimeType);
                index++;
            }

        }

    }
}

/*
 * Turns download task state into DownloadStatus objects and sends them as app broadcasts. Progress
 * goes out under the DOWNLOADING action and completion under the DOWNLOADED action. Each carries
 * the status in the "key.download.status" extra, which DownloadStatus.fromIntent reads back. One
 * shared instance holds the Context used for sending.
 */
package com.evrovan.download;

import android.content.Context;
import android.content.Intent;

public class DownloadBroadcaster {

    private static DownloadBroadcaster instance = null;
    private Context context = null;

    private DownloadBroadcaster(Context context) {
        this.context = context;
    }

    /**
     * The Context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static DownloadBroadcaster getInstance(Context cxt) {
        if (instance == null) {
            instance = new DownloadBroadcaster(cxt);
        }

        return instance;
    }

    public void broadcastDownloading(DownloadTask download) {
        if (download != null) {
            // Tasks whose status is 190 or 200 produce no progress broadcast.
            if (download.status == 190
                    || download.status == 200) {
                return;
            }

            DownloadStatus ds = new DownloadStatus();
            ds.status = download.status;
            ds.id = download.id;
            ds.downloadUrl = download.downloadUrl;
            // Whole percentage of the byte counts, e.g. 300 of 1200 bytes gives 25; a total of 0
            // or less gives 0.
            ds.progress = DownloadStatus.computePercent(download.totalBytes, download.downloadedBytes);
            ds.filePathAndName = download.fileName;
            ds.taskType = download.taskType;

            Intent intent = new Intent("android.intent.action.DOWNLOADING_BROADCAST");
            intent.putExtra("key.download.status", ds);
            context.sendBroadcast(intent);
        }
    }

    public void broadcastDownloaded(DownloadTask download) {
        if (download != null) {
            DownloadStatus ds = new DownloadStatus();
            // Status is set to 200 whatever the task's own status is, and progress stays at 0.
            ds.status = 200;
            ds.id = download.id;
            ds.downloadUrl = download.downloadUrl;
            ds.filePathAndName = download.fileName;
            ds.taskType = download.taskType;

            Intent intent = new Intent("android.intent.action.DOWNLOADED_BROADCAST");
            intent.putExtra("key.download.status", ds);
            context.sendBroadcast(intent);
        }
    }
}

/*
 * Shows one status-bar notification per download, keyed by the tag "DownloadNotification" and the
 * download id cast to int. createBuilder adds a builder for a download to the shared map.
 * updateNotifications refreshes progress only for ids in that map. showCompletedNotification turns
 * an entry into a final success or failure notification and removes it from the map, so later
 * updates for that id are ignored. The update and completion methods are synchronized on the
 * single instance.
 */
package com.evrovan.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.evrovan.log.FileOpener;
import com.evrovan.ttnews.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DownloadNotificationManager {
    private Context context;
    private NotificationManager notificationManager;
    /**
     * Builder and ticker state for each download id; it is reset only when the single instance is
     * constructed.
     */
    private static HashMap<Long, NotificationState> notifications;

    private static DownloadNotificationManager instance = null;

    private DownloadNotificationManager(Context ctx) {
        context = ctx;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new HashMap<>();
    }

    /**
     * The Context from the first call is kept for the system NotificationManager and for
     * resources.
     */
    public static DownloadNotificationManager getInstance(Context ctx) {
        if (null == instance) {
            instance = new DownloadNotificationManager(ctx);
        }
        return instance;
    }

    /**
     * Cancels the shown notification and drops its state, so later updates skip this id.
     */
    public void cancelNotification(long id) {
        notificationManager.cancel("DownloadNotification", (int) id);
        notifications.remove(id);
    }

    /**
     * Cancels each tracked notification and then empties the map; ids that have already left the
     * map are not cancelled here.
     */
    public void cancelAll() {
        if (null != notifications && notifications.size() > 0) {
            Set<Long> localIt = notifications.keySet();
            if (null != localIt && localIt.size() > 0) {
                for (Long id : localIt) {
                    notificationManager.cancel("DownloadNotification", (int) id.longValue());
                }
            }

        }
        notifications.clear();
    }


    /**
     * 初始化创建每个文件的NotificationBuilder
     */
    public void createBuilder(DownloadTask download) {
        // Has no effect for an id that already has state, so its builder and ticker flag are kept.
        // Must run before updateNotifications shows anything for that id.
        if (!notifications.containsKey(download.id)) {
            final NotificationState ns = new NotificationState();
            ns.builder = new NotificationCompat.Builder(context);
            notifications.put(download.id, ns);
        }
    }

    /**
     * 开始启动下载或正在下载后的通知
     */
    public synchronized void updateNotifications(Collection<DownloadTask> downloads) {
        if (null != downloads) {
            for (DownloadTask download : downloads) {
                List<DownloadTask> downloadList = new ArrayList<>();
                // Downloads never passed to createBuilder, or already completed, are skipped.
                if (notifications.containsKey(download.id)) {
                    String progress = formatProgress(download.totalBytes, download.downloadedBytes);
                    // Counts as finished when some bytes arrived and either the status is 200, all
                    // bytes are in, or the text reads 100%; such downloads get no progress update
                    // here.
                    if (download.downloadedBytes > 0 &&
                            (download.status == 200
                                    || download.totalBytes == download.downloadedBytes
                                    || progress.equals("100%"))) {
                        downloadList.add(download);
                        continue;
                    } else {
                        NotificationState ns = notifications.get(download.id);
                        NotificationCompat.Builder builder = ns.builder;

                        String notificationText;
                        // The downloading text is used only while isDownloading is set and the
                        // status is not 193; otherwise the paused text is used.
                        if (download.isDownloading && download.status != 193) {
                            notificationText = context.getResources().getString(R.string.activity_downloading_and_done_downloading);
                        } else {
                            notificationText = context.getResources().getString(R.string.download_notification_download_paused);
                        }
                        builder.setContentText(notificationText);
                        String title = download.title;
                        // An empty title falls back to a generic one and leaves the ticker as it
                        // was last set.
                        if (TextUtils.isEmpty(title)) {
                            title = context.getResources().getString(R.string.download_unknown_title);
                        } else {
                            // The ticker announces the start once per download, and later updates
                            // clear it so it does not scroll again.
                            if (!ns.tickerShown) {
                                builder.setTicker(title + " " + context.getResources().getString(R.string.download_notification_download_start));
                                ns.tickerShown = true;
                            } else {
                                builder.setTicker(null);
                            }
                        }


                        builder.setContentTitle(title);
                        // Byte counts serve directly as the bar's max and current value, cast to
                        // int.
                        builder.setProgress((int) download.totalBytes, (int) download.downloadedBytes, false);

                        // Shows the formatProgress text, e.g. 25% for 250 of 1000 bytes, or
                        // nothing when the total is unknown.
                        builder.setContentInfo(progress);
                        builder.setSmallIcon(R.drawable.sg_push_default_small_icon);


                        Notification notification = builder.build();
                        // FLAG_NO_CLEAR keeps the in-progress notification from being removed by
                        // clear-all.
                        notification.flags |= Notification.FLAG_NO_CLEAR;

                        try {
                            // A failure to post is printed, so the loop still goes on to the
                            // remaining downloads.
                            notificationManager.notify("DownloadNotification", (int) download.id, notification);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    if (null != downloadList && downloadList.size() > 0) {
                        for (DownloadTask d : downloadList) {
                            showCompletedNotification(d);
                        }
                    }
                }

            }
        }
    }


    /**
     * 下载完成 显示成功或者失败消息
     */
    public synchronized void showCompletedNotification(DownloadTask download) {
        // Does nothing for ids without state, so a second call for the same download has no
        // effect.
        if (notifications.containsKey(download.id)) {
            NotificationCompat.Builder builder = notifications.get(download.id).builder;
            // remove item from notification_map
            notifications.remove(download.id);
            if (null != builder) {
                String notificationText = "";
                boolean downloadFailed = false;
                // Whether the file is an APK is judged from the title, not the file name.
                final boolean isApk = MimeUtils.isApkFile(download.title);
                if (DownloadStatusUtils.isSuccess(download.status)) {
                    notificationText = context.getResources().getString(R.string.download_notification_download_complete);
                    if (isApk) {
                        notificationText = context.getResources().getString(R.string.download_notification_download_complete_install);
                    }

                    try {
                        // Media-scan failures are ignored so they cannot block the completion
                        // notification.
                        if (MimeUtils.isMediaFile(download.directory, download.fileName)) {
                            FileOpener.scanMediaFile(context, download.fileName);
                        }
                    } catch (Exception ignored) {
                    }

                } else {
                    // Any status that DownloadStatusUtils.isSuccess rejects is reported as a
                    // failure.
                    downloadFailed = true;
                    notificationText = context.getResources().getString(R.string.download_notification_download_failed);
                }

                builder.setTicker(download.title + " " + notificationText);
                builder.setContentTitle(download.title);
                builder.setContentText(notificationText);
                // A max of 0 removes the progress bar, and the percentage text is cleared.
                builder.setProgress(0, 100, false);
                builder.setContentInfo("");

                // Only a successful APK gets a tap action, a broadcast carrying the file name.
                if (!downloadFailed && isApk) {
                    Intent intent = new Intent("android.intent.action.DOWNLOAD_OPEN");
                    intent.putExtra("key.download.file.name", download.fileName);
                    // Addressed to this app, so DownloadOpenReceiver gets it on Android 8 and later too.
                    intent.setPackage(context.getPackageName());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Using the download id as the request code keeps one PendingIntent per
                    // download; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) download.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingIntent);
                }

                builder.setSmallIcon(R.drawable.sg_push_default_small_icon);

                Notification notification = builder.build();
                // FLAG_AUTO_CANCEL lets a tap dismiss the final notification, unlike the progress
                // notification.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                try {
                    notificationManager.notify("DownloadNotification", (int) download.id, notification);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Integer percent: 999 of 1000 gives 99%, any count at or past the total gives 100%, and a
     * total of 0 or less gives an empty string.
     */
    private String formatProgress(long totalBytes, long downloadedBytes) {
        if (totalBytes <= 0) {
            return "";
        }
        if (downloadedBytes >= totalBytes) {
            return "100%";
        }
        return (100 * downloadedBytes / totalBytes) + "%";
    }

    /**
     * Holds the builder reused across updates of one download and whether its start ticker was
     * shown.
     */
    static class NotificationState {
        NotificationCompat.Builder builder;
        boolean tickerShown = false;

        public NotificationState() {
            super();
        }
    }

}

/*
 * Runs one download row. run marks the row running, requests the URL (with a Range header when
 * resuming), streams the body into the file and ends through finish. Every write to the row goes
 * through update, which appends its condition to the id clause. A control = 0 condition that
 * matches no row is how a pause or removal is noticed. progress and finish also pass this task to
 * the notification and broadcast helpers.
 */
package com.evrovan.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evrovan.log.FileOpener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/**
 * One download row being fetched over HTTP into its file, resuming from the bytes already there. It
 * reports progress every half second, stops when the row is paused or removed, and ends with the row's
 * final status: 200, the HTTP error code, 494 for another unexpected answer, 492 when the file can't be
 * written, 495 when the transfer breaks.
 */
class DownloadTask implements Runnable {
    long id;
    int status;
    String downloadUrl;
    long totalBytes;
    long downloadedBytes;
    /** The file's full path. */
    String fileName;
    int taskType;
    boolean isDownloading;
    String title;
    String directory;

    private final Context context;
    private final boolean autoOpen;
    private final boolean showNotification;
    private final boolean sendBroadcast;

    /** From a raw row of the downloads table. */
    DownloadTask(Context context, Cursor row) {
        this.context = context;
        id = row.getLong(row.getColumnIndexOrThrow("_id"));
        status = row.getInt(row.getColumnIndexOrThrow("status"));
        downloadUrl = row.getString(row.getColumnIndexOrThrow("uri"));
        totalBytes = row.getLong(row.getColumnIndexOrThrow("total_bytes"));
        downloadedBytes = row.getLong(row.getColumnIndexOrThrow("current_bytes"));
        fileName = row.getString(row.getColumnIndexOrThrow("hint"));
        // Everything up to and including the last slash: /sdcard/d/a.apk gives /sdcard/d/, and a
        // name without a slash gives an empty string.
        directory = fileName.substring(0, fileName.lastIndexOf('/') + 1);
        title = row.getString(row.getColumnIndexOrThrow("title"));
        taskType = row.getInt(row.getColumnIndexOrThrow("tasktype"));
        autoOpen = row.getInt(row.getColumnIndexOrThrow("is_auto_open")) == 1;
        showNotification = row.getInt(row.getColumnIndexOrThrow("is_show_notification")) == 1;
        sendBroadcast = row.getInt(row.getColumnIndexOrThrow("is_send_broadcast")) == 1;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            File file = new File(fileName);
            // Resuming uses the file's real length rather than current_bytes, and only when some
            // bytes were recorded and the file exists.
            long offset = downloadedBytes > 0 && file.exists() ? file.length() : 0;
            ContentValues values = new ContentValues();
            values.put("status", 192);
            values.put("_data", fileName);
            // A row paused or removed before the start is left untouched, and the task ends.
            if (update(values, " AND control = 0") == 0) {
                return;
            }
            status = 192;
            isDownloading = true;
            if (showNotification) {
                DownloadNotificationManager.getInstance(context).createBuilder(this);
            }
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code != 200 && code != 206) {
                finish(Downloads.isStatusError(code) ? code : 494);
                return;
            }
            // A 200 means the whole body is coming, so the file is rewritten from the start
            // instead of appended to.
            if (code == 200) {
                offset = 0;
            }
            int length = connection.getContentLength();
            // Example: offset 1000 and a body of 4000 give 5000; an unknown length stays -1 until
            // the end, when the bytes received become the total.
            totalBytes = length < 0 ? -1 : offset + length;
            downloadedBytes = offset;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file, offset > 0);
            try {
                byte[] buffer = new byte[8192];
                // Starts at 0, so the first chunk is reported at once.
                long reported = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    downloadedBytes += n;
                    if (System.currentTimeMillis() - reported >= 500) {
                        reported = System.currentTimeMillis();
                        if (!progress()) {
                            // Paused or removed: the loop stops without calling finish, so the row
                            // keeps the state the pause gave it.
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (totalBytes < 0) {
                totalBytes = downloadedBytes;
            }
            finish(200);
        } catch (FileNotFoundException e) {
            finish(492);
        } catch (Exception e) {
            finish(495);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Records the bytes so far; false once the row was paused or removed meanwhile. */
    private boolean progress() {
        ContentValues values = new ContentValues();
        values.put("current_bytes", downloadedBytes);
        values.put("total_bytes", totalBytes);
        values.put("status", 192);
        // A match on control = 0 keeps the row running; otherwise the values are written again
        // without status, which tells a paused row (still there) from a removed one.
        boolean going = update(values, " AND control = 0") > 0;
        if (!going) {
            values.remove("status");
            if (update(values, "") == 0) {
                return false;
            }
            // The stored status stays as the pause set it; only this task's copy becomes 193, for
            // the notification and broadcast below.
            status = 193;
            isDownloading = false;
        }
        if (showNotification) {
            DownloadNotificationManager.getInstance(context).updateNotifications(Collections.singletonList(this));
        }
        if (sendBroadcast) {
            DownloadBroadcaster.getInstance(context).broadcastDownloading(this);
        }
        return going;
    }

    private void finish(int code) {
        status = code;
        isDownloading = false;
        ContentValues values = new ContentValues();
        values.put("status", code);
        values.put("current_bytes", downloadedBytes);
        values.put("total_bytes", totalBytes);
        // finish ignores control, so the final status is written even if a pause came meanwhile; a
        // removed row gets no notification or broadcast.
        if (update(values, "") == 0) {
            return;
        }
        if (showNotification) {
            DownloadNotificationManager.getInstance(context).showCompletedNotification(this);
        }
        // Failures go out as a downloading broadcast; only success is broadcast as downloaded and
        // may open the file.
        if (code != 200) {
            if (sendBroadcast) {
                DownloadBroadcaster.getInstance(context).broadcastDownloading(this);
            }
            return;
        }
        if (sendBroadcast) {
            DownloadBroadcaster.getInstance(context).broadcastDownloaded(this);
        }
        if (autoOpen) {
            FileOpener.openFile(context, fileName);
        }
    }

    private int update(ContentValues values, String condition) {
        // condition is appended to the id clause, so it must be empty or start with " AND".
        return context.getContentResolver().update(Downloads.ALL_DOWNLOADS_CONTENT_URI, values,
                "_id = ?" + condition, new String[]{String.valueOf(id)});
    }
}

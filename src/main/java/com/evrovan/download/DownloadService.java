package com.evrovan.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Executes the download rows: DownloadProvider starts it whenever a row becomes pending, and each
 * pending (or interrupted) row that no thread fetches yet gets a DownloadTask of its own.
 */
public class DownloadService extends Service {
    private static final Set<Long> running = new HashSet<>();
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Context context = getApplicationContext();
        executor.execute(() -> startPending(context));
        return START_NOT_STICKY;
    }

    private static void startPending(Context context) {
        synchronized (running) {
            Cursor cursor = context.getContentResolver().query(Downloads.ALL_DOWNLOADS_CONTENT_URI, null,
                    "status IN (190, 192) AND control = 0 AND deleted = 0", null, null);
            try {
                while (cursor.moveToNext()) {
                    DownloadTask task = new DownloadTask(context, cursor);
                    if (running.add(task.id)) {
                        executor.execute(() -> {
                            try {
                                task.run();
                            } finally {
                                synchronized (running) {
                                    running.remove(task.id);
                                }
                                // A row resumed while its thread was stopping is picked up here.
                                startPending(context);
                            }
                        });
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }
}

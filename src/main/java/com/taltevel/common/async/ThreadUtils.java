package com.taltevel.common.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a shared background pool; a Task's result or error is delivered on the main thread.
 */
public class ThreadUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    public static <T> void execute(final Task<T> task) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Handler main = new Handler(Looper.getMainLooper());
                try {
                    final T result = task.doInBackground();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            task.onPostExecute(result);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            task.onError(e);
                        }
                    });
                }
            }
        });
    }

    public abstract static class Task<T> {
        /** Runs on a background thread. */
        public abstract T doInBackground() throws Exception;

        /** Runs on the main thread with doInBackground's result. */
        public abstract void onPostExecute(T result);

        /** Runs on the main thread when doInBackground threw. */
        public void onError(Exception e) {
        }
    }
}

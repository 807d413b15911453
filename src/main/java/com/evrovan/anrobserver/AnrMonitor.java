package com.evrovan.anrobserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taltevel.common.util.FileUtils2;

import java.io.File;

/**
 * A watchdog on the main looper. Its thread posts a tick to the main thread and looks again
 * TIMEOUT_MS later: a tick that has not run by then means the main thread was blocked that long,
 * and the listener gets the main thread's stack, once per blockage. Only the monitor started last
 * watches; an earlier one stops at its next look.
 */
public class AnrMonitor implements Runnable {

    static final long TIMEOUT_MS = 5000;
    private static final String TRACES = "/data/anr/traces.txt";

    private static volatile AnrMonitor active;

    private final AnrListener listener;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int ticks;
    private volatile boolean tickPending;
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            ticks++;
            tickPending = false;
        }
    };

    private AnrMonitor(AnrListener listener, Context context) {
        this.listener = listener;
        this.context = context.getApplicationContext();
    }

    public static AnrMonitor create(AnrListener listener, Context context) {
        return new AnrMonitor(listener, context);
    }

    public void start() {
        active = this;
        Thread thread = new Thread(this, "AnrMonitor");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        boolean reported = false;
        while (active == this) {
            int seen = ticks;
            if (!tickPending) {
                tickPending = true;
                mainHandler.post(ticker);
            }
            try {
                Thread.sleep(TIMEOUT_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (ticks != seen) {
                reported = false;
            } else if (!reported && active == this) {
                reported = true;
                report(new AnrInfo(System.currentTimeMillis(), stackOf(Looper.getMainLooper().getThread())));
            }
        }
    }

    /**
     * Reports the system's ANR traces file when it was written since the last look and names this
     * app. Where the file can't be read (newer systems), nothing is found.
     */
    public void checkTraces() {
        File file = new File(TRACES);
        SharedPreferences prefs = context.getSharedPreferences("anr_monitor", Context.MODE_PRIVATE);
        long modified = file.lastModified();
        if (!file.canRead() || modified <= prefs.getLong("traces_time", 0)) {
            return;
        }
        prefs.edit().putLong("traces_time", modified).apply();
        String traces = FileUtils2.readString(TRACES);
        if (traces != null && traces.contains(context.getPackageName())) {
            report(new AnrInfo(modified, traces));
        }
    }

    private void report(AnrInfo info) {
        if (AnrConfig.debug) {
            Log.d("AnrMonitor", info.toJson());
        }
        listener.onAnr(info);
    }

    private static String stackOf(Thread thread) {
        StringBuilder builder = new StringBuilder(thread.getName());
        for (StackTraceElement element : thread.getStackTrace()) {
            builder.append("\n\tat ").append(element);
        }
        return builder.toString();
    }
}

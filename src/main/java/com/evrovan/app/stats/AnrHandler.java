/*
 * Connects an ANR monitor to the stats pipeline. init starts an AnrMonitor with this object as its
 * listener, and 20 seconds later it checks traces on a background thread. Each ANR the monitor
 * reports reaches onAnr, which turns it into JSON and passes it to LogUploader for storage and
 * upload.
 */
package com.evrovan.app.stats;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.evrovan.anrobserver.AnrConfig;
import com.evrovan.anrobserver.AnrInfo;
import com.evrovan.anrobserver.AnrListener;
import com.evrovan.anrobserver.AnrMonitor;
import com.evrovan.anrobserver.ContextHolder;
import com.taltevel.common.async.ThreadUtils;

public class AnrHandler implements AnrListener {

    private Context context;

    public void init(Context context) {
        this.context = context;
        ContextHolder.setContext(context);
        AnrConfig.debug = false;
        final AnrMonitor monitor = AnrMonitor.create(this, context);
        monitor.start();
        // new Handler() binds to the Looper of the calling thread, so init has to run on a thread
        // that has one; the delay is 20000 milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ThreadUtils.execute(new Runnable() {
                    @Override
                    public void run() {
                        monitor.checkTraces();
                    }
                });
            }
        }, 20000);
    }

    @Override
    public void onAnr(AnrInfo anrInfo) {
        LogUploader.sendAnrLog(buildAnrMessage(anrInfo));
    }

    @NonNull
    private String buildAnrMessage(AnrInfo anrInfo) {
        return anrInfo.toJson();
    }
}

/*
 * Times app launches with a lazily created singleton that expects markStart or markResume, then
 * markEnd. A sequence that begins with markStart is reported as a cold start, and one with only
 * markResume as a warm launch. Both UmengStats and LogUploader receive each report.
 */
package com.evrovan.app.stats;

public class AppLaunchTimer {

    private static AppLaunchTimer instance;

    private long startTimeMillis = -1;
    private boolean resumed;
    private boolean coldStart;

    public static AppLaunchTimer getInstance() {
        if (instance == null) {
            instance = new AppLaunchTimer();
        }
        return instance;
    }

    private AppLaunchTimer() {
        // hide constructor
    }

    public void markStart() {
        reset();
        startTimeMillis = System.currentTimeMillis();
        coldStart = true;
    }

    /**
     * During a cold start the clock set by markStart is kept: start at 1000 ms, resume at 1500 and
     * end at 3500 reports 2500 ms.
     */
    public void markResume() {
        if (!coldStart) {
            reset();
            startTimeMillis = System.currentTimeMillis();
        }
        resumed = true;
    }

    public void markEnd() {
        // Nothing is reported unless markResume ran since the last reset.
        if (resumed && startTimeMillis != -1) {
            reportDuration();
        }
        reset();
    }

    private void reportDuration() {
        long duration = System.currentTimeMillis() - startTimeMillis;
        if (coldStart) {
            UmengStats.onEventValue("app_start_time", null, duration);
            LogUploader.sendLog("-108", duration + "");
        } else {
            UmengStats.onEventValue("app_launch_time", null, duration);
            LogUploader.sendLog("-109", duration + "");
        }
    }

    private void reset() {
        startTimeMillis = 0;
        resumed = false;
        coldStart = false;
    }

}

/*
 * Measures active reading time. start records the current time; pause adds the running span to the
 * total and marks the timer paused with -1; resume restarts only from a paused state; stop pauses
 * one last time and returns whole seconds.
 */
package com.evrovan.weixintopic.read.cache;

import com.evrovan.log.Logger;

public class ReadingTimer {
    private long resumedAt;
    private long elapsedMillis;
    private boolean stopped = false;

    public static ReadingTimer start() {
        ReadingTimer timer = new ReadingTimer();
        timer.resumedAt = System.currentTimeMillis();
        Logger.logDebug("devlog","readtimer, startNewTimer");
        return timer;
    }

    private ReadingTimer() {
    }

    public void pause() {

        // A second pause does nothing, so repeated pauses never count the same span twice.
        if (resumedAt != -1) {
            elapsedMillis += System.currentTimeMillis() - resumedAt;
            resumedAt = -1;
            Logger.logDebug("devlog","readtimer, pause");
        }
    }

    public void resume() {
        if (resumedAt == -1) {
            resumedAt = System.currentTimeMillis();
        }
        Logger.logDebug("devlog","readtimer, resume");
    }

    public long stop() {
        if (stopped) {
            // Each timer can be stopped once; a second stop throws.
            throw new IllegalStateException("ReadingTimer allready stop!");
        }
        stopped = true;

        pause();
        Logger.logDebug("devlog","readtimer, stop");
        // Integer division drops the fraction, so 2500 ms returns 2.
        return elapsedMillis / 1000;
    }

}

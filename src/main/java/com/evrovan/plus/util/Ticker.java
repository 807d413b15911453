package com.evrovan.plus.util;

/**
 * Timed work of the plus SDK.
 */
public class Ticker {

    /** Work posted to a Handler; run calls onTick. */
    public abstract static class TickListener implements Runnable {

        public abstract void onTick();

        @Override
        public final void run() {
            onTick();
        }
    }
}

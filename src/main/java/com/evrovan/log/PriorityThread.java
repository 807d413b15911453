/*
 * A Thread that drops its own priority to background as it starts, then runs the given Runnable
 * through Thread.run.
 */
package com.evrovan.log;

/**
 * 带有优先级的线程
 */
public class PriorityThread extends Thread {
    public PriorityThread() {
        super();
    }

    public PriorityThread(Runnable runnable, String threadName) {
        super(runnable, threadName);
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        super.run();
    }
}

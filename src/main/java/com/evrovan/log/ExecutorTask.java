/*
 * Runs Runnables off the caller's thread through static, shared executors. One is a thread pool
 * fed by an unbounded queue. The other is a serial executor that passes tasks to that same pool
 * one at a time, in the order they were submitted. Each ExecutorTask wraps one Runnable, and
 * execute() passes it to the static executor field, which starts as the pool.
 */
package com.evrovan.log;

import com.evrovan.util.queue.FifoTaskQueue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步执行任务
 */
@Deprecated
public class ExecutorTask {

    private static final ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Logger.logDebug("SogouThread #" + threadNumber.getAndIncrement());
            return new Thread(r ,"SogouThread #" + threadNumber.getAndIncrement());
        }
        
    };

    /**
     * Unbounded queue for the pool below. ThreadPoolExecutor adds threads beyond its core size of
     * 10 only when an offer to this queue fails, and an unbounded LinkedBlockingQueue accepts
     * every offer. So extra tasks wait here rather than starting more threads toward 128.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor threadPoolExecutor
            = new ThreadPoolExecutor(10, 128, 2, TimeUnit.SECONDS,
                    workQueue, threadFactory);

    /**
     * An {@link Executor} that executes tasks one at a time in serial
     * order.
     */
    public static final Executor serialExecutor = new SerialExecutor();

    /**
     * Keeps at most one task in flight. Each submitted Runnable is wrapped so that, when it ends
     * normally or by throwing, it polls the next wrapped task and hands it to the pool.
     */
    private static class SerialExecutor implements Executor {
        final FifoTaskQueue<Runnable> tasks = new FifoTaskQueue<Runnable>();
        /**
         * The wrapped task last handed to the pool, or null once the queue has drained; both
         * methods that touch it hold this executor's lock.
         */
        Runnable active;

        @Override
        public synchronized void execute(final Runnable r) {
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Starts the chain only when nothing is running; otherwise the running task's finally
            // block picks this one up.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                threadPoolExecutor.execute(active);
                Logger.logDebug("SogouThread : " + active.toString());
            }
        }
    }
    
    

    // 默认在线程池中并发执行
    private static volatile Executor executor = threadPoolExecutor;

    private Runnable runnable;

    public ExecutorTask(Runnable r){
        runnable = r;
    }

    /**
     * Passes the stored runnable to whatever the static executor field holds, so two calls run it
     * twice.
     */
    public void execute(){
        executor.execute(runnable);
    }

}

/*
 * Runs image loads on three daemon threads and posts their delivery to the main thread. The
 * synchronized tasks set holds every submitted, undelivered, uncancelled task. run, deliver and
 * cancel each check or remove membership, so whichever of deliver and cancel removes a task first
 * wins and the other does nothing. A task also registers with its target, so ImageLoader.clear and
 * a newer request can cancel it.
 */
package com.taltevel.common.imagecache;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.taltevel.common.imagecache.resource.Resource;
import com.taltevel.common.imagecache.target.Target;
import com.taltevel.common.imagecache.target.ViewTarget;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs loads on a small pool and delivers them on the main thread.
 */
public class TaskDispatcher {
    /**
     * Daemon threads do not keep the process alive, and the name marks them in thread dumps.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "ImageLoader");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /** Tasks neither delivered nor cancelled. */
    private static final Set<Task> tasks = Collections.synchronizedSet(new HashSet<Task>());

    /**
     * The task is registered with its target and added to the set before it can run, because run
     * skips any task missing from the set.
     */
    static void submit(Task task, boolean async) {
        if (task.target != null) {
            task.target.setTask(task);
        }
        tasks.add(task);
        if (async) {
            executor.execute(task);
        } else {
            // The synchronous path loads and delivers on the calling thread, with no main-thread
            // post.
            task.load();
            task.deliver();
        }
    }

    static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Cancels the unfinished loads, except those of views on screen: they belong to the page
     * being switched to.
     */
    static void cancelPending() {
        // Iterating a synchronizedSet needs its lock. The set is copied so that cancel, which
        // removes from it, runs outside the lock.
        Task[] pending;
        synchronized (tasks) {
            pending = tasks.toArray(new Task[0]);
        }
        for (Task task : pending) {
            View view = task.target instanceof ViewTarget ? ((ViewTarget) task.target).getView() : null;
            // getGlobalVisibleRect is false when no part of the view is on screen, so only fully
            // hidden views and non-view targets are cancelled.
            if (view == null || !view.getGlobalVisibleRect(new Rect())) {
                task.cancel();
            }
        }
    }

    public static class Task implements Runnable {
        private final ImageLoadParams params;
        private final Target target;
        private final ImageLoadCallback callback;
        private final boolean decode;
        private final int width;
        private final int height;
        private Resource resource;
        private ImageLoadError error;

        Task(ImageLoadParams params, Target target, ImageLoadCallback callback, boolean decode) {
            this.params = params;
            this.target = target;
            this.callback = callback;
            this.decode = decode;
            // The target's size is captured at submission and is 0 x 0 for preloads, which have no
            // target.
            width = target != null ? target.getWidth() : 0;
            height = target != null ? target.getHeight() : 0;
        }

        @Override
        public void run() {
            // A task cancelled while still queued does no fetching at all.
            if (tasks.contains(this)) {
                load();
                handler.post(this::deliver);
            }
        }

        void load() {
            try {
                resource = ImageLoader.loadResource(params, decode, width, height);
            } catch (ImageLoadException e) {
                error = e.getError();
            }
        }

        void deliver() {
            // The remove returning false means cancel already ran. Removing here also makes a
            // second deliver call return early.
            if (!tasks.remove(this) || target == null) {
                // Cancelled or preloaded: an undecoded stream is closed; decoded ones stay cached.
                if (resource != null && !decode) {
                    resource.release();
                }
                return;
            }
            if (resource != null) {
                target.onResourceReady(resource, params);
            } else {
                // The error drawable replaces the placeholder only when the failure matches the
                // configured type. Example: error(res, HttpFileNotFound) with a NetworkFail result
                // keeps the placeholder, but the callback is still told.
                if (params.errorRes != 0 && error == params.errorType) {
                    target.setPlaceholder(ImageCacheManager.getInstance().getResources().getDrawable(params.errorRes));
                }
                if (callback != null) {
                    callback.onLoadFailed(params.url, error);
                }
            }
            // The target is cleared only if it still points at this task, not at a newer request.
            if (target.getTask() == this) {
                target.clearTask();
            }
        }

        /**
         * Stops delivery and tells the callback; does nothing once delivered.
         */
        public void cancel() {
            // If deliver already removed the task, nothing is cancelled and onLoadCancelled is not
            // sent.
            if (!tasks.remove(this)) return;
            if (target != null && target.getTask() == this) {
                target.clearTask();
            }
            if (callback != null) {
                callback.onLoadCancelled(params.url);
            }
        }
    }
}

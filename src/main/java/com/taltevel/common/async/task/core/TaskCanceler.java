package com.taltevel.common.async.task.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps running tasks under a tag (an Activity, the Application) so that cancelAll(tag) stops
 * those still running when the tag goes away. A task adds itself when it starts and removes
 * itself when it ends.
 */
public class TaskCanceler {

    public interface Cancelable {
        void cancel();
    }

    private static final Map<Object, List<Cancelable>> TASKS = new HashMap<>();

    public static synchronized void add(Object tag, Cancelable task) {
        List<Cancelable> tasks = TASKS.get(tag);
        if (tasks == null) {
            tasks = new ArrayList<>();
            TASKS.put(tag, tasks);
        }
        tasks.add(task);
    }

    public static synchronized void remove(Object tag, Cancelable task) {
        List<Cancelable> tasks = TASKS.get(tag);
        if (tasks != null && tasks.remove(task) && tasks.isEmpty()) {
            TASKS.remove(tag);
        }
    }

    public static void cancelAll(Object tag) {
        List<Cancelable> tasks;
        synchronized (TaskCanceler.class) {
            tasks = TASKS.remove(tag);
        }
        if (tasks != null) {
            for (Cancelable task : tasks) {
                task.cancel();
            }
        }
    }
}

/*
 * Process-wide publish/subscribe hub for CommentEvents, keyed by integer event type. post queues a
 * Handler message only when a listener list exists for the type. The main-looper handler then
 * delivers the event to a snapshot of that list, so listeners run on the main thread whatever
 * thread posted. register, unregister, post and delivery all synchronize on the bus instance.
 */
package com.evrovan.weixintopic.read.comment.event;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
    private static  EventBus instance = null;
    @SuppressLint("UseSparseArrays")
    private Map<Integer, List<EventListener>> listeners = Collections.synchronizedMap(new HashMap<Integer, List<EventListener>>());
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CommentEvent event = (CommentEvent) msg.obj;
            // what is set to the event type in post, so this check matches for every message that
            // post sends.
            if (msg.what == event.getType()) {
                List<EventListener> subscribeList = listeners.get(event.getType());
                if (subscribeList != null) {
                    synchronized(EventBus.this) {
                        // Listeners are called on a copy, so a listener that registers or
                        // unregisters from inside onEvent changes the real list and not the loop
                        // being run.
                        List<EventListener> copyOf = new ArrayList<EventListener>(subscribeList);
                        int size = copyOf.size();
                        for (int i = 0; i < size; i++) {
                            EventListener listener = copyOf.get(i);
                            if (listener != null) {
                                listener.onEvent(event);
                            }
                        }
                    }
                }
            }
        }
    };

    private EventBus() {
    }

    /**
     * Lazily creates the single bus; synchronized so concurrent first calls cannot make two
     * instances.
     */
    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void register(int eventType, EventListener listener) {
        if (listener == null) {
            return;
        }
        List<EventListener> subscribeList = listeners.get(eventType);
        if (subscribeList == null) {
            subscribeList = new ArrayList<EventListener>();
            listeners.put(eventType, subscribeList);
        }
        // Removing any earlier entry first means registering the same listener twice leaves one
        // entry, moved to the end of the delivery order.
        unregister(eventType, listener);
        subscribeList.add(listener);
    }

    public synchronized void unregister(int eventType, EventListener listener) {
        if (listener == null) {
            return;
        }
        List<EventListener> subscribeList = listeners.get(eventType);
        if (subscribeList == null) {
            return;
        }
        int size = subscribeList.size();
        // Matches by identity (==) and removes only the first match.
        for (int i = 0; i < size; i++) {
            if (listener == subscribeList.get(i)) {
                subscribeList.remove(i);
                break;
            }
        }
    }

    public synchronized void post(CommentEvent event) {
        if (event == null) {
            return;
        }
        List<EventListener> listenerList = listeners.get(event.getType());
        // Types with no list are dropped silently; a list emptied by unregister still exists, so a
        // message is still queued for it.
        if (listenerList == null) {
            return;
        }

        Message msg = handler.obtainMessage(event.getType(), event);
        handler.sendMessage(msg);
    }
}

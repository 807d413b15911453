/*
 * Runs the push client over HTTP form posts. Register, bind and the fire-and-forget calls queue on
 * one worker thread, so they run in submission order. Once registration has stored a client id,
 * startPolling starts one daemon thread that repeats /poll and hands each message line to the main
 * thread. stop and restart end that thread by clearing poller and interrupting it. The stopped
 * flag stops a late registration from starting a new poller.
 */
package com.evrovan.udp.push.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evrovan.udp.push.PushManager;
import com.evrovan.udp.push.config.PushAppConfig;
import com.evrovan.udp.push.http.PushHttpRequest;
import com.evrovan.udp.push.message.BindMessage;
import com.evrovan.udp.push.message.PushTokenManager;
import com.evrovan.udp.push.util.PushLog;
import com.evrovan.udp.push.util.PushPreferences;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The connection to the push server (protocol: stubs/server/standin/PushServer.java). Calls go out one at a
 * time, in order, on a worker thread; once registered, a poll stays open on its own thread while started.
 * Messages, bind answers and the connection state go to PushManager on the main thread.
 */
public final class PushCore {

    /**
     * After a failed poll, the poller waits this long before it tries again.
     */
    private static final long RETRY_MS = 10000;

    private static PushCore instance;
    private final Context context;
    /**
     * Every PushManager callback (message, bind answer, state) is posted here, so it runs on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Because this is a single thread, a call queued after register runs only after register has
     * stored the client id, so it carries the new cid. Daemon threads do not keep the process
     * alive.
     */
    private final ExecutorService calls = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "push-calls");
        t.setDaemon(true);
        return t;
    });
    /**
     * The current poll thread, or null when not started. Reads and writes happen under this
     * object's lock.
     */
    private Thread poller;
    /**
     * Read only when register builds its parameters. A later change does not affect restart, which
     * reuses the stored registration.
     */
    private boolean directConnect;
    /**
     * The last registration task, which restart runs again; null until register is called, so
     * restart then only stops.
     */
    private Runnable registration;
    private volatile boolean stopped; // set by stop(), cleared by a restart: a registration still on the way starts no poller, a poll still open hands nothing on

    private PushCore(Context context) {
        this.context = context;
    }

    public static synchronized PushCore getInstance(Context context) {
        if (instance == null) {
            instance = new PushCore(context.getApplicationContext());
        }
        return instance;
    }

    public void setDirectConnect(boolean directConnect) {
        this.directConnect = directConnect;
    }

    public synchronized boolean isStarted() {
        return poller != null;
    }

    /** Registers the device for the app, keeps the client id the server gives and starts polling. */
    public void register(String deviceId, String phoneId, long appId, String appKey) {
        // The config keeps the app id as an int; it is the id NetDetector later passes to
        // sendToServer.
        PushAppConfig.getInstance().setAppId((int) appId);
        final String[] params = {"dev", deviceId, "phone", phoneId, "appid", "" + appId, "appkey", appKey, "direct", "" + directConnect};
        registration = () -> {
            try {
                // Posts through PushHttpRequest directly rather than call, so /register carries no
                // cid. On IOException nothing is stored, no poller starts, and the failure is only
                // logged.
                settings().edit().putString("client_id", PushHttpRequest.post("/register", params).trim()).apply();
                startPolling();
            } catch (IOException e) {
                error("register", e);
            }
        };
        // Cleared before queuing, otherwise startPolling inside the task would refuse to start a
        // poller.
        stopped = false;
        calls.execute(registration);
    }

    /** Registers again and polls anew (the server may have forgotten the client). */
    public void restart() {
        // stop sets stopped and drops the poller first. The new registration then queues behind
        // any calls already waiting.
        stop();
        if (registration != null) {
            stopped = false;
            calls.execute(registration);
        }
    }

    public synchronized void stop() {
        stopped = true;
        if (poller != null) {
            // Interrupting ends a poller that is sleeping in its retry wait. Nulling poller makes
            // polling() false, so a poller that is mid-call exits after that call.
            poller.interrupt();
            poller = null;
        }
    }

    public void bind(final long appId, String appVersion, String sdkVersion, String pkg, String channel, String appKey) {
        final String[] params = {"appid", "" + appId, "appkey", appKey, "package", pkg, "channel", channel,
                "app_version", appVersion, "sdk_version", sdkVersion};
        calls.execute(() -> {
            try {
                // The answer is paired with the client id read on the worker thread when the bind
                // completes.
                final String answer = call("/bind", params);
                main.post(() -> PushManager.getInstance(context).dealBindMessage(new BindMessage(clientId(), answer, appId)));
            } catch (IOException e) {
                error("bind", e);
            }
        });
    }

    public void unbind(long appId, String appKey, String pkg) {
        send("/unbind", "appid", "" + appId, "appkey", appKey, "package", pkg);
    }

    public void activate(long appId, String appKey, String pkg) {
        send("/activity", "appid", "" + appId, "appkey", appKey, "package", pkg);
    }

    public void deactivate(long appId, String appKey, String pkg) {
        send("/in_activity", "appid", "" + appId, "appkey", appKey, "package", pkg);
    }

    public void sendToServer(int appId, String data) {
        send("/upstream", "appid", "" + appId, "data", data);
    }

    public void sendClickAck(long appId, String messageId) {
        send("/click", "appid", "" + appId, "id", messageId);
    }

    /** The receipt of a delivered message. */
    public void onMessage(String messageId) {
        send("/ack", "id", messageId);
    }

    /** The client id, 0 before registering. */
    public long getId() {
        // An empty id gives 0; a stored "42" gives 42.
        String id = clientId();
        return TextUtils.isEmpty(id) ? 0 : Long.parseLong(id);
    }

    private synchronized void startPolling() {
        // Starts at most one poller, never after stop, and only once a client id exists. It is
        // synchronized with stop so the two cannot interleave.
        if (poller == null && !stopped && !TextUtils.isEmpty(clientId())) {
            poller = new Thread(this::poll, "push-poll");
            poller.setDaemon(true);
            poller.start();
        }
    }

    private synchronized boolean polling() {
        // Checks thread identity, so a poller that was stopped or replaced by a restart sees false
        // and leaves its loop.
        return poller == Thread.currentThread();
    }

    private void poll() {
        // Starting at -1 means the first result, up (1) or down (0), is always reported.
        int state = -1;
        while (polling()) {
            try {
                String answer = call("/poll");
                state = setState(state, 1);
                // Each non-blank line is one JSON message. A malformed line throws into the catch:
                // the remaining lines are dropped, state goes to 0 and the retry wait follows.
                for (String line : answer.split("\n")) {
                    // Checking stopped lets a poll that was open during stop() pass nothing on.
                    if (!line.trim().isEmpty() && !stopped) {
                        final PushTokenManager message = new PushTokenManager(new JSONObject(line));
                        main.post(() -> PushManager.getInstance(context).dealMessage(message));
                    }
                }
            } catch (Exception e) {
                state = setState(state, 0);
                error("poll", e);
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException stopped) {
                    // An interrupt during the wait means stop() was called, so the thread ends at
                    // once.
                    return;
                }
            }
        }
    }

    /** Tells PushManager when the connection goes up (1) or down (0). */
    private int setState(int old, final int state) {
        // Posts only on a change: -1→1 posts, 1→1 does not, 1→0 posts.
        if (old != state) {
            main.post(() -> PushManager.getInstance(context).dealPushState(new Object[]{state}));
        }
        return state;
    }

    private void send(final String path, final String... params) {
        // Queues behind earlier calls and returns at once; a failure is only logged under the
        // path.
        calls.execute(() -> {
            try {
                call(path, params);
            } catch (IOException e) {
                error(path, e);
            }
        });
    }

    private String call(String path, String... params) throws IOException {
        // Prepends cid, so {"id","m1"} is sent as {"cid",<client id>,"id","m1"}. The id is read
        // when the call runs, not when it is queued.
        String[] all = new String[params.length + 2];
        all[0] = "cid";
        all[1] = clientId();
        System.arraycopy(params, 0, all, 2, params.length);
        return PushHttpRequest.post(path, all);
    }

    private String clientId() {
        return settings().getString("client_id", "");
    }

    private SharedPreferences settings() {
        return PushPreferences.getPreferences(context, "push_service_setting");
    }

    private void error(String what, Exception e) {
        PushLog.log("PushCore", what + ": " + e);
        // Written as a level 1 entry, which PushLog keeps only while the error log is on.
        PushLog.write(context, PushLog.buildEntry(1, what + ": " + e));
    }
}

package com.evrovan.plus.report;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.evrovan.plus.model.ApiResponse;
import com.evrovan.plus.model.Envelope;
import com.evrovan.plus.model.ForbiddenException;
import com.evrovan.plus.util.JsonUtil;
import com.evrovan.plus.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues envelopes and uploads the queue, oldest first, as one JSON array to its path on the plus
 * server, signing up or in first as needed (ReportManager). What fails to go out stays queued for
 * the next send; a batch the server refuses the app for (403 on sign-up or sign-in) is dropped.
 */
class SessionSender extends ReportManager {
    private static final String tag = SessionSender.class.getCanonicalName();
    private static final Type responseType = new TypeToken<ApiResponse<Object>>() {
    }.getType();
    /** Shared by every sender, so uploads and sign-ups never overlap. */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private static SessionSender sessionSender;

    private final String path;
    private final List<Envelope> queue = new ArrayList<>();

    SessionSender(Context context, String path) {
        super(context.getApplicationContext());
        this.path = path;
    }

    static synchronized SessionSender getSessionSender(Context context) {
        if (sessionSender == null) {
            sessionSender = new SessionSender(context, "/api/v1/session");
        }
        return sessionSender;
    }

    void add(Envelope envelope) {
        synchronized (queue) {
            queue.add(envelope);
        }
    }

    /** A resume: the session envelopes it queued go out now. */
    void onSessionResume(long nowMs) {
        Logger.debug(tag, "session resumed at " + nowMs);
        send();
    }

    void send() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    private void upload() {
        List<Envelope> batch;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(queue);
            queue.clear();
        }
        try {
            if (sendWithAuth(baseUrl + path, new HashMap<String, String>(), JsonUtil.toJson(batch).getBytes()).getStatus() == 4) {
                return;
            }
        } catch (ForbiddenException e) {
            Logger.error(tag, e.getMessage());
            return;
        }
        synchronized (queue) {
            queue.addAll(0, batch);
        }
    }

    @Override
    ApiResponse post(String url, Map<String, String> params, byte[] body) {
        params.put("udId", udid);
        params.put("token", token);
        return (ApiResponse) httpClient.request(url, params, body, responseType, encrypted);
    }
}

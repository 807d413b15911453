package com.evrovan.udp.httprequest.core;

import com.evrovan.udp.httprequest.request.ResponseCallback;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/** Runs one request on the calling thread and hands the status and body text to the callback. */
public class SyncRequestTask {

    private final AbstractHttpClient client;
    private final HttpContext context;
    private final ResponseCallback callback;
    private final HttpRequestBase request;

    public SyncRequestTask(AbstractHttpClient client, HttpContext context, ResponseCallback callback,
                           HttpRequestBase request, int method) {
        this.client = client;
        this.context = context;
        this.callback = callback;
        this.request = request;
    }

    public void execute() {
        send(request);
    }

    void send(HttpRequestBase request) {
        int code;
        String message;
        try {
            HttpResponse response = client.execute(request, context);
            HttpEntity entity = response.getEntity();
            code = response.getStatusLine().getStatusCode();
            message = entity == null ? "" : EntityUtils.toString(entity, HTTP.UTF_8);
        } catch (IOException e) {
            code = 0;
            message = e.toString();
        }
        callback.onResponse(code, message);
    }
}

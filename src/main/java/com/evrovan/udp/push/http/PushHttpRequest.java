package com.evrovan.udp.push.http;

import android.content.Context;

import com.evrovan.udp.httprequest.request.HttpRequest;
import com.evrovan.udp.httprequest.request.ResponseCallback;
import com.evrovan.udp.push.util.PushEnvUtils;
import com.evrovan.udp.push.util.PushPreferences;
import com.evrovan.udp.push.util.PushUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The push SDK's HTTP calls: the protocol calls to the push server ({@link #post}) and the requests the app
 * sends through PushLauncher ({@link #sendRequest}).
 */
public final class PushHttpRequest {

    /** The push server; stubs/server/standin/PushServer.java stands in for it and describes the protocol. */
    public static final String SERVER = "http://push.example:8090";

    private static final PushHttpRequest instance = new PushHttpRequest();
    private Context context;

    public static PushHttpRequest getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Posts the app's package and version and the device id (with useCommonVerifyParams also its push app id) to
     * each url, or to the server's channel upload when none is given, on the caller's thread.
     */
    public void sendRequest(String[] urls, boolean useCommonVerifyParams, ResponseCallback callback) {
        String pkg = context.getPackageName();
        for (String url : urls.length == 0 ? new String[]{SERVER + "/channel"} : urls) {
            HttpRequest request = new HttpRequest(1, 11, url, callback); // 1: not async, 11: POST
            request.addBodyParam("package", pkg);
            request.addBodyParam("app_version", PushUtils.getVersion(context, pkg));
            request.addBodyParam("dev", PushEnvUtils.getDeviceId(context));
            if (useCommonVerifyParams) {
                request.addBodyParam("app_id", PushPreferences.getPreferences(context, "push_service_setting").getString("appid", ""));
            }
            request.execute();
        }
    }

    /** Posts the key/value pairs as a form to the server path; answers the body of a 200 answer. */
    public static String post(String path, String... keyValues) throws IOException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
                    .append(URLEncoder.encode(keyValues[i + 1] == null ? "" : keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000); // longer than the server holds a poll
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException(path + ": HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}

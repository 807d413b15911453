package com.evrovan.plus.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrovan.plus.util.JsonUtil;
import com.evrovan.plus.util.Logger;
import com.taltevel.common.util.FileUtils2;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts a JSON body to the plus server, the params in the query, and reads its JSON answer (error
 * answers too, since they carry the code ReportManager acts on).
 */
public class HttpClient {

    private static final String tag = "HttpClient";

    private final Context context;

    public HttpClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The answer as the given type, or null when offline, on a network error or when the answer is
     * not JSON. encrypted asks for an encrypted body, which needs the SDK's key; the app sends
     * plain ones.
     */
    public Object request(String url, Map<String, String> params, byte[] body, Type type, boolean encrypted) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.length() == 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            conn = (HttpURLConnection) new URL(url + query).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            return in == null ? null : JsonUtil.fromJson(FileUtils2.readToString(in, "UTF-8"), type);
        } catch (Exception e) {
            Logger.error(tag, "request to " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

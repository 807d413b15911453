/*
 * Runs the network check the server asks for, on its own thread, and sends the result back
 * upstream. init stores the context, both address lists and the task id, and start must come after
 * it. start copies those values and probes each http address, then each tcp address, in turn. It
 * then posts one JSON report through PushCore: {"taskId", "http": [ms...], "tcp": [ms...]}, with
 * one time per address in input order.
 */
package com.evrovan.udp.push.connection;

import android.content.Context;

import com.evrovan.udp.push.config.PushAppConfig;
import com.evrovan.udp.push.core.PushCore;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The network check the server asks for (net_detect): times a GET of each http address and a connection to
 * each tcp "host:port", then reports the times (ms, -1 for a failure) with the task id.
 */
public final class NetDetector {

    /**
     * Created eagerly, so every caller shares one set of detect parameters until init replaces
     * them.
     */
    private static final NetDetector instance = new NetDetector();
    private Context context;
    private JSONArray http;
    private JSONArray tcp;
    private String taskId;

    public static NetDetector getInstance() {
        return instance;
    }

    /**
     * Holds only the application context, because the singleton outlives any Activity passed in.
     */
    public synchronized void init(Context context, JSONArray http, JSONArray tcp, String taskId) {
        this.context = context.getApplicationContext();
        this.http = http;
        this.tcp = tcp;
        this.taskId = taskId;
    }

    public synchronized void start() {
        // Copies the fields under the lock, so an init called while a check runs does not change
        // what that check probes or reports.
        final Context c = context;
        final JSONArray h = http, t = tcp;
        final String task = taskId;
        new Thread(() -> {
            try {
                // The probes run one after another, so the report can take up to 5 s per tcp
                // address and 10 s per http address (connect plus read).
                JSONObject report = new JSONObject().put("taskId", task).put("http", probe(h, true)).put("tcp", probe(t, false));
                PushCore.getInstance(c).sendToServer(PushAppConfig.getInstance().getAppId(), report.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "push-detect").start();
    }

    private static JSONArray probe(JSONArray addresses, boolean http) {
        JSONArray times = new JSONArray();
        // A null list gives an empty array; it does not throw.
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            String address = addresses.optString(i);
            // The time includes URL parsing and opening the connection, not only the network wait.
            long start = System.currentTimeMillis();
            try {
                if (http) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    try {
                        // Any HTTP status counts as reachable; only an exception records -1.
                        connection.getResponseCode();
                    } finally {
                        connection.disconnect();
                    }
                } else {
                    // Splits at the last colon, so "host.example:443" gives host "host.example"
                    // and port 443. An address with no colon gives -1, substring throws, and -1 is
                    // recorded.
                    int colon = address.lastIndexOf(':');
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
                    }
                }
                times.put(System.currentTimeMillis() - start);
            } catch (Exception e) {
                // Keeps the times array the same length as the input, so positions still match the
                // addresses.
                times.put(-1);
            }
        }
        return times;
    }
}

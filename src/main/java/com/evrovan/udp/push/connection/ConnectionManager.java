package com.evrovan.udp.push.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.evrovan.udp.push.config.PushAppConfig;
import com.evrovan.udp.push.core.PushCore;
import com.evrovan.udp.push.util.PushLog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The collection for the map's location data that the server switches on and off (collect_map_lbs,
 * lbs_start/lbs_stop): while on, it reports the network the device is on every 10 minutes.
 */
public final class ConnectionManager {

    private static final ConnectionManager instance = new ConnectionManager();
    private Context context;
    private Timer timer;

    public static ConnectionManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void start() {
        if (timer == null) {
            timer = new Timer("push-lbs", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    report();
                }
            }, 0, 10 * 60 * 1000);
        }
    }

    public synchronized void stop(boolean byServer) {
        if (timer != null) {
            timer.cancel();
            timer = null;
            PushLog.log("ConnectionManager", "lbs stopped, by server: " + byServer);
        }
    }

    private void report() {
        try {
            NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            WifiInfo wifi = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            JSONObject lbs = new JSONObject()
                    .put("model", "collect_map_lbs")
                    .put("net", net == null ? "" : net.getTypeName())
                    .put("operator", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator())
                    .put("bssid", wifi == null ? "" : wifi.getBSSID());
            PushCore.getInstance(context).sendToServer(PushAppConfig.getInstance().getAppId(), lbs.toString());
        } catch (Exception e) {
            PushLog.log("ConnectionManager", e.toString());
        }
    }
}

/*
 * Inspects the active connection through ConnectivityManager, and every query treats a network
 * that is present but not connected as offline.
 */
package com.taltevel.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * Turns both cases, no active network and one not yet connected, into null, so callers check
     * only one condition.
     */
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    /**
     * True only when a network is both active and connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        return getActiveNetwork(context) != null;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "wifi", "other" for any other connection, "" when offline. */
    public static String getNetworkTypeName(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return "";
        }
        // Mobile data, Ethernet and any other non-Wi-Fi type all report "other".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "other";
    }
}

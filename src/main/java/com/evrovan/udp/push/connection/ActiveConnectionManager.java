package com.evrovan.udp.push.connection;

import android.content.Context;

import com.evrovan.udp.push.core.PushCore;
import com.evrovan.udp.push.util.PushLog;

/**
 * Switches the live connection to the push server on and off at the server's command (active_start,
 * active_stop); once off, the next restart alarm brings it back.
 */
public final class ActiveConnectionManager {

    private final PushCore core;

    private ActiveConnectionManager(Context context) {
        core = PushCore.getInstance(context);
    }

    public static ActiveConnectionManager getInstance(Context context) {
        return new ActiveConnectionManager(context);
    }

    public void start() {
        core.restart();
    }

    public void stop(boolean byServer) {
        core.stop();
        PushLog.log("ActiveConnectionManager", "connection stopped, by server: " + byServer);
    }
}

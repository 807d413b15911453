package com.evrovan.udp.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The push service PushLauncher starts: runs PushManager, which sets the restart alarm and handles each intent. */
public class PushService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        PushManager.getInstance(getApplicationContext()).init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushManager.getInstance(getApplicationContext()).handleIntent(intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

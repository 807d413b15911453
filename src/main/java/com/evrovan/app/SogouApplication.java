package com.evrovan.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.evrovan.app.debug.TestReceiver;
import com.evrovan.app.stats.AnrHandler;
import com.evrovan.app.stats.AppLaunchTimer;
import com.evrovan.app.stats.SaInterfaceStat;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.log.DeviceIds;
import com.evrovan.plus.SogouPlus;
import com.taltevel.common.net.http.request.HttpRequests;

import java.util.ArrayList;
import java.util.List;

/**
 * The application. The instance and the version fields are set before anything else runs, since
 * some classes read them when they load.
 */
public class SogouApplication extends Application {

    public static String VERSION_NAME = "";
    public static int VERSION_CODE;

    private static SogouApplication instance;

    /** Every activity between its onCreate and its onDestroy, oldest first. */
    private final List<Activity> activities = new ArrayList<>();

    public SogouApplication() {
        instance = this;
    }

    public static SogouApplication getInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            VERSION_NAME = info.versionName;
            VERSION_CODE = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLaunchTimer.getInstance().markStart();
        CrashHandler.getInstance().init(this);
        CrashHandler.getInstance().reportPendingCrashes();
        new AnrHandler().init(this);
        UmengStats.init(this);
        HttpRequests.setStatListener(new SaInterfaceStat());
        SogouPlus.init(this, "ttnews", DeviceIds.getChannel(this), DeviceIds.getMid());
        ShortcutHelper.ensureShortcut(this);
        if (AppConfig.debugPanelEnabled) {
            new TestReceiver().register(this);
        }
    }

    /**
     * Starts the start-up work that goes over the network, which waits while the flow statement
     * is pending; SplashActivity calls it with true once the statement is accepted. The launch
     * itself needs none yet.
     */
    public void initNeedNetworkRequestTask(boolean allowed) {
    }

    public void addActivityToList(Activity activity) {
        activities.add(activity);
    }

    public void removeActivityFromList(Activity activity) {
        activities.remove(activity);
    }

    /** Finishes every open activity; the process itself stays. */
    public void exit() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }
}

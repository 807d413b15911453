package com.evrovan.udp.push.config;

/** The push app id this device registered with (PushCore.register). */
public final class PushAppConfig {

    private static final PushAppConfig instance = new PushAppConfig();
    private int appId;

    public static PushAppConfig getInstance() {
        return instance;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }
}

package com.evrovan.ttnews.push;

import java.io.Serializable;

/** A message of the app's own push SDK, as PushReceiveService receives it. */
public class SogouPushMessage implements Serializable {
    public String appId;
    public String messageId;
    public String payload;

    public SogouPushMessage(String appId, String messageId, String payload) {
        this.appId = appId;
        this.messageId = messageId;
        this.payload = payload;
    }
}

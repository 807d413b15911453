package com.evrovan.udp.push.message;

/** The server's answer to a bind: the client id and its message. */
public final class BindMessage {

    private final String clientId;
    private final String message;
    private final long appId;

    public BindMessage(String clientId, String message, long appId) {
        this.clientId = clientId;
        this.message = message;
        this.appId = appId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getMessage() {
        return message;
    }

    public long getAppId() {
        return appId;
    }
}

// Stand-in for MiPushMessage of the Xiaomi push SDK: a pass-through message, its id and content.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

    private final String mMessageId;
    private final String mContent;

    MiPushMessage(String messageId, String content) {
        mMessageId = messageId;
        mContent = content;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getContent() {
        return mContent;
    }
}

/*
 * Holds one repository for the whole process, created lazily on the first call from the media
 * channel and a pingback provider; the null check has no locking, so calls stay on the UI thread
 * as annotated.
 */
package com.evrovan.weixintopic.sub;

import android.support.annotation.UiThread;

import com.evrovan.pingback.PingBackProviders;
import com.evrovan.weixintopic.channel.ChannelEntity;

/**
 * 订阅号的总领操作接口。
 */
public class SubscribeManager {

    private static SubscribeRepositoryImpl instance;

    @UiThread
    public static SubscribeRepository getInstance() {
        if (instance == null) {
            instance = new SubscribeRepositoryImpl(
                    ChannelEntity.createMedia(),
                    PingBackProviders.getWeixinTopic()
            );
        }
        return instance;
    }
}

/*
 * Hands out one shared pingback sender and one shared news API. Each is created when its holder
 * class is first initialized by the JVM, so the first getter call builds it exactly once.
 */
package com.evrovan.pingback;

import com.evrovan.weixintopic.NewsApi;
import com.evrovan.weixintopic.TopicApi;

public class PingBackProviders {

    public static PingBackSender getPingBackSender() {
        return PingBackHolder.instance;
    }

    public static NewsApi getWeixinTopic() {
        return WeixinTopicHolder.instance;
    }

    private static final class PingBackHolder {

        private static final PingBackSender instance = new PingBackSenderImpl();
    }

    private static final class WeixinTopicHolder {

        private static final NewsApi instance = new TopicApi();
    }
}

/*
 * Holds one account's subscribe state and subscriber count, read from the "subscribe_info" object
 * of a JSON response.
 */
package com.evrovan.weixintopic.sub;

import org.json.JSONObject;

/**
 * 获取用户是否订阅过
 */
public class SubscribeInfo {
    //该id是否被订阅，1表示已订阅，0表示未订阅
    private int isSubscribed;

    //该公众账号被订阅的总数
    private int subscribeNum;

    public SubscribeInfo(int _isSubscribed, int _subscribeNum) {
        isSubscribed = _isSubscribed;
        subscribeNum = _subscribeNum;
    }

    /**
     * Returns null when "subscribe_info" is missing or is not an object; optInt turns a missing or
     * non-numeric field into 0, which for is_subscribed reads as not subscribed.
     */
    public static SubscribeInfo parse(JSONObject object) {
        JSONObject subscribeInfoObj = object.optJSONObject("subscribe_info");
        if(subscribeInfoObj != null) {
            int isSubscribed = subscribeInfoObj.optInt("is_subscribed");
            int subscribeNum = subscribeInfoObj.optInt("subscribe_num");
            return new SubscribeInfo(isSubscribed, subscribeNum);
        }
        return null;
    }

    public int getIsSubscribed() {
        return isSubscribed;
    }

    public int getSubscribeNum() {
        return subscribeNum;
    }
}

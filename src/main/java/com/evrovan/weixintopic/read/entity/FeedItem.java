/*
 * Base type for feed content items. It holds the shared author, link, timestamp and layout fields,
 * static checks that classify an integer item type, and a formatter for the publish time;
 * subclasses supply toJson.
 */
package com.evrovan.weixintopic.read.entity;

import android.text.TextUtils;

import com.taltevel.common.json.JsonConvertible;
import com.taltevel.common.util.CityUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 内容的基类
 */
public abstract class FeedItem implements JsonConvertible, Serializable
{
    public String author = "";
    public String avatar = "";
    public String link;
    public String timestamp;
    public int readState;
    public int layoutType;
    public int streamId;

    public static boolean isTextType(int type) {
        return type == 0
                || type == 1
                || type == 2
                || type == 3
                || type == 8
                || type == 6
                || type == 7
                || type == 9
                || type == 11
                || type == 10;
    }

    public static boolean isKnownType(int type) {
        // && binds tighter than ||, so this accepts 100 or any value from -1 to 15 inclusive.
        return type == 100 || type <= 15 && type >= -1;
    }

    public static boolean isAdType(int type) {
        return type == 5;
    }

    /**
     * 获取发布时间的文本
     *
     * @return 如果时间戳为空，返回空字符串
     */
    public String getTimeText()
    {
        if (TextUtils.isEmpty(timestamp))
        {
            return "";
        }

        long ts = 0;
        try
        {
            // timestamp holds seconds as text and is scaled to milliseconds, so "1500" becomes
            // 1500000. Unparsable text leaves ts at 0, which still goes to formatTime.
            ts = Long.valueOf(timestamp) * 1000;
        } catch (NumberFormatException e)
        {
        }

        return CityUtils.formatTime(ts);
    }

    @Override
    public abstract JSONObject toJson();
}

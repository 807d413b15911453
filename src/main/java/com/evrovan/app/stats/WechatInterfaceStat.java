/*
 * Times one request at a time. start records a URL and the wall-clock time. success or fail for
 * the same URL logs the elapsed time and resets to idle. Only one URL is pending, so a second
 * start replaces the first. Outcomes go as JSON to LogUploader under "-106" and to UmengStats as
 * "app_wechat_interface_info". The fields are plain and unsynchronized.
 */
package com.evrovan.app.stats;

import android.text.TextUtils;

import com.evrovan.base.UrlUtils;
import com.evrovan.log.JsonUtils;

import java.util.HashMap;

public class WechatInterfaceStat {

    public static WechatInterfaceStat create() {
        // The only way to build an instance, fixing the event name and log id.
        return new WechatInterfaceStat("app_wechat_interface_info", "-106");
    }

    private WechatInterfaceStat(String statName, String statId) {
        this.statName = statName;
        this.statId = statId;
    }

    private final String statName;
    private final String statId;
    /**
     * startTime of -1 or url of null means idle, with no request pending.
     */
    private long startTime = -1;
    private String url = null;

    public void start(String url) {
        // An ignored start leaves any earlier pending URL and its timer untouched.
        if (TextUtils.isEmpty(url) || UrlUtils.isExcluded(url)) {
            return;
        }
        this.url = url;
        this.startTime = System.currentTimeMillis();
    }

    public void success(String url) {
        // isIdle is checked first, so this.url is non-null before equals; a different URL is
        // ignored and the pending one stays.
        if (isIdle() || !this.url.equals(url)) {
            return;
        }
        // Returning here skips reset, so the URL stays pending.
        if (UrlUtils.isExcluded(url)) {
            return;
        }
        logSuccess(url);
        reset();
    }


    public void fail(String url, int errorCode, String reason) {
        if (isIdle() || !this.url.equals(url)) {
            return;
        }
        if (UrlUtils.isExcluded(url)) {
            return;
        }
        logFailure(url, errorCode, reason);
        reset();
    }

    private void reset() {
        this.url = null;
        this.startTime = -1;
    }

    private boolean isIdle() {
        return this.url == null || this.startTime == -1;
    }

    private void logSuccess(String url) {
        // Wall-clock difference, e.g. start at 1000 ms and success at 1350 ms give dur 350.
        long dur = System.currentTimeMillis() - startTime;
        HashMap<String, String> map = new HashMap<>();
        map.put("url", url);
        map.put("success", 1 + "");
        map.put("dur", dur + "");
        LogUploader.sendLog(statId, JsonUtils.toJson(map).toString());
        UmengStats.onEventValue(statName, map,dur);
    }

    private void logFailure(String url, int errorCode, String reason) {
        long dur = System.currentTimeMillis() - startTime;
        HashMap<String, String> map = new HashMap<>();
        map.put("url", url);
        map.put("success", 0 + "");
        map.put("code", errorCode + "");
        // The reason goes in as passed, null included.
        map.put("desc", reason);
        map.put("dur", dur + "");
        LogUploader.sendLog(statId, JsonUtils.toJson(map).toString());
        UmengStats.onEventValue(statName, map,dur);
    }
}

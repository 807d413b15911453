/*
 * Turns HTTP outcomes into stats events, but only for requests whose host is exactly
 * "api.example". Both callbacks reduce the URI to path and query and build a string map with a
 * success flag of 1 or 0 and the duration. Failures also add the code and the exception's class
 * and message. reportMap sends the map as JSON to LogUploader under "-105" and to UmengStats as
 * "app_interface_info", with the duration as value.
 */
package com.evrovan.app.stats;

import com.taltevel.common.net.http.stat.HttpStatListener;

import java.net.URI;
import java.util.HashMap;

public class SaInterfaceStat extends HttpStatListener {

    @Override
    public void onSuccess(URI uri, long duration) {
        if (!isSaHost(uri)) {
            return;
        }
        String url = pathAndQuery(uri);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        map.put("success", 1 + "");
        map.put("dur", duration + "");
        reportMap(map,duration);
    }

    @Override
    public void onFailure(URI uri, long duration, int code, Throwable throwable) {
        if (!isSaHost(uri)) return;
        String url = pathAndQuery(uri);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("url", url);
        map.put("success", 0 + "");
        map.put("code", code + "");
        map.put("extype", throwable != null ? throwable.getClass().getName() : "");
        // A null throwable gives empty strings, but a throwable with no message puts null into
        // exmsg.
        map.put("exmsg", throwable != null ? throwable.getMessage() : "");
        map.put("dur", duration + "");
        reportMap(map,duration);
    }

    /** Only the path and query are kept. With no query, the URL is the path alone. */
    private static String pathAndQuery(URI uri) {
        return uri.getQuery() != null ? uri.getPath() + "?" + uri.getQuery() : uri.getPath();
    }

    private void reportMap(HashMap<String, String> map,long duration) {
        LogUploader.sendLog("-105", com.evrovan.log.JsonUtils.toJson(map).toString());

        UmengStats.onEventValue("app_interface_info", map,duration);
    }

    // Only requests to the stats host are reported
    private boolean isSaHost(URI uri) {
        // A null URI counts as another host; the comparison is exact and case-sensitive, so
        // subdomains are not reported.
        return uri != null ? "api.example".equals(uri.getHost()) : false;
    }
}

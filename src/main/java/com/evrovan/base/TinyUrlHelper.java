package com.evrovan.base;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.log.HttpUtil;

import java.net.URLEncoder;

/**
 * Short links for shares, from the short-URL service, which answers the short URL as plain text.
 * Blocking: call off the main thread. An empty result means no short link could be made.
 */
public class TinyUrlHelper {

    private static final String SERVICE_URL = "http://tiny.example/api/create";

    /** A video page gets a short link of type "video", any other page one of type "page". */
    public static String getTinyUrl(Context context, String url, boolean isVideo) {
        return shorten(url, isVideo ? "video" : "page");
    }

    public static String getTinyImageUrl(Context context, String imageUrl) {
        return shorten(imageUrl, "image");
    }

    private static String shorten(String url, String type) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            String result = HttpUtil.fetch(SERVICE_URL + "?type=" + type + "&url="
                    + URLEncoder.encode(url, "UTF-8"));
            if (result != null && UrlUtils.isValidUrl(result.trim())) {
                return result.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

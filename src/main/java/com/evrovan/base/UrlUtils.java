package com.evrovan.base;

import android.text.TextUtils;
import android.webkit.URLUtil;

import java.net.URLEncoder;

public class UrlUtils {

    private static final String LBS_PREFIX = "http://lbs.example/";
    private static final String SEARCH_URL = "http://m.portal.example/web/searchList.jsp?keyword=";
    /** Image proxy prefix that stored favourite image URLs may carry. */
    private static final String URL_PREFIX = "http://images.example/link?url=";

    /** Only http and https URLs count. */
    public static boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /** Pages that are not web pages (about:blank, data:, javascript:, …) are not timed. */
    public static boolean isExcluded(String url) {
        return !isValidUrl(url);
    }

    /** Trims the URL and gives http:// to one without a scheme. */
    public static String formatUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        url = url.trim();
        return url.contains("://") ? url : "http://" + url;
    }

    public static String getSearchUrl(String query) {
        try {
            return SEARCH_URL + URLEncoder.encode(query, "UTF-8");
        } catch (Exception e) {
            return SEARCH_URL;
        }
    }

    public static String getUrlPrefix() {
        return URL_PREFIX;
    }

    /** The LBS search pages bring their own search bar, so the title bar goes. */
    public static boolean isHideTitleBarUrl(String url) {
        return isLbsUrl(url) && url.contains("index4Search.jsp");
    }

    /** Other LBS pages carry a wap title that the title bar already shows. */
    public static boolean isHideWapTitleUrl(String url) {
        return isLbsUrl(url) && !isHideTitleBarUrl(url);
    }

    /** The "my local" menu belongs to the LBS pages only. */
    public static boolean isNoLbsMenuUrl(String url) {
        return !isLbsUrl(url);
    }

    private static boolean isLbsUrl(String url) {
        return url != null && url.startsWith(LBS_PREFIX);
    }
}

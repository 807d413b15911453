package com.evrovan.weixintopic.read.cache;

import com.evrovan.base.view.webview.NestedScrollCustomWebView;

import java.util.HashMap;

/**
 * The H5 channels' web views, by link, so a channel page shown again keeps its loaded page.
 */
public class WebViewCache {
    private static final WebViewCache instance = new WebViewCache();

    private final HashMap<String, NestedScrollCustomWebView> webViews = new HashMap<>();

    public static WebViewCache getInstance() {
        return instance;
    }

    public NestedScrollCustomWebView get(String link) {
        return webViews.get(link);
    }

    public void put(String link, NestedScrollCustomWebView webView) {
        webViews.put(link, webView);
    }
}

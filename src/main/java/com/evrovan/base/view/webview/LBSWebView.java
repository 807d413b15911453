package com.evrovan.base.view.webview;

import android.content.Context;
import android.webkit.WebBackForwardList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The web view of the title-bar screens: it remembers each page's title, and going back skips
 * the pages added with addBackIgnoreUrl.
 */
public class LBSWebView extends CustomWebView {

    private final List<String> backIgnoreUrls = new ArrayList<>();
    private final Map<String, String> titles = new HashMap<>();
    private String urlCurr;

    public LBSWebView(Context context) {
        super(context);
    }

    public void addBackIgnoreUrl(String url) {
        backIgnoreUrls.add(url);
    }

    @Override
    public boolean tryGoBack() {
        WebBackForwardList history = copyBackForwardList();
        int current = history.getCurrentIndex();
        for (int i = current - 1; i >= 0; i--) {
            if (!isBackIgnored(history.getItemAtIndex(i).getUrl())) {
                goBackOrForward(i - current);
                return true;
            }
        }
        return false;
    }

    private boolean isBackIgnored(String url) {
        for (String ignored : backIgnoreUrls) {
            if (url != null && url.startsWith(ignored)) {
                return true;
            }
        }
        return false;
    }

    public void setUrlCurr(String url) {
        urlCurr = url;
    }

    public String getUrlCurr() {
        return urlCurr;
    }

    public void setCustomTitle(String url, String title) {
        titles.put(url, title);
    }

    /** The title of the page shown now, or the web view's own title if none was set. */
    public String getCustomTitle() {
        String title = titles.get(getUrl());
        return title != null ? title : getTitle();
    }
}

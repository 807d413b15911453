/*
 * Runs a web page under the common title bar, and the bar's back, close, search and menu callbacks
 * land here. The client built by initWebViewClient copies the page's title into the bar after each
 * finished load while the flag allows it.
 */
package com.evrovan.lbs;

import android.webkit.WebView;

import com.evrovan.log.Logger;

/**
 * A web page under a CommonTitleBar. The bar's back button goes back like the back key, close
 * leaves, and the bar shows the page's title unless setShowTitleFromWebView(false).
 */
public abstract class CommonTitleBarWebViewActivity
        extends TitleBarWebViewActivity<CommonTitleBarBean, Object, CommonTitleBar> implements TitleBarCallback {

    private boolean showTitleFromWebView = true;

    public void setShowTitleFromWebView(boolean show) {
        showTitleFromWebView = show;
    }

    public boolean isShowTitleFromWebView() {
        return showTitleFromWebView;
    }

    @Override
    public void onBack() {
        Logger.logDebug(TAG, "onBack");
        onBackKeyDown();
    }

    @Override
    public void onClose() {
        finishWithDefaultAnim();
    }

    @Override
    public void onSearch() {
        // Search and menu only log here; subclasses can override them.
        Logger.logDebug(TAG, "onSearch");
    }

    @Override
    public void onOpenMenu() {
        Logger.logDebug(TAG, "onOpenMenu");
    }

    @Override
    public PageClient initWebViewClient() {
        return new CommonTitleBarWebViewClient();
    }

    public class CommonTitleBarWebViewClient extends PageClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The flag is read on every finished load, so changing it affects only later loads.
            if (showTitleFromWebView) {
                mTitleBar.setTitle(mWebView.getCustomTitle());
            }
        }
    }
}

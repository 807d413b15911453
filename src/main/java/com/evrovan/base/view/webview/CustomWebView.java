package com.evrovan.base.view.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.base.BaseActivity;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

/**
 * The app's web view: JavaScript and DOM storage on (pages talk to the app through JsInvoker),
 * with the app's client classes below.
 */
public class CustomWebView extends WebView {

    private String loadedUrl;

    public CustomWebView(Context context) {
        super(context);
        init();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    /** null puts back a plain client. */
    public void setCustomWebViewClient(CustomWebViewClient client) {
        setWebViewClient(client != null ? client : new WebViewClient());
    }

    public void setCustomWebChromeClient(CustomWebChromeClient client) {
        setWebChromeClient(client);
    }

    @Override
    public void loadUrl(String url) {
        loadedUrl = url;
        super.loadUrl(url);
    }

    /** The URL last given to loadUrl; null before the first. */
    public String getLoadedUrl() {
        return loadedUrl;
    }

    /** Reloads the current page; false when there is none. */
    public boolean tryRefresh() {
        if (TextUtils.isEmpty(getUrl())) {
            return false;
        }
        reload();
        return true;
    }

    /** As tryRefresh, but offline it only tells the user so and returns false. */
    public boolean tryRefreshWithToast() {
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            ToastUtil.show(getContext(), R.string.no_network_alert);
            return false;
        }
        return tryRefresh();
    }

    /** Goes back one page if there is one. */
    public boolean tryGoBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    /**
     * Decides, for each navigation, in this order: shouldBlockUrl (true drops it), interceptUrl
     * (another URL is loaded in its place) and overrideUrlLoading (true: the app handled it, the
     * page does not load; false: the web view loads it).
     */
    public static class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (shouldBlockUrl(view, url)) {
                return true;
            }
            String newUrl = interceptUrl(view, url);
            if (!TextUtils.equals(url, newUrl)) {
                view.loadUrl(newUrl);
                return true;
            }
            return overrideUrlLoading(view, url);
        }

        protected boolean shouldBlockUrl(WebView view, String url) {
            return false;
        }

        protected String interceptUrl(WebView view, String url) {
            return url;
        }

        protected boolean overrideUrlLoading(WebView view, String url) {
            return false;
        }
    }

    /**
     * Moves the progress bar (if any) with the page and passes file uploads to a BaseActivity.
     */
    public static class CustomWebChromeClient extends WebChromeClient {

        private final Activity activity;
        private final ProgressBarController progressBar;

        public CustomWebChromeClient(Activity activity) {
            this(activity, null);
        }

        public CustomWebChromeClient(Activity activity, ProgressBarController progressBar) {
            this.activity = activity;
            this.progressBar = progressBar;
        }

        /** needTitle: the caller shows the page title itself, from its own onReceivedTitle. */
        public CustomWebChromeClient(Activity activity, ProgressBarController progressBar, boolean needTitle) {
            this(activity, progressBar);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar != null) {
                progressBar.setProgress(newProgress * 100);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            if (!(activity instanceof BaseActivity)) {
                return false;
            }
            String[] types = fileChooserParams.getAcceptTypes();
            ((BaseActivity) activity).handleOpenFileChooserEvent(new ValueCallback<Uri>() {
                @Override
                public void onReceiveValue(Uri uri) {
                    filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
                }
            }, types != null && types.length > 0 ? types[0] : null);
            return true;
        }
    }
}

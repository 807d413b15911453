/*
 * Shows one channel's H5 page in a web view inside a paged host of channel fragments. The web view
 * is built lazily on the first onPageSelected. It is taken from WebViewCache by the channel link
 * when present, and put back into the cache after each selection. A loading view, a failed view
 * and the web view container are switched by the show methods. The isLoadFailed flag, checked
 * together with current network state, decides whether the error view stays. Web and chrome client
 * callbacks from attachWebView drive these switches while a page loads.
 */
package com.evrovan.weixintopic.read;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.base.JsInvoker;
import com.evrovan.base.view.FrameLayout2;
import com.evrovan.base.view.webview.CustomWebView;
import com.evrovan.base.view.webview.NestedScrollCustomWebView;
import com.evrovan.base.view.webview.WebViewLifecycle;
import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.ttnews.entry.EntryStub;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.cache.WebViewCache;
import com.evrovan.weixintopic.read.view.FailedView;
import com.evrovan.weixintopic.read.view.ListLoadingView;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;

public class H5NewsFragment extends TopicChildFragment {
    private static final String KEY_CHANNELENTITY = "key.channelEntity";
    private static final String TAG = "H5News";
    private ChannelEntity mChannelEntity = null;
    private boolean isLoadFailed = false;
    private EntryActivity mActivity;
    private NestedScrollCustomWebView mWebView;
    private FailedView mFailedView;
    private CustomWebView.CustomWebViewClient mWebViewClient;
    private FrameLayout2 mWebViewContainer;
    private CustomWebView.CustomWebChromeClient mWebChromeClient;
    private View mRootLayoutView;
    private ListLoadingView mLoadingView;

    /**
     * The channel goes in the fragment arguments as a Serializable, so it is restored when the
     * system recreates the fragment.
     */
    public static H5NewsFragment newInstance(ChannelEntity channel) {
        H5NewsFragment fragment = new H5NewsFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_CHANNELENTITY, channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean isOpenSogouMTA() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an EntryActivity; any other activity makes this cast throw.
        mActivity = (EntryActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the channel is set before any other lifecycle step.
        mChannelEntity = (ChannelEntity) getArguments().getSerializable(
                KEY_CHANNELENTITY);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no container or channel, no views are built and every view field stays null; the
        // show methods check for null for this reason.
        if (container == null || mChannelEntity == null) {
            return null;
        }
        mRootLayoutView = inflater.inflate(R.layout.fragment_h5_news, null);
        mWebViewContainer = (FrameLayout2) mRootLayoutView
                .findViewById(R.id.fl_webview_container);
        mLoadingView = ((ListLoadingView) mRootLayoutView
                .findViewById(R.id.v_loading_view));
        mFailedView = ((FailedView) mRootLayoutView
                .findViewById(R.id.v_failed_view));
        mFailedView.findViewById(R.id.error_refresh).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRefreshBtnClicked();
                    }
                });
        return mRootLayoutView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPageUnSelected() {
        WebViewLifecycle.pause(mWebView);
    }

    @Override
    public void onPageSelected() {
        LogUploader.sendLog("2", "21#" + mChannelEntity.getName());
        HashMap<String, String> data = new HashMap<>();
        data.put("channel_name", mChannelEntity.getName());
        UmengStats.onEventWithMap("weixin_H5_show", data);
        // A web view that already exists is reloaded only if the failed view is showing and the
        // network is now back. If a load failed and the device is still offline, the error view
        // stays and the method returns before resume and caching.
        if (mWebView == null) {
            initWebView();
        } else {
            boolean bNetworkAvailable = NetworkUtil.isNetworkAvailable(mActivity);
            if (isPageLoadFailed() && bNetworkAvailable) {
                showLoadingView();
                refresh();
            } else {
                if (isLoadFailed && bNetworkAvailable == false) {
                    showErrorView();
                    return;
                }
            }
            WebViewLifecycle.resume(mWebView);
        }
        cacheWebView();
    }

    private void initWebView(){
        // A cached view still holds the clients and JSInvoker bound to the fragment that last used
        // it. These are cleared, and the view is detached from its old parent, before
        // attachWebView binds it here. It is then shown without reloading.
        NestedScrollCustomWebView webView = WebViewCache.getInstance().get(mChannelEntity.getH5Link());
        if(webView != null){
            mWebView = webView;
            mWebView.setCustomWebViewClient(null);
            mWebView.setCustomWebChromeClient(null);
            mWebView.removeJavascriptInterface("JSInvoker");
            ViewUtils.removeFromParent(mWebView);
            attachWebView();
            showWebView();
        }else{
            mWebView = new NestedScrollCustomWebView(mActivity);
            attachWebView();
            // Offline at creation: the page is never loaded and the flag is set, so a later
            // refresh finds an empty loaded URL and calls loadUrl.
            if (NetworkUtil.isNetworkAvailable(mActivity) == false) {
                isLoadFailed = true;
                showErrorView();
            } else {
                showLoadingView();
                loadUrl();
            }
        }
    }

    private void cacheWebView(){
        if(mChannelEntity != null || mWebView != null){
            WebViewCache.getInstance().put(mChannelEntity.getH5Link(),mWebView);
        }
    }

    @Override
    public void onResume() {
        WebViewLifecycle.resume(mWebView);
        super.onResume();
    }

    @Override
    public void onPause() {
        WebViewLifecycle.pause(mWebView);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean tryRefreshCurrentNews() {
        // Reloads in place without showing the loading view, and always reports that it handled
        // the refresh.
        mWebView.reload();
        return true;
    }

    public void onRefreshBtnClicked() {
        if(NetworkUtil.isNetworkAvailable(mActivity)){
            showLoadingView();
            refresh();
        }else{
            ToastUtil.show(mActivity, "网络异常，请重试");
        }
    }

    @Override
    public void onRefreshIconClick() {
        onRefreshBtnClicked();
    }

    /**
     * An empty loaded URL means no load has started yet, so the channel link is loaded; otherwise
     * the current page is refreshed.
     */
    private void refresh() {
        if (mWebView == null) {
            return;
        }
        if (TextUtils.isEmpty(mWebView.getLoadedUrl())) {
            loadUrl();
        } else {
            mWebView.tryRefresh();
        }
    }

    private void showLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
        if (mFailedView != null) {
            mFailedView.setVisibility(View.GONE);
        }
        if (mWebViewContainer != null) {
            mWebViewContainer.setVisibility(View.GONE);
        }
    }

    private void hidenLoadingAndFailView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }

        if (mFailedView != null) {
            mFailedView.setVisibility(View.GONE);
        }
    }

    private void showWebView() {
        // A failed load stays on the error view while offline, even when a later progress or
        // finish callback calls this.
        if (isLoadFailed && !NetworkUtil.isNetworkAvailable(mActivity)) {
            showErrorView();
        } else {
            hidenLoadingAndFailView();
            mWebView.setVisibility(View.VISIBLE);
            WebViewLifecycle.resume(mWebView);
            if (mWebViewContainer != null) {
                mWebViewContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showErrorView() {
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mFailedView != null) {
            mFailedView.setVisibility(View.VISIBLE);
        }
        if (mWebViewContainer != null) {
            mWebViewContainer.setVisibility(View.GONE);
        }
    }

    private boolean isPageLoadFailed() {
        // The visibility of the failed view is used as the failure state here, not isLoadFailed.
        return mFailedView != null && mFailedView.getVisibility() == View.VISIBLE;
    }

    private void attachWebView() {
        if (mWebView == null || mWebViewContainer == null) {
            return;
        }
        mWebView.setCustomWebChromeClient((new CustomWebView.CustomWebChromeClient(mActivity) {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                // The page is shown once it is 30% loaded, before onPageFinished.
                if (progress >= 30) {
                    showWebView();
                }
                super.onProgressChanged(webView, progress);
            }
        }));
        mWebView.setCustomWebViewClient((new CustomWebView.CustomWebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
            }

            @Override
            protected boolean overrideUrlLoading(WebView webView, String url) {
                return true;
            }

            @Override
            public void onReceivedError(WebView webView, int i, String s,
                                        String s1) {
                // The flag keeps later callbacks such as onPageFinished from hiding the error view
                // while the network is still down.
                isLoadFailed = true;
                showErrorView();
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                // The event is posted on every finish, including loads that end in the error view.
                EventBus.getDefault().post(new EntryStub());
                if (isLoadFailed && !NetworkUtil.isNetworkAvailable(mActivity)) {
                    return;
                }
                // A finish while online clears the failure, so the next selection or visibility
                // check treats the page as loaded.
                isLoadFailed = false;
                if (mWebViewContainer != null
                        && mWebViewContainer.getVisibility() == View.GONE) {
                    showWebView();
                }
            }
        }));
        // Registered under the same name that initWebView removes when it takes a view from the
        // cache.
        mWebView.addJavascriptInterface(new JsInvoker(mActivity, mWebView),
                "JSInvoker");
        // Clears the container first, so it only ever holds this one web view, filling it.
        mWebViewContainer.removeAllViews();
        mWebViewContainer.addView(mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void loadUrl() {
        if (mChannelEntity == null || mWebView == null) {
            return;
        }
        String h5Link = mChannelEntity.getH5Link();
        // An empty channel link loads nothing, and the loading view stays until another state
        // change.
        if (TextUtils.isEmpty(h5Link) == false) {
            mWebView.loadUrl(h5Link);
        }
    }

    @Override
    public ChannelEntity getChannel() {
        return mChannelEntity;
    }

    @Override
    public int getType() {
        return -1;
    }

    @Override
    public void refreshUnlikeData(List<String> unlikeIdlist) {
    }
}

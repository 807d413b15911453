/*
 * Shows one article in a web view, given either a NewsEntity, whose open-or-link URL is used, or a
 * plain URL, plus a "from" code. onCreate runs its steps in a fixed order: parseIntent sets mUrl
 * before initWebView loads it, and initView reads mWebView after it exists. Back first walks the
 * web view's history and only then exits. Exiting releases or exits the ReadPagerManager and, for
 * push launches, also opens the entry screen. The inner web view client blocks navigation while
 * offline and rewrites a video-scheme link into the article URL with a new vid. It also swaps the
 * page for an error panel on load failure and feeds load statistics.
 */
package com.evrovan.weixintopic.read;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.WechatInterfaceStat;
import com.evrovan.base.JsInvoker;
import com.evrovan.base.view.dlg.CustomAlertDialog;
import com.evrovan.base.view.dlg.DialogCallback;
import com.evrovan.base.view.swipeback.SwipeBackActivity;
import com.evrovan.base.view.swipeback.SwipeBackLayout;
import com.evrovan.base.view.webview.CustomWebView;
import com.evrovan.base.view.webview.ProgressBarController;
import com.evrovan.base.view.webview.WebViewLifecycle;
import com.evrovan.download.DownloadLauncher;
import com.evrovan.log.Logger;
import com.evrovan.log.UiThreadRunner;
import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.cache.ReadPagerManager;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.taltevel.common.util.AppLauncher;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.RegexUtil;
import com.taltevel.common.util.ToastUtil;

public class TTNewsSecondReadActivity extends SwipeBackActivity implements View.OnClickListener {

    private static final String ENTITY = "entity";
    private static final String FROM = "from";
    private static final String URL = "url";
    private CustomWebView mWebView;
    private RelativeLayout content;
    /**
     * This flag becomes true when the activity starts offline or a load fails. While it is set,
     * refresh calls loadUrl(mUrl) instead of reload(), because the web view then holds no real
     * page.
     */
    private boolean isNetWorkBad = false;
    private LinearLayout linearClose;
    private LinearLayout netError;
    private ImageView divideLineWeixinRead;

    private String mUrl;
    private ProgressBarController mProgressBar;

    private int mFrom;
    private ReadPagerManager manager;
    /**
     * initPagerManager always sets this to true, so exitActivity takes the release branch whenever
     * the activity was created normally.
     */
    private boolean needManage;
    public static final int FROM_DEFAULT = 0;
    public static final int FROM_PUSH = 1;
    public static final int FROM_SCHEMA = 2;

    private WechatInterfaceStat mWebViewLoadStat = WechatInterfaceStat.create();
    private SwipeBackLayout mSwipeBackLayout;
    /**
     * Set for 300 ms after a refresh click; clicks in that window are ignored.
     */
    private boolean mRefreshRefuseFlag;

    private NewsEntity entity;

    public static void gotoActivity(Context context, String url) {
        // Defaults to from = 0 (FROM_DEFAULT) and no new task.
        gotoActivity(context, url, 0, false);
    }

    public static void gotoActivity(Context context, String url, int from, boolean isNeedNewTask) {
        Intent intent = new Intent(context, TTNewsSecondReadActivity.class);
        intent.putExtra(URL, url);
        intent.putExtra(FROM, from);
        if (isNeedNewTask) {
            // setFlags replaces any existing flags. NEW_TASK is needed when the caller's context
            // is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start(context, intent);
    }

    public static void gotoActivity(Context context, NewsEntity entity, int from) {
        gotoActivity(context, entity, from, null, 0);
    }

    public static void gotoActivity(Context context, NewsEntity entity, int from, ChannelEntity channel, int position) {
        // A detected double click starts nothing and sends no entry statistics.
        if (!ViewUtils.isDoubleClick()) {
            Intent intent = new Intent(context, TTNewsSecondReadActivity.class);
            intent.putExtra(ENTITY, entity);
            intent.putExtra(FROM, from);
            start(context, intent);

            TTNewsFirstReadActivity.sendEntryStatistics(context, entity, from, channel, position);
        }
    }

    /** Push and deep links start it from a non-Activity context, which has no transition. */
    private static void start(Context context, Intent intent) {
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_scale);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_weixin_headline_read_second);

        // The order matters: mUrl must be parsed before initWebView, and initView uses mWebView.
        // The dialog check last posts to mWebView, so the web view must already exist.
        parseIntent();
        initWebView();
        initView();
        initSwipe();
        initPagerManager();
        checkIsNeedShowOpenAdAppDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The web view's pause, resume and destroy follow the activity lifecycle.
        WebViewLifecycle.resume(mWebView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebViewLifecycle.pause(mWebView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebViewLifecycle.destroy(mWebView);
    }

    public void initPagerManager() {
        manager = ReadPagerManager.getInstance();
        needManage = true;
        manager.attach(this);
    }

    private void initSwipe() {
        mSwipeBackLayout = getSwipeBackLayout();
        mSwipeBackLayout.setEdgeTrackingEnabled(1);
    }

    @SuppressLint("NewApi")
    private void initWebView() {
        mProgressBar = new ProgressBarController(this, R.id.progress_view, R.id.progress_rl);

        mWebView = (CustomWebView) findViewById(R.id.webview);
        mWebView.setCustomWebViewClient(new ReadWebViewClient());

        mWebView.setCustomWebChromeClient(new CustomWebView.CustomWebChromeClient(this, mProgressBar));

        // The JsInvoker object is exposed to page scripts under the name "JSInvoker".
        mWebView.addJavascriptInterface(new JsInvoker(this, mWebView), "JSInvoker");

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
                                        long contentLength) {
                // Every download the page starts, whatever its mime type, is passed to
                // downloadImage.
                DownloadLauncher.downloadImage(url, mimeType, TTNewsSecondReadActivity.this);
            }
        });

        // Nothing loads when the URL is empty or the device is offline; initView then shows the
        // error panel, and a later refresh performs the first load.
        if (!TextUtils.isEmpty(mUrl) && NetworkUtil.isNetworkAvailable(this)) {
            mWebView.loadUrl(mUrl);
        }
    }

    private void initView() {
        Button netRefresh = (Button) findViewById(R.id.no_net_refresh);
        ImageView back = (ImageView) findViewById(R.id.back_second);
        ImageView refresh = (ImageView) findViewById(R.id.refresh_second);
        linearClose = (LinearLayout) findViewById(R.id.linear_close);
        netError = (LinearLayout) findViewById(R.id.net_error);
        divideLineWeixinRead = (ImageView) findViewById(R.id.divide_line_weixin_read);
        content = (RelativeLayout) findViewById(R.id.weixinread_content);

        netRefresh.setOnClickListener(this);
        back.setOnClickListener(this);
        linearClose.setOnClickListener(this);
        refresh.setOnClickListener(this);

        // Starting offline marks the network as bad, so the first successful refresh uses loadUrl
        // rather than reload.
        if (!NetworkUtil.isNetworkAvailable(this)) {//没网
            netError.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
            isNetWorkBad = true;
        } else {
            netError.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(FROM)) {
                mFrom = intent.getIntExtra(FROM, 0);
            }

            // An entity extra takes precedence over a URL extra; with neither, mUrl stays null.
            if (intent.getSerializableExtra(ENTITY) != null) {
                entity = (NewsEntity) intent.getSerializableExtra(ENTITY);
                mUrl = entity.getOpenOrLink();
            } else if (intent.getStringExtra(URL) != null) {
                mUrl = intent.getStringExtra(URL);
            }
        }
    }

    private void checkIsNeedShowOpenAdAppDialog() {
        // The dialog is offered only for urlType 1 entities whose package is installed. Inside the
        // runnable it is further skipped when the entity has no sUrl.
        if (entity != null && entity.getUrlType() == 1 && AppLauncher.isAppInstalled(this, entity.getPackName
                ())) {//已安装
            UiThreadRunner.postToViewUiThread(mWebView, new Runnable() {
                @Override
                public void run() {//已安装弹窗
                    if (entity != null && !TextUtils.isEmpty(entity.getSUrl())) {
                        String message = "是否打开" + entity.pubSource + "?";
                        DialogCallback dialogCallback = new DialogCallback() {
                            @Override
                            public void onConfirm() {
                                LogUploader.sendLog("4", "15");
                                AppLauncher.openUrl(TTNewsSecondReadActivity.this, entity.getSUrl());
                            }

                            @Override
                            public void onCancel() {
                                LogUploader.sendLog("4", "16");
                            }
                        };
                        CustomAlertDialog.showDialogWithoutTitle(TTNewsSecondReadActivity.this, message, R.string.open,
                                R.string.cancel, dialogCallback);
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through web view history, but the method returns false for every key,
        // including back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToLastWebview();
        }
        return false;
    }

    private void exitActivity() {
        // release runs when this activity attached itself to the pager manager; exit runs
        // otherwise.
        if (needManage) {
            manager.release();
        } else {
            manager.exit();
        }
        // A push launch also opens the entry screen on the home tab before this activity finishes.
        if (mFrom == FROM_PUSH) {
            gotoMain();
        }
        finish();
        overridePendingTransition(R.anim.no_move, R.anim.activity_out_to_right);
    }

    private void gotoMain() {
        Intent intent = new Intent(this, EntryActivity.class);
        intent.putExtra(EntryActivity.KEY_TAB_JUMP, EntryActivity.TAB_HOME);
        if (mFrom == FROM_PUSH) {
            intent.putExtra(EntryActivity.KEY_FROM, EntryActivity.FROM_WECHAT_READ_PAGE_FROM_PUSH);
        }
        startActivity(intent);
    }

    private void backToLastWebview() {
        // tryGoBack returns false when there is no page to go back to; only then does back close
        // the activity.
        if (!mWebView.tryGoBack()) {
            Logger.logDebug("pengpeng", "goBackOrForward exitActivity");
            exitActivity();
        }
    }

    private void onRefreshClick() {
        if (NetworkUtil.isNetworkAvailable(this)) {
            // The Handler is created on the main thread here, so the flag is reset on that thread
            // 300 ms later.
            if (!mRefreshRefuseFlag) {
                mRefreshRefuseFlag = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshRefuseFlag = false;
                    }
                }, 300L);
                try {
                    if (mWebView != null && !"".equals(mUrl)) {
                        // After an error the web view shows a blank document, so the original URL
                        // is loaded again. Otherwise reload() refreshes whatever page is current,
                        // which may be one navigated to from the article.
                        if (isNetWorkBad) {//当前网络不好
                            mWebView.loadUrl(mUrl);
                            mWebView.setVisibility(View.VISIBLE);
                            isNetWorkBad = false;
                        } else {
                            mWebView.reload();
                        }
                        netError.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {//没网
            ToastUtil.show(this, R.string.no_network_alert);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh_second:
                onRefreshClick();
                break;
            // Unlike onRefreshClick, this leaves isNetWorkBad unchanged, so a later refresh still
            // does a full loadUrl.
            case R.id.no_net_refresh:
                if (NetworkUtil.isNetworkAvailable(this)) {
                    if (mWebView != null && !"".equals(mUrl)) {
                        mWebView.loadUrl(mUrl);
                    }
                    mWebView.setVisibility(View.VISIBLE);
                    netError.setVisibility(View.INVISIBLE);
                } else {//没网
                    ToastUtil.show(this, R.string.no_network_alert);
                }
                break;
            case R.id.back_second:
                //返回上一层WebView
                backToLastWebview();
                break;
            case R.id.linear_close:
                //退出当前的Activity
                exitActivity();
                break;
        }
    }


    private class ReadWebViewClient extends CustomWebView.CustomWebViewClient {

        @Override
        protected boolean shouldBlockUrl(WebView view, String url) {
            // 是否屏蔽url进行跳转
            if (!NetworkUtil.isNetworkAvailable(TTNewsSecondReadActivity.this)) {//没网
                ToastUtil.show(TTNewsSecondReadActivity.this, R.string.no_network_alert);
                return true;
            }
            return false;
        }

        @Override
        protected String interceptUrl(WebView view, String url) {
            // A null rewrite means the URL is loaded unchanged.
            String rewriteUrl = rewriteVideoUrl(url);
            if (rewriteUrl != null) {
                return rewriteUrl;
            }
            return url;
        }

        private String rewriteVideoUrl(String url) {
            String newUrl = null;
            if (url.startsWith("tenvideo2://") && mUrl != null && !mUrl.equals("")) {
                try {
                    String vid = RegexUtil.extractGroup(url, "video_id=(.+?)&");
                    if (vid != null) {
                        // 用视频链接中的video_id替换mUrl中vid的值
                        String pattern1 = "vid=(.+?)&";
                        String pattern2 = "vid=" + vid + "&";
                        newUrl = RegexUtil.replaceGroup(mUrl, pattern1, pattern2);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 判断webview是否可以回退
            WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
            if (mWebBackForwardList != null && mWebBackForwardList.getCurrentIndex() > 0) {
                linearClose.setVisibility(View.VISIBLE);
                divideLineWeixinRead.setVisibility(View.VISIBLE);
            }
            return newUrl;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each load is recorded as start then success or fail, keyed by URL.
            mWebViewLoadStat.start(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mWebViewLoadStat.success(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.logDebug("pengpeng", "errorCode = " + errorCode);
            Logger.logDebug("pengpeng", "description = " + description);
            Logger.logDebug("pengpeng", "failingUrl = " + failingUrl);
            // Marking the network bad makes the next refresh use loadUrl instead of reload.
            isNetWorkBad = true;
            // An empty document replaces the web view's own error page before the view is hidden
            // and the error panel shown.
            view.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.setVisibility(View.INVISIBLE);
            mProgressBar.finish();
            netError.setVisibility(View.VISIBLE);

            mWebViewLoadStat.fail(failingUrl, errorCode, description);
        }
    }
}

/*
 * Screen that places a title bar component above a web view, with a progress bar and an error
 * page. onCreate sets the layout, reads the URL and bar bean from the intent, builds the title
 * bar, progress bar, error page and web view, and then loads the URL. Subclasses supply the title
 * bar through initTitleBar and can react to page events through the no-op callback hooks. Static
 * gotoTitleBarWebViewActivity overloads package the URL and bean into the extras that
 * processIntent reads back.
 */
package com.evrovan.lbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evrovan.app.stats.ErrorReporter;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.ErrorPageView;
import com.evrovan.base.JsInvoker;
import com.evrovan.base.view.webview.CustomWebView;
import com.evrovan.base.view.webview.LBSWebView;
import com.evrovan.base.view.webview.ProgressBarController;
import com.evrovan.base.view.webview.WebViewLifecycle;
import com.evrovan.log.FileOpener;
import com.evrovan.log.Logger;
import com.evrovan.ttnews.R;

/**
 * 标题栏容器
 * 包含：ProgressbarContainer、WebViewContainer
 */
@SuppressLint("NewApi")
public abstract class TitleBarWebViewActivity<D extends TitleBarBean,P,T extends TitleBarComponent<D,P>> extends BaseActivity {
    /**
     * Extra keys shared by the launcher methods and processIntent. Changing one string breaks the
     * handoff between them.
     */
    public final static String KEY_SEARCH_URL = "searchUrl";
    public final static String KEY_TITLE_BAR_BEAN = "TitleBarBean";
    public final static String KEY_ORIGINAL_URL = "mOriginalUrl";
    public final static String KEY_FROM = "from";
    public final static String KEY_BACK_TO_LBS = "isBackToLBS";
    public final static String KEY_IS_SHOW_WEB_TITLE = "isShowWebTitle";//是否显示网页标题
    protected final static String KEY_DOWNLOAD_URL = "KEY_DOWNLOAD_URL";
    protected final static String KEY_AUTO_SHOW_SHARE_DLG = "KEY_AUTO_SHOW_SHARE_DLG";


	protected View progressView;// customized progress bar
	protected LBSWebView mWebView;
	protected String mOriginalUrl = "";

	protected FrameLayout webviewContainer;
	protected ProgressBarController mProgressBar;

	protected T mTitleBar;
	protected D beanIntent;
    protected D beanInit;

	/** 加载失败的提示View */
	protected ErrorPageView errPage;
	protected FrameLayout errPageContainer;
	protected Handler handler;

	/**
	 * Source code read from the "search.source.from" extra, or -1 when it is absent. onPageStarted
	 * checks it.
	 */
	private int statSearchFrom;
	private ErrorReporter mStatSearchFrom = new ErrorReporter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The layout must be set before init, because every init step finds its views in it.
        setContentView(getContentView());

		Logger.logDebug(TAG, "onCreate");
		init();

		this.handler = new Handler();
		// mOriginalUrl is only known after init has run processIntent. It stays "" when the intent
		// carried no URL.
		loadUrl(mOriginalUrl);
	}
	
	protected int getContentView(){
		return R.layout.activity_custom_webview;
	}

	/**
	 * The order matters. processIntent fills beanIntent before initTitleBar binds it.
	 * initProgressBar comes before initWebView because the chrome client receives mProgressBar.
	 * initErrorPage also comes first because initWebView adds the error view.
	 */
	protected void init() {
        setGestureCloseOn();
		this.processIntent(getIntent());
		this.initTitleBar();
		this.mProgressBar = this.initProgressBar();
		this.errPage = this.initErrorPage();
		this.initWebView();
	}

	@Override
	public void onNewIntent(Intent intent) {
		Logger.logDebug(TAG, "onNewIntent");
		// called before "onResume"
		processIntent(intent);
	}

	protected void processIntent(Intent intent) {
		Bundle bundle = intent.getExtras();

        statSearchFrom = intent.getIntExtra("search.source.from", -1);

		// The bean is looked up directly on the intent first, then in the extras bundle. A missing
		// bean keeps the previous beanIntent.
		TitleBarBean tmp = intent.getParcelableExtra(KEY_TITLE_BAR_BEAN);
		if (tmp == null && null != bundle) {
			tmp = bundle.getParcelable(KEY_TITLE_BAR_BEAN);
		}
		if (null != tmp) {
			// Unchecked cast: a bean of a different TitleBarBean subclass fails only when D is
			// actually used.
			beanIntent = (D)tmp;
		}

		String tmp2 = intent.getStringExtra(KEY_ORIGINAL_URL);
		// An empty or missing URL leaves mOriginalUrl unchanged, so a new intent without a URL
		// keeps the old one.
		if(TextUtils.isEmpty(tmp2)){
			if(bundle != null){
				tmp2 = bundle.getString(KEY_ORIGINAL_URL);
			}
		}
		if(!TextUtils.isEmpty(tmp2)){
			mOriginalUrl = tmp2;
		}
	}

	/* -- Follow the webview lifecycle -- */

	@Override
	protected void onPause() {
		Logger.logDebug(TAG, "onPause");
		super.onPause();
		WebViewLifecycle.pause(mWebView);
	}

	@Override
	protected void onResume() {
		Logger.logDebug(TAG, "onResume");
		super.onResume();
		WebViewLifecycle.resume(mWebView);
	}

	@Override
	protected void onDestroy() {
		Logger.logDebug(TAG, "onDestroy");
		super.onDestroy();
		WebViewLifecycle.destroy(mWebView);
	}

	/**
	 * Subclasses build their bar inside the given container and may return null to have no bar.
	 */
	protected abstract T initTitleBar(FrameLayout container);

	private void initTitleBar() {
		FrameLayout container = (FrameLayout) this
				.findViewById(R.id.fl_titlebar_container);
		// The container is cleared so only the bar built by the subclass remains. When that bar is
		// null, no data is bound.
		container.removeAllViews();
		this.mTitleBar = this.initTitleBar(container);
		Logger.logDebug(TAG, "initTitleBar mTitleBar : " + mTitleBar);
        if(mTitleBar!=null){
            beanInit = initTitleBarData();
            mTitleBar.setData(beanInit);
        }
	}

	/**
	 * 返回标题栏显示的数据
	 * @return 可以返回Intent传进来的数据或者固定的数据.
	 */
	protected D initTitleBarData(){
		return beanIntent;
	}

	protected ProgressBarController initProgressBar() {
		// This both assigns the field and returns it, so init's assignment stores the same object.
		this.mProgressBar = new ProgressBarController(this,
				R.id.progress_view, R.id.fl_progressbar);
		progressView = findViewById(R.id.progress_view);
		return this.mProgressBar;
	}

	protected void initWebView() {
		this.mWebView = new LBSWebView(this);

		// Both clients are created here, and the chrome client captures mProgressBar, which must
		// already exist.
		this.mWebView.setCustomWebViewClient(this.initWebViewClient());
		this.mWebView.setCustomWebChromeClient(this.initWebChromeClient());
		// Page scripts reach JsInvoker under the global name JSInvoker.
		this.mWebView.addJavascriptInterface(new JsInvoker(this, mWebView), "JSInvoker");

		this.webviewContainer = (FrameLayout) this
				.findViewById(R.id.fl_webview_container);
		this.webviewContainer.removeAllViews();
		this.webviewContainer.addView(this.mWebView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		errPageContainer = (FrameLayout) findViewById(R.id.fl_errpage_container);
		// The error page starts hidden and is shown by onReceivedError.
		this.errPageContainer.addView(this.errPage.getErrorView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.errPage.hide();
	}

	/*------------------------start webview callback----------------------*/
	 public PageClient initWebViewClient() {
		return new PageClient();
	}

	public ChromeClient initWebChromeClient() {
		return new ChromeClient(this, this.mProgressBar, true);
	}
	protected void onWebViewGoBack(boolean past_history) {
		Logger.logDebug(TAG, "onWebViewGoBack");
	}

	public class PageClient extends CustomWebView.CustomWebViewClient {

		protected PageClient() {
		}

        //处理网页重定向
		@Override
		public boolean overrideUrlLoading(WebView view, String url) {
			Logger.logDebug(TAG, "shouldOverrideUrlLoading(" + url + ")");
			boolean should_intercept = true;

			try {
				// A subclass hook that returns true takes over the URL before any of the checks
				// below.
				if(interruptShouldOverrideUrlLoadingCallback(view,url)){//界面修正重定向回调
					return should_intercept;
				}
				
				if(url.startsWith("vnd.") || url.startsWith("rtsp://")
						|| url.startsWith("itms://") || url.startsWith("itpc://")){
					// these schemes are intercepted and not loaded
				}else if(url.equals("sogousearch://startNetworkSetting")) {
					FileOpener.openSettings(TitleBarWebViewActivity.this);
				}else if(url.equals("sogousearch://refreshPage")){
					refreshWebView();
				}else{
					should_intercept = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return should_intercept;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Logger.logDebug(TAG, "onReceivedError");
			// The progress bar is stopped before the error page is shown, then subclasses are told
			// through the hook.
			mProgressBar.finish();
			errPage.show();
            onReceivedErrorCallBack();
		}

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling aborts any page whose certificate fails validation.
            handler.cancel();
        }

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.logDebug(TAG, "onPageStarted(" + url + ")");
			mWebView.setUrlCurr(url);

            // Each page start is reported together with its URL, but only when the source value
            // from the intent is 12.
            if (TitleBarWebViewActivity.this.statSearchFrom == 12) {
                Logger.logDebug(TAG, "onPageStarted, send stat report, url = " + url);
                mStatSearchFrom.reportEvent(TitleBarWebViewActivity.this.statSearchFrom, url);
            }

			// Uses the web view's current URL rather than the url argument to decide whether the
			// progress bar shows. By default it always shows.
			if(!isDisplayProgressBarUrl(view.getUrl())){
				hideProgressBar();
			}else{
				displayProgressBar();
			}
		}

		
		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.logDebug(TAG, "onPageFinished(" + url + ")");
			mWebView.setUrlCurr(url);
			// The title is set here from the finished page and again whenever the chrome client
			// receives a title.
			mWebView.setCustomTitle(url, mWebView.getTitle());
			onPageFinishedCallBack(view,url);
		}
	}

	public class ChromeClient extends CustomWebView.CustomWebChromeClient {
		public ChromeClient(final BaseActivity activity,
				ProgressBarController progress_bar, boolean title_bar_use_webview) {
			super(activity, progress_bar, title_bar_use_webview);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			Logger.logDebug(TAG, "onReceivedTitle(" + title + ")");
			mWebView.setCustomTitle(mWebView.getUrl(), title);
		}
	}
	/*------------------------end webview callback----------------------*/

	@Override
	protected boolean onBackKeyDown() {
		Logger.logDebug(TAG, "onBackKeyDown");
		if (!mWebView.tryGoBack()) {
			onWebViewGoBack(false);
		} else {
			onWebViewGoBack(true);
		}
		errPage.hide();
		return true;
	}

    @Override
    protected void onGestureL2R() {
        Logger.logDebug(TAG, "onGestureL2R");
        onBackKeyDown();
    }

    /**
     * Assumes initTitleBar returned a non-null bar.
     */
    public void hideTitleBar() {
		mTitleBar.hide();
	}

	public void displayTitleBar() {
		mTitleBar.show();
	}

    public void onPageFinishedCallBack(WebView view,String url){
    }

    public void onReceivedErrorCallBack(){
    }

    /**
     * Subclasses return true to handle a URL themselves, which also stops it from loading.
     */
    public boolean interruptShouldOverrideUrlLoadingCallback(WebView view,String url){
    	return false;
    }

	/** 有可能需要重动画显示progressbar的url */
	protected boolean isDisplayProgressBarUrl(String url){
		return true;
	}
	
	protected void loadUrl(String url) {
		Logger.logDebug(TAG, "loadUrl(" + url + ")");
		mWebView.loadUrl(url);
	}

	protected void refreshWebView(){
		// The error page is hidden only when tryRefresh reports true, so a failed refresh leaves
		// it visible.
		if(mWebView.tryRefresh()){
			errPage.hide();
		}
	}
	
	protected ErrorPageView initErrorPage(){
		this.errPage = new ErrorPageView(this, null, new ErrorPageView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshWebView();
			}
		});
		return this.errPage;
	}
	
	protected void hideProgressBar(){
		this.progressView.setVisibility(View.INVISIBLE);
	}
	
	protected void displayProgressBar(){
		this.progressView.setVisibility(View.VISIBLE);
	}

    /**
     * The shorter overloads fill in a null search URL, a null bean and 0 for both animations, then
     * funnel into the last one.
     */
    public static void gotoTitleBarWebViewActivity(Context context, Class<? extends TitleBarWebViewActivity> cls, String url) {
        gotoTitleBarWebViewActivity(context, cls, url,0,0);
    }

    public static void gotoTitleBarWebViewActivity(Context context, Class<? extends TitleBarWebViewActivity> cls, String url, int enterAnim, int exitAnim) {
        gotoTitleBarWebViewActivity(context, cls, url, null, null,enterAnim,exitAnim);
    }

    public static void gotoTitleBarWebViewActivity(Context context, Class<? extends TitleBarWebViewActivity> cls, String url,
                                                   String searchUrl) {
        gotoTitleBarWebViewActivity(context, cls, url, searchUrl,0,0);
    }

    public static void gotoTitleBarWebViewActivity(Context context, Class<? extends TitleBarWebViewActivity> cls, String url,
                                                   String searchUrl, int enterAnim, int exitAnim) {
        gotoTitleBarWebViewActivity(context, cls, url, searchUrl, null,enterAnim,exitAnim);
    }

    public static void gotoTitleBarWebViewActivity(Context context, Class<? extends TitleBarWebViewActivity> cls, String url,
                                                   String searchUrl, TitleBarBean titleBarBean, int enterAnim, int exitAnim) {
        Intent intent = new Intent(context,cls);
        Bundle bundle = new Bundle();
        // processIntent falls back to this bundle when the value is not found directly on the
        // intent.
        bundle.putString(KEY_ORIGINAL_URL, url);
        bundle.putString(KEY_SEARCH_URL, searchUrl);
        bundle.putParcelable(KEY_TITLE_BAR_BEAN, titleBarBean);
        intent.putExtras(bundle);
        context.startActivity(intent);
        // Transition animations apply only when launched from an Activity. Other contexts start
        // the screen with the default transition.
        if(context instanceof Activity){
            ((Activity) context).overridePendingTransition(enterAnim, exitAnim);
        }
    }
}

/*
 * Shows the page named by the URL extra in a WebView, and sends every link the page tries to
 * follow to PicNewsReadThirdActivity instead of loading it here. onCreate builds the title bar,
 * progress bar, WebView and error page, reads the URL, then loads it. Long-pressed images and
 * page-started downloads go to DownloadLauncher. A load error shows the error page, and a refresh
 * from the title bar or the error page hides it when the reload is accepted. Back, by key or by
 * button, closes the screen without stepping through WebView history.
 */
package com.evrovan.weixintopic.read;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.base.BaseActivity;
import com.evrovan.base.ErrorPageView;
import com.evrovan.base.view.webview.CustomWebView;
import com.evrovan.base.view.webview.ProgressBarController;
import com.evrovan.base.view.webview.WebViewLifecycle;
import com.evrovan.download.DownloadLauncher;
import com.evrovan.ttnews.R;

public class PicNewsReadSecondActivity extends BaseActivity implements
		View.OnClickListener,ErrorPageView.OnRefreshListener {

    /**
     * Intent extra that carries the page URL; gotoPicNewsReadActivity writes it and initDate reads
     * it.
     */
    public static final String KEY_URL = "key_url";
	private String mUrl;
	
	private ImageView btnBack, btnRefresh;

    private TextView title;

    private FrameLayout webViewContainer;
    private CustomWebView mWebView;
    private ProgressBarController mProgressBar;
    
    private ErrorPageView errorPage;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_news_read_second);
		initTitleBar();
		initProgressBar();
		initWebView();
		initErrorPage();
		initDate();
		mWebView.loadUrl(mUrl);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        WebViewLifecycle.resume(mWebView);
    }
    @Override
    protected void onPause() {
        super.onPause();
        WebViewLifecycle.pause(mWebView);
    }
	private void initErrorPage() {
		// The error page is attached to the WebView container, and its refresh taps come back
		// through this activity's onRefresh.
		errorPage = new ErrorPageView(this, webViewContainer, this);
		
	}
	private void initTitleBar() {
		btnBack = (ImageView) findViewById(R.id.iv_btn_back);
		title = (TextView) findViewById(R.id.tv_title);
		btnRefresh = (ImageView) findViewById(R.id.iv_btn_refresh);
		btnBack.setOnClickListener(this);
		btnRefresh.setOnClickListener(this);
    	
	}
	
	private void initProgressBar() {
        mProgressBar = new ProgressBarController(this, R.id.progress_view,
                R.id.progress_rl);
    }
	/**
     * 初始化WebView
     */
    private void initWebView() {
    	
    	// The container is kept in a field so that onDestroy can detach the WebView from it.
    	webViewContainer = (FrameLayout) findViewById(R.id.fl_webview_container);
    	
    	mWebView = (CustomWebView) findViewById(R.id.webView);
    	
    	mWebView.setCustomWebViewClient(mCustomWebViewClient);
        mWebView.setCustomWebChromeClient(new CustomWebView.CustomWebChromeClient(this,
                mProgressBar));
        //长按图片
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // The hit test reports what lies under the finger. Only the three image kinds
                // start a download, with getExtra passed on as the URL, and returning true
                // consumes the long press. Any other target returns false, so normal long-press
                // handling goes on.
                final WebView.HitTestResult result = ((WebView) view).getHitTestResult();
                if (result != null) {
                    int type = result.getType();
                    if (type == WebView.HitTestResult.IMAGE_TYPE ||
                            type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE ||
                            type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        onDownloadImageClicked(result.getExtra());
                        return true;
                    }
                }
                return false;
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public synchronized void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                // Downloads started by the page take the same path as long-press saves; only the
                // URL and MIME type reach DownloadLauncher.
                onDownloadImageClicked(url,contentDisposition,mimetype,contentLength);
            }
        });
    }
    
    private void onDownloadImageClicked(final String url) {
        // A long press carries no MIME type, so image/jpg is assumed, with an empty disposition
        // and a length of 0.
        onDownloadImageClicked(url,"","image/jpg",0);

    }
    
    private void onDownloadImageClicked(final String url,String contentDisposition,String mimetype,long contentLength) {
        DownloadLauncher.downloadImage(url, mimetype, this);
    }
	
    /**
     * 处理页面内和查看大图的链接
     */
    private CustomWebView.CustomWebViewClient mCustomWebViewClient = new CustomWebView.CustomWebViewClient() {

    	@Override
    	protected boolean overrideUrlLoading(WebView view, String url) {
			// Every URL the page tries to open goes to PicNewsReadThirdActivity. Returning true
			// keeps this WebView from loading it, so this screen stays on its first page.
			PicNewsReadThirdActivity.gotoPicNewsReadActivity(PicNewsReadSecondActivity.this, url);
            return true;
    	}
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error covers the WebView with the error page until a refresh hides it.
            errorPage.show();
        }

    };
    
    private void initDate() {
    	mUrl = getIntent().getStringExtra(KEY_URL);
    	}
    

	public static void gotoPicNewsReadActivity(Context context, String url) {
        Intent intent = new Intent(context, PicNewsReadSecondActivity.class);
        intent.putExtra(KEY_URL, url);
        context.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// The WebView is removed from its container before it is destroyed, and the field is
		// cleared afterwards.
		webViewContainer.removeView(mWebView);
		mWebView.destroy();
		mWebView = null;
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // The back key closes the screen like the title-bar back button, with no WebView history
        // step; the menu key is consumed and does nothing.
        case KeyEvent.KEYCODE_BACK:
            onBackBtnClicked();
            return true;

        case KeyEvent.KEYCODE_MENU:
            return true;

        default:
            return super.onKeyDown(keyCode, event);
        }
    }

	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.iv_btn_back:	
			onBackBtnClicked();
			break;
		case R.id.iv_btn_refresh:
			onRefreshBtnCLicked();
			break;
		default:
			break;
		}
	}

    /**
     * 刷新
     */
    private void onRefreshBtnCLicked() {
        // The error page is hidden only when tryRefreshWithToast returns true; otherwise it stays
        // as it is.
        if (mWebView.tryRefreshWithToast()) {
            errorPage.hide();
        }
    }
	
	private void onBackBtnClicked() {
		finishWith2RightAnim();
	}

	@Override
	public void onRefresh() {
		onRefreshBtnCLicked();
	}
}

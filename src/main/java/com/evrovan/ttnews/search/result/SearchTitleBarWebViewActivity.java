/*
 * Abstract web-view activity with the search title bar. It handles the bar's back and refresh
 * callbacks and supplies search-specific page and chrome clients, leaving onTextChanged and
 * onClearText to subclasses.
 */
package com.evrovan.ttnews.search.result;

import android.os.Bundle;
import android.webkit.WebView;

import com.evrovan.base.BaseActivity;
import com.evrovan.base.view.webview.ProgressBarController;
import com.evrovan.lbs.CommonTitleBarBean;
import com.evrovan.lbs.TitleBarWebViewActivity;
import com.evrovan.log.Logger;

public abstract class SearchTitleBarWebViewActivity extends TitleBarWebViewActivity<CommonTitleBarBean, Object, SearchBarView> implements SearchBarListener {
	public String mtitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBack() {
		Logger.logDebug(this.TAG, "onBack()");
		// Routes the title-bar back tap into the superclass onBackKeyDown handling.
		super.onBackKeyDown();
	}

	@Override
	protected void onWebViewGoBack(boolean titlebarGoBack) {
		super.onWebViewGoBack(titlebarGoBack);
		// When the back step did not come from the title bar, the activity ends through
		// finishWith2RightAnim.
		if (!titlebarGoBack){
			finishWith2RightAnim();
		}
	}
	
	@Override
	public void onResearch() {
		Logger.logDebug(this.TAG, "onResearch");
	}

	@Override
	public PageClient initWebViewClient() {
		return new SearchWebViewClient();
	}
	
	@Override
	public ChromeClient initWebChromeClient() {
		// The chrome client gets this activity's progress bar and true for needTitle.
		return new SearchWebChromeClient(this, mProgressBar, true);
	}
	
	protected class SearchWebViewClient extends PageClient{

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}

	protected class SearchWebChromeClient extends ChromeClient{

		public SearchWebChromeClient(BaseActivity context,
				ProgressBarController progressBar, boolean needTitle) {
			super(context, progressBar, needTitle);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}

	}
}

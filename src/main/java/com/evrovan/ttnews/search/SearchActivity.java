/*
 * Hosts a web view that shows search results, with a search bar on top and a suggestion fragment
 * laid over the page. Typing in, clearing or focusing the bar goes through SuggestionController,
 * which shows the fragment with the current text. Picking a suggestion calls back into
 * startSearchFromSugg, which stores the query in search history, loads the result URL and hides
 * the fragment. The isFirstSearch flag is set when the screen opens from the news entry and
 * cleared by later use of the bar; it only decides which stats event gotoSearch sends.
 */
package com.evrovan.ttnews.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.base.JsInvoker;
import com.evrovan.base.UrlUtils;
import com.evrovan.log.Logger;
import com.evrovan.lbs.CommonTitleBarBean;
import com.evrovan.lbs.TitleBarWebViewActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.search.result.SearchBarListener;
import com.evrovan.ttnews.search.result.SearchBarView;
import com.evrovan.ttnews.search.suggestion.SearchHistoryTable;
import com.taltevel.common.util.KeyboardUtils;

public class SearchActivity extends TitleBarWebViewActivity<CommonTitleBarBean, Object, SearchBarView> implements
		SuggestionFragment.SuggestionCallback, SearchBarListener{
    /**
     * Extra key read in onCreate to tell where the screen was opened from.
     */
    public static final String KEY_FROM = "key.from";
	public static final int KEY_FROM_ENTRY = 1; 
	private static final String TAG = "SearchActivity";
	
	private String mSearchUrl = "";// 本地页面 搜索结果的URL
	private String mSearchText = "";

	//搜索框
	private RelativeLayout mRlTitleContainer;
	private EditText mSearchTopSearchBarTextView;
	private SuggestionController mSuggestionController;
	private boolean isFirstSearch=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mSuggestionController = new SuggestionController();
		Intent intent = getIntent();
        if (intent != null) {
           	// Only KEY_FROM_ENTRY opens the fragment at launch, and a missing extra reads as -1.
           	// mSearchText is still empty here, so the fragment starts with an empty query and
           	// therefore lists history.
           	int from = intent.getIntExtra(KEY_FROM, -1);
           	//来自新闻频道搜索框
           	if (from == KEY_FROM_ENTRY) {
           		//初始化搜索框
           		mSuggestionController.showFragment(mSearchText);
           		isFirstSearch=true;
           	}
        }
	}
	
	@Override
	protected int getContentView() {
		return R.layout.activity_search_webview;
	}

	@Override
	protected void initWebView() {
		super.initWebView();
		// The result page URL is registered with the web view only when it is set; an empty string
		// adds nothing.
		if (!TextUtils.isEmpty(mSearchUrl)) {
			mWebView.addBackIgnoreUrl(mSearchUrl);
		}
		// Page scripts reach JsInvoker under the name JSInvoker, bound to this activity and its
		// web view.
		mWebView.addJavascriptInterface(new JsInvoker(SearchActivity.this, mWebView), "JSInvoker");
	}

	@Override
	protected void onWebViewGoBack(boolean result) {
		// Going back out of the web view closes the whole screen rather than showing earlier
		// pages.
		KeyboardUtils.hideSoftInput(SearchActivity.this);
		finishWithDefaultAnim();
	}

	@Override
	public void onResearch() {
		Logger.logDebug(TAG, "onResearch");
		gotoResearch();
	}
	

	/*
	 * 点击×后的逻辑(搜索词置空,展示suggestion提示)
	 */
	@Override
	public void onClearText() {
		// Empties the bar and shows the fragment with the empty mSearchText, which lists history.
		// After a clear, later searches no longer count as the first.
		mTitleBar.setQuery("");
		mSuggestionController.showFragment(mSearchText);
		isFirstSearch=false;
	}
	

	/**
	 *	文字改变后触发逻辑
	 */
	@Override
	public void onTextChanged(){
		// Runs on every character change from the watcher and on every focus change. The text is
		// trimmed before it is sent, so "  ab " shows suggestions for "ab".
		String query = mSearchTopSearchBarTextView.getText().toString();
		mSuggestionController.showFragment(query.trim());
		
	}
	/**
	 * 用搜索框中当前的词重新搜索
	 */
	private void gotoResearch() {
		// Reads the activity's own bar, not the fragment's box.
		String query = mSearchTopSearchBarTextView.getText().toString().trim();
		gotoSearch(query);
	}
	
	private void gotoSearch(String query) {
		// History records written from this screen are stored under channel 0.
		int channelId = 0;
		// Only the stats event differs between the first search and later ones; the search itself
		// is the same.
		if (isFirstSearch) {
			LogUploader.sendLog("7", "6");
		}else {
			LogUploader.sendLog("7", "7");
		}
		
		// History is written before the page loads, stamped with the current time in milliseconds.
		SearchHistoryTable.getInstance().insertRecord(query, channelId, System.currentTimeMillis());
		loadUrl(UrlUtils.getSearchUrl(query));
		KeyboardUtils.hideSoftInput(SearchActivity.this);
	}

	@Override
	public void onBack() {
		Logger.logDebug(TAG, "onBack()");
		KeyboardUtils.hideSoftInput(SearchActivity.this);
		finishWithDefaultAnim();
	}

	/*
	 * 初始化新闻频道搜索框
	 */
	@Override
	protected SearchBarView initTitleBar(FrameLayout titleBarContainerFl) {

		// The bar view receives this activity, which implements SearchBarListener, together with
		// the container it is placed in.
		mTitleBar = new SearchBarView(this, SearchBarView.SearchBarMode.search, this,titleBarContainerFl);
		
		mSearchTopSearchBarTextView=(EditText)findViewById(R.id.edit_search_titlebar);
		
		mRlTitleContainer=(RelativeLayout)findViewById(R.id.rl_search_titlebar_container);
		
		//初始化搜索框,添加搜索框的响应事件
		initSearchBar();
		// Giving focus to the container means the edit box does not start focused.
		mRlTitleContainer.setFocusable(true);
		mRlTitleContainer.setFocusableInTouchMode(true);
		mRlTitleContainer.requestFocus();
		return mTitleBar;
		
	}
	
	private void initSearchBar(){

		
		mSearchTopSearchBarTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every character change shows suggestions again for the new text.
				SearchActivity.this.onTextChanged();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Here s is the text before the edit, so this fires when typing starts from an
				// empty box and first shows the fragment with the empty query.
				if(TextUtils.isEmpty(s)){
                    // 删除文字事件
                    mSuggestionController.showFragment(mSearchText);
                }
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		mSearchTopSearchBarTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Both gaining and losing focus refresh the suggestions. Only losing focus hides
				// the keyboard, and either one makes later searches count as not first.
				if (!hasFocus) {
					KeyboardUtils.hideSoftInput(SearchActivity.this);
				}	
				onTextChanged();
				isFirstSearch=false;
			}
		});
	}
	
	
	@Override
	public void onCancel() {
		KeyboardUtils.hideSoftInput(SearchActivity.this);
		finishWithDefaultAnim();
	}

	@Override
	public void startSearchFromSugg(String query) {
		// Without a web view nothing is searched or shown, but the keyboard is still hidden.
		if (mWebView != null) {
			gotoSearch(query);
			// setText fires the watcher, which shows the fragment again. hideFragment must
			// therefore run after it, or the suggestions would stay over the results.
			mSearchTopSearchBarTextView.setText(query);
			mSuggestionController.hideFragment();
		}
		KeyboardUtils.hideSoftInput(SearchActivity.this);
		
	}
	/**
	 * 控制suggestion的显示与隐藏
	 * 
	 */
	private class SuggestionController {
        /**
         * suggestion fragment
         */
        private SuggestionFragment suggestionFragment;

        /**
         * suggestion UI 状态:  1 显示状态， 2 隐藏状态
         */
        public int state = 2;

        /**
         * 显示suggest词条
         * 
         * @param query 搜索词
         */
        public void showFragment(String query){
            // suggestion fragment 没有初始化
            if(suggestionFragment == null){
                // 通过id查找suggestion fragment
                suggestionFragment = (SuggestionFragment) getSupportFragmentManager().findFragmentById(R.id.sugg_status_layout);
                
             // 还没有创建
                if(suggestionFragment == null){
                    // A fragment already held by the manager is reused; otherwise a new one is
                    // made.
                    suggestionFragment = new SuggestionFragment();
                }
                
                // 把当前查询词传给suggestion fragment
                Bundle bundle = new Bundle();
                // On first use the query travels as an argument, which the fragment reads in
                // onActivityCreated. Later calls pass it directly through enterSuggestionState.
                bundle.putString(SuggestionFragment.KEY_QUERY, query);
                suggestionFragment.setArguments(bundle);
                // commitAllowingStateLoss lets the transaction run even after the activity state
                // was saved, but that change is lost if the activity is restored.
                getSupportFragmentManager().beginTransaction().
                        replace(R.id.sugg_status_layout, suggestionFragment, SuggestionFragment.class.getName()).
                        commitAllowingStateLoss();

                
            }else{
                // suggestion fragment 已初始化
                suggestionFragment.enterSuggestionState(query);
                getSupportFragmentManager().beginTransaction().
                        show(suggestionFragment).
                        commitAllowingStateLoss();
                
            }
            // 设置UI状态为suggest 显示
            state = 1;
        }

        /**
         * 隐藏suggest 词条
         */
        public void hideFragment(){
            // When no fragment exists yet, only state is reset.
            if(suggestionFragment != null){
                getSupportFragmentManager().beginTransaction().
                hide(suggestionFragment).
                commitAllowingStateLoss();
            }
            // 设置UI状态为suggest 隐藏
            state = 2;
        }
    }
}

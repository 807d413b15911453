/*
 * Shows a search box with a list below it: saved history when the box is empty, or network
 * suggestions merged with matching history when it holds text. Each text change posts a debounced
 * message to mHandler. The handler either reads history from SearchHistoryTable or starts a
 * SuggestionThread, whose results come back on a second handler and are dropped if the text has
 * changed since. Both paths end in createSuggestionListView, which rebuilds the rows. Searches and
 * cancel go to the host through SuggestionCallback, which onAttach requires.
 */
package com.evrovan.ttnews.search;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.app.debug.BackDoorActivity;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.base.BaseFragment;
import com.evrovan.base.view.dlg.CustomAlertDialog;
import com.evrovan.base.view.dlg.DialogCallback;
import com.evrovan.log.UiThreadRunner;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.search.suggestion.SearchHistoryTable;
import com.evrovan.ttnews.search.suggestion.SuggestionItemView;
import com.evrovan.ttnews.search.suggestion.SuggestionListener;
import com.evrovan.ttnews.search.suggestion.SuggestionRelativeLayout;
import com.evrovan.ttnews.search.suggestion.SuggestionThread;
import com.evrovan.ttnews.search.suggestion.item.ClearSuggestionItem;
import com.evrovan.ttnews.search.suggestion.item.NormalSuggestionItem;
import com.evrovan.ttnews.search.suggestion.item.SuggestionItem;
import com.taltevel.common.util.KeyboardUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 搜索建议与历史记录展示
 */
public class SuggestionFragment extends BaseFragment implements View.OnClickListener, SuggestionListener {
    private static final String TAG = "SuggestionFragment";
	/**
	 * Message ids for mHandler. A suggestion request carries the query in obj; the history
	 * message's empty string is not read.
	 */
	private static final int MSG_ID_SUGGESTION = 1;
	private static final int MSG_ID_SEARCH_HISTORY = 2;
	/**
	 * Argument key and intent extra key for the initial query passed to enterSuggestionState.
	 */
	public static final String KEY_QUERY = "query";
	public static final String KEY_FROM = "from";

	/**
	 *	搜索框部分，最上部
	 */
	private RelativeLayout suggSearchbar;
	/**
	 * 搜索建议列表层
	 */
	private SuggestionRelativeLayout suggLayout;
	/**
	 * 搜索建议列表
	 */
	private LinearLayout llSuggList;
	/*
	 * 根view
	 */
	private View layoutView;
	/**
	 * 搜索框清除按钮
	 */
	private ImageButton imSearchClear;
	/**
	 * 搜索跳转按钮
	 */
	private TextView searchBtn;
	/**
	 * 输入框
	 */
	private EditText edSearch;
	/**
	 * 回退按钮
	 */
	private ImageButton imSearchBack;
	
	/**
	 * 接口，自定义的activity实现接口
	 */
	private SuggestionCallback mActivity;
	/**
	 * 搜索的历史记录列表
	 */
	private List<SuggestionItem> searchHistoryLists;
	/**
	 * 清除全部历史记录
	 */
	private ClearSuggestionItem clearSearchHistory;
	/**
	 * 当前查询
	 */
	private String currQuery;
	/**
	 * 立即显示suggestion的flag
	 */
	private boolean immediateShowSuggFlag = false;
	/**
	 * 是否是展现历史记录
	 */
	private boolean isShowHistory = false;
	/**
	 * 搜索词条上限
	 */
	public static final int SUGGESTION_COUNT_MAX = 6;
	/**
	 * 历史上限
	 */
	private static final int HISTORY_COUNT_MAX = 6;
	/**
	 * 频道id
	 */
	private int channelId;
	/**
	 * 网络suggestion速度
	 */
	private StringBuffer suggestionSpeedLog;

	/**
	 * 隐藏输入法
	 */
	public static final int MSG_HIDE_INPUT_METHOD = 3;
	
	/**
	 * 获取频道id
	 * @return
	 */
	public int getChannelId() {
		return channelId;
	}
	
	/**
	 * 设置频道id
	 * @param channelId
	 * @param from
	 */
	public void setChannelId(int channelId, String from){
		// The from argument is not stored. The channel id kept here filters history queries and is
		// passed to SuggestionThread as its offset.
		this.channelId = channelId;
	}
	
	@Override
	public boolean isOpenSogouMTA() {
		return false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only a fresh start applies the initial query. Arguments and the host intent are both
		// applied when present, so the intent's value, applied second, replaces the one from the
		// arguments.
		if (savedInstanceState == null && getArguments()!=null) {
			enterSuggestionState(getArguments().getString(KEY_QUERY));
		}
		if (savedInstanceState == null && getIntent()!=null) {
			enterSuggestionState(getIntent().getStringExtra(KEY_QUERY));
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		// A host that does not implement SuggestionCallback fails at attach time with
		// IllegalArgumentException, so every later mActivity call can rely on it.
		if(!(activity instanceof SuggestionCallback)){
			throw new IllegalArgumentException("编程错误, SuggestionFragment的activity必须实现ISuggestionActivity");
		}
		this.mActivity = (SuggestionCallback)activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 初始化view
		layoutView = inflater.inflate(R.layout.layout_suggestion, container,
				false);
		// Views are looked up before the runnable is posted, because the runnable uses edSearch.
		initView();
		// 在post队列里注册广播并初始化输入框监听
		UiThreadRunner.runOnFragmentUi(this, new Runnable() {
			@Override
			public void run() {
				// Attaching the listeners and then calling afterEdSearchTextChanged directly means
				// the text already in the box gets its suggestions or history once.
				registerHistoryChangeReceiver();
				initEditSearchListener();
				afterEdSearchTextChanged();
			}
		});
		
		return layoutView;
	}

	private void initEditSearchListener() {
		edSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				afterEdSearchTextChanged();
			}
		});
		edSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Focus shows the keyboard; hiding it is left to the hide message and to the
					// search actions.
					KeyboardUtils.showSoftInput(getActivity(), edSearch);
				}
				
			}
		});
		edSearch.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
				// Only key-down is handled, so one press searches once. Enter or search with empty
				// text is still consumed but does nothing.
				if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
					if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_SEARCH){
						String searchText = SuggestionFragment.this.edSearch.getText().toString().trim();
						if(!TextUtils.isEmpty(searchText)){
							mActivity.startSearchFromSugg(searchText);
						}
						
						return true;
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Each edit reschedules suggestions for the trimmed text and then refreshes the button label
	 * and the clear icon.
	 */
	private void afterEdSearchTextChanged(){
		//获取edit的内容
		prepareSuggestion(edSearch.getText().toString().trim());
		updateSearchBarStatus();
	}

	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the registration done in onCreateView; the null check covers a view destroyed
		// before that posted registration ran.
		unRegisterHistoryChangeReceiver();
	}

	private void initView() {
		suggSearchbar = (RelativeLayout) layoutView
				.findViewById(R.id.sugg_searchbar);

		suggLayout = (SuggestionRelativeLayout) layoutView
				.findViewById(R.id.sugg_layout);
		// The suggestion layout is handed mHandler, so it can post to the same queue this fragment
		// handles.
		suggLayout.setmHandler(mHandler);
		llSuggList = (LinearLayout) layoutView.findViewById(R.id.sugg_list);

		imSearchClear = (ImageButton) layoutView
				.findViewById(R.id.btn_search_titlebar_clear);
		
		imSearchClear.setOnClickListener(SuggestionFragment.this);

		searchBtn = (TextView) layoutView
				.findViewById(R.id.btn_search_titlebar_search);

		searchBtn.setOnClickListener(SuggestionFragment.this);

		edSearch = (EditText) layoutView
				.findViewById(R.id.edit_search_titlebar);



		imSearchBack = (ImageButton) layoutView
				.findViewById(R.id.btn_search_titlebar_back);

		imSearchBack.setOnClickListener(SuggestionFragment.this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_search_titlebar_search:
				onSearchBtnClicked();
				break;
			case R.id.btn_search_titlebar_back:
				mActivity.onCancel();
				clearSuggestion();
				break;
			case R.id.btn_search_titlebar_clear:
				// Emptying the box fires the watcher, which switches the list to history and the
				// button to cancel.
				edSearch.setText("");
				break;
		}
	}


	private void updateSearchBarStatus() {
		String editText = edSearch.getText().toString().trim();
		// onSearchBtnClicked checks the button's tag, not its text, so the label and the tag must
		// always change together.
		if (TextUtils.isEmpty(editText)) {
			// 如果没有输入内容，显示取消按钮
			searchBtn.setText(R.string.cancel);
			searchBtn.setTag("cancel");
			// 删除X按钮也隐藏
			imSearchClear.setVisibility(View.INVISIBLE);
		} else {
			// 输入了内容，显示搜索按钮
			searchBtn.setText(R.string.search_sug);
			searchBtn.setTag("search");
				// 删除X按钮可见
				imSearchClear.setVisibility(View.VISIBLE);
		}
	}
	
	private String getEditText(){
		return edSearch.getText().toString().trim();
	}
	
	/**
	 * 搜索按钮点击事件，进行搜索界面的跳转
	 */
	private void onSearchBtnClicked() {
		/*
		 * 防止快速点击
		 */
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				searchBtn.setClickable(true);
			}
		}, 300);
		// The button is disabled for 300 ms so that rapid repeated clicks are dropped.
		searchBtn.setClickable(false);

		KeyboardUtils.hideSoftInput(getActivity());
		String editText = getEditText();
		// Tag "search" means the box holds text. Text matching either back_door string, ignoring
		// case, opens BackDoorActivity instead of a search.
		if ("search".equals(searchBtn.getTag())|| "request".equals(searchBtn.getTag())) {
			
			// 打开后门
			if (getString(R.string.back_door).equalsIgnoreCase(editText)
					|| getString(R.string.back_door2).equalsIgnoreCase(
							editText)) {
				Intent intent = new Intent(getActivity(),
						BackDoorActivity.class);
				intent.putExtra("key.query", editText);
				startActivity(intent);
			} else {// 搜索跳转	
				if (!TextUtils.isEmpty(editText)) {
					mActivity.startSearchFromSugg(editText);
				}				
			}
		}
		// 取消返回
		else if ("cancel".equals(searchBtn.getTag())) {
			// Tag "cancel" is set while the box is empty; it closes the host and hides the list.
			mActivity.onCancel();
			clearSuggestion();
		}
	}


	/**
	 * 清除搜索建议
	 */
	private void clearSuggestion(){
		if (llSuggList != null) {
			llSuggList.setVisibility(View.GONE);		
		}
	}
	
	/**
	 * 进入搜索建议状态
	 * @param currQuery 当前查询
	 */
	public void enterSuggestionState(String currQuery) {
		// 立即显示suggestion
		this.immediateShowSuggFlag = true;

		// The flag set just above makes the watcher run triggered by setText below skip the 150 ms
		// delay.
		String searchHint = getString(R.string.search_hint);
		edSearch.setHint(searchHint);
		// setText fires the watcher when it is attached, which then schedules suggestions at once
		// because of the flag.
		edSearch.setText(currQuery);
		edSearch.requestFocus();
		// Moves the cursor to the end of the restored text.
		Selection.setSelection(edSearch.getText(), edSearch.getText().length());
		updateSearchBarStatus();
	}

	/**
	 * 准备suggestion, 准备获取suggestion，但不一定能获取到
	 * 
	 * @param query
	 */
	private void prepareSuggestion(String query) {
		// 立即显示&第一次进入， 马上显示
		if (immediateShowSuggFlag) {
			// The flag works only once: the first change after enterSuggestionState posts with no
			// delay, and later ones wait 150 ms.
			prepareSuggestion(query, 0);
			// 打开过后，不在显示
			immediateShowSuggFlag = false;
		}
		// 延迟一会儿再更新，用户会停顿几百ms
		else {
			prepareSuggestion(query, 150);
		}
	}
	
	private void prepareSuggestion(String query, long millis){
		// Nothing is scheduled when the query equals the last scheduled one, unless that one was
		// empty. Refocusing with the same "ab" schedules nothing, while an empty box always
		// reloads history.
		if( (currQuery == null || !currQuery.equals(query)|| currQuery.equals("")) ){
			currQuery = query;
				//显示内容为空，显示历史搜索记录
				if (TextUtils.isEmpty(query)) {
					// Removing pending messages of the same kind before posting debounces typing:
					// "a" then "ab" within 150 ms leaves only the "ab" request.
					mHandler.removeMessages(MSG_ID_SEARCH_HISTORY);
					Message msg = mHandler.obtainMessage(
							MSG_ID_SEARCH_HISTORY, "");
					mHandler.sendMessageDelayed(msg, millis);
				} else {
					mHandler.removeMessages(MSG_ID_SUGGESTION);
					Message msg = mHandler.obtainMessage(
							MSG_ID_SUGGESTION, query);
					mHandler.sendMessageDelayed(msg, millis);
				}
		}
	}
	
	
	/**
	 * Bound to the looper of the thread that builds the fragment. It handles the delayed requests
	 * from prepareSuggestion and the hide-keyboard message.
	 */
	private Handler mHandler = new Handler()	{
		
		@Override
		public void handleMessage(Message msg) {		
			switch (msg.what) {
				case MSG_ID_SUGGESTION:
					String query = (String)msg.obj;
					// 准备查询建议和查询本地数据
					prepareSuggestionAndLocalData(query);
				break;
				case MSG_ID_SEARCH_HISTORY:
					showSearchHistory();
				break;
				case MSG_HIDE_INPUT_METHOD:
					// 隐藏输入法
					KeyboardUtils.hideSoftInput(getActivity());
				break;
			}
		}
	};
	/**
	 * 准备数据 
	 * @param query
	 */
	private void prepareSuggestionAndLocalData(final String query) {
		// 检查
		if(query.equals(edSearch.getText().toString().trim())){
			// Reached only while the queued query still matches the box, so requests for text the
			// user has already changed are dropped. suggestionSpeedLog collects, separated by '#',
			// the encoded query, the thread start time, and the start and end times of showing the
			// list.
			suggestionSpeedLog = new StringBuffer();
			try {
				//请求自定义suggestion
				Handler handler = new Handler() {
					
					@Override
					public void handleMessage(Message msg) {
						// This handler is built inside mHandler's callback, so the thread's
						// results arrive on the same looper and can touch views. They are ignored
						// once the activity is gone or finishing.
						if (getActivity() == null || getActivity().isFinishing()) {
							return;
						}
						switch (msg.what) {
						case 0:
							// 检查当前的搜索词
							if (query.equals(getEditText())) {
								// what 0 carries the suggestion list, which is shown only if the
								// box still holds this query; the two timestamps bracket the
								// rendering.
								suggestionSpeedLog.append(System.currentTimeMillis()).append("#");
								showSuggestion(query, (List<SuggestionItem>) msg.obj);
								suggestionSpeedLog.append(System.currentTimeMillis());
							}
							break;
						case -1:
							// what -1 carries the query text in obj, and the list is hidden only
							// while that text is still in the box.
							String text = (String) msg.obj;
							if (text != null && text.equals(getEditText())) {
								clearSuggestion();
							}
							break;
						default:
							break;	
						}
					}
					
				};
				SuggestionThread st = new SuggestionThread(SogouApplication.getInstance());
				st.setKeyword(query);
				st.setOffset(getChannelId());
				suggestionSpeedLog.append(URLEncoder.encode(query)).append("#");
				st.setHandler(handler);
				suggestionSpeedLog.append(System.currentTimeMillis()).append("#");
				// Started last, after keyword, offset and handler are set, since its results go to
				// that handler.
				st.start();
			
			} catch (Exception e) {
				// Any failure here only prints the stack trace and leaves the list as it was.
				e.printStackTrace();
			}
		}
	}
	/**
	 * 获取本地历史记录
	 */
	private void showSearchHistory() {
		// isShowHistory tells the click handlers which stats events apply. All records for the
		// channel are read here, and createHistoryView trims them.
		isShowHistory = true;
		clearSuggestion();
		//获取历史记录 
		searchHistoryLists = SearchHistoryTable.getInstance().queryAllRecords(
				getChannelId());
		//展示历史记录
		createHistoryView();

	}
	/**
	 * 显示View
	 * @param query
	 * @param suggestionLists
	 */
	private void showSuggestion(String query, List<SuggestionItem> suggestionLists) {
		isShowHistory = false;
		//获取与查询词匹配的历史记录
		searchHistoryLists = SearchHistoryTable.getInstance()
				.querySearchRecords(query, getChannelId());
		//给网络的suggestion加上历史
		// 有网络建议 也得有历史记录
		if (suggestionLists != null && suggestionLists.size() > 0
				&& searchHistoryLists!=null && searchHistoryLists.size() > 0) {
			//修改当前的list
			for (SuggestionItem item : searchHistoryLists) {
				for (SuggestionItem sugg: suggestionLists) {
					// Only NormalSuggestionItem rows whose text equals a history entry are
					// emphasized; if either list is empty nothing is marked.
					if (sugg.getText().equals(item.getText())
							&& sugg instanceof NormalSuggestionItem) {
						// 标出有历史记录的sugg词
						((NormalSuggestionItem)sugg).setEmphasized(true);
					}
				}
			}
		}	
		//给列表加上清除按钮
		addClearBtn(query, suggestionLists);
		//创建展现View
		createSuggestionListView(suggestionLists, false);
		
	}	
	/**
	 * 创建历史项展现View
	 */
	private void createHistoryView() {
		List<SuggestionItem> lists = new ArrayList<SuggestionItem>();
		//判断历史的记录
		if (searchHistoryLists != null && searchHistoryLists.size() > 0
				&& (!SogouPreferences.getInstance().isPrivateControl())) {

			// At most HISTORY_COUNT_MAX entries are copied: 9 saved records give a count of 6, and
			// 4 give 4. With private control on, none are copied.
			int count = HISTORY_COUNT_MAX;
			if (searchHistoryLists.size() < HISTORY_COUNT_MAX) {
				count = searchHistoryLists.size();
			}
			//忽略多余的历史
			for (int i = 0; i < count; i++) {
				lists.add(searchHistoryLists.get(i));
			}
		}	
		// The clear entry depends on searchHistoryLists, not on what was copied. With private
		// control on and history saved, the list holds only that entry.
		addClearBtn(null, lists);	
		createSuggestionListView(lists, false);
	}
	/**
	 * 给列表加上清除按钮
	 * @param query
	 * @param suggestionLists
	 */
	private void addClearBtn(String query, List<SuggestionItem> suggestionLists){
		// Only an empty query adds the clear entry, so suggestion lists for typed text never get
		// one. A new ClearSuggestionItem is built on every call.
		if (TextUtils.isEmpty(query)) {
			// 展现历史
			boolean hasHistory = searchHistoryLists!=null && searchHistoryLists.size()>0;
			this.clearSearchHistory = new ClearSuggestionItem(hasHistory);
			if (hasHistory) {
				// 加到展现队列
				suggestionLists.add(clearSearchHistory);
			}
		}
	}
	
	/**
	 * 展现列表View
	 *
	 * @param suggestionLists
	 * @param updateOnly
	 */
	@SuppressWarnings({ "deprecation" })
	private void createSuggestionListView(List<SuggestionItem> suggestionLists, boolean updateOnly) {
		// A null or empty list hides the container rather than showing an empty area.
		if(suggestionLists == null || suggestionLists.size() == 0) {
			llSuggList.setVisibility(View.GONE);
		}
		else{
			//显示列表并重建条目
			llSuggList.setVisibility(View.VISIBLE);
			// All old rows are removed first, so each call fully replaces the list.
			llSuggList.removeAllViews();
			//逐条添加
			int size = suggestionLists.size();
			for (int i = 0; i < size; i++) {
				SuggestionItem suggestionItem = suggestionLists.get(i);
				View suggestionView = suggestionItem.createView(SogouApplication.getInstance());
				if (suggestionView != null) {
					// The first row hides its divider, so no line shows above the list.
					if (i == 0) {
						View dividerView = suggestionView
								.findViewById(R.id.sugg_item_divider);
						if (dividerView != null) {
							dividerView.setVisibility(View.GONE);
						}
					}
					// 设置监听器
					suggestionItem.setListener(this);
					llSuggList.addView(suggestionView);
				}
			}
		}
	}

	@Override
	public void onSuggestionItemClicked(SuggestionItem item) {
		if (!isShowHistory) {
			LogUploader.sendLog("7", "4");
		}
		if (isShowHistory && item.getType() == 0) {
			LogUploader.sendLog("7", "2");
		}
		// Type -1 is the clear entry, which asks for confirmation before deleting. Type 0 is a
		// normal row, whose trimmed text is searched through the host.
		switch (item.getType()) {
		case -1:
			CustomAlertDialog clearHistoryDlg = new CustomAlertDialog(getActivity());
			clearHistoryDlg.setTitle(R.string.title_clear_searchhistory);
		    clearHistoryDlg.setMessage(R.string.message_clear_searchhistory);
		    clearHistoryDlg.setBtnResId(R.string.btn_clear_searchhistory_ok, R.string.btn_clear_searchhistory_cancel);
		    clearHistoryDlg.setDialogCallback(new DialogCallback() {
		    	@Override
				public void onPositiveClick() {
					super.onPositiveClick();
					//清除历史记录
					SearchHistoryTable.getInstance().clearRecords(0);
					// After deletion, the on-screen list is rebuilt from the emptied history.
					updateUIAfterClearHistory();
					LogUploader.sendLog("7", "3");
				}
			});
		    clearHistoryDlg.show();
			break;
		case 0:	
			if (TextUtils.isEmpty(getEditText())
					&& (item instanceof SuggestionItemView)) {
				int position = ((SuggestionItemView) item).position - 1;
			}
			String query = item.getText().toString()
					.trim();
			mActivity.startSearchFromSugg(query);
			break;

		default:
			break;
		}
	}
	/**
	 * 点击删除后的界面更新
	 */
	private void updateUIAfterClearHistory(){
		clearSuggestion();
		// With the cached list emptied, createHistoryView finds no history, so no rows and no
		// clear entry are added and the container is hidden.
		searchHistoryLists.clear();
		createHistoryView();
	}

	@Override
	public void onSuggestionUpArrowClicked(String query) {
		if (!isShowHistory) {
			LogUploader.sendLog("7", "5");
		}
		// Setting the text fires the watcher, so suggestions for the chosen text are scheduled;
		// selectAll lets the next keystroke replace it.
		edSearch.setText(query);
		edSearch.selectAll();
		// 更新状态
		updateSearchBarStatus();
	}
	/**
	 * 注册广播
	 */
	private BroadcastReceiver historyChangeReceiver ;
	private void registerHistoryChangeReceiver() {
		// Any broadcast with this action reloads and redraws history, even while suggestions for
		// typed text are on screen.
		IntentFilter filter = new IntentFilter("com.evrovan.activity.src.searchhistory");
		historyChangeReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				//更新历史记录
				showSearchHistory();
			}
		};
		// Registered on the host activity, so onDestroyView must unregister it from that same
		// activity.
		getActivity().registerReceiver(historyChangeReceiver, filter);
	}
	private void unRegisterHistoryChangeReceiver(){
		if(historyChangeReceiver != null){
			getActivity().unregisterReceiver(historyChangeReceiver);
		}
	}
	/**
	 *	CALLBACK
	 */
	public interface SuggestionCallback
	{
		/**
		 * Called with trimmed non-empty text from the enter and search keys and from the search
		 * button, and with a row's text when a suggestion is clicked.
		 */
		public void startSearchFromSugg(String query);
		
		/**
		 * Called from the back button and from the search button while it shows cancel.
		 */
		public void onCancel();
	}
}

/*
 * Worker thread that fetches suggestions for one keyword and posts the outcome to a Handler.
 * Success sends what 0 with the item list; a failure or no network sends what -1 with the keyword.
 * setHandler and setKeyword must be called before start.
 */
package com.evrovan.ttnews.search.suggestion;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evrovan.ttnews.search.request.SuggestionRequest;
import com.evrovan.ttnews.search.request.SuggestionRequestTask;
import com.evrovan.ttnews.search.suggestion.item.SuggestionItem;
import com.taltevel.common.util.NetworkUtil;

import java.util.List;

public class SuggestionThread extends Thread implements SuggestionRequest.SuggestionRequestCallback  {

	private Handler handler;

	private int offset;

	private String keyword = null;

	private Context context;

	public SuggestionThread(Context context) {
		super();
		this.context = context;
	}
	

	/***
	 * 请求联想词，结果通过Handler发送；无网络时发送失败消息
	 */
	@Override
	public void run() {
		// An empty keyword ends the thread without posting any message.
		if (TextUtils.isEmpty(keyword)) {
			return;
		}

		if (NetworkUtil.isNetworkAvailable(context)) {
			List<SuggestionItem> list = new SuggestionRequestTask(this, offset, context, keyword, handler).request();
			// A null list sends nothing here; connection errors were already posted through
			// onFailure.
			if (list != null){
				sendResults(list);
			}
		} else {
			this.onFailure();
		}
	}

	@Override
	public void onFailure() {
		Message msg = handler.obtainMessage();
		msg.obj = keyword;
		msg.what = -1;
		handler.sendMessage(msg);
	}

	private void sendResults(List<SuggestionItem> list) {
		Message msg = handler.obtainMessage();
		msg.obj = list;
		msg.what = 0;
		handler.sendMessage(msg);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setKeyword(String query) {
		this.keyword = query;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}

/*
 * Abstract base for suggestion fetchers: the constructor keeps the failure callback, offset,
 * context, keyword and handler in protected fields, and subclasses read them in request() to build
 * the list of suggestion items.
 */
package com.evrovan.ttnews.search.request;

import android.content.Context;
import android.os.Handler;

import com.evrovan.ttnews.search.suggestion.item.SuggestionItem;

import java.util.List;

public abstract class SuggestionRequest {
	protected SuggestionRequestCallback listener;
	protected int offset;
	protected Context context;
	protected Handler handler;
	protected String keyword = null;

	public SuggestionRequest(SuggestionRequestCallback listener, int offset, Context context,
			String keyword, Handler handler) {
		this.listener = listener;
		this.offset = offset;
		this.context = context;
		this.keyword = keyword;
		this.handler = handler;
	}

	public abstract List<SuggestionItem> request();

	public interface SuggestionRequestCallback {
		public void onFailure();
	}
}

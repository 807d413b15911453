/*
 * Fetches search suggestions over HTTP for the stored keyword and turns the JSON reply into at
 * most six suggestion items. request() builds the URL and reads the whole body as UTF-8. It then
 * hands the trimmed text to parseResponse, and it reports connection or read errors through the
 * listener's onFailure. A null return means no request was made or no body was read, while an
 * empty list means the body held no usable entries.
 */
package com.evrovan.ttnews.search.request;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.evrovan.base.SearchUrls;
import com.evrovan.log.Logger;
import com.evrovan.ttnews.search.suggestion.item.NormalSuggestionItem;
import com.evrovan.ttnews.search.suggestion.item.SuggestionItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionRequestTask extends SuggestionRequest {
	public SuggestionRequestTask(SuggestionRequestCallback listener,
			int offset, Context context, String keyword, Handler handler) {
		super(listener, offset, context, keyword, handler);
	}

	@Override
	public List<SuggestionItem> request() {
		List<SuggestionItem> list = null;
		StringBuilder builder = null;
		String url = null;
		// A keyword of exactly "%" leaves url null, so the network step is skipped and null is
		// returned.
		if (!keyword.equals("%")) {
			String prefix = keyword;
			if (offset < 0) {
				offset = 0;
			}
			url = SearchUrls.getSuggestionUrl(prefix);
		}

		if (!TextUtils.isEmpty(url)) {
			Logger.logDebug("SuggestionThread -> run url1 : " + url);
			HttpURLConnection conn = null;
			BufferedReader reader = null;
			try {
				URL intenteyGetUrl = new URL(url);
				conn = (HttpURLConnection) intenteyGetUrl
						.openConnection();
				conn.connect();
				reader = new BufferedReader(
						new InputStreamReader(conn.getInputStream(), "UTF-8"));
				builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (listener != null) {
					listener.onFailure();
				}
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignored) {
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			// builder stays null when connecting or opening the stream failed, so only a body that
			// was actually read gets parsed.
			if (builder != null && !TextUtils.isEmpty(builder)) {
				String result = builder.toString().trim();
				list = parseResponse(result);
			}
		}
		return list;
	}

	private List<SuggestionItem> parseResponse(String response) {
		Logger.logDebug("SuggestionThread getSuggestions : " + response);
		List<SuggestionItem> list = new ArrayList<SuggestionItem>();
		try {
			JSONObject result = new JSONObject(response);
			Logger.logDebug("SuggestionThread getSuggestions key : "
					+ result.optString("key"));
			JSONArray dataArray = result.optJSONArray("data");
			SuggestionItem suggestionItem = null;
			if (dataArray != null && dataArray.length() > 0) {
				int count = dataArray.length();
				// Caps the result at six: a reply with 10 entries yields items 0 to 5.
				count = count > 6 ? 6 : count;
				for (int i = 0; i < count; i++) {
					JSONObject jsonObject = dataArray.getJSONObject(i);
					if (jsonObject != null) {
						suggestionItem = NormalSuggestionItem
								.fromJson(jsonObject);
					}
					// Entries that fromJson cannot build or whose text is empty are dropped. The
					// rest carry the keyword so SuggestionItemView can bold the text that follows
					// it.
					if (suggestionItem != null
							&& !TextUtils.isEmpty(suggestionItem.getText())) {
						suggestionItem.setKeyword(keyword);
						list.add(suggestionItem);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}

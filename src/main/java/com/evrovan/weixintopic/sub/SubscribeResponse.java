/*
 * Turns a JSON response into three optional lists: subscribed accounts, subscribed accounts with
 * their article feeds, and recommended accounts. parse reads each key separately, so any of them
 * can be missing. A missing key and an empty array both leave that field null, so readers must
 * handle null.
 */
package com.evrovan.weixintopic.sub;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.evrovan.weixintopic.WeixinTopicUtils;
import com.evrovan.weixintopic.read.entity.FeedItem;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;

public class SubscribeResponse {

	@Nullable public final List<SubscribeWithArticles> articleList;
	@Nullable public final List<SubscribeEntity> subscribeList;
	@Nullable public final List<SubscribeEntity> recommendList;

	/**
	 * Stores the lists exactly as given, null included.
	 */
	public SubscribeResponse(List<SubscribeWithArticles> articleList, List<SubscribeEntity> subscribeList, List<SubscribeEntity> recommendList) {
		this.subscribeList = subscribeList;
		this.articleList = articleList;
		this.recommendList = recommendList;
	}

	/**
	 * Each key is optional and read independently. For example, a body containing only
	 * "recommend_subscribe_list" with two valid entries gives a recommendList of two, while
	 * articleList and subscribeList stay null.
	 */
	public static SubscribeResponse parse(JSONObject json) {
		JSONArray subscribeArray = json.optJSONArray("subscribe_list");
		List<SubscribeEntity> subscribeList = null;
		if (subscribeArray != null) {
			subscribeList = parseSubscribeList(subscribeArray);
		}
		JSONArray subArticleArray = json.optJSONArray("subscribe_article_list");
		List<SubscribeWithArticles> subFeedList = null;
		if (subArticleArray != null) {
			subFeedList = parseArticleList(subArticleArray);
		}
		JSONArray recommendArray = json.optJSONArray("recommend_subscribe_list");
		List<SubscribeEntity> recommendList = null;
		if (recommendArray != null) {
			recommendList = parseSubscribeList(recommendArray);
		}

		return new SubscribeResponse(subFeedList, subscribeList, recommendList);
	}

	@Nullable
	private static List<SubscribeEntity> parseSubscribeList(@NonNull JSONArray jsonArray) {
		List<SubscribeEntity> list = null;
		int len = jsonArray.length();
		if (len > 0) {
			list = new ArrayList<SubscribeEntity>(len);
			for (int i = 0; i < len; i++) {
				SubscribeEntity entity = SubscribeEntity.fromJson(jsonArray.optJSONObject(i));
				if (entity != null) {
					list.add(entity);
				}
			}
		}
		return list;
	}

	@Nullable
	private static List<SubscribeWithArticles> parseArticleList(@NonNull JSONArray jsonArray) {
		List<SubscribeWithArticles> list = null;
		int len = jsonArray.length();
		if (len > 0) {
			list = new ArrayList<>(len);
			for (int i = 0; i < len; i++) {
				JSONObject subJson = jsonArray.optJSONObject(i);
				// The entity is passed along as returned, without a null check.
				SubscribeEntity entity = SubscribeEntity.fromJson(subJson);
				JSONArray articles = subJson.optJSONArray("article_list");
				if (articles != null) {
					try {
						List<FeedItem> articleList = WeixinTopicUtils.parseArticles(articles);
						list.add(new SubscribeWithArticles(entity, articleList));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return list;
	}



}

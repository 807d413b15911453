/*
 * Groups one subscription entity with its list of feed items; the list is stored and returned as
 * given, without copying.
 */
package com.evrovan.weixintopic.sub;

import com.evrovan.weixintopic.read.entity.FeedItem;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;

import java.util.List;

public class SubscribeWithArticles {

	public final SubscribeEntity entity;
	private List<FeedItem> articles;

	public SubscribeWithArticles(SubscribeEntity entity, List<FeedItem> articles) {
		this.entity = entity;
		this.articles = articles;
	}

	public List<FeedItem> getArticles() {
		return articles;
	}

}

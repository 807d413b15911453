/*
 * Shows an article's comment count in a TextView that starts hidden, and reports count changes to
 * an optional CommentCountListener. Counts arrive from fetchCommentCount, which asks the comment
 * service for the topic abstract. They also arrive from the app's own comment event bus, where
 * type 1 carries a TopicAbstract and type 5 carries a topic key that adds one to the shown count.
 * Events arrive only between registerCommentBus and unregisterCommentBus.
 */
package com.evrovan.weixintopic.read.controller;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evrovan.app.stats.StatsLogger;
import com.evrovan.weixintopic.read.CommentListHost;
import com.evrovan.weixintopic.read.comment.api.CommentServiceProvider;
import com.evrovan.weixintopic.read.comment.event.CommentEvent;
import com.evrovan.weixintopic.read.comment.event.EventBus;
import com.evrovan.weixintopic.read.comment.event.EventListener;
import com.evrovan.weixintopic.read.comment.helper.CommentPrefs;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.TopicAbstract;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.util.NetworkUtil;

import java.util.HashMap;

public class CommentCountController extends BaseViewController implements
		EventListener {
	private final TextView commentCountView;
	private final CommentListHost host;
	/**
	 * The article's key; events and responses for any other key are ignored.
	 */
	private final String topicId;
	private final NewsEntity article;
	/**
	 * Set after the first stats-flagged update; from then on unflagged updates no longer change
	 * the view.
	 */
	private boolean countLoaded;

	public interface CommentCountListener{
		public void onCountChanged(int count);
	}

	CommentCountListener listener;

	public CommentCountController(Activity context, View view,
			CommentListHost host, NewsEntity article) {
		super(context, view);
		this.commentCountView = (TextView) view;
		this.commentCountView.setVisibility(View.GONE);
		this.host = host;
		this.topicId = article.getKey();
		this.article = article;
	}

	public void setListener(CommentCountListener listener) {
		this.listener = listener;
	}

	/**
	 * A hidden view is treated as zero and shows 1; otherwise the shown number goes up by one.
	 */
	private void updateCountFromText(String content) {
		if (topicId.equals(content)) {
			if (commentCountView.getVisibility() == View.GONE) {
				commentCountView.setVisibility(View.VISIBLE);
				commentCountView.setText(TopicAbstract.formatCount(1));
			} else {
				try {
					// Single digits are shown padded with spaces; any other text that is not a
					// plain integer ("1.2万") leaves the count unchanged.
					String oldText = commentCountView.getText().toString().trim();
					int count = Integer.parseInt(oldText);
					commentCountView.setText(TopicAbstract.formatCount(count + 1));
				} catch (NumberFormatException ignore) {

				}
			}
		}
	}

	private void updateCount(TopicAbstract resp, boolean statsCount) {
		if (resp == null) {
			return;
		}
		if (topicId.equals(resp.summary)) {

			// Only flagged updates, which include every fetchCommentCount result, are logged to
			// stats with the count.
			if (statsCount) {
				String countStr = String.valueOf(resp.getDirectCommentNum());
				HashMap<String, String> valueMap = new HashMap<>();
				valueMap.put("count", countStr);
				StatsLogger.logEventWithTags("4", "8", "commentpage_commentnum", valueMap, countStr);
			}
			if (!statsCount && countLoaded) {
				return;
			}
			// A count of zero or less hides the view and reports 0 to the listener.
			if (resp.getDirectCommentNum() > 0) {
				commentCountView.setVisibility(View.VISIBLE);
				commentCountView.setText(resp.getDirectCommentText());
				if(listener != null) {
					listener.onCountChanged(resp.getDirectCommentNum());
				}
			} else {
				commentCountView.setVisibility(View.GONE);
				if(listener != null) {
					listener.onCountChanged(0);
				}
			}
			// Stores the server's topic id under the article key in the comment preferences.
			CommentPrefs.putLongPref(topicId, resp.getTopicId());
			if (statsCount) {
				countLoaded = true;
			}
		}
	}

	public void registerCommentBus() {
		EventBus.getInstance().register(1, this);
		EventBus.getInstance().register(5, this);
	}

	public void unregisterCommentBus() {
		EventBus.getInstance().unregister(1, this);
		EventBus.getInstance().unregister(5, this);
	}

	@Override
	public void onEvent(CommentEvent event) {
		switch (event.getType()) {
		case 1:
			TopicAbstract data = (TopicAbstract) event.getData();
			// Flag 1 marks an authoritative count; updates with any other flag are dropped once
			// one has loaded.
			updateCount(data, event.getFlag() == 1);
			break;

		case 5:
			updateCountFromText((String) event.getData());
		default:
			break;
		}
	}

	public void fetchCommentCount() {
		// Without a network nothing is requested and the view stays as it is.
		if (NetworkUtil.isNetworkAvailable(act)) {
			CommentServiceProvider.getService().fetchAbstract(topicId, article.getTitle(),article.getOpenOrLink(),
					new ResponseCallback<TopicAbstract>() {
						@Override
						public void onResponse(
								Response<TopicAbstract> response) {
							if (response.isSuccess()) {
								TopicAbstract resp = response.getBody();
								// The response is tagged with the article key so that
								// updateCount's topic check passes.
								resp.summary = topicId;
								updateCount(resp, true);
							}
						}
					});
		}
	}
}

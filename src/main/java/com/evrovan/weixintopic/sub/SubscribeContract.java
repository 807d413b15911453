/*
 * Declares the view and presenter interfaces for the subscription list screen. The view side shows
 * loading, empty, error and refresh states, the subscribed groups with their articles and
 * recommendations, and subscribe or unsubscribe results. The presenter side receives lifecycle,
 * paging, refresh and click events. A Callback passed into onRecommendSubClick is handed back
 * through onSubscribeResult, so the result reaches the item that started the request.
 */
package com.evrovan.weixintopic.sub;

import android.os.Bundle;

import com.evrovan.base.PresenterView;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.read.view.Callback;

import java.util.List;

public class SubscribeContract {

	/**
	 * Implemented by the screen, which is also a PresenterView bound to a Presenter.
	 */
	interface View extends PresenterView<Presenter> {

		void showLoading();

		void showFailed();

		void showNotNetTip();

		void showNewSubscribeTip();

		void showUnsubFailedTip();

		void showTurnPageFailedTip();

		void setRefreshing(boolean hasData);

		boolean isRefreshing();

		void setFooterLoading();

		void dismissLoadingDialog();

		void refreshList();

		void onRefreshComplete();

		/**
		 * Same as onRefreshComplete(), but also takes a tip string, such as one from
		 * getRefreshSuccessTip or getRefreshFailedTip.
		 */
		void onRefreshComplete(String tip);

		String getRefreshSuccessTip();

		String getRefreshFailedTip();

		void showLoadingDialog();

		void showSubListAndRecommend(List<SubscribeWithArticles> subList, List<SubscribeEntity> recommend, boolean hasMore);

		/**
		 * Same as the three-argument form, plus a tip string to show with the new data.
		 */
		void showSubListAndRecommend(List<SubscribeWithArticles> subList, List<SubscribeEntity> recommend, boolean hasMore, String tip);
		/**
		 * Callback is the one passed to Presenter.onRecommendSubClick; isTooMuch marks a failure
		 * caused by having too many subscriptions.
		 */
		void onSubscribeResult(Callback callback, boolean isSuccess, boolean isTooMuch);
		void onUnsubSuccess(SubscribeWithArticles subscribe);
		boolean isFocus();
	}

	/**
	 * Receives lifecycle, scroll, refresh and click events from the view; onCreate and onSaveState
	 * take the screen's state Bundle.
	 */
	interface Presenter {
		void onCreate(Bundle savedInstanceState);

		void onSaveState(Bundle outState);

		void onResume();

		void onScrolledToBottom();

		void onRetryClick();

		void loadInitial();

		void onPullRefresh();

		boolean tryRefresh();

		void onItemDismissed();

		void onPageSelected();

		void onMoreClick(boolean isNewsMore, SubscribeWithArticles subscribe);

        void onRecommendSubClick(SubscribeEntity entity, Callback callback);

        void onRecommendDetailClick(SubscribeEntity entity, boolean isPlaceHolder);

        void onSubscribeClick(SubscribeWithArticles subscribe);

        void onSubNewsClick(SubscribeWithArticles subscribe, NewsEntity news);
	}

}

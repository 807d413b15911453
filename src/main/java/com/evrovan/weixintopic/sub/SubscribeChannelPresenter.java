/*
 * Runs the subscription channel list, sitting between a SubscribeContract.View and a
 * SubscribeRepository. loadInitial shows what the repository holds in memory or in the local
 * database, and fetchRefresh then loads from the network while the page has focus; if that yields
 * no cards but pending article entries, it goes on with one page from loadMore. The flags
 * refreshing and loadingMore stop requests from overlapping, and refreshing also blocks page
 * loads. Local subscribe and unsubscribe changes reach the list through refreshSubscribes on
 * resume, page selection or item dismissal, and initialDataLoaded survives recreation through the
 * saved Bundle.
 */
package com.evrovan.weixintopic.sub;

import android.content.Context;
import android.os.Bundle;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.log.JsonUtils;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryStub;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.read.view.Callback;
import com.taltevel.common.util.ListUtil;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;

/**
 * 「订阅号」里列表页的presenter。
 */
public class SubscribeChannelPresenter implements SubscribeContract.Presenter {
    private final SubscribeRepository repository;
    private final SubscribeContract.View view;
    private boolean refreshing, initialDataLoaded, loadingMore, needsRefresh;
    private Context context;
    private SubscribeRepository.LoadCallback refreshCallback;

    public SubscribeChannelPresenter(Context context,
                                     SubscribeRepository repository,
                                     SubscribeContract.View view) {
        this.repository = repository;
        this.view = view;
        // The view receives this presenter as soon as it is built.
        view.setPresenter(this);
        this.context = context;
    }

    @Override
    public void loadInitial() {
        // repository.refresh answers from memory or the local database, not the network; the
        // branches below decide whether that content is enough to show or a network refresh is
        // needed.
        repository.refresh(new SubscribeRepository.LoadCallback() {
            @Override
            public void onLoaded(boolean success, List<SubscribeWithArticles> subscribes,
                                 List<SubscribeEntity> articles, List<SubscribeEntity> recommends) {
                if (!success) {
                    view.showFailed();
                    return;
                }
                if (ListUtil.isEmpty(subscribes)) {
                    if (ListUtil.isEmpty(articles)) {
                        if (ListUtil.isEmpty(recommends)) {
                            // Nothing is stored at all: the loading view appears only while no
                            // network refresh has succeeded, and that flag can be restored from
                            // saved state.
                            if (!initialDataLoaded) {
                                view.showLoading();
                            }
                            // A network refresh starts here only while the page has focus;
                            // otherwise no request is made from this path.
                            if (view.isFocus()) {
                                fetchRefresh();
                            }
                        } else {
                            // 兜底展示「推荐」。
                            view.showSubListAndRecommend(null, recommends, true);
                        }
                    } else {
                        // 等待服务器返回后展示。
                        view.showLoading();
                        if (view.isFocus()) {
                            fetchRefresh();
                        }
                    }
                } else {
                    // 文章都已展示时才附带「推荐」。
                    boolean last = ListUtil.isEmpty(articles);
                    // last is true when no pending article entries remain, and only then are
                    // recommends passed; with two cards and zero pending entries, for example, the
                    // view gets both lists and the end flag.
                    view.showSubListAndRecommend(subscribes, last ? recommends : null, last);
                }
            }
        });
    }

    /**
     * Starts the network load unless one is already running; refreshing stays true until the
     * callback runs, and until then loadTurnPage is blocked as well.
     */
    public void fetchRefresh() {
        if (refreshing) {
            return;
        }
        refreshing = true;

        // The callback is built once and reused for every refresh; it keeps no state per call, and
        // the refreshing guard lets only one request be outstanding.
        if (refreshCallback == null) {
            refreshCallback = new SubscribeRepository.LoadCallback() {
                @Override
                public void onLoaded(boolean success, List<SubscribeWithArticles> subscribes,
                                     List<SubscribeEntity> articles, List<SubscribeEntity> recommends) {
                    // Cleared first so that loadTurnPage, called below, is not blocked by this
                    // same refresh.
                    refreshing = false;
                    // An EntryStub event goes to the default EventBus on every completion, success
                    // or failure.
                    EventBus.getDefault().post(new EntryStub());
                    if (success) {
                        initialDataLoaded = true;
                        if (ListUtil.isEmpty(subscribes)) {
                            if (ListUtil.isEmpty(articles)) {
                                view.showSubListAndRecommend(null, recommends, true,
                                        view.getRefreshSuccessTip());
                            } else {
                                // No cards came back but pending entries remain, so the first page
                                // is fetched at once; with false, a failed page shows the full
                                // failed view.
                                loadTurnPage(false);
                            }
                        } else {
                            // 文章都已展示时才附带「推荐」。
                            boolean last = ListUtil.isEmpty(articles);
                            view.showSubListAndRecommend(subscribes, last ? recommends : null, last,
                                    view.getRefreshSuccessTip());
                        }
                    } else {
                        // On failure with cards already held, the view keeps them with a failure
                        // tip and still tries a page, whose own failure shows only a tip; with
                        // nothing to show, the full failed state appears.
                        if (repository.hasSubscribes()) {
                            view.onRefreshComplete(view.getRefreshFailedTip());
                            loadTurnPage(true);
                        } else {
                            view.showFailed();
                        }
                    }
                }
            };
        }
        repository.loadSubscribes(context, refreshCallback);
    }

    /**
     * Fetches the next page of up to 8 pending entries. It does nothing when no entries remain or
     * when either request is in flight, so repeated calls start at most one request. showFailedTip
     * picks how a failure is shown: a small tip when there is content to keep, otherwise the full
     * failed view.
     */
    private void loadTurnPage(final boolean showFailedTip) {
        if (repository.hasMoreArticles() && !loadingMore && !refreshing) {
            loadingMore = true;
            repository.loadMore(context, 8, new SubscribeRepository.LoadCallback() {
                @Override
                public void onLoaded(boolean success, List<SubscribeWithArticles> subscribes,
                                     List<SubscribeEntity> articles, List<SubscribeEntity> recommends) {
                    loadingMore = false;
                    if (success) {
                        boolean last = ListUtil.isEmpty(articles);
                        view.showSubListAndRecommend(subscribes, last ? recommends : null, last);
                    } else if (showFailedTip) {
                        view.showTurnPageFailedTip();
                    } else {
                        view.showFailed();
                    }
                }
            });
        }
    }

    private boolean isRequesting() {
        return refreshing || loadingMore;
    }

    private boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public void onPullRefresh() {
        // While any request is running, the pull gesture is ended at once instead of starting a
        // second request; the log event is sent in both cases.
        if (isRequesting()) {
            // 直接完成加载中的状态。
            view.onRefreshComplete();
        } else {
            fetchRefresh();
        }
        LogUploader.sendLog("3", "14");
    }

    @Override
    public void onScrolledToBottom() {
        // The footer shows loading before any guard is checked; loadTurnPage's own checks decide
        // whether a request starts, and with cards already held a failure shows only a tip.
        view.setFooterLoading();
        if (!isLoadingMore()) {
            loadTurnPage(repository.hasSubscribes());
        }
    }

    @Override
    public void onResume() {
        // Pending subscription changes are applied only while the page has focus; otherwise they
        // stay recorded in the repository until onPageSelected or onItemDismissed applies them.
        if (view.isFocus()) {
            refreshSubscribes();
        }
        // Set when an unread article was opened, so coming back redraws the list once to show the
        // new read state, and then the flag resets.
        if (needsRefresh) {
            needsRefresh = false;
            view.refreshList();
        }
    }

    /**
     * 应用订阅动作：更新recyclerView内容。
     */
    private void refreshSubscribes() {
        // hasSubscribed is read before commitChanges, which clears all three change sets; with the
        // order reversed, the new-subscription tip would never show.
        boolean hasSubs = repository.hasSubscribed();
        if (hasSubs) {
            view.showNewSubscribeTip();
        }

        // 有过订阅、退订或订阅了「推荐」之一，均需要更新ui。
        if (hasSubs || repository.hasUnsubscribed() || repository.hasRecommendSubscribed()) {
            // success is not checked here; SubscribeRepositoryImpl.commitChanges always reports
            // true and calls back at once.
            repository.commitChanges(new SubscribeRepository.LoadCallback() {
                @Override
                public void onLoaded(boolean success, List<SubscribeWithArticles> subscribes,
                                     List<SubscribeEntity> articles, List<SubscribeEntity> recommends) {
                    boolean last = ListUtil.isEmpty(articles);
                    view.showSubListAndRecommend(subscribes, last ? recommends : null, last);
                }
            });
        }
    }

    @Override
    public void onRetryClick() {
        view.showLoading();
        fetchRefresh();
    }

    @Override
    public void onPageSelected() {
        // Shows the refresh spinner while no network data has arrived yet, or while no cards are
        // listed but pending entries remain.
        if (!initialDataLoaded) {
            view.setRefreshing(true);
        } else if (!repository.hasSubscribes() && repository.hasMoreArticles()) {
            view.setRefreshing(true);
        }
        refreshSubscribes();
    }

    @Override
    public void onItemDismissed() {
        refreshSubscribes();
        LogUploader.sendLog("2", "61");
    }

    @Override
    public void onCreate(Bundle state) {
        // The Bundle must not be null; the key matches onSaveState, so a recreated presenter skips
        // the initial loading view once network data has been seen.
        initialDataLoaded = state.getBoolean("initdatafromnet", false);
    }

    @Override
    public void onSaveState(Bundle state) {
        state.putBoolean("initdatafromnet", initialDataLoaded);
    }

    @Override
    public void onSubscribeClick(final SubscribeWithArticles item) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            view.showNotNetTip();
        } else {
            view.showLoadingDialog();
            repository.unsubscribe(context, item.entity, "sub_channel_card",
                    new SubscribeRepository.ResultCallback() {
                        @Override
                        public void onResult(boolean success, boolean loginRequired) {
                            view.dismissLoadingDialog();
                            if (success) {
                                view.onUnsubSuccess(item);
                            } else {
                                view.showUnsubFailedTip();
                            }
                        }
                    });
        }
    }

    @Override
    public void onSubNewsClick(SubscribeWithArticles item, NewsEntity newsEntity) {
        // needsRefresh is set only when the article was unread, so onResume redraws just when a
        // read marker changed; the entity is marked read locally before the reader opens.
        needsRefresh = newsEntity.readState != 1;
        newsEntity.readState = 1;
        TTNewsFirstReadActivity.gotoActivity(context, newsEntity, TTNewsFirstReadActivity.FROM_WEIXIN_TOPIC);

        HashMap<String, String> map = new HashMap<>();
        map.put("type", articleType(item.entity.type));
        UmengStats.onEventWithMap("weixin_subscribechannel_article_click", map);
        LogUploader.sendLogWithExtra("3", "11",
                JsonUtils.toJson(map).toString());

        // Read reporting goes through the shared SubscribeManager repository rather than the
        // injected one.
        SubscribeManager.getInstance().markRead(item.entity, "sub_channel_card");
    }

    @Override
    public void onMoreClick(boolean tappedHeader, SubscribeWithArticles item) {
        SubDetailActivity.gotoActivity(context, item.entity);

        HashMap<String, String> map = new HashMap<>();
        map.put("type", articleType(item.entity.type));
        // A tap on the header and a tap on the more link open the same detail screen and differ
        // only in event names and log codes.
        UmengStats.onEventWithMap(tappedHeader ? "weixin_subscribechannel_cardtitle_click" : "weixin_subscribechannel_more_click", map);

        LogUploader.sendLogWithExtra("3", tappedHeader ? "13" : "12",
                JsonUtils.toJson(map).toString());

        SubscribeManager.getInstance().markRead(item.entity, "sub_channel_card");
    }

    @Override
    public void onRecommendDetailClick(SubscribeEntity entity, boolean isSubscribe) {

        SubDetailActivity.gotoActivity(context, entity);
        if (isSubscribe) {
            HashMap<String, String> map = new HashMap<>();
            map.put("type", articleType(entity.type));

            LogUploader.sendLogWithExtra("3", "10", JsonUtils.toJson(map).toString());
        } else {
            LogUploader.sendLog("3", "16");
        }

        SubscribeManager.getInstance().markRead(entity, "sub_channel_rec");
    }

    @Override
    public void onRecommendSubClick(SubscribeEntity entity, final Callback callback) {
        // Without a network only a toast appears and callback.onShow is never called; otherwise
        // onShow runs before the request, and the view gets the result together with the same
        // callback.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtil.show(context, R.string.no_network_alert);
            return;
        }
        callback.onShow();
        SubscribeManager.getInstance().subscribe(context, entity, "sub_channel_rec",
                new SubscribeRepository.ResultCallback() {
                    @Override
                    public void onResult(boolean success, boolean loginRequired) {
                        view.onSubscribeResult(callback, success, loginRequired);
                    }
                });
        LogUploader.sendLog("3", "15");
    }

    @Override
    public boolean tryRefresh() {
        // Returns false without acting while a request runs or the view already shows a refresh;
        // true means fetchRefresh was called.
        if (isRequesting() || view.isRefreshing()) {
            return false;
        }
        fetchRefresh();
        return true;
    }

    private String articleType(int type) {
        // Maps entity type 2 to "1" and every other type, such as 0 or 5, to "2" for the event
        // parameters.
        return type == 2 ? "1" : "2";
    }

}

/*
 * Shows the subscribed-accounts channel as a pull-to-refresh list of accounts with their articles,
 * followed by recommended accounts, and acts as the View half of a presenter contract.
 * onCreateView builds the list and routes refresh, retry, scroll and item callbacks to the
 * presenter, then creates that presenter, passes it any saved state and asks for the first load.
 * The presenter answers through the show and tip methods, which switch between the loading, failed
 * and list containers and set the footer to Loading or NoMore. A pending new-subscribe tip is kept
 * until this page is selected, and mHandler's delayed tip hide is cancelled when the view is
 * destroyed.
 */
package com.evrovan.weixintopic.sub;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.github.jdsjlzx.view.LoadingFooter;
import com.evrovan.app.SogouApplication;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.view.dismiss.DismissHelper;
import com.evrovan.base.view.dlg.CustomAlertDialog;
import com.evrovan.base.view.dlg.DialogCallback;
import com.evrovan.base.view.dlg.LoadingDialog;
import com.evrovan.log.AesCipher;
import com.evrovan.log.Logger;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.ttnews.entry.EntryFragment;
import com.evrovan.weixintopic.WeixinTopicUtils;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.TopicChildFragment;
import com.evrovan.weixintopic.read.cache.ChannelCacheManager;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.read.view.Callback;
import com.evrovan.weixintopic.read.view.FailedView;
import com.evrovan.weixintopic.read.view.ListLoadingView;
import com.taltevel.common.util.ToastUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SubNewsFragment extends TopicChildFragment implements SubscribeListAdapter.OnSubscribeListener,
        SubscribeContract.View{

    /**
     * Argument key for the serialized channel, written by newInstance and read back in onCreate.
     */
    private static final String KEY_CHANNELENTITY = "key.channelEntity";
    /**
     * Saved-state key so a tip deferred while the page was off screen still appears after the
     * fragment is recreated.
     */
    private static final String KEY_PENDINGSHOWSUBSCRIBETIP = "pendingShowSubscribeTip";
    private LinearLayoutManager mLinearLayoutManager;
    private SubscribeListAdapter mListAdapter;

    private SubscribeContract.Presenter mPresenter;

    private FailedView mFailedView;
    private ListLoadingView mLoadingView;
    private LoadingDialog mLoadingDialog;

    private SubscribeTipView mTipView;
    private Handler mHandler;
    /**
     * Set when a subscribe tip arrives while another channel has focus; onPageSelected clears it
     * and shows the tip then.
     */
    private boolean mPendingShowSubscribeTip;
    /**
     * Set from the hosting activity in onAttach; the cast throws ClassCastException if the host is
     * not an EntryActivity.
     */
    private EntryActivity mActivity;
    private ChannelEntity mChannelEntity;

    /**
     * Stays null unless the channel supplies a usable title and target URL, and being non-null
     * blocks a second header from being added.
     */
    private View mMoreGzhHeader;
    private LRecyclerView mLRecyclerView;
    private LRecyclerViewAdapter mRecyclerViewAdapter;
    private ViewGroup mListContainer;


    /**
     * Passes the channel through the arguments bundle rather than a field, so it is restored when
     * the system recreates the fragment.
     */
    public static SubNewsFragment newInstance(ChannelEntity channelEntity) {
        SubNewsFragment f = new SubNewsFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_CHANNELENTITY, channelEntity);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (EntryActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on creation through newInstance; without arguments, getArguments returns null and
        // this line throws.
        mChannelEntity = (ChannelEntity) getArguments().getSerializable(KEY_CHANNELENTITY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_subscribe, null);
        mHandler = new Handler();
        // The tip view wraps a container from this layout, and tapping the tip starts a
        // pull-to-refresh programmatically.
        mTipView = new SubscribeTipView(getActivity(), rootView.findViewById(R.id.weixin_sublist_rl_tip_contaienr));
        mTipView.setListener(new SubscribeTipView.OnTipClickListener() {
            @Override
            public void onTipClick() {
                mLRecyclerView.setRefreshing(true);
            }
        });
        mLRecyclerView = (LRecyclerView) rootView.findViewById(R.id.lv_news);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mListAdapter = new SubscribeListAdapter(getActivity());
        // The list adapter is wrapped so the library can add the refresh header, an optional
        // header view and the loading footer around its rows.
        mRecyclerViewAdapter = new LRecyclerViewAdapter(mListAdapter);
        mLRecyclerView.setAdapter(mRecyclerViewAdapter);
        mLRecyclerView.setLayoutManager(mLinearLayoutManager);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mLRecyclerView.getLayoutParams();
        mLRecyclerView.setLayoutParams(params);
        mLRecyclerView.setRefreshProgressStyle(22);
        mLRecyclerView.setArrowImageView(R.drawable.ic_pulltorefresh_arrow);
        mLRecyclerView.setLoadingMoreProgressStyle(22);
        mLRecyclerView.setFooterViewColor(R.color.background_f8776e, R.color.generic_text_normal, com.video.R.color.white);

        mListContainer = (ViewGroup) rootView.findViewById(R.id.weixin_sublist_listcontainer);
        mLoadingView = (ListLoadingView) rootView.findViewById(R.id.loading_view);
        mFailedView = (FailedView) rootView.findViewById(R.id.failed_view);

        // The retry button lives inside the failed view, and pressing it goes back to the
        // presenter rather than reloading here.
        mFailedView.findViewById(R.id.error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.onRetryClick();
            }
        });
        addViewMoreGzh(inflater);
        mListAdapter.setListener(this);
        mLRecyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                mPresenter.onPullRefresh();
            }
        });

        // Only scroll-state changes matter: when scrolling settles with the last item on screen,
        // the presenter is asked for the next page.
        mLRecyclerView.setLScrollListener(new LRecyclerView.LScrollListener() {
            @Override
            public void onScrollUp() {
            }

            @Override
            public void onScrollDown() {
            }

            @Override
            public void onScrolled(int i, int i1) {
            }

            @Override
            public void onScrollStateChanged(int i) {
                if (isVisBottom(mLRecyclerView)) {
                    mPresenter.onScrolledToBottom();
                }
            }
        });

        enableFooter();

        // the presenter hands itself back through setPresenter
        new SubscribeChannelPresenter(getActivity(), SubscribeManager.getInstance(), this);
        // Saved state exists only when the fragment is recreated; the tip flag and the presenter's
        // own state are restored before loadInitial runs.
        if (savedInstanceState != null) {
            mPendingShowSubscribeTip = savedInstanceState.getBoolean(KEY_PENDINGSHOWSUBSCRIBETIP, false);
            mPresenter.onCreate(savedInstanceState);
        }
        mPresenter.loadInitial();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    public boolean tryRefreshCurrentNews() {
        return mPresenter.tryRefresh();
    }

    @Override
    public void onDestroyView() {
        // Clearing every queued message drops a pending tip hide so it cannot run against this
        // destroyed view.
        super.onDestroyView();
        //remove runnable
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_PENDINGSHOWSUBSCRIBETIP, mPendingShowSubscribeTip);
        // The presenter writes its own state into the same bundle that the next onCreateView
        // passes to its onCreate.
        mPresenter.onSaveState(outState);
    }

    /**
     * Adds a tappable header that opens the channel's web page; it returns early if there is no
     * channel, no params map, a missing or empty title or target_url, or a header already exists.
     */
    private void addViewMoreGzh(LayoutInflater inflater) {
        if (mChannelEntity == null) {
            return;
        }

        if (mMoreGzhHeader != null) {
            return;
        }

        HashMap<String, String> params = mChannelEntity.getH5Params();
        if (params == null || !params.containsKey("title") || !params.containsKey("target_url")) {
            return;
        }

        final String title = params.get("title");
        final String targetUrl = params.get("target_url");
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(targetUrl)) {
            return;
        }

        mMoreGzhHeader = inflater.inflate(R.layout.layout_read_list_more_gzh_header, null);
        ((TextView)mMoreGzhHeader.findViewById(R.id.more_gzh_header_text)).setText(title);
        mMoreGzhHeader.findViewById(R.id.more_gzh_header_select)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUploader.sendLog("3", "17");
                        UmengStats.onEvent("weixin_subscribe_moreid_click");

                        // The request payload is the common parameters plus a fixed source value,
                        // with ver copied from req_ver; the JSON text is encrypted and URL-encoded
                        // into a single req query parameter.
                        JSONObject object = new JSONObject();
                        try {
                            WeixinTopicUtils.putCommonParams(object);
                            object.put("source", "topicaccount");
                            object.put("ver", object.optString("req_ver"));
                            // For a target URL T this yields T + "?req=" + encoded ciphertext, so
                            // any query string already in T would sit before a second question
                            // mark.
                            String fullUrl = targetUrl + "?req=" + URLEncoder.encode(AesCipher.getInstance().
                                    encrypt(object.toString()), "UTF-8");
                            BrowserActivity.openUrl(getActivity(), title, fullUrl, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.logError("json build failed");
                        }
                    }
                });
        mRecyclerViewAdapter.addHeaderView(mMoreGzhHeader);
    }

    /**
     * The NoMore footer state marks the list as having no further pages.
     */
    private void disableFooter() {
        com.github.jdsjlzx.util.RecyclerViewStateUtils.setFooterViewState(getActivity(), mLRecyclerView, 0, LoadingFooter.State.NoMore, null);
    }

    /**
     * If the bottom is already visible, it requests the next page right away, because no scroll
     * event would otherwise trigger it, and then shows the Loading footer.
     */
    private void enableFooter() {
        if (isVisBottom(mLRecyclerView)) {
            mPresenter.onScrolledToBottom();
        }

        com.github.jdsjlzx.util.RecyclerViewStateUtils.setFooterViewState(getActivity(), mLRecyclerView, 0, LoadingFooter.State.Loading, null);
    }

    @Override
    public ChannelEntity getChannel() {
        return mChannelEntity;
    }

    @Override
    public int getType() {
        // Fixed type value this fragment reports to its parent class.
        return -1;
    }

    /**
     * Lets the presenter react to the page switch, then shows at most one deferred subscribe tip,
     * clearing the flag first so it shows only once.
     */
    @Override
    public void onPageSelected() {
        mPresenter.onPageSelected();
        if (mPendingShowSubscribeTip) {
            mPendingShowSubscribeTip = false;
            showNewSubscribeTipInternal();
        }
    }

    @Override
    public void onRefreshIconClick() {
        mLRecyclerView.setRefreshing(true);
    }

    /**
     * Unlike feedback does not apply to this list, so the call is ignored.
     */
    @Override
    public void refreshUnlikeData(List<String> deletedEntities) {
        //do nothing
    }

    @Override
    public void setPresenter(SubscribeContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
        mFailedView.setVisibility(View.GONE);
        mListContainer.setVisibility(View.GONE);
    }

    @Override
    public void showFailed() {
        mLoadingView.setVisibility(View.GONE);
        mFailedView.setVisibility(View.VISIBLE);
        mListContainer.setVisibility(View.GONE);
    }

    @Override
    public void showSubListAndRecommend(List<SubscribeWithArticles> newsList,
                                        List<SubscribeEntity> allRecommendSubs, boolean noMore) {
        showSubListAndRecommend(newsList, allRecommendSubs, noMore, "");
    }

    /**
     * Makes the list the only visible container, hands both data sets to the adapter and ends any
     * refresh with the given tip. When more pages exist it also checks the bottom, so a short list
     * that fits the screen asks for the next page by itself. For example, 3 rows that fill half
     * the screen leave the last row visible while idle.
     */
    @Override
    public void showSubListAndRecommend(List<SubscribeWithArticles> newsList,
                                        List<SubscribeEntity> allRecommendSubs, boolean noMore, String refreshTip) {
        mLoadingView.setVisibility(View.GONE);
        mFailedView.setVisibility(View.GONE);
        mListContainer.setVisibility(View.VISIBLE);

        mListAdapter.showData(newsList, allRecommendSubs);
        mLRecyclerView.refreshComplete(refreshTip);
        if (!noMore) {
            enableFooter();
            checkIfLastVisible();
        }else {
            disableFooter();
        }
    }

    protected EntryFragment getEntryFragment() {
        return mActivity.getEntryFragment();
    }

    @Override
    public boolean isFocus() {
        // The focused channel is looked up from the channel cache by the entry fragment's current
        // pager index and then compared with this fragment's channel.
        ChannelEntity focusedChannel = ChannelCacheManager.getInstance().getChannelAt(getEntryFragment().getCurrentPagerIndex());
        return mChannelEntity.isSameChannel(focusedChannel);
    }

    public void showRefreshSuccessTip(){
        // The activity check skips the tip when the fragment is detached.
        if (getActivity() != null) {
            mLRecyclerView.refreshComplete(getRefreshSuccessTip());
        }
    }

    @Override
    public String getRefreshSuccessTip() {
        return SogouApplication.getInstance().getString(R.string.update_success);
    }

    public void showRefreshFailedTip(){
        if(getActivity() != null){
            ToastUtil.show(getActivity(), getRefreshFailedTip(), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public String getRefreshFailedTip() {
        return SogouApplication.getInstance().getString(R.string.card_refresh_network_error);
    }

    @Override
    public void showTurnPageFailedTip() {
        if(getActivity() != null){
            mLRecyclerView.refreshComplete(getString(R.string.card_refresh_network_error));
            // A failed page load sets the footer to NoMore, so the footer stops showing Loading
            // after the failure.
            com.github.jdsjlzx.util.RecyclerViewStateUtils.setFooterViewState(getActivity(), mLRecyclerView, 0, LoadingFooter.State.NoMore, null);
        }
    }

    @Override
    public void onRefreshComplete(final String tip) {
        // Posting to the list's queue defers the call until the view processes its pending work,
        // so a presenter call from any point in a frame ends the refresh in order.
        mLRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mLRecyclerView.refreshComplete(tip);
            }
        });
    }

    @Override
    public void onRefreshComplete() {
        mLRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                mLRecyclerView.refreshComplete();
            }
        });
    }

    @Override
    public void setFooterLoading() {
        //do nothing
    }

    @Override
    public void showNewSubscribeTip() {
        // The tip is shown now only if this channel is the focused page; otherwise it is kept for
        // onPageSelected.
        if (isFocus()) {
            showNewSubscribeTipInternal();
        } else {
            mPendingShowSubscribeTip = true;
        }
    }

    @Override
    public void showLoadingDialog() {
        if (getActivity() != null) {
            // Only one dialog exists at a time, so repeated calls while it is open do nothing.
            if (null == mLoadingDialog) {
                mLoadingDialog = new LoadingDialog((BaseActivity) getActivity(),
                        new Handler(), getString(R.string.opting_plz_wait));
                mLoadingDialog.show();
            }
        }
    }

    @Override
    public void dismissLoadingDialog() {
        if (getActivity() != null) {
            if (null != mLoadingDialog) {
                mLoadingDialog.dismiss();
                // Clearing the reference lets the next showLoadingDialog create a fresh dialog.
                mLoadingDialog = null;
            }
        }
    }

    @Override
    public void showUnsubFailedTip() {
        if (getActivity() != null) {
            ToastUtil.show(getActivity(), R.string.weixin_unsub_fail_tip);
        }
    }

    @Override
    public void showNotNetTip() {
        if (getActivity() != null) {
            ToastUtil.show(getActivity(), R.string.network_refresh_fail);
        }
    }

    @Override
    public void setRefreshing(boolean isRefresh) {
        mLRecyclerView.setRefreshing(isRefresh);
    }

    @Override
    public void refreshList() {
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * The tip hides itself 5000 ms after showing, through mHandler so onDestroyView can cancel it.
     */
    private void showNewSubscribeTipInternal() {
        mTipView.show();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTipView.hide();
            }
        }, 5000);
    }

    /**
     * Unsubscribing always asks for confirmation first.
     */
    public void onUnsubClick(final SubscribeWithArticles subscribe) {
        showUnsubDialog(subscribe);
    }

    @Override
    public void onUnsubSuccess(SubscribeWithArticles subscribe) {
        //do nothing
    }

    /**
     * Ignored once detached. On success the item's callback resets, the generic success toast is
     * skipped if the first-subscribe tip was consumed, and the new-subscribe tip follows. On
     * failure the item's callback hides, and the toast names the too-many-subscriptions case
     * separately.
     */
    @Override
    public void onSubscribeResult(Callback listener, boolean isSuccess, boolean canNotSubMore) {
        if (getActivity() == null) {
            return;
        }
        if (isSuccess) {
            listener.onReset();
            if (!FirstSubscribeHelper.consumeFirstSubscribeTip(getActivity())) {
                ToastUtil.show(getActivity(), R.string.weixin_sub_success_tip);
            }
            showNewSubscribeTip();
        } else {
            listener.onHide();
            int toastRes = canNotSubMore
                    ? R.string.weixin_sub_toomuch_fail_tip : R.string.weixin_sub_fail_tip;
            ToastUtil.show(getActivity(), toastRes);
        }
    }

    private void showUnsubDialog(final SubscribeWithArticles subscribe) {
        // The confirmation text puts the account name into a string resource.
        String tip = getString(R.string.weixin_sublist_unsub_tip, subscribe.entity.name);
        CustomAlertDialog.showDialogWithoutTitle(getActivity(), tip,
                new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Confirmation sends the item to the presenter's subscribe-click handler;
                        // cancelling does nothing.
                        mPresenter.onSubscribeClick(subscribe);
                    }
                });
    }

    @Override
    public boolean isRefreshing() {
        // Checks for null because this can be called before onCreateView has created the list.
        return mLRecyclerView != null && mLRecyclerView.isRefreshing();
    }

    /**
     * Removing rows can shorten the list so that its end becomes visible, so the bottom check runs
     * again after the presenter is told.
     */
    public void onDismiss(@NonNull  ViewGroup listParent, @NonNull DismissHelper.DismissItem[] removed) {
        mPresenter.onItemDismissed();
        checkIfLastVisible();
    }

    private void checkIfLastVisible() {
        if (isVisBottom(mLRecyclerView)) {
            mPresenter.onScrolledToBottom();
        }
    }

    @Override
    public void onSubNewsClick(SubscribeWithArticles subscribe, NewsEntity news) {
        mPresenter.onSubNewsClick(subscribe,news);
    }

    @Override
    public void onMoreClick(boolean ishide, SubscribeWithArticles subscribe) {
        mPresenter.onMoreClick(ishide,subscribe);
    }

    @Override
    public void onRecommendDetailClick(SubscribeEntity subscribe, boolean openNow) {
        mPresenter.onRecommendDetailClick(subscribe,openNow);
    }

    @Override
    public void onRecommendSubClick(SubscribeEntity subscribe, Callback listener) {
        mPresenter.onRecommendSubClick(subscribe,listener);
    }

    /**
     * True only when at least one child is laid out, the last visible position is the last adapter
     * position, and the list is idle. For example, with 10 items and position 9 visible it returns
     * true while idle and false during a fling.
     */
    public boolean isVisBottom(LRecyclerView recyclerView){
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        //屏幕中最后一个可见子项的position
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        //当前屏幕所看到的子项个数
        int visibleItemCount = layoutManager.getChildCount();
        //当前RecyclerView的所有子项个数
        int totalItemCount = layoutManager.getItemCount();
        //RecyclerView的滑动状态
        int state = recyclerView.getScrollState();
        if(visibleItemCount > 0 && lastVisibleItemPosition == totalItemCount - 1 && state == RecyclerView.SCROLL_STATE_IDLE){
            return true;
        }else {
            return false;
        }
    }

}

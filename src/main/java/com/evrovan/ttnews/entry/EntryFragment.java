/*
 * Hosts a channel-tabbed news screen: a ViewPager whose pages are child fragments, one per entry
 * in the shared ChannelCacheManager's "my channels" list, kept in step with a WeixinChannelBar
 * strip above it. On activity creation it wires the views, shows a loading overlay, loads cached
 * channel data and, on a fresh start only, a remote refresh through a ChannelLoader; each result
 * flows through updateRefreshAllDataUI into updateChannelBarAndFragment, which rebuilds the bar
 * and pager. The channel management panel and its guide overlay belong to the host EntryActivity
 * and are created lazily; their callbacks change the selection, upload an edited list and rebuild
 * the pager. mCurrentChannelEntity is the shared selection: page changes, panel closing and
 * default-channel requests update it, and getCurrentFragment uses its name to find the visible
 * child page.
 */
package com.evrovan.ttnews.entry;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrovan.apkmatch.ApkScanner;
import com.evrovan.app.AppConfig;
import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.AppLaunchTimer;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.base.BaseFragment;
import com.evrovan.base.FragmentStatePagerAdapterEx;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.UiThreadRunner;
import com.evrovan.pingback.PingBackProviders;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.view.WeixinChannelBar;
import com.evrovan.ttnews.entry.view.WeixinTitlebar;
import com.evrovan.ttnews.search.SearchActivity;
import com.evrovan.weixintopic.FeatureFlags;
import com.evrovan.weixintopic.channel.ChannelDynamicIntroAdapter;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.channel.ChannelHorizontalScrollView;
import com.evrovan.weixintopic.channel.ChannelView;
import com.evrovan.weixintopic.channel.draggridview.DynamicGridView;
import com.evrovan.weixintopic.config.ConfigFetcher;
import com.evrovan.weixintopic.config.ConfigResponse;
import com.evrovan.weixintopic.read.ChannelDataEvent;
import com.evrovan.weixintopic.read.H5NewsFragment;
import com.evrovan.weixintopic.read.NewsFragment;
import com.evrovan.weixintopic.read.TopicChildFragment;
import com.evrovan.weixintopic.read.cache.ChannelCacheManager;
import com.evrovan.weixintopic.read.comment.event.CommentEvent;
import com.evrovan.weixintopic.read.view.FailedView;
import com.evrovan.weixintopic.read.view.LoadingView;
import com.evrovan.weixintopic.sub.SubNewsFragment;
import com.video.player.VideoPlayerManager;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.net.http.request.HttpRequests;
import com.taltevel.common.net.http.request.JsonObjectParser;
import com.taltevel.common.net.http.request.ParsedResponseCallback;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.util.ListUtil;
import com.taltevel.common.util.ToastUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.FormBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Must be attached to an EntryActivity: onAttach casts the host, and later code reaches into its
 * mChannelView and mChannelGuideView fields and calls getFrom on it.
 */
@SuppressLint("NewApi")
public class EntryFragment extends BaseFragment {
    /**
     * Delay in milliseconds before the channel manager intro overlay is shown after the panel
     * expands.
     */
    private static final int DELAY_TIME_600 = 600;
    /**
     * Delay in milliseconds for hiding the manage bar after the panel closes, and for the optional
     * deferred pager refresh.
     */
    private static final int DELAY_TIME_300 = 300;
    private static final String TAG = "EntryFragment";

    /**
     * Set in onAttach and null before it; some methods check it for null, others assume
     * attachment.
     */
    private EntryActivity mActivity = null;
    private ViewPager mNewsListViewPager;

    private View layoutView;
    private FrameLayout viewContainer;

    /**
     * Null until the first channel data arrives; the page-change listener, panel callbacks and
     * default-channel handling all overwrite it.
     */
    private ChannelEntity mCurrentChannelEntity;// 当前选中频道
    private WeixinChannelBar mChannelBar;
    private MyPagerAdapter mPagerAdapter;
    private MyPagerChangeListener mPageChangeListener;
    /**
     * Its getMyChannels list is the order the pager and channel bar follow, so pager positions
     * index directly into it.
     */
    private ChannelCacheManager mDataCenter;// 全局频道数据控制中心
    /**
     * Last child page found by getCurrentFragment; onPageSelected uses it to tell the outgoing
     * page it lost focus.
     */
    private TopicChildFragment mCurrentFragment;

    private ChannelLoader mRefreshAllLoader;
    private WeixinTitlebar mWeixinTitleBar;// 头部bar

    private AppBarLayout mWeixinTitleContainer;

    /**
     * Starts true; only the public accessors read or change it here.
     */
    private boolean isFirstInitALlData = true;
    /**
     * True only while a remote channel load is in flight.
     */
    private boolean mRefreshingRemoteAllData;

    /**
     * Static one-shot request to open a channel by id; -1 means none. getDefChannelEntity clears
     * it once channels are loaded.
     */
    public static int defOpenChannelId = -1;

    /**
     * Request code matched in onActivityResult; a result carries a list of links for the current
     * channel page.
     */
    public static final int REQUEST_TO_FAVORITE = 1;

    public boolean isFirstInitALlData() {
        return isFirstInitALlData;
    }

    public void setFirstInitALlData(boolean isFirstInitALlData) {
        this.isFirstInitALlData = isFirstInitALlData;
    }

    public boolean isRefreshingRemoteAllData() {
        return mRefreshingRemoteAllData;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not an EntryActivity.
        mActivity = (EntryActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initViews finds the pager that initWeixinViews gives an adapter, and
        // initAllData uses viewContainer found by initWeixinViews.
        initViews();
        initWeixinViews();
        // A remote request is made only when there is no saved state; a recreated fragment relies
        // on cached data alone.
        initAllData(savedInstanceState == null);
        UiThreadRunner.runOnFragmentUi(this, new Runnable() {
            @Override
            public void run() {
                ((EntryActivity) getActivity()).delayLoadAfterCardDisplay();
                // Config is fetched once per activity creation, with configCallBack receiving the
                // parsed result.
                ConfigFetcher.fetch(getActivity(), configCallBack);
                statWeixinPV();
            }
        });
    }

    private void statWeixinPV() {
        // Page view logs are sent for the default channel on first display, regardless of which
        // channel later ends up selected.
        LogUploader.sendLog("2", "1#\u63a8\u8350");//微信页面 pv
        LogUploader.sendLog("2", "2#\u63a8\u8350");//微信频道 推荐

        //push入口
        if (mActivity.getFrom() == EntryActivity.FROM_WECHAT_READ_PAGE_FROM_PUSH) {
            LogUploader.sendLog("8", "7#\u63a8\u8350");//push 点击
            LogUploader.sendLog("8", "8#\u63a8\u8350");//微信页面 push pv

            HashMap<String, String> umengParam = new HashMap<String, String>();
            umengParam.put("channel_name", "\u63a8\u8350");
            UmengStats.onEventWithMap("wechat_topic_list_from_push_channel_pv", umengParam);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view's layout attributes are not resolved
        // against any container.
        layoutView = inflater.inflate(R.layout.fragment_entry1, null, false);
        return layoutView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the end of launch timing on every resume, not only the first.
        AppLaunchTimer.getInstance().markEnd();

        // With FeatureFlags.enabled, each resume returns to the first channel, but only once the
        // pager has created child views.
        if (FeatureFlags.enabled) {
            if (mNewsListViewPager.getChildCount() > 0) {
                mNewsListViewPager.setCurrentItem(0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; for REQUEST_TO_FAVORITE the intent and its extras
        // are assumed present.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TO_FAVORITE:
                    Bundle bundle = data.getExtras();
                    ArrayList<String> list = bundle.getStringArrayList("intent_news_link");
                    TopicChildFragment fragment = getCurrentFragment();
                    if (fragment != null) {
                        // The returned links go to whichever page getCurrentFragment finds for the
                        // selected channel.
                        fragment.refreshUnlikeData(list);
                    }
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the Fragment superclass's private child manager field by reflection, so a
            // later attach starts with a fresh child manager instead of reusing one tied to the
            // old host.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked, so detach fails loudly instead of
            // leaving the field set.
            throw new RuntimeException(e);
        }
    }

    private void initViews() {
        mNewsListViewPager = (ViewPager) findViewById(R.id.entry_weixin_viewpager);
    }

    /**
     * Only hides the channel management panel when it is showing; otherwise it does nothing.
     */
    public void onTabBtnOpenClick() {
        if (ChannelView.isShowed()) {
            mActivity.mChannelView.hide();// 隐藏频道管理界面
        }

    }

    private void checkHasNewFeedbackInfo() {
        // The timestamp is in seconds: for example, 12345678 ms becomes the string "12345".
        FormBody.Builder requestBuilder = new FormBody.Builder().add("mid", DeviceIds.getMid()).add("xid", DeviceIds.getUuid()).add("imsi", DeviceIds.getSubscriberId()).add("ts", System.currentTimeMillis() / 1000 + "").add("app_name", "examplesearch");
        HttpRequests.post("http://feedback.example/wxpage/api/sgcd_feedback_check.php?").body(requestBuilder.build()).parser(new JsonObjectParser()).build().enqueue(new ResponseCallback<JSONObject>() {

            @Override
            public void onResponse(Response<JSONObject> response) {
                if (response.isSuccess()) {
                    JSONObject jsonObject = response.getData();

                    // Proceeds only when status is 0 and res.is_have_new is true; a missing status
                    // defaults to -1 and returns early.
                    int status = jsonObject.optInt("status", -1);
                    if (0 != status) {
                        return;
                    } else {
                        JSONObject res = jsonObject.optJSONObject("res");
                        if (!(res != null && res.optBoolean("is_have_new", false))) {
                            return;
                        }
                    }

                    // Three red-dot flags are set before the event is posted, so listeners
                    // reacting to the event can read them.
                    SogouPreferences.getInstance().setBoolean("setting_feedback_show_red", true);
                    SogouPreferences.getInstance().setBoolean("entry_profile_show_red", true);
                    SogouPreferences.getInstance().setBoolean("profile_frag_setting_show_red", true);

                    EventBus.getDefault().post(new CommentEvent(4, null));
                }

            }
        });
    }

    private void initWeixinViews() {
        // Shared singleton; other screens see the same channel lists.
        mDataCenter = ChannelCacheManager.getInstance();

        viewContainer = (FrameLayout) layoutView.findViewById(R.id.view_container);
        mChannelBar = (WeixinChannelBar) layoutView.findViewById(R.id.weixin_channelbar);
        mWeixinTitleContainer = (AppBarLayout) layoutView.findViewById(R.id.appbar_layout);
        mWeixinTitleBar = (WeixinTitlebar) layoutView.findViewById(R.id.weixin_titlebar);

        mChannelBar.setItemClickListener(new ChannelHorizontalScrollView.OnChannelClickListener() {
            @Override
            public void onChannelClick(View view, int position) {
                // Jumps to the tapped channel without a smooth scroll; the page listener then
                // updates selection and logging.
                mNewsListViewPager.setCurrentItem(position, false);// 同ViewPager 绑定
            }
        });
        mChannelBar.setOnExpandClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Creates the panel on first use so onSwitchShow has a panel to toggle.
                initChannelViewIfNessesary();
                mActivity.mChannelView.onSwitchShow();

                mChannelBar.checkHideTipAndRedPoint();

            }
        });
        // Pages are nested fragments of this fragment's child manager, which is the manager
        // getCurrentFragment searches.
        mPagerAdapter = new MyPagerAdapter(getChildFragmentManager());
        mPageChangeListener = new MyPagerChangeListener();
        mNewsListViewPager.setAdapter(mPagerAdapter);
        // 为ViewPager设置OnPageChangeListener监听器，处理页面切换
        mNewsListViewPager.addOnPageChangeListener(mPageChangeListener);

        mWeixinTitleBar.setOnBtnClickListener(new WeixinTitlebar.OnBtnClickListener() {

            @Override
            public void onSearchClick() {
                gotoSearch();
            }
        });

    }

    /**
     * True when the cache holds at least one of the user's channels; it decides between spinner or
     * error view and a silent refresh or toast.
     */
    private boolean hasWeixinChannel() {
        return ListUtil.isNotEmpty(ChannelCacheManager.getInstance().getMyChannels());
    }

    private void initAllData(final boolean requestRemote) {
        mRefreshAllLoader = ChannelLoaderHolder.getLoader(getActivity());

        // The loading overlay stays until cached or remote data replaces it.
        showLoadingView();

        mRefreshAllLoader.loadCached(new ChannelLoader.LoadCallback() {
            @Override
            public void onLoaded(boolean success, @Nullable ChannelData data) {
                // The callback may arrive after detach; then nothing is shown and no remote
                // request is started.
                if (getActivity() == null) {
                    return;
                }
                // A failed cache load leaves the loading view up; the remote request, if any,
                // replaces it later.
                if (success) {
                    updateRefreshAllDataUI(data, false);
                }

                if (requestRemote) {
                    requestAllDataRemote();
                }
            }
        });
    }

    private void requestAllDataRemote() {
        // Shows the spinner only when no channels are displayed; with channels already visible the
        // refresh runs silently.
        if (!hasWeixinChannel()) {
            showLoadingView();
        }
        mRefreshingRemoteAllData = true;

        mRefreshAllLoader.load(getActivity(), new ChannelLoader.LoadCallback() {
            @Override
            public void onLoaded(boolean success, @Nullable ChannelData data) {
                // Cleared before the detach check, so the flag cannot stay stuck when the fragment
                // has gone.
                mRefreshingRemoteAllData = false;

                if (getActivity() == null) {
                    return;
                }
                // Removes the loading or error overlay whenever the fragment is still attached;
                // the failure branch may add an error view back.
                viewContainer.removeAllViews();
                // Success updates the UI and may schedule a scan; failure with nothing shown gives
                // a retryable error view; failure with channels shown only shows a toast and keeps
                // the old content.
                if (success) {
                    updateRefreshAllDataUI(data, true);
                    checkChannelSolution();
                } else if (!hasWeixinChannel()) {
                    showErrorView();
                } else {
                    ToastUtil.show(getContext(), R.string.network_error_please_check_and_retry);
                }
            }
        });
    }

    /**
     * fromRemote controls only whether the loaded entities are broadcast to child pages.
     */
    private void updateRefreshAllDataUI(@NonNull ChannelData data, boolean fromRemote) {
        //channel list
        if (ListUtil.isNotEmpty(data.getChannels())) {
            // The selection resets to the cache's first channel each time channel data arrives;
            // updateChannelList may then replace it with a default or matched channel.
            mCurrentChannelEntity = mDataCenter.getMyChannels().get(0);
            updateChannelList();
        } else if (!hasWeixinChannel()) {
            mChannelBar.showEmpty(true);

            showErrorView();
        }

        // Only remote data is broadcast; the event carries the loaded entities and the selected
        // channel's key for the child pages.
        if (mCurrentChannelEntity != null && fromRemote) {
            EventBus.getDefault().post(new ChannelDataEvent(data.getEntities(), mCurrentChannelEntity.getKey()));// 发送给子频道
        }
    }

    private boolean initChannelViewIfNessesary() {
        // Runs at most once per panel: it returns true only when the panel was just created and
        // its listener attached.
        if (null != mActivity && null == mActivity.mChannelView) { // 免得多次加载
            mActivity.mChannelView = mActivity.getChannelViewByViewStub();// 加载ViewStub的ChannelView
            if (null != mActivity.mChannelView) {
                mActivity.mChannelView.setChannelViewStatusChangeListener(new ChannelView.ChannelViewStatusListener() {
                    @Override
                    public void onExpanded() {
                        LogUploader.sendLog("2", "4");
                        UmengStats.onEvent("weixin_topic_subscribe_channel_btn");

                        handleChannelViewExpandEvent();

                    }

                    @Override
                    public void onCollapsed() {
                        handleChannelViewCloseEvent();
                        // Records that the channel list tip has been seen the first time the panel
                        // collapses.
                        if (!SogouPreferences.getInstance().getBoolean("CHANNEL_LIST_NEW_TIP_SHOWN", false)) {
                            SogouPreferences.getInstance().setBoolean("CHANNEL_LIST_NEW_TIP_SHOWN", true);
                        }

                    }

                    @Override
                    public void onClosed(ChannelEntity entity, boolean isChannelListChanged) {
                        handleChannelViewItemClick(entity, isChannelListChanged);

                        // The manage bar is hidden after a 300 ms delay rather than at the moment
                        // the panel closes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mChannelBar.goneManageBar();

                            }
                        }, DELAY_TIME_300);
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The visible child page learns of the hidden change first, whether the fragment is being
        // hidden or shown.
        TopicChildFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onParentHiddenChanged(hidden);
        }

        // On becoming visible again, an open panel and guide are closed, a channel page view is
        // logged, and any pending default channel is opened.
        if (!hidden) {
            if (ChannelView.isShowed()) {
                closeChannelGuideView();
                closeChannelView();
            }

            if (mCurrentChannelEntity != null) {
                HashMap<String, String> umengParam = new HashMap<String, String>();
                umengParam.put("channel_name", mCurrentChannelEntity.getName());
                UmengStats.onEventWithMap("weixin_topic_channel_pv", umengParam);

                if (mActivity.getFrom() == EntryActivity.FROM_WECHAT_READ_PAGE_FROM_PUSH) {
                    UmengStats.onEventWithMap("wechat_topic_list_from_push_channel_pv", umengParam);
                }
            }

            // The default channel is applied only while the view and host exist;
            // getDefChannelEntity consumes the request only when channels are loaded.
            if (getView() != null && getActivity() != null && isAdded()) {
                // 切换到这个页面时，有默认频道要打开，优先打开默认频道。
                ChannelEntity checkEntity = getDefChannelEntity();
                if (checkEntity != null) {
                    mCurrentChannelEntity = checkEntity;
                    updateChannelBarAndFragment(mCurrentChannelEntity, false);
                }
            }
        }

    }

    private void handleChannelViewExpandEvent() {
        // Video stops before the panel covers the list.
        stopPlayVideo();
        mActivity.mChannelView.reset();
        // The panel is reset and then filled with the current lists and selection, so each
        // expansion shows fresh data.
        mActivity.mChannelView.setData(mDataCenter.getMyChannels(), mDataCenter.getMoreChannels(), mCurrentChannelEntity);
        // The intro is shown only while its preference is set, and the check is repeated after 600
        // ms because closing the panel clears it in the meantime.
        if (SogouPreferences.getInstance().isChannelManagerPageIntro(true)) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (ChannelView.isShowed() && SogouPreferences.getInstance().isChannelManagerPageIntro(true)) {
                        DynamicGridView gridView = (DynamicGridView) mActivity.mChannelGuideView.findViewById(R.id.grid_read_channel_intro);
                        if (gridView != null) {
                            gridView.setAdapter(new ChannelDynamicIntroAdapter(mActivity, getIntroArrays(), 4));
                        }
                        if (mActivity.mChannelGuideView != null) {
                            mActivity.mChannelGuideView.setVisibility(View.VISIBLE);
                            mActivity.mChannelGuideView.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (mActivity.mChannelGuideView != null) {
                                        mActivity.mChannelGuideView.setVisibility(View.GONE);
                                    }

                                }
                            });
                        }
                    }
                    // The intro flag is cleared once the delayed task runs, whether or not the
                    // overlay was shown, so it is attempted only once.
                    SogouPreferences.getInstance().setChannelManagerPageIntro(false);
                }
            }, DELAY_TIME_600);
        }
    }

    private void handleChannelViewCloseEvent() {
        // Closing also turns the intro off, which stops a still-pending delayed intro from
        // appearing.
        SogouPreferences.getInstance().setChannelListNotifyShown(true);

        SogouPreferences.getInstance().setChannelManagerPageIntro(false);
    }

    private void handleChannelViewItemClick(ChannelEntity entity, boolean isChannelListChanged) {
        // Nothing happens when no channel is selected yet.
        if (mCurrentChannelEntity != null) {
            // Three cases: an edited list uploads and rebuilds the pager; a different channel in
            // an unchanged list jumps to its page; the same channel with no edits only refocuses
            // the bar.
            if (isChannelListChanged || !mCurrentChannelEntity.isSameChannel(entity)) {

                stopPlayVideo();
                mCurrentChannelEntity = entity;

                if (isChannelListChanged) {// 频道有更新，要上传列表到服务器
                    mDataCenter.onChannelListChanged();
                    uploadChannelData();

                    updateChannelBarAndFragment(mCurrentChannelEntity, false);// 重新设置焦点
                } else {
                    // A negative index, meaning the channel is not in my-channels, leaves the
                    // pager where it is.
                    int pos = mDataCenter.indexOf(mCurrentChannelEntity);
                    if (pos >= 0) {
                        mNewsListViewPager.setCurrentItem(pos);
                    }

                }
            } else {
                if (mChannelBar != null) {
                    mChannelBar.setFocus(entity.getName());
                }
            }
        }
    }

    /**
     * 关闭频道的引导
     */
    private void closeChannelGuideView() {
        // Hides the guide only when it is currently visible.
        if (mActivity != null && mActivity.mChannelGuideView != null && mActivity.mChannelGuideView.getVisibility() == View.VISIBLE) {
            mActivity.mChannelGuideView.setVisibility(View.GONE);
        }
    }

    public void closeChannelView() {
        closeChannelGuideView();
        if (mActivity != null && mActivity.mChannelView != null) {
            mActivity.mChannelView.hide();
        }
    }

    public boolean tryRefreshCurrentNews() {
        TopicChildFragment fragment = getCurrentFragment();
        if (fragment != null) {
            return fragment.tryRefreshCurrentNews();
        }

        return false;
    }

    /**
     * Returns null, keeping the request, while there is no pending id or no channels; otherwise it
     * looks the id up and clears the request even when the lookup returns null.
     */
    private ChannelEntity getDefChannelEntity() {
        ChannelEntity result = null;
        if (EntryFragment.defOpenChannelId != -1 && !mDataCenter.getAllChannels().isEmpty()) {
            result = mDataCenter.getChannelById(EntryFragment.defOpenChannelId);
            EntryFragment.defOpenChannelId = -1;
        }

        return result;

    }

    public ChannelEntity getCurrentChannelEntity() {
        return mCurrentChannelEntity;
    }

    public int getCurrentPagerIndex() {
        // Returns 0 before the pager has been found.
        return mNewsListViewPager == null ? 0 : mNewsListViewPager.getCurrentItem();
    }

    private void updateChannelList() {
        mChannelBar.showEmpty(false);
        viewContainer.removeAllViews();

        // Relies on my-channels being non-empty; the only caller reaches here after seeing channel
        // data.
        if (mCurrentChannelEntity == null) {
            mCurrentChannelEntity = mDataCenter.getMyChannels().get(0);
        }

        ChannelEntity defChannelEntity = getDefChannelEntity();
        // A pending default channel wins; otherwise getMatchedChannel maps the previous selection
        // into the current list.
        if (defChannelEntity == null) {
            mCurrentChannelEntity = mDataCenter.getMatchedChannel(mCurrentChannelEntity);
        } else {
            mCurrentChannelEntity = defChannelEntity;
        }
        updateChannelBarAndFragment(mCurrentChannelEntity, false);

    }

    private void showLoadingView() {
        viewContainer.setVisibility(View.VISIBLE);
        // Loading and error views replace each other in the same container, so at most one overlay
        // is shown.
        viewContainer.removeAllViews();

        LoadingView loadingView = new LoadingView(mActivity);
        viewContainer.addView(loadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showErrorView() {
        viewContainer.setVisibility(View.VISIBLE);
        viewContainer.removeAllViews();

        FailedView errorView = new FailedView(mActivity);
        viewContainer.addView(errorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorView.findViewById(R.id.error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry repeats the full remote load, including the spinner when no channels are
                // shown.
                requestAllDataRemote();
            }
        });
    }

    // 获取当前频道的fragment
    private TopicChildFragment getCurrentFragment() {
        TopicChildFragment fragment = null;
        // Returns null when the fragment is not added, since the child manager cannot be used
        // then.
        if (isAdded()) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null && !fragments.isEmpty()) {
                // With no selection yet, it searches for a fixed default channel label.
                String targetChannelName = mCurrentChannelEntity != null ? mCurrentChannelEntity.getName() : "\u63a8\u8350";
                // Returns the page whose channel name matches, but if none matches it returns the
                // last TopicChildFragment seen; for example, pages [A, B] with no match yields B.
                for (int i = 0; i < fragments.size(); i++) {
                    if (fragments.get(i) instanceof TopicChildFragment) {
                        fragment = (TopicChildFragment) fragments.get(i);
                        if (fragment != null && fragment.getChannel() != null && fragment.getChannel().getName().equals(targetChannelName)) {
                            break;
                        }
                    }
                }
            }
        }
        return fragment;
    }

    public void stopPlayVideo() {
        // Also caches the result in mCurrentFragment, which onPageSelected later uses as the
        // outgoing page.
        mCurrentFragment = getCurrentFragment();
        if (mCurrentFragment != null && mCurrentFragment instanceof NewsFragment) {
            ((NewsFragment) mCurrentFragment).stopPlayVideo();
        }
    }

    public boolean onBackPressed() {

        // Back press is consumed only while a video is playing; otherwise the host handles it.
        if (VideoPlayerManager.getInstance() != null && VideoPlayerManager.getInstance().isPlaying()) {
            stopPlayVideo();
            return true;
        }
        return false;
    }

    public class MyPagerChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Ignores page changes delivered after the fragment is no longer added.
            if (!isAdded()) {
                return;
            }

            // Must run before mCurrentChannelEntity changes: the lookup then finds the outgoing
            // page, stops its video and records it in mCurrentFragment for the unselect call
            // below.
            stopPlayVideo();
            // Drops image loads queued for the page being left.
            ImageLoader.cancelPending();

            // Assumes the pager positions match the cache's my-channels order, which holds after
            // notifyPagerAdapter copies that list into the adapter.
            mCurrentChannelEntity = mDataCenter.getMyChannels().isEmpty() ? null : mDataCenter.getMyChannels().get(position);
            if (mCurrentChannelEntity != null) {
                LogUploader.sendLogWithExtra("2", "1", mCurrentChannelEntity.getName());
                LogUploader.sendLogWithExtra("2", "2", mCurrentChannelEntity.getName());
                // Marks the channel as visited by a tap or swipe.
                mCurrentChannelEntity.setFlagged(true);// 点击或滑动切换了频道

                HashMap<String, String> umengParam = new HashMap<String, String>();
                umengParam.put("channel_name", mCurrentChannelEntity.getName());

                UmengStats.onEventWithMap("weixin_topic_channel_pv", umengParam);

                if (mActivity.getFrom() == EntryActivity.FROM_WECHAT_READ_PAGE_FROM_PUSH) {
                    LogUploader.sendLog("8", "7#\u63a8\u8350");
                    LogUploader.sendLog("8", "8#\u63a8\u8350");

                    UmengStats.onEventWithMap("wechat_topic_list_from_push_channel_pv", umengParam);
                }
            }

            // Keeps the channel bar focus in line with the pager.
            mChannelBar.setFocus(position);
            if (mCurrentFragment != null) {
                mCurrentFragment.onPageUnSelected();
            }
            // Runs after mCurrentChannelEntity was updated, so this lookup finds the incoming
            // page.
            mCurrentFragment = getCurrentFragment();
            if (mCurrentFragment != null) {
                mCurrentFragment.onPageSelected();
            }
        }
    }

    public void reFocusCurrentChannel() {
        mChannelBar.setFocus(mCurrentChannelEntity.getName());
    }

    /**
     * 频道向服务器上传数据
     */
    private void uploadChannelData() {
        // The upload flag is cleared first and set true only on a successful response, so it stays
        // false after a failed upload.
        SogouPreferences.getInstance().setChannelDataUpload(false);
        PingBackProviders.getWeixinTopic().uploadChannelList(mActivity, mDataCenter.getMyChannels(), new ResponseCallback<Boolean>() {
            @Override
            public void onResponse(Response<Boolean> response) {
                if (response.isSuccess()) {
                    SogouPreferences.getInstance().setChannelDataUpload(true);
                }
            }

        });
    }

    /**
     * 根据当前位置设置ChannelBar 焦点 更新选中频道的index
     */
    private void updateChannelBarAndFragment(ChannelEntity channel, boolean diffAnim) {
        // Index comes from the cache; a channel that is not in it leaves the bar focus and pager
        // position unchanged.
        final int index = mDataCenter.indexOf(channel);
        mChannelBar.updateChannelList(mDataCenter.getMyChannels());
        if (index >= 0) {
            mChannelBar.setFocus(index);// ChannelBar重新设置焦点
        }
        // Every call in this class passes false, so the pager refresh happens at once.
        if (diffAnim) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyPagerAdapter(index);
                }
            }, DELAY_TIME_300);
        } else {
            notifyPagerAdapter(index);
        }

    }

    private void notifyPagerAdapter(int index) {
        // The adapter gets a copy of the list, so later cache edits do not reach the pager until
        // the next refresh.
        mPagerAdapter.setChannels(mDataCenter.getMyChannels());
        // Because getItemPosition returns POSITION_NONE, this recreates every page.
        mPagerAdapter.notifyDataSetChanged(); // 频道变化
        if (index >= 0 && mNewsListViewPager != null) {
            mNewsListViewPager.setCurrentItem(index);
        }
    }

    /**
     * Pages are keyed by channel name, so two channels with the same name would be treated as one
     * page.
     */
    public class MyPagerAdapter extends FragmentStatePagerAdapterEx {
        /**
         * Starts empty, so the pager has no pages until setChannels is called.
         */
        public ArrayList<ChannelEntity> channels = new ArrayList<ChannelEntity>();

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setChannels(ArrayList<ChannelEntity> channels) {
            // ArrayList.clone copies the list but shares the ChannelEntity objects, so renames
            // through updateCurrentChannelSubidAndName show up here as well.
            this.channels = (ArrayList<ChannelEntity>) channels.clone();
        }

        @Override
        public Fragment getItem(int i) {
            // Positions past the end give no fragment.
            if (i >= channels.size()) {
                return null;
            }
            ChannelEntity channelSubEntry = channels.get(i);
            // Page type precedence: an H5 link first, then media, otherwise a regular news page.
            if (channelSubEntry.hasH5Link()) {
                return H5NewsFragment.newInstance(channelSubEntry);
            } else if (channelSubEntry.isMedia()) {
                return SubNewsFragment.newInstance(channelSubEntry);
            }
            return NewsFragment.newInstanceFromNews(channelSubEntry);
        }

        @Override
        public Object getFragmentKey(Fragment fragment) {
            // Must produce the same key as getKeyAt, so both use the channel name; the cast
            // assumes every page is a TopicChildFragment.
            return ((TopicChildFragment) fragment).getChannel().getName();
        }

        @Override
        public Object getKeyAt(int i) {
            return channels.get(i).getName();
        }

        @Override
        public boolean isItemValid(Object key) {
            // Linear scan: the key is valid while any channel still has that name.
            for (ChannelEntity entity : channels) {
                if (entity.getName().equals(key)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getCount() {
            return channels == null ? 0 : channels.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells ViewPager that no existing page keeps its position, so each
            // notifyDataSetChanged destroys and recreates all pages.
            return POSITION_NONE; // 每次刷新都重新创建页面
        }
    }

    private ArrayList<ChannelEntity> getIntroArrays() {
        // Takes at most the first two channels, fewer when the list is shorter.
        ArrayList<ChannelEntity> channels = new ArrayList<ChannelEntity>();
        for (int i = 0; i < 2 && i < mDataCenter.getMyChannels().size(); i++)
            channels.add(mDataCenter.getMyChannels().get(i));
        return channels;
    }

    public void refreshCurrentChannelData() {
        // Reuses the cached page and searches only when there is none.
        if (mCurrentFragment == null) {
            mCurrentFragment = getCurrentFragment();
        }
        if (mCurrentFragment != null) {
            mCurrentFragment.onRefreshIconClick();
        }
    }

    /**
     * Null input is ignored; the sub id and name are copied onto the selected entity in place,
     * then the bar updates and refocuses by the new name.
     */
    public void updateCurrentChannelSubidAndName(ChannelEntity channelEntity) {
        if (channelEntity != null) {
            if (mCurrentChannelEntity != null) {
                mCurrentChannelEntity.setSubId(channelEntity.getSubId());
                mCurrentChannelEntity.setName(channelEntity.getName());
            }

            if (mChannelBar != null) {
                mChannelBar.updateChannelSubIdAndName(channelEntity);
                mChannelBar.setFocus(channelEntity.getName());
            }
        }
    }

    private void checkChannelSolution() {
        // Called only after a successful remote load, and schedules a scan only when AppConfig
        // enables it.
        if (AppConfig.apkScanEnabled) {
            ApkScanner.scheduleScan(mActivity);
        }
    }

    /**
     * Passed to ConfigFetcher.fetch; the parse result is handed to onResult with the raw response.
     */
    ParsedResponseCallback<JSONObject, ConfigResponse> configCallBack = new ParsedResponseCallback<JSONObject, ConfigResponse>() {

        @Override
        public void onResult(Response<JSONObject> response, ConfigResponse configResponse) {
            handleConfig(response, configResponse);

        }

        @Override
        public ConfigResponse parse(Response<JSONObject> response) {
            return parseConfig(response);
        }

        private ConfigResponse parseConfig(Response<JSONObject> response) {

            return null;
        }

        @Override
        public void onFailure(Response<JSONObject> response) {

        }

        private void handleConfig(Response<JSONObject> response, ConfigResponse configResponse) {
            if (configResponse != null && configResponse.isSuccess()) {

            }
        }
    };

    private void gotoSearch() {
        // Does nothing once detached, so no log is sent and no activity is started.
        if (getActivity() != null) {
            LogUploader.sendLog("7", "1");
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            intent.putExtra("key.from", 1);
            startActivity(intent);
        }
    }
}

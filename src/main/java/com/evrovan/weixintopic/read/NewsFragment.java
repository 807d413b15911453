/*
 * Shows one channel's feed as a pull-to-refresh, load-more list, in either news or video mode
 * depending on the type stored in the fragment arguments. Items come first from an in-memory data
 * center, then from a local cache, then from the network through an ArticleListContract loader.
 * The loader reports back through two callback objects that switch between the loading, failed and
 * content overlays. mData is the shared list: it is handed to the loader, cached in the data
 * center and bound to the adapter. The fragment also drives the shared inline video player, the
 * dislike popups and the long-click menu, and for local channels it handles the city header and
 * city switching. onCreate must run before onCreateView, because the loader, the data center and
 * both callbacks are created there.
 */
package com.evrovan.weixintopic.read;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.github.jdsjlzx.view.LoadingFooter;
import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.ClickGuard;
import com.evrovan.base.view.SogouPopupWindow;
import com.evrovan.base.view.dlg.CustomAlertDialog;
import com.evrovan.base.view.dlg.DialogCallback;
import com.evrovan.base.view.dlg.LoadingDialog;
import com.evrovan.base.view.dlg.LongClickDialog;
import com.evrovan.base.view.dlg.LongClickItem;
import com.evrovan.event.Marker;
import com.evrovan.event.Placeholder;
import com.evrovan.pingback.PingBackProviders;
import com.evrovan.share.ShareContent;
import com.evrovan.share.ShareHelper;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.ttnews.entry.EntryFragment;
import com.evrovan.ttnews.entry.EntryStub;
import com.evrovan.ttnews.entry.VideoFragment;
import com.evrovan.weixintopic.FeatureFlags;
import com.evrovan.weixintopic.NewsActionReporter;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.channel.ChannelTable;
import com.evrovan.weixintopic.fav.FavoriteNewsDao;
import com.evrovan.weixintopic.read.adapter.NewsAdapter;
import com.evrovan.weixintopic.read.cache.ArticleListContract;
import com.evrovan.weixintopic.read.cache.ChannelCacheManager;
import com.evrovan.weixintopic.read.cache.CityStore;
import com.evrovan.weixintopic.read.cache.NewsDao;
import com.evrovan.weixintopic.read.cache.NewsDataCenter;
import com.evrovan.weixintopic.read.cache.NewsDataLoaderFactory;
import com.evrovan.weixintopic.read.cache.VideoDataCenter;
import com.evrovan.weixintopic.read.entity.CityEntity;
import com.evrovan.weixintopic.read.entity.FeedData;
import com.evrovan.weixintopic.read.entity.FeedItem;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.NewsEntityTag;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.read.view.FailedView;
import com.evrovan.weixintopic.read.view.ListLoadingView;
import com.evrovan.weixintopic.sub.SubDetailActivity;
import com.evrovan.weixintopic.sub.SubscribeManager;
import com.video.player.VideoActionListener;
import com.video.player.VideoPlayState;
import com.video.player.VideoPlayerManager;
import com.video.player.VideoScreenMode;
import com.taltevel.common.async.ThreadUtils;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.util.CityUtils;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.ListUtil;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Several public hooks here are overrides of TopicChildFragment (tryRefreshCurrentNews,
 * onPageSelected, onRefreshIconClick, refreshUnlikeData, getChannel, getType), so the containing
 * pager can drive each channel page the same way.
 */
public class NewsFragment extends TopicChildFragment {

    /**
     * The first and third keys are fragment arguments written by newInstance. The second is
     * written in onSaveInstanceState and read back in onCreate only when the fragment is
     * recreated.
     */
    private static final String KEY_CHANNELENTITY = "channelEntity";
    private static final String KEY_ISINITDATAFROMNET = "isInitDataFromNet";
    private static final String KEY_FEED_TYPE = "key.feed.type";

    /**
     * Read from the arguments in onCreate. Switches on it handle FEED_TYPE_NEWS and
     * FEED_TYPE_VIDEO; for any other value onCreate leaves mDataCenter null, so
     * initListDataIfEmpty does nothing.
     */
    private int mFeedType = 0;
    private static final int FEED_TYPE_NEWS = 1;
    private static final int FEED_TYPE_VIDEO = 4;

    /**
     * Overlay states stored in mViewState by showView. While FAILED_VIEW is current, the
     * pull-to-refresh and load-more listeners do nothing, so only the failed view's own button
     * reloads.
     */
    private static final int LOADING_VIEW = 0;
    private static final int FAILED_VIEW = 1;
    private static final int CONTENT_VIEW = 2;

    /**
     * Item ids for the long-click dialog, matched in its listener's switch.
     */
    private static final int ID_NOT_INTEREST = 3;
    private static final int ID_START_READ = 4;

    /**
     * Request code for ChooseCityActivity. Both the failed view's button and the city header use
     * it, and onActivityResult matches it.
     */
    public static final int REQUEST_CODE_CHOOSE_CITY = 10001;

    /**
     * Application context taken in onCreate. It is used to inflate the popup layouts, check
     * favorites and show toasts, and it stays valid while getActivity may be null.
     */
    private Context mAppContext;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Inner item adapter. It is wrapped by mRecyclerViewAdapter, which is set on the list and
     * holds the header views added by addListHeaderView.
     */
    private NewsAdapter mAdapter;

    private LRecyclerViewAdapter mRecyclerViewAdapter;

    /**
     * Two popups for the per-item more button. morePopView serves items without dislike reasons,
     * and mMorePopWindow serves items whose reason list is non-empty. Each is built on first use
     * and then reused.
     */
    private PopupWindow morePopView;
    private PopupWindow mMorePopWindow;
    /**
     * The list shown on screen. Loader calls receive this exact object, and the callbacks then
     * cache and rebind the same reference. initListDataIfEmpty can replace it with another list,
     * and onEvent(ChannelDataEvent) compares incoming data to it by identity.
     */
    private ArrayList<FeedItem> mData;
    private ArticleListContract mDataLoader;
    /**
     * Both are built once in onCreate, before any load can start. The pull-down callback serves
     * header refreshes and ChannelDataEvent merges; the load-more callback serves footer loads.
     */
    private ArticleListContract.PullDownCallback mPullDownCallback;
    private ArticleListContract.LoadMoreCallback mPullUpCallback;

    private LRecyclerView mRecyclerView;
    private ListLoadingView loadingView;
    private FailedView failedView;
    private View layoutView;
    private View mFavoriteHeader;
    /**
     * Stays -1 until the first showView call, and that value blocks neither the refresh listener
     * nor the load-more listener.
     */
    private int mViewState = -1;
    private LoadingDialog mSwitchCityDialog;  // 切换地方的loadingDialog

    /**
     * Created in onCreateView and set on the shared player there. The adapter's onPlayStart sets
     * it again, so whichever row starts playing reports its events to this fragment.
     */
    VideoActionListener mActionListener;

    private NewsDataCenter mDataCenter;
    private ChannelEntity mChannelEntity = null;
    /**
     * Becomes true after a successful pull-down or a matching ChannelDataEvent, and survives
     * recreation through the saved state. While it is false, onPageSelected, refreshNewsData and
     * the local-load callback will start a network refresh.
     */
    private boolean mIsInitDataFromNet = false;
    /**
     * Cast in onAttach, so hosting this fragment in any other activity type throws
     * ClassCastException there.
     */
    private EntryActivity mActivity;

    // 推荐视频回调使用
    public NewsEntity mEntity;
    /**
     * Set together with mEntity and mResponse only by a successful detail fetch in onVideoClick,
     * and cleared before each new fetch. onRecommendReady consumes them, and hideVideoRec reads
     * mHolder.
     */
    public NewsAdapter.Holder mHolder;
    public Response<FeedData> mResponse;
    public boolean mVideoRecIsShow = false;


    /**
     * Factory for news-mode pages; loads go through loadNewest and loadMore.
     */
    public static NewsFragment newInstanceFromNews(ChannelEntity entity) {
        return newInstance(entity, FEED_TYPE_NEWS);
    }

    /**
     * Factory for video-mode pages; loads go through loadVideos and loadMoreVideos.
     */
    public static NewsFragment newInstanceFromVideo(ChannelEntity entity) {
        return newInstance(entity, FEED_TYPE_VIDEO);
    }

    /**
     * The type is boxed to an Integer by putSerializable, which getInt in onCreate reads back as
     * an int.
     */
    private static NewsFragment newInstance(ChannelEntity entity, int type) {
        NewsFragment f = new NewsFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_CHANNELENTITY, entity);
        args.putSerializable(KEY_FEED_TYPE, type);
        f.setArguments(args);
        return f;
    }

    @Override
    public boolean isOpenSogouMTA() {
        return false;
    }

    /**
     * Keeps the host as EntryActivity for the entry and video fragment lookups, the mask view and
     * the push-origin checks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (EntryActivity) activity;
    }

    /**
     * Registers on EventBus first and creates the loader before restoring its saved state, so
     * restoreState acts on the same loader later used for loads. Both callbacks exist before
     * super.onCreate returns and before any view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        mFeedType = getArguments().getInt(KEY_FEED_TYPE);
        mDataLoader = NewsDataLoaderFactory.create(getActivity());
        // Picks the in-memory cache by feed type. News pages share the channel cache manager
        // singleton, and video pages share the video data center singleton.
        switch (mFeedType) {
            case FEED_TYPE_NEWS:
                mDataCenter = ChannelCacheManager.getInstance();
                break;
            case FEED_TYPE_VIDEO:
                mDataCenter = VideoDataCenter.getInstance();
                break;
        }
        mChannelEntity = (ChannelEntity) getArguments().getSerializable(KEY_CHANNELENTITY);
        // Only a recreated fragment restores the net-loaded flag and the loader's paging state; a
        // fresh one starts with the flag false.
        if (savedInstanceState != null) {
            mIsInitDataFromNet = savedInstanceState.getBoolean(KEY_ISINITDATAFROMNET);
            mDataLoader.restoreState(savedInstanceState);
        }
        mAppContext = getActivity().getApplicationContext();
        initPullDownCallback();
        initPullUpCallback();
        super.onCreate(savedInstanceState);
    }

    /**
     * Maps load-more results onto the footer. Every branch checks getActivity first, because
     * getString and the footer helper need an attached fragment.
     */
    private void initPullUpCallback() {
        mPullUpCallback = new ArticleListContract.LoadMoreCallback() {
            // errorType 1 and 2 set the footer to NoMore, 3 sets NetWorkError with a retry
            // listener plus a no-network toast, and 4 sets NetWorkError with a retry listener
            // only. Any other value leaves the footer unchanged.
            @Override
            public void onLoadFailed(int errorType) {
                if (getActivity() != null) {
                    if (errorType == 2) {
                        com.github.jdsjlzx.util.RecyclerViewStateUtils.setFooterViewState(getActivity(), mRecyclerView, 0,
                                LoadingFooter.State.NoMore, null);
                    } else if (errorType == 1) {
                        com.github.jdsjlzx.util.RecyclerViewStateUtils.setFooterViewState(getActivity(), mRecyclerView, 0,
                                LoadingFooter.State.NoMore, null);
                    } else if (errorType == 3) {
                        com.github.jdsjlzx.util.RecyclerViewStateUtils.setFooterViewState(getActivity(), mRecyclerView, 0,
                                LoadingFooter.State.NetWorkError, new RetryClickListener());
                        ToastUtil.show(getActivity(), getString(R.string.no_network_alert),
                                Toast.LENGTH_SHORT);
                    } else if (errorType == 4) {
                        com.github.jdsjlzx.util.RecyclerViewStateUtils.setFooterViewState(getActivity(), mRecyclerView, 0,
                                LoadingFooter.State.NetWorkError, new RetryClickListener());
                    }
                }
            }

            // A successful load-more from either source caches and rebinds mData, then returns the
            // footer to Normal so the next scroll to the bottom can load again.
            @Override
            public void onNetLoaded() {
                if (getActivity() != null) {
                    setLoadDataSuccessedUI();
                    com.github.jdsjlzx.util.RecyclerViewStateUtils.setFooterViewState(getActivity(), mRecyclerView, 0,
                            LoadingFooter.State.Normal, null);
                }
            }

            @Override
            public void onLocalLoaded(int newItemCount) {
                if (getActivity() != null) {
                    setLoadDataSuccessedUI();
                    com.github.jdsjlzx.util.RecyclerViewStateUtils.setFooterViewState(getActivity(), mRecyclerView, 0,
                            LoadingFooter.State.Normal, null);
                }
            }
        };
    }

    /**
     * Handles header refresh results. Each branch posts an EntryStub event before anything else.
     */
    private void initPullDownCallback() {
        mPullDownCallback = new ArticleListContract.PullDownCallback() {
            // newItemCount is formatted into the refresh-success text on the header. Setting
            // mIsInitDataFromNet here stops later page selections from refreshing again.
            @Override
            public void onSuccess(int newItemCount, boolean needAnchor) {
                if (getActivity() != null) {
                    EventBus.getDefault().post(new EntryStub());
                    endRefresh(getString(R.string.weixin_refresh_succ, newItemCount));
                    mIsInitDataFromNet = true;
                    setLoadDataSuccessedUI();
                    LogUploader.sendLog("2", "10");
                    UmengStats.onEvent("weixin_topic_refresh_succ");
                }
            }

            // With an empty list the header closes without text, and the failed view is styled for
            // city or non-city channels. If the entry fragment is still in its first all-channel
            // load, the flag is cleared and the method returns before showing the failed view or
            // logging. With a non-empty list only the header message changes.
            @Override
            public void onNoChange() {
                if (getActivity() != null) {
                    EventBus.getDefault().post(new EntryStub());
                    if (ListUtil.isEmpty(mData)) {
                        endRefresh();
                        if (mChannelEntity.isLocalChannel()) {
                            // 城市频道异常处理
                            failedView.setNoCityChannelDataErrorStyle();
                        } else {
                            failedView.setNoChannelDataErrorStyle();
                        }
                        if (mActivity != null && mActivity.getEntryFragment() != null
                                && mActivity.getEntryFragment().isFirstInitALlData()) {
                            // 首次加载所有频道数据时单独处理
                            mActivity.getEntryFragment().setFirstInitALlData(false);
                            return;
                        }
                        showView(FAILED_VIEW);
                    } else {
                        endRefresh(getString(R.string.weixin_refresh_empty));
                    }
                    LogUploader.sendLog("2", "11");
                    UmengStats.onEvent("weixin_topic_refresh_empty");
                }
            }

            // The failed view is shown only when there is nothing to display. The net-error style
            // is applied first and replaced by the city style only when a local channel fails
            // while the network is reachable. With a non-empty list only the header message
            // appears.
            @Override
            public void onFailure(boolean connectionFailed) {
                if (getActivity() != null) {
                    EventBus.getDefault().post(new EntryStub());
                    endRefresh(getString(R.string.no_network_alert));
                    LogUploader.sendLog("2", "12");
                    UmengStats.onEvent("weixin_topic_refresh_fail");
                    if (ListUtil.isEmpty(mData)) {
                        failedView.setNetErrorStyle();
                        if (mChannelEntity.isLocalChannel()) {
                            if (NetworkUtil.isNetworkAvailable(getActivity())) {
                                // 城市频道异常处理
                                failedView.setNoCityChannelDataErrorStyle();
                            }
                        }
                        showView(FAILED_VIEW);
                    }
                }
            }
        };
    }

    /**
     * Rebinds the adapter to the current mData on every start, so changes made to that list while
     * stopped are shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        mAdapter.setItems(mData);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * FeatureFlags.enabled works as a one-shot signal for the recommend channel: it is cleared
     * before the header refresh starts, so only one recommend page refreshes per signal. Other
     * pages just redraw their rows.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mChannelEntity.isRecommend() && FeatureFlags.enabled) {
            FeatureFlags.enabled = false;
            mRecyclerView.setRefreshing(true);
        } else if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops inline playback once the playing row leaves the visible range, and hides the
     * recommendation strip once its row leaves. In full-screen mode nothing is checked.
     */
    private void checkStopVideo() {
        if (VideoPlayerManager.getInstance() != null) {
            int playStartPos = VideoPlayerManager.getInstance().getPlayingPosition();
            int currStartPos = VideoPlayerManager.getInstance().getCurrentPosition();
            if (VideoScreenMode.FULL_SCREEN != VideoPlayerManager.getInstance().getScreenMode()) {
                // The playing row gets one row of slack above the screen. If row 3 plays and the
                // first visible row is 5, then 4 < 5 and playback stops; if the first visible row
                // is 4, then 4 < 4 is false and it keeps playing. At the bottom edge, playback
                // also stops when the playing row equals the last visible row.
                if (playStartPos != -1) {
                    // 控制上下滑动越界后的视频停止在屏幕外播放
                    if (playStartPos + 1 < ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                                    .findFirstVisibleItemPosition()
                            || playStartPos >= ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                            .findLastVisibleItemPosition()) {
                        hideVideoRec();
                        if (VideoPlayerManager.getInstance() != null) {
                            VideoPlayerManager.getInstance().stop();
                        }
                    }
                }
                // The current row uses no slack: row 4 with first visible row 5 hides the
                // recommendation, and so does a row equal to the last visible one.
                if (currStartPos != -1) {
                    // 推荐视频移出可见范围时隐藏推荐
                    if (currStartPos < ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                            .findFirstVisibleItemPosition()
                            || currStartPos >= ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                            .findLastVisibleItemPosition()) {
                        hideVideoRec();
                    }
                }
            }
        }
    }

    /**
     * Each view creation builds a new list, overlays, adapter and listeners, and only at the end
     * fills data through initListDataIfEmpty, once every listener it may trigger is in place.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutView = inflater.inflate(R.layout.fragment_news, null);
        // A fresh empty list, so initListDataIfEmpty always passes its emptiness check on the
        // first view creation.
        mData = new ArrayList();
        loadingView = (ListLoadingView) layoutView.findViewById(R.id.loading_view);
        failedView = (FailedView) layoutView.findViewById(R.id.failed_view);
        mRecyclerView = (LRecyclerView) layoutView.findViewById(R.id.lv_news);
        // 列表
        mAdapter = new NewsAdapter(getActivity(), mChannelEntity);
        // The inner adapter is wrapped so the list can carry the header views and the refresh
        // header and load-more footer.
        mRecyclerViewAdapter = new LRecyclerViewAdapter(mAdapter);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setArrowImageView(R.drawable.ic_pulltorefresh_arrow);
        mRecyclerView.setLoadingMoreProgressStyle(22);
        mRecyclerView.setFooterViewColor(R.color.background_f8776e, R.color.generic_text_normal,
                com.video.R.color.white);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Pull-to-refresh is ignored while the failed overlay is up. When the loader is already
        // refreshing or paging, the header is closed at once instead of starting a second load.
        mRecyclerView.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mViewState != FAILED_VIEW) {
                    mRecyclerViewAdapter.notifyDataSetChanged();
                    if (!mDataLoader.isRefreshing() && !mDataLoader.isPullUpRunning()) {
                        loadDataFromNet(true);
                    } else {
                        mRecyclerView.refreshComplete();
                    }
                }
            }
        });

        // Only enables pull-to-refresh, never disables it, and only for the recommend news channel
        // inside an entry fragment or the special video channel inside a video fragment.
        checkPullRefreshEnabledWhenInit();

        // Headers are added to the wrapper before the adapter is set on the list.
        addListHeader(inflater);

        // Load-more is skipped while failed or while either kind of load runs, so at most one
        // loader request is active from this listener.
        mRecyclerView.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (mViewState != FAILED_VIEW && !mDataLoader.isPullUpRunning()
                        && !mDataLoader.isRefreshing()) {
                    loadDataFromNet(false);
                }
            }
        });
        mRecyclerView.setAdapter(mRecyclerViewAdapter);

        // The failed overlay's button is the only reload path while FAILED_VIEW blocks the list
        // gestures.
        failedView.findViewById(R.id.error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (mFeedType) {
                    case FEED_TYPE_NEWS:
                        // A local news channel whose failed view is in style 4 sends the user to
                        // pick a city instead of retrying; the chosen city comes back through
                        // onActivityResult.
                        if (mChannelEntity.isLocalChannel()) {
                            if (failedView.getStyle() == 4) {
                                ChooseCityActivity.gotoActivityForResult(NewsFragment.this,
                                        REQUEST_CODE_CHOOSE_CITY);
                                return;
                            }
                        }
                        loadDataFromNet(true);
                        break;
                    case FEED_TYPE_VIDEO:
                        loadDataFromNet(true);
                        break;
                }
            }
        });

        // Player events are turned into stats logs. The trackData helpers split on channel kind,
        // so out of each pair of ids only one is sent.
        mActionListener = new VideoActionListener() {
            @Override
            public void onPlayStart() {
            }

            // For the recommend channel, recommend mode sends id 42 and normal mode sends 36; a
            // non-recommend channel sends 32 or 26 instead. Video pages send a single log with an
            // extra label.
            @Override
            public void onRecommendShow(String fullType) {
                if (VideoPlayerManager.getInstance() != null) {
                    switch (mFeedType) {
                        case FEED_TYPE_NEWS:
                            if (VideoPlayerManager.getInstance().isRecommendMode()) {
                                trackDataForRecommendChannel("42");
                                trackDataForVideoChannel("32");
                            } else {
                                trackDataForRecommendChannel("36");
                                trackDataForVideoChannel("26");
                            }
                            // 推荐 视频mC Logger
                            trackDataForVideoMRecommendChannel("47", "2");
                            // 视频mC Logger
                            trackDataForVideoMChannel("47", "0");
                            break;
                        case FEED_TYPE_VIDEO:
                            LogUploader.sendLogWithExtra("2", "47", "1");
                            break;
                    }
                }
            }

            @Override
            public void onPlayComplete() {

            }

            // Like onPlayProgress, this picks the id by whether the player is in recommend mode
            // and by the channel kind.
            @Override
            public void onPlayPause() {
                if (VideoPlayerManager.getInstance() != null) {
                    if (VideoPlayerManager.getInstance().isRecommendMode()) {
                        trackDataForRecommendChannel("41");
                        trackDataForVideoChannel("31");
                    } else {
                        trackDataForRecommendChannel("37");
                        trackDataForVideoChannel("27");
                    }
                }
            }

            @Override
            public void onPlayProgress(int percent) {
                if (VideoPlayerManager.getInstance() != null) {
                    if (VideoPlayerManager.getInstance().isRecommendMode()) {
                        trackDataForRecommendChannel("44");
                        trackDataForVideoChannel("33");
                    } else {
                        trackDataForRecommendChannel("39");
                        trackDataForVideoChannel("29");
                    }
                }
            }

            // Unlike the other handlers, this one logs without checking the player singleton.
            @Override
            public void onPlayStop() {
                trackDataForRecommendChannel("38");
                trackDataForVideoChannel("28");
            }

            // Stops the player before the error toast, and shows the toast only while the fragment
            // is attached.
            @Override
            public void onPlayError() {
                if (VideoPlayerManager.getInstance() != null) {
                    VideoPlayerManager.getInstance().stop();
                }

                if (getActivity() != null) {
                    ToastUtil.show(getActivity(), getActivity().getResources().getString(R.string.book_recommend_error));
                }
            }

            @Override
            public void onRecommendReady() {
                // Acts only on a holder and response stored by onVideoClick, with a non-empty
                // news list.
                if (mHolder != null && mResponse != null && mResponse.getData() != null
                        && ListUtil.isNotEmpty(mResponse.getData().newsList) && mChannelEntity != null) {
                    LogUploader.sendLog("2", "49");
                    // The recommendation rows are built from the fetched news list on the stored
                    // holder, and playback restarts at that holder's current adapter position.
                    mAdapter.setupVideoRecommend(mHolder, mResponse.getData().newsList, mChannelEntity, mFeedType);
                    if (VideoPlayerManager.getInstance() != null) {
                        VideoPlayerManager.getInstance().playAt(mHolder.getAdapterPosition());
                    }
                }
            }

            // On a recommend channel two ids are sent; otherwise only the video id is sent.
            @Override
            public void onRecommendExpand() {
                trackDataForRecommendChannel("40");
                trackDataForRecommendChannel("43");
                trackDataForVideoChannel("30");
            }
        };

        // The player may not exist yet; in that case the adapter's onPlayStart sets the listener
        // once a row plays.
        if (VideoPlayerManager.getInstance() != null) {
            VideoPlayerManager.getInstance().setActionListener(mActionListener);
        }

        // 滚动时检查是否需要停止视频播放
        mRecyclerView.setLScrollListener(new LRecyclerView.LScrollListener() {
            @Override
            public void onScrollUp() {
            }

            @Override
            public void onScrollDown() {
            }

            // Runs the visibility check on every scroll step, so playback stops as soon as the
            // playing row crosses the edge.
            @Override
            public void onScrolled(int dx, int dy) {
                checkStopVideo();
            }

            @Override
            public void onScrollStateChanged(int state) {
            }
        });

        // Binds row actions. Clicks mark items read both in the stored news records and on the
        // entity itself, so the row can redraw as read without reloading.
        mAdapter.setItemListener(new NewsAdapter.ItemActionListener() {
            // layoutType 6, 7 or 8 takes the picture path: a tagged entity opens the second read
            // page, any other opens the picture reader at its position. Every other layout goes
            // through dealForNews. URL types 0 to 2 send an extra log after opening.
            @Override
            public void onItemClick(final NewsEntity entity, final int position) {
                int type = entity.layoutType;
                // Logs happen before the read state changes and before navigation.
                reportArticleClick();
                NewsDao.updateReadState(entity.link, 1);
                entity.readState = 1;
                switch (type) {
                    case 6:
                    case 7:
                    case 8:
                        LogUploader.sendLog("2", "22#" + type);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", "" + type);
                        UmengStats.onEventWithMap("weixin_picturenews_click", map);
                        if (canOpenWithWeixinSecondActivity(entity)) {
                            TTNewsSecondReadActivity.gotoActivity(getActivity(), entity, 2, mChannelEntity, getSearchStatus());
                        } else {
                            PicNewsReadActivity.gotoPicNewsReadActivity(getActivity(), entity, position, 2);
                        }
                        break;
                    default:
                        dealForNews(entity);
                        break;

                }
                if (entity.getUrlType() == 0 || entity.getUrlType() == 1 || entity.getUrlType() == 2) {
                    LogUploader.sendLog("4", "22");
                }
            }

            // Clears the stored recommendation state, then fetches the article detail. Only an
            // attached, successful, non-empty response is stored, and onRecommendReady later uses
            // it to fill the row's recommendation strip.
            @Override
            public void onVideoClick(final NewsEntity entity, final int position,
                                       final View view1, final View view2, final NewsAdapter.Holder holder) {
                // Any strip still shown for the previous holder is hidden before mHolder is
                // dropped, since hideVideoRec only reaches the holder it still references.
                hideVideoRec();
                NewsActionReporter.reportOpen(mActivity, entity, "channel");
                mEntity = null;
                mHolder = null;
                mResponse = null;
                PingBackProviders.getWeixinTopic().fetchDetail(getActivity(),
                        entity.link, entity.title, new ResponseCallback<FeedData>() {
                            @Override
                            public void onResponse(Response<FeedData> response) {
                                if (getActivity() != null && response.isSuccess() && ListUtil.isNotEmpty(response.getData().newsList)) {
                                    // 预缓存正文页数据
                                    mEntity = entity;
                                    mHolder = holder;
                                    mResponse = response;
                                }
                            }
                        });
            }

            // Sets this fragment's listener on the player again whenever a row starts playing.
            @Override
            public void onPlayStart() {
                if (VideoPlayerManager.getInstance() != null) {
                    VideoPlayerManager.getInstance().setActionListener(mActionListener);
                }
            }

            // Builds share content from the entity, using its first image URL or an empty string
            // when there are none, and marks it as video. The selection callback does nothing.
            @Override
            public void onShareClick(NewsEntity entity) {
                ShareContent shareContent = new ShareContent();
                shareContent.setTitle(entity.title);
                shareContent.setImageUrl(entity != null && entity.imageList != null && entity.imageList.size() > 0 ? entity.imageList.get(0) : "");
                shareContent.setAuthor(entity.pubSource);
                shareContent.setReadCount(entity.readNum + "");
                shareContent.setLink(entity.link);
                shareContent.setVideo(true);
                ShareHelper.showShareDialogWithListener((BaseActivity) getActivity(),
                        null, 2, shareContent,
                        new ShareHelper.ShareSelectListener() {
                            @Override
                            public void onItemSelected(String tag) {
                            }
                        }, new ShareHelper.DefaultShareListener());
            }

            // Builds a new dialog each time and returns true, so the long press is consumed.
            @Override
            public boolean onItemLongClick(final NewsEntity entity) {
                boolean favorite = FavoriteNewsDao.isSaved(getActivity(), entity.link);
                initItemLongClickDialog(favorite, entity);
                mLongClickdialog.show();
                return true;
            }

            // A tap on the image behaves exactly like a tap on the row.
            @Override
            public void onImageClick(NewsEntity entity, int position) {
                onItemClick(entity, position);
            }

            // Logs the channel name and, for activities opened from a push, one more event. The
            // long-click dialog's start-reading action repeats the same logging.
            private void reportArticleClick() {
                LogUploader.sendLog("2", "3#" + mChannelEntity.getName());
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("channel_id", mChannelEntity.getName());
                UmengStats.onEventWithMap("weixin_topic_article_click", map);
                if (mActivity.getFrom() == EntryActivity.FROM_WECHAT_READ_PAGE_FROM_PUSH) {
                    UmengStats.onEvent("wechat_topic_list_from_push_article_click");
                }
            }

            // Opens the subscription detail page and marks the recommended subscription as read,
            // with the source tag passed along.
            @Override
            public void onRecSubItemClick(SubscribeEntity entity) {
                SubDetailActivity.gotoActivity(getActivity(), entity);
                LogUploader.sendLog("2", "42");
                SubscribeManager.getInstance().markRead(entity, "rec_channel");
            }

            // Forcing the refresh goes through the header, so the onRefresh guards still apply.
            @Override
            public void onSeparatorClick() {
                LogUploader.sendLog("2", "14");
                UmengStats.onEvent("weixin_list_refreshbar_click");
                mRecyclerView.forceToRefresh();
            }

            // Items with dislike reasons get the centered popup with toggles and the activity
            // mask; the mask is hidden again by the dismiss listener set here. Other items get the
            // small drop-down. The dismiss listener is set again on every click.
            @Override
            public void onMoreClick(final ImageView ivMore, int xOff, int yOff, final NewsEntity entity, NewsAdapter.Holder holder) {
                LogUploader.sendLog("2", "16");
                UmengStats.onEvent("weixin_topic_more_expand");

                boolean hasUnlikeList = entity.getUnlikeList() != null && entity.getUnlikeList().size() > 0;
                if (hasUnlikeList) {
                    showMorePopNew(ivMore, xOff, yOff, entity);
                } else {
                    showMorePop(ivMore, xOff, yOff, entity);
                }
                if (hasUnlikeList) {
                    mMorePopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            ((EntryActivity) getActivity()).setMaskViewVisibility(View.GONE);
                        }
                    });
                } else {
                    morePopView.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                }
            }
        });

        // With false, an empty local cache does not force a network load by itself; the focus
        // check inside the callback decides.
        initListDataIfEmpty(false);
        return layoutView;
    }

    /**
     * Runs before the headers and adapter are attached. It depends on the host's entry or video
     * fragment already existing when this view is created.
     */
    private void checkPullRefreshEnabledWhenInit() {
        switch (mFeedType) {
            case FEED_TYPE_NEWS:
                if (mChannelEntity.isRecommend() && getEntryFragment() != null) {
                    mRecyclerView.setPullRefreshEnabled(true);
                }
                break;
            case FEED_TYPE_VIDEO:
                if (mChannelEntity.isSpecial() && getVideoFragment() != null) {
                    mRecyclerView.setPullRefreshEnabled(true);
                }
                break;
        }
    }

    /**
     * Pairs with the adapter created in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each onCreateView makes a new adapter, so its receivers go with this view.
        mAdapter.unregisterReceivers();
    }

    /**
     * Pairs with the registration at the start of onCreate, so events reach the fragment for its
     * whole life, including while it has no view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns false only when a load or header refresh is already running. Otherwise it returns
     * true after starting a load: directly when an overlay covers the list, or through the header
     * refresh when content is shown.
     */
    @Override
    public boolean tryRefreshCurrentNews() {
        boolean result = true;
        if (mDataLoader.isRefreshing() || mDataLoader.isPullUpRunning() || recyclerViewIsRefreshing()) {
            result = false;
        } else {
            if (loadingView.getVisibility() == View.VISIBLE
                    || failedView.getVisibility() == View.VISIBLE) {
                loadDataFromNet(true);
            } else {
                mRecyclerView.forceToRefresh();
            }
        }
        return result;
    }

    /**
     * Also false before onCreateView has set the list.
     */
    private boolean recyclerViewIsRefreshing() {
        if (mRecyclerView != null && mRecyclerView.isRefreshing()) {
            return true;
        }
        return false;
    }

    /**
     * Accepts data for this channel only, and only on the recommend channel. A list that is the
     * same object as mData is ignored, because it is already shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChannelDataEvent event) {
        if (mChannelEntity != null && mPullDownCallback != null
                && event.channelId.equals(mChannelEntity.getKey())
                && mChannelEntity.isRecommend() && event.data != mData) {
            // event.data为最新加载的精选数据，mData为当前显示的精选数据
            if (ListUtil.isEmpty(event.data)) {
                mPullDownCallback.onNoChange();
            } else {
                // Merges the newer items into mData and reports through the pull-down callback, so
                // the result shows up as if the user had refreshed.
                mDataLoader.mergeAndNotify(event.data, mData, mPullDownCallback);
            }
            // Set even on an empty result, so the page will not start its own network load for
            // this channel.
            mIsInitDataFromNet = true;
        }
    }

    /**
     * Only RESULT_OK results are handled. Request code 1 returns the links to drop from the list,
     * and the city request code returns the chosen city.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                refreshUnlikeData(data.getExtras().getStringArrayList("intent_news_link"));
            } else if (requestCode == REQUEST_CODE_CHOOSE_CITY) {
                // 选择城市后的回调
                if (mChannelEntity.isLocalChannel() && data != null && data.hasExtra("intent_key_city_entity")) {
                    CityEntity city = (CityEntity) data.getSerializableExtra("intent_key_city_entity");
                    // Picking a different city switches the channel. Picking the same one only
                    // asks the parent fragment to focus this channel again.
                    if (mChannelEntity.getSubId() != city.getId()) { // 切换了城市，走更新城市的逻辑
                        switchCurrentCity(city);
                    } else {
                        switch (mFeedType) {
                            case FEED_TYPE_NEWS:
                                getEntryFragment().reFocusCurrentChannel();
                                break;
                            case FEED_TYPE_VIDEO:
                                getVideoFragment().reFocusCurrentChannel();
                                break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Once the view state is restored, the recommend channel is scrolled back to its first row.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (mChannelEntity.isRecommend()) {
            scrollToTop();
        }
    }

    /**
     * Only entities tagged TAG_INTEREST or TAG_TUIGUANG open in the second read activity; an
     * entity without a tag never does.
     */
    private boolean canOpenWithWeixinSecondActivity(NewsEntity entity) {
        return entity.tag != null && (entity.tag.getId() == NewsEntityTag.TAG_INTEREST || entity.tag.getId() == NewsEntityTag.TAG_TUIGUANG);
    }

    /**
     * Video pages log the article open on either path. The first-read activity gets the player's
     * playing position: 0 when there is no player, and -1 when nothing plays, the value
     * checkStopVideo treats as none.
     */
    private void dealForNews(NewsEntity entity) {
        if (canOpenWithWeixinSecondActivity(entity)) {
            TTNewsSecondReadActivity.gotoActivity(getActivity(), entity, 2, mChannelEntity, getSearchStatus());
            // 视频正文页打开数据上报
            if (mFeedType == FEED_TYPE_VIDEO) {
                LogUploader.sendLog("2", "46");
            }
        } else {
            int index = 0;
            if (VideoPlayerManager.getInstance() != null) {
                index = VideoPlayerManager.getInstance().getPlayingPosition();
            }
            // 视频正文页打开数据上报
            if (mFeedType == FEED_TYPE_VIDEO) {
                LogUploader.sendLog("2", "46");
            }
            TTNewsFirstReadActivity.gotoActivity(getActivity(), entity, TTNewsFirstReadActivity.FROM_WEIXIN_TOPIC, index, mChannelEntity, getSearchStatus());
        }
    }

    /**
     * Returns 2 for video pages and for news pages inside an entry fragment, and 0 for news pages
     * without one or any other feed type. The result is passed to both read activities.
     */
    private int getSearchStatus() {
        int searchType = 2;
        switch (mFeedType) {
            case FEED_TYPE_NEWS:
                if (getEntryFragment() == null) {
                    searchType = 0;
                }
                break;
            case FEED_TYPE_VIDEO:
                break;
            default:
                searchType = 0;
                break;
        }
        return searchType;
    }

    /**
     * Called with the links that a read page reported as disliked, and removes the matching rows
     * here.
     */
    @Override
    public void refreshUnlikeData(List<String> links) {
        List<FeedItem> removeItems = new ArrayList<FeedItem>();
        if (links != null) {
            // Items are matched by link against the returned links. A null list removes nothing
            // but still rebinds the adapter.
            for (FeedItem item : mData) {
                if (links.contains(item.link)) {
                    removeItems.add(item);
                }
            }
        }
        // removeAll matches the collected items with equals, so an item equal to a matched one is
        // removed as well.
        mData.removeAll(removeItems);
        mAdapter.setItems(mData);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilt by initItemLongClickDialog on every long press and dismissed after any choice.
     */
    private LongClickDialog mLongClickdialog;

    /**
     * The start-reading action repeats reportArticleClick's logging. Both of its layout branches
     * then mark the item read and go through dealForNews, but only when the entity has a link.
     */
    private void initItemLongClickDialog(boolean favorite,
                                         final NewsEntity entity) {
        ArrayList<LongClickItem> items = new ArrayList<>();
        items.add(new LongClickItem(NewsFragment.ID_START_READ, "开始阅读"));
        items.add(new LongClickItem(NewsFragment.ID_NOT_INTEREST, "不感兴趣"));
        mLongClickdialog = new LongClickDialog(getActivity(), items);
        mLongClickdialog.setLongClickItemListener(new LongClickDialog.OnLongClickItemListener() {
            @Override
            public void onLongClickItem(int id, Object userData) {
                // Not interested removes the row through the same path as the popups.
                switch (id) {
                    case ID_NOT_INTEREST: {
                        onPopUnlikeClick(entity);
                        break;
                    }
                    case ID_START_READ: {
                        LogUploader.sendLog("2", "3#" + mChannelEntity.getName());
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("channel_id", mChannelEntity.getName());
                        UmengStats.onEventWithMap("weixin_topic_article_click", map);
                        if (mActivity.getFrom() == EntryActivity.FROM_WECHAT_READ_PAGE_FROM_PUSH) {
                            UmengStats.onEvent("wechat_topic_list_from_push_article_click");
                        }
                        int type = entity.layoutType;
                        switch (type) {
                            case 6:
                            case 7:
                            case 8:
                                LogUploader.sendLog("2", "22#" + type);
                                HashMap<String, String> map1 = new HashMap<String, String>();
                                map1.put("type", "" + type);
                                UmengStats.onEventWithMap("weixin_picturenews_click",
                                        map1);
                                if (entity.link != null) {
                                    NewsDao.updateReadState(entity.link, 1);
                                    entity.readState = 1;
                                    dealForNews(entity);
                                }
                                break;
                            default:
                                if (entity.link != null) {
                                    NewsDao.updateReadState(entity.link, 1);
                                    entity.readState = 1;
                                    dealForNews(entity);
                                }
                                break;
                        }
                        break;
                    }
                }
                // Runs for either id, so the dialog closes even when the entity has no link and
                // nothing opens.
                mLongClickdialog.dismiss();
            }
        });
    }

    /**
     * 微信更多按钮弹出
     */
    public void showMorePop(final ImageView ivMore, int xOff, int yOff, final NewsEntity entity) {
        // The popup is built once, but its click listener is bound again on each show so it acts
        // on the current entity.
        if (morePopView == null) {
            initMorePop();
        }
        boolean favorite = FavoriteNewsDao.isSaved(mAppContext, entity.link);
        buildPopViews(ivMore, entity, favorite);
        // Drops below the more button, shifted by the offsets the adapter passes.
        morePopView.showAsDropDown(ivMore, xOff, yOff);
    }

    /**
     * 微信更多按钮弹出
     */
    public void showMorePopNew(final ImageView ivMore, int xOff, int yOff, final NewsEntity entity) {
        // The toggles are rebuilt for this entity before the popup is shown.
        if (mMorePopWindow == null) {
            initMorePopNew();
        }
        refreshMorePopView(entity);
        // Centered on the window rather than anchored under the button.
        mMorePopWindow.showAtLocation(ivMore, Gravity.CENTER, 0, 0);
        ((EntryActivity) getActivity()).setMaskViewVisibility(View.VISIBLE);
    }

    /**
     * Replaces the dislike click listener on the shared popup view, so each show acts only on the
     * entity it was opened for.
     */
    private void buildPopViews(final ImageView ivRefresh, final NewsEntity entity, boolean favorite) {
        morePopView.getContentView().findViewById(R.id.unlike_ll).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onPopUnlikeClick(entity);
                morePopView.dismiss();
            }
        });
    }

    /**
     * 创建微信更多按钮的popupwindow
     */
    private void initMorePop() {
        // Built from the application context, with a fixed 42dp height.
        if (morePopView == null) {
            LayoutInflater lf = LayoutInflater.from(mAppContext);
            View menuView = lf.inflate(R.layout.menu_weixin_more_pop, null);
            // 监听home、back、menu键
            menuView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Home, back and menu key-down events close the popup. The listener returns
                    // true for every key, so no key passes through while the popup has focus.
                    if ((keyCode == KeyEvent.KEYCODE_HOME
                            || keyCode == KeyEvent.KEYCODE_BACK
                            || keyCode == KeyEvent.KEYCODE_MENU)
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (morePopView != null && morePopView.isShowing()) {
                            morePopView.dismiss();
                        }
                    }
                    return true;
                }
            });
            morePopView = new SogouPopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    DensityUtil.dp2px(42.0F), true);
            // A background drawable is set because, on older platform versions, PopupWindow closes
            // on outside touch or back only when it has a background.
            morePopView.setBackgroundDrawable(new BitmapDrawable());
            morePopView.update();
            morePopView.setTouchable(true);
            morePopView.setFocusable(true);
            morePopView.setOutsideTouchable(true);
        }
    }


    /**
     * 创建微信更多按钮的popupwindow
     */
    private void initMorePopNew() {
        // The container and confirm text are kept in fields, because refreshMorePopView fills them
        // on every show.
        if (mMorePopWindow == null) {
            LayoutInflater lf = LayoutInflater.from(mAppContext);
            View menuView = lf.inflate(R.layout.menu_weixin_more_pop_new, null);
            mPopItemLayout = (LinearLayout) menuView.findViewById(R.id.items_container);
            mPopConfirmText = (TextView) menuView.findViewById(R.id.confirm_text);
            // 监听home、back、menu键
            menuView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((keyCode == KeyEvent.KEYCODE_HOME
                            || keyCode == KeyEvent.KEYCODE_BACK
                            || keyCode == KeyEvent.KEYCODE_MENU)
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (mMorePopWindow != null && mMorePopWindow.isShowing()) {
                            mMorePopWindow.dismiss();
                        }
                    }
                    return true;
                }
            });
            // The confirm button acts on the entity stored in its tag by refreshMorePopView. It
            // removes the row, then reports the state of every reason toggle with the entity, and
            // closes the popup either way.
            mPopConfirmText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null && view.getTag() instanceof NewsEntity) {
                        NewsEntity entity = (NewsEntity) view.getTag();
                        onPopUnlikeClick(entity);
                        LogUploader.sendLog("4", "24");
                        HashMap<String, Integer> feedBack = getUnlikeList();
                        NewsActionReporter.reportDislikeReasons(getActivity(), entity, feedBack);
                    }
                    if (mMorePopWindow != null && mMorePopWindow.isShowing()) {
                        mMorePopWindow.dismiss();
                    }
                }
            });
            mMorePopWindow = new SogouPopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            mMorePopWindow.setBackgroundDrawable(new BitmapDrawable());
            mMorePopWindow.update();
            mMorePopWindow.setTouchable(true);
            mMorePopWindow.setFocusable(true);
            mMorePopWindow.setOutsideTouchable(true);

        }
    }

    /**
     * Maps each reason's text to 1 if checked and 0 if not. With reasons A and B and only B
     * checked, the result is A=0, B=1. Two reasons with the same text share one key, and the later
     * toggle's value wins.
     */
    private HashMap<String, Integer> getUnlikeList() {
        HashMap<String, Integer> feedBack = new HashMap<>();
        if (mMorePopItems != null) {
            for (ToggleButton item : mMorePopItems) {
                feedBack.put(item.getText().toString(), item.isChecked() ? 1 : 0);
            }
        }
        return feedBack;
    }

    /**
     * Does nothing when the entity has no reasons. Otherwise it clears the previous toggles and
     * resets the confirm text to its title before building new ones.
     */
    private void refreshMorePopView(NewsEntity entity) {
        ArrayList<String> items = entity.getUnlikeList();
        if (items != null && items.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(mAppContext);
            mPopItemLayout.removeAllViews();
            mMorePopItems.clear();
            mPopConfirmText.setTag(entity);
            mPopConfirmText.setText(R.string.weixin_no_like_title);
            LinearLayout row = null;
            // Reasons are laid out two per row, each toggle taking equal weight.
            int i = 0;
            for (String item : items) {
                View view = inflater.inflate(R.layout.menu_weixin_more_pop_item, null);
                ToggleButton itemView = (ToggleButton) view.findViewById(R.id.item_text);
                itemView.setText(item);
                itemView.setTextOn(item);
                itemView.setTextOff(item);
                itemView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Recolors the toggle, and switches the confirm text to the block wording
                        // while at least one reason is checked and back to the title when none
                        // are.
                        compoundButton.setTextColor(isChecked ? getResources().getColor(R.color.text_f65a36) : getResources().getColor(R.color.text_545454));
                        if (mPopConfirmText != null) {
                            mPopConfirmText.setText(getText(checkMorePopItemsState() ? R.string.weixin_read_confirm_block : R.string.weixin_no_like_title));
                        }
                    }
                });
                mMorePopItems.add(itemView);
                // 每行放两个选项
                if (i % 2 == 0) {
                    // A new row is started at every even index. Three reasons give rows [0, 1] and
                    // [2].
                    row = new LinearLayout(getContext());
                    mPopItemLayout.addView(row);
                }
                row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                i++;
            }
            // With an odd count, the last row gets an empty weight-1 filler, so its single toggle
            // keeps half the width instead of stretching across.
            if (items.size() % 2 != 0) {
                row.addView(new FrameLayout(getContext()), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
    }

    /**
     * True if any reason toggle is checked. It stops at the first checked one, and an empty list
     * gives false.
     */
    private boolean checkMorePopItemsState() {
        boolean checked = false;
        for (ToggleButton item : mMorePopItems) {
            if (item.isChecked()) {
                checked = true;
                break;
            }
        }
        return checked;
    }


    private LinearLayout mPopItemLayout = null;
    private TextView mPopConfirmText = null;
    /**
     * Holds the toggles of the last shown entity, in reason order, for getUnlikeList and
     * checkMorePopItemsState.
     */
    private ArrayList<ToggleButton> mMorePopItems = new ArrayList();

    /**
     * Both lookups go through mActivity, so they are usable only after onAttach.
     */
    protected EntryFragment getEntryFragment() {
        return mActivity.getEntryFragment();
    }

    protected VideoFragment getVideoFragment() {
        return mActivity.getVideoFragment();
    }

    /**
     * Does nothing once this page has loaded from the network and has rows.
     */
    public void refreshNewsData(boolean reportLabel) {
        if (!mIsInitDataFromNet || ListUtil.isEmpty(mData)) {
            // The header is set refreshing, which starts the load.
            mRecyclerView.setRefreshing(true);
        }
    }

    /**
     * The loading overlay appears only when nothing is on screen. Either direction hides the video
     * recommendation and stops the player, because the rows under it are about to change.
     */
    private void loadDataFromNet(boolean isPullDown) {
        if (ListUtil.isEmpty(mData)) {
            showView(LOADING_VIEW);
        }
        if (isPullDown) {
            statPullToRefresh();
            loadPullDownData();
        } else {
            // The footer is set to Loading before the request, and the load-more callback resets
            // it when the request ends.
            com.github.jdsjlzx.util.RecyclerViewStateUtils.setFooterViewState(getActivity(), mRecyclerView, 0,
                    LoadingFooter.State.Loading, null);
            loadPullUpData();
        }
        hideVideoRec();

        if (VideoPlayerManager.getInstance() != null) {
            VideoPlayerManager.getInstance().stop();
        }
    }

    /**
     * Logs the channel id as an extra and the channel name to stats before each pull-down load.
     */
    private void statPullToRefresh() {
        LogUploader.sendLogWithExtra("2", "9",
                "" + mChannelEntity.getChannelId());
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("channel_id", mChannelEntity.getName());
        UmengStats.onEventWithMap("weixin_topic_pull_to_refresh", map);
        if (mActivity.getFrom() == EntryActivity.FROM_WECHAT_READ_PAGE_FROM_PUSH) {
        }
    }

    /**
     * 解析数据，更新视图，列表为空时重新请求数据
     */
    private void initListDataIfEmpty(final boolean loadDataFromNetIfEmpty) {
        // Acts only while mData is empty, so a list that is already filled is never overwritten.
        // Without a data center or channel key it does nothing.
        if (mDataCenter != null && !ListUtil.isNotEmpty(mData) && mChannelEntity != null && mChannelEntity.getKey() != null) {
            mData = mDataCenter.getChannelData(mChannelEntity.getKey());
            // Data already in the memory cache is shown straight away, and no network request is
            // made from here.
            if (ListUtil.isNotEmpty(mData)) {
                mAdapter.setItems(mData);
                showView(CONTENT_VIEW);
            } else {
                showView(LOADING_VIEW);
                // The local load gets a new list, so any result that arrives later is checked
                // against whatever mData holds by then.
                mData = new ArrayList<FeedItem>();
                mDataLoader.loadLocalAsync(mData, mChannelEntity, new ArticleListContract.LoadListCallback() {
                    @Override
                    public void onLoaded(ArrayList<FeedItem> data) {
                        // 本地缓存, unless the home page's items (ChannelDataEvent) filled the list meanwhile
                        if (ListUtil.isNotEmpty(data) && ListUtil.isEmpty(mData)) {
                            mData = data;
                            mAdapter.setItems(mData);
                            mAdapter.notifyDataSetChanged();
                            showView(CONTENT_VIEW);
                            // A local hit is also written to the memory cache, so the next view
                            // creation finds it there.
                            mDataCenter.putChannelData(mChannelEntity.getKey(), mData);
                        } else {
                            // When called with true, as after a city switch, an empty local cache
                            // goes straight to the network and skips the focus check.
                            if (loadDataFromNetIfEmpty) {
                                // 本地缓存没有数据，重新获取服务器数据
                                loadDataFromNet(true);
                                return;
                            }
                        }
                        // 当前频道可见且尚未从网络加载过数据时请求网络
                        if (isFocus() && !mIsInitDataFromNet) {
                            // The recommend news channel leaves the load to the entry fragment
                            // while that fragment is refreshing all channels.
                            if (!isRecommendChannelAndEntryRefrshing()) {
                                loadDataFromNet(true);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * True only for the recommend channel on a news page whose entry fragment reports an
     * all-channel refresh in progress.
     */
    private boolean isRecommendChannelAndEntryRefrshing() {
        if (mFeedType == FEED_TYPE_NEWS && mChannelEntity != null && mChannelEntity.isRecommend()) {
            EntryFragment e = getEntryFragment();
            if (e != null) {
                return e.isRefreshingRemoteAllData();
            }
        }
        return false;
    }

    /**
     * A page counts as focused only when its parent fragment's current channel is the same channel
     * as this one. A missing parent, no current channel or an unknown feed type all give false.
     */
    private boolean isFocus() {
        boolean isFocus = true;
        switch (mFeedType) {
            case FEED_TYPE_NEWS:
                if (getEntryFragment() == null || getEntryFragment().getCurrentChannelEntity() == null
                        || !getEntryFragment().getCurrentChannelEntity().isSameChannel(mChannelEntity)) {
                    isFocus = false;
                }
                break;
            case FEED_TYPE_VIDEO:
                if (getVideoFragment() == null || getVideoFragment().getCurrentChannelEntity() == null
                        || !getVideoFragment().getCurrentChannelEntity().isSameChannel(mChannelEntity)) {
                    isFocus = false;
                }
                break;
            default:
                isFocus = false;
                break;
        }

        return isFocus;
    }

    /**
     * Pull-down fetches the newest items into mData for news, or videos for video pages, and
     * reports through the same pull-down callback.
     */
    private void loadPullDownData() {
        switch (mFeedType) {
            case FEED_TYPE_NEWS:
                mDataLoader.loadNewest(mData, mChannelEntity, mPullDownCallback);
                break;
            case FEED_TYPE_VIDEO:
                mDataLoader.loadVideos(mData, mChannelEntity, mPullDownCallback);
                break;
        }
    }

    /**
     * Load-more appends through the same loader and reports through the load-more callback.
     */
    private void loadPullUpData() {
        switch (mFeedType) {
            case FEED_TYPE_NEWS:
                mDataLoader.loadMore(mData, mChannelEntity, mPullUpCallback);
                break;
            case FEED_TYPE_VIDEO:
                mDataLoader.loadMoreVideos(mData, mChannelEntity, mPullUpCallback);
                break;
        }
    }

    /**
     * Saved before super, so the flag and the loader's paging state come back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_ISINITDATAFROMNET, mIsInitDataFromNet);
        mDataLoader.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * The list itself is never hidden; content shows whenever both overlays are gone. An unknown
     * state is still stored but changes no visibility.
     */
    private void showView(int viewState) {
        mViewState = viewState;
        switch (viewState) {
            case LOADING_VIEW:
                loadingView.setVisibility(View.VISIBLE);
                failedView.setVisibility(View.GONE);
                break;
            case FAILED_VIEW:
                failedView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                break;
            case CONTENT_VIEW:
                failedView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                break;
        }
    }

    private void endRefresh() {
        mRecyclerView.refreshComplete();
    }

    private void endRefresh(String text) {
        mRecyclerView.refreshComplete(text);
    }

    /**
     * Playback is stopped before the rows are rebound. The current mData is written to the memory
     * cache under the channel key, so other views of this channel share it.
     */
    private void setLoadDataSuccessedUI() {
        stopPlayVideo();
        showView(CONTENT_VIEW);
        mDataCenter.putChannelData(mChannelEntity.getKey(), mData);
        mAdapter.setItems(mData);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The two logs are sent even when the entity is no longer in the list.
     */
    private void onPopUnlikeClick(NewsEntity entity) {
        LogUploader.sendLog("2", "20");
        UmengStats.onEvent("weixin_topic_unlike");
        // Looked up with equals. If the item is gone, for example after a refresh replaced the
        // list, nothing is removed, deleted or toasted.
        int index = mData.indexOf(entity);
        if (index == -1) return;
        mData.remove(index);
        mAdapter.setItems(mData);
        // Only the removed row is announced, so the other rows animate up into its place. If index
        // 2 is removed, the item that was at 3 moves to 2.
        mAdapter.notifyItemRemoved(index);
        // The item's stored record is deleted by its link, so a later local load will not bring it
        // back.
        NewsDao.deleteNews(entity.link);
        stopPlayVideo();
        ToastUtil.show(mAppContext, R.string.weixin_reduce_content);
    }

    /**
     * Used by the parent to identify this page's channel.
     */
    @Override
    public ChannelEntity getChannel() {
        return mChannelEntity;
    }

    /**
     * Returns the feed type read from the arguments.
     */
    @Override
    public int getType() {
        return mFeedType;
    }

    /**
     * Starts the header refresh when this page has not yet loaded from the network or has no rows,
     * then checks for a city change in either case.
     */
    @Override
    public void onPageSelected() {
        // 尚未从网络加载过或列表为空时走加载逻辑
        if (!mIsInitDataFromNet || ListUtil.isEmpty(mData)) {
            mRecyclerView.setRefreshing(true);
        }
        checkIsCityChanged();
    }

    /**
     * Ignored while a header refresh is already running.
     */
    @Override
    public void onRefreshIconClick() {
        if (mRecyclerView != null && !mRecyclerView.isRefreshing()) {
            mRecyclerView.forceToRefresh();
        }
    }

    /**
     * Scrolls to position 0 with a zero offset, so the first row sits at the very top.
     */
    private void scrollToTop() {
        LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        lm.scrollToPositionWithOffset(0, 0);
    }


    /**
     * Set only for local channels, and null elsewhere, which makes updateChooseCityHeader a no-op.
     */
    private TextView mTvChooseCityHeader;

    /**
     * 添加消息头
     */
    private void addListHeader(LayoutInflater inflater) {
        // A local channel always gets the city header, with the channel's own header placed inside
        // it when present. Other channels except the recommend one get their own header directly.
        // The recommend channel gets none.
        if (mChannelEntity != null) {
            if (mChannelEntity.isLocalChannel()) { // 本地频道都有该header
                View view = inflater.inflate(R.layout.layout_read_list_choose_city_header, null);
                mTvChooseCityHeader = (TextView) view
                        .findViewById(R.id.tv_read_list_choose_city_header_text);
                if (mChannelEntity.hasHeader()) {
                    view.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
                    FrameLayout fl_entrance_container = (FrameLayout) view.findViewById(R.id.fl_entrance_container);
                    fl_entrance_container.addView(mChannelEntity.getHeader().createView(inflater));
                    fl_entrance_container.setVisibility(View.VISIBLE);
                }
                updateChooseCityHeader();
                // Only news pages react to the city button; on video pages the click does nothing.
                ClickGuard.setGuardedClick(view.findViewById(R.id.rl_change_city),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                switch (mFeedType) {
                                    case FEED_TYPE_NEWS:
                                        ChooseCityActivity.gotoActivityForResult(NewsFragment.this,
                                                REQUEST_CODE_CHOOSE_CITY);
                                        break;
                                }
                            }
                        });
                addListHeaderView(view);
            } else if (!mChannelEntity.isRecommend() && mChannelEntity.hasHeader()) {
                addListHeaderView(mChannelEntity.getHeader().createView(inflater));
            }
        }
    }

    /**
     * 添加header
     */
    protected void addListHeaderView(View v) {
        // Ignores a null view and does nothing before the wrapper adapter exists.
        if (mRecyclerViewAdapter != null && v != null) {
            mRecyclerViewAdapter.addHeaderView(v);
        }
    }

    /**
     * Sets the stored show count for the favorite selection to 100, and removes the header only
     * when a favorite header is present.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHideFavoriteSelectionEvent(Marker event) {
        SogouPreferences.getInstance().setReadListFavoriteSelectionShowCount(100);
        if (mFavoriteHeader != null && mRecyclerViewAdapter != null) {
            mRecyclerViewAdapter.removeHeaderView();
        }
    }

    /**
     * 同步数据用
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Placeholder event) {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A sub id of -1 or below shows the failed-location text; otherwise the channel name is shown
     * followed by the change-city suffix.
     */
    private void updateChooseCityHeader() {
        if (mTvChooseCityHeader != null && mChannelEntity != null) {
            if (mChannelEntity.getSubId() <= -1) {
                mTvChooseCityHeader.setText(getString(R.string.change_city_fiale));
            } else {
                String name = mChannelEntity.getName();
                mTvChooseCityHeader.setText(name + getString(R.string.change_city));
            }
        }
    }

    /**
     * 延迟300ms检测用户的城市信息是否已更改
     */
    private void checkIsCityChanged() {
        // Only a displayed local news channel checks. The 300ms delay gives the user time to swipe
        // past, and the run method checks the display state again.
        if (getActivity() != null && isLocalChannelDisplaying()) {
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isLocalChannelDisplaying()) {
                        return;
                    }
                    // The stored anchor holds the city string of the last successful lookup. A
                    // lookup is made only when the current city differs from it, and the anchor is
                    // updated only on success, so a failed lookup is retried on the next
                    // selection.
                    String anchor = SogouPreferences.getInstance().getCityChangedTimeAnchor();
                    final String currentCity = CityUtils.getCurrentCity();
                    if (!currentCity.equals(anchor)) {
                        PingBackProviders.getWeixinTopic().locateCity(getActivity(), new ResponseCallback<CityEntity>() {
                            @Override
                            public void onResponse(Response<CityEntity> response) {
                                if (response.isSuccess()) {
                                    SogouPreferences.getInstance().setCityChangedTimeAnchor(currentCity);
                                    final CityEntity city = response.getData();
                                    // A successful reply without a city still updates the anchor,
                                    // so that city is not looked up again.
                                    if (city == null) {
                                        return;
                                    }
                                    boolean isCityChanged = false;
                                    int switchedCitySubId = SogouPreferences.getInstance().getSwitchedCitySubId();
                                    int switchBeforeCitySubId = SogouPreferences.getInstance().getSwitchBeforeCitySubId();
                                    // If the user never switched manually, any located id that
                                    // differs from the channel's sub id counts as a change. After
                                    // a manual switch from 10 to 20, locating 10 gives no dialog,
                                    // because it matches the pre-switch id; locating 30 does.
                                    if (switchedCitySubId == -1) {  // 没切过城市
                                       isCityChanged = mChannelEntity != null && mChannelEntity.getSubId() != city.getId();
                                    } else { // 切过城市
                                       isCityChanged = mChannelEntity != null && mChannelEntity.getSubId() != city.getId() && switchBeforeCitySubId != city.getId();
                                    }
                                    if (isCityChanged) {
                                        showCityChangedDialog(city);
                                    }
                                }
                            }
                        });
                    }
                }
            }, 300);
        }
    }

    /**
     * 显示切换城市的dialog
     */
    private void showCityChangedDialog(final CityEntity city) {
        // When the dialog cannot be shown, the anchor is cleared, so the next page selection looks
        // up the city again.
        if (getActivity() == null || !isLocalChannelDisplaying()) {
            SogouPreferences.getInstance().setCityChangedTimeAnchor("");
            return;
        }
        LogUploader.sendLog("2", "19");
        UmengStats.onEvent("weixin_local_citychange_show");
        String msg = getString(R.string.change_city_alert_msg);
        // Every '#' in the message is replaced by the city name in double quotes.
        msg = msg.replace("#", "\"" + city.getCity() + "\"");
        CustomAlertDialog dialog = CustomAlertDialog.genDialogWithoutTitle(getActivity(),
                msg, R.string.change_city_alert_btn_switch, R.string.cancel, new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Checked again on confirm, since the user may have left the local channel
                        // while the dialog was open.
                        if (!isLocalChannelDisplaying()) {
                            return;
                        }
                        LogUploader.sendLog("2", "20");
                        UmengStats.onEvent("weixin_local_citychange_immediate");
                        switchCity(city);
                    }
                });
        // A dialog that fails to build, or a channel that stopped displaying in the meantime, also
        // clears the anchor.
        if (dialog == null || !isLocalChannelDisplaying()) {
            SogouPreferences.getInstance().setCityChangedTimeAnchor("");
        } else {
            dialog.show();
        }
    }

    /**
     * 切换城市
     */
    private void switchCity(final CityEntity city) {
        // 向服务器发送切换城市的请求
        if (getActivity() == null || !isLocalChannelDisplaying()) {
            // Nothing is stored or requested unless the local channel is still on screen.
            return;
        }
        // The city is added to the local city store on a background thread, separate from the
        // server request.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                CityStore.add(city);
            }
        });
        showSwitchCityLoadingDialog();
        // The loading dialog is closed on both outcomes. Only a successful server switch changes
        // the channel; a failure shows a toast if the fragment is still attached.
        PingBackProviders.getWeixinTopic().requestSwitchCity(getActivity(), city.getId(), new ResponseCallback<Boolean>() {
            @Override
            public void onResponse(Response<Boolean> response) {
                if (response.isSuccess()) {
                    hidenSwitchCityLoadingDialog();
                    // The switch is posted to a Handler created in the callback, so it runs in a
                    // later message on that thread's looper rather than inside the response
                    // handling.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            switchCurrentCity(city);
                        }
                    });
                } else {
                    hidenSwitchCityLoadingDialog();
                    if (getActivity() != null) {
                        ToastUtil.show(getActivity(), R.string.change_city_switch_failed);
                    }
                }
            }
        });
    }

    /**
     * 检测本地频道是否正在显示
     */
    private boolean isLocalChannelDisplaying() {
        // Only news pages can report true; for video pages this is always false, which disables
        // the city checks and switching there.
        boolean isDisplaying = false;
        switch (mFeedType) {
            case FEED_TYPE_NEWS:
                isDisplaying = mChannelEntity != null && mChannelEntity.isLocalChannel() && getEntryFragment() != null
                        && getEntryFragment().getCurrentChannelEntity() != null
                        && getEntryFragment().getCurrentChannelEntity().isSameChannel(mChannelEntity);
                break;
        }

        return isDisplaying;
    }

    /**
     * 显示切城市loading dialog
     */
    private void showSwitchCityLoadingDialog() {
        // Built once with the activity and reused for later switches.
        if (mSwitchCityDialog == null) {
            mSwitchCityDialog = new LoadingDialog((BaseActivity) getActivity(), new android.os.Handler(),
                    getString(R.string.change_city_hint_switching));
        }
        mSwitchCityDialog.show();
    }

    /**
     * 隐藏loading dialog
     */
    private void hidenSwitchCityLoadingDialog() {
        if (mSwitchCityDialog != null) {
            mSwitchCityDialog.dismiss();
        }
    }

    /**
     * 更新当前频道的城市，并刷新当前频道数据，包括头部header的变更
     */
    private void switchCurrentCity(final CityEntity city) {
        // Checked again because the server switch can take long enough for the user to move to
        // another channel.
        if (!isLocalChannelDisplaying()) {   // 切城耗时较长，防止在其他频道切城，导致切到非本地频道
            return;
        }
        // The previous and new sub ids are stored in preferences, where checkIsCityChanged
        // compares them against the located city.
        if (mChannelEntity != null) {
            SogouPreferences.getInstance().setSwitchBeforeCitySubId(mChannelEntity.getSubId());
        }
        SogouPreferences.getInstance().setSwitchedCitySubId(city.getId());
        // The channel entity is changed in place, so everything holding this entity sees the new
        // id and name.
        if (mChannelEntity != null) {
            mChannelEntity.setSubId(city.getId());
            mChannelEntity.setName(city.getCity());
        }
        resetChannelData();
    }

    /**
     * 切换城市后改变当前频道的数据与数据库，并重新加载列表
     */
    public void resetChannelData() {
        // For news pages the updated channel row is written on a background thread; the memory
        // cache is reset right away.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                switch (mFeedType) {
                    case FEED_TYPE_NEWS:
                        ChannelTable.updateChannel(mChannelEntity);
                        break;
                }
            }
        });
        if (mDataCenter != null) {
            mDataCenter.resetChannel(mChannelEntity);
        }
        switch (mFeedType) {
            case FEED_TYPE_NEWS:
                if (getEntryFragment() != null) {
                    getEntryFragment().updateCurrentChannelSubidAndName(mChannelEntity);
                }
                break;
        }
        // The list must be emptied first, because initListDataIfEmpty acts only on an empty mData.
        // The true argument loads from the network when the new city has no local items, and the
        // header text is updated last.
        clearListView();
        initListDataIfEmpty(true);
        updateChooseCityHeader();
    }

    /**
     * The adapter is detached from the items and the same mData object is emptied in place, so the
     * object is not replaced.
     */
    protected void clearListView() {
        if (mAdapter != null) {
            // 移除新闻列表的所有数据
            mAdapter.setItems((ArrayList<FeedItem>) null);
        }
        if (mData != null) {
            // 移除本频道缓存数据
            mData.clear();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends only on the recommend channel; trackDataForVideoChannel covers every other channel, so
     * exactly one of the pair sends.
     */
    private void trackDataForRecommendChannel(String logId) {
        if (mChannelEntity.isRecommend()) {
            LogUploader.sendLog("2", logId);
        }
    }

    private void trackDataForVideoChannel(String logId) {
        if (!mChannelEntity.isRecommend()) {
            LogUploader.sendLog("2", logId);
        }
    }

    /**
     * The label variants split on the special flag instead: one sends for special channels, the
     * other for all the rest.
     */
    private void trackDataForVideoMRecommendChannel(String eventId, String label) {
        if (mChannelEntity.isSpecial()) {
            LogUploader.sendLogWithExtra("2", eventId, label);
        }
    }

    private void trackDataForVideoMChannel(String eventId, String label) {
        if (!mChannelEntity.isSpecial()) {
            LogUploader.sendLogWithExtra("2", eventId, label);
        }
    }

    /**
     * 关闭视频
     */
    public void stopPlayVideo() {
        // Hides the recommendation first. In recommend mode the player goes back to its saved play
        // state instead of stopping; otherwise it stops only from play, loading, prepare-load or
        // pause, and any other state is left alone.
        hideVideoRec();
        if (VideoPlayerManager.getInstance() != null) {
            if (VideoPlayerManager.getInstance().isRecommendMode()) {
                VideoPlayerManager.getInstance().restorePlayState(VideoPlayerManager.getInstance().getPlayState());
            } else {
                if (VideoPlayerManager.getInstance().getPlayState() == VideoPlayState.PLAY
                        || VideoPlayerManager.getInstance().getPlayState() == VideoPlayState.LOADING
                        || VideoPlayerManager.getInstance().getPlayState() == VideoPlayState.PREPARE_LOAD
                        || VideoPlayerManager.getInstance().getPlayState() == VideoPlayState.PAUSE
                        ) {
                    VideoPlayerManager.getInstance().stop();
                }
            }
        }
    }

    /**
     * Only view types 9 and 11 have a recommendation container, each in its own holder class.
     * mHolder itself is kept, so onRecommendReady can still use it.
     */
    public void hideVideoRec() {
        if (mHolder != null) {
            if (mHolder.getViewType() == 9) {
                if (((NewsAdapter.VideoHolder) mHolder).recContainer != null) {
                    ((NewsAdapter.VideoHolder) mHolder).recContainer.setVisibility(View.GONE);
                }
            } else if (mHolder.getViewType() == 11) {
                if (((NewsAdapter.VideoHolder2) mHolder).recContainer != null) {
                    ((NewsAdapter.VideoHolder2) mHolder).recContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Leaving the screen stops or restores playback in the same way as a refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayVideo();
    }

    /**
     * Footer retry is ignored while a load-more is running. When the loader reports
     * isMoreFromBottom, it calls loadDataFromNet(true) directly if no refresh is running;
     * otherwise it forces the header refresh.
     */
    private class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!mDataLoader.isPullUpRunning()) {
                if (mDataLoader.isMoreFromBottom()) {
                    if (!mDataLoader.isRefreshing()) {
                        loadDataFromNet(true);
                    }
                } else {
                    mRecyclerView.forceToRefresh();
                }
            }
        }
    }

    /**
     * Portrait shows the status bar and any other orientation hides it. The platform calls this
     * only when the activity handles the configuration change itself.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showStatusBar();
        } else {
            hideStatusBar();
        }
    }

    /**
     * FLAG_FULLSCREEN is cleared from the window attributes and the no-limits layout flag is
     * dropped, so the content lays out below the status bar again.
     */
    private void showStatusBar() {
        WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setAttributes(attrs);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Sets the fullscreen flag and invalidates the decor view so the window redraws without the
     * status bar.
     */
    private void hideStatusBar() {
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().getDecorView().invalidate();
    }
}

/*
 * Shows one news item as a detail page: a RecyclerView whose adapter hosts the article WebView
 * and, below it, related news, subscription words, share buttons and a paged comment list,
 * together with a title bar, a bottom bar and an overflow menu. Arguments built by newInstance
 * fill entity, mFrom and mBackAction in onCreate. onActivityCreated then wires the views, and the
 * adapter hands the WebView back through onWebViewCreated, where loading starts. Comment pages are
 * fetched using mCommentPage and mIsCommentLoading as shared state, while EventBus events add
 * locally written comments and update subscription buttons. Leaving the page goes through
 * exitActivity, which may route to the home tab depending on how the page was opened.
 */
package com.evrovan.weixintopic.read.frag;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearLayoutManagerEx;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.util.Predicate;
import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.StatsLogger;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.app.stats.WechatInterfaceStat;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.JsInvoker;
import com.evrovan.base.view.SogouImageButton;
import com.evrovan.base.view.swipeback.SwipeBackActivity;
import com.evrovan.base.view.swipeback.SwipeBackLayout;
import com.evrovan.base.view.webview.CustomWebView;
import com.evrovan.base.view.webview.ProgressBarController;
import com.evrovan.base.view.webview.WebViewLifecycle;
import com.evrovan.download.DownloadLauncher;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.AesCipher;
import com.evrovan.log.Logger;
import com.evrovan.event.LabeledRange;
import com.evrovan.event.NamedCount;
import com.evrovan.pingback.PingBackProviders;
import com.evrovan.share.LoginHelper;
import com.evrovan.share.ShareContent;
import com.evrovan.share.ShareHelper;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.ttnews.profile.FeedbackActivity;
import com.evrovan.weixintopic.NewsActionReporter;
import com.evrovan.weixintopic.channel.AuxiliaryModuleConfig;
import com.evrovan.weixintopic.fav.FavoriteNewsDao;
import com.evrovan.weixintopic.read.BottomMenuPopup;
import com.evrovan.weixintopic.read.CommentGuideHelper;
import com.evrovan.weixintopic.read.CommentListHost;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.TTNewsSecondReadActivity;
import com.evrovan.weixintopic.read.activity.CommentListActivity;
import com.evrovan.weixintopic.read.adapter.ReadFirstAdapter;
import com.evrovan.weixintopic.read.cache.NewsDao;
import com.evrovan.weixintopic.read.cache.ReadPagerManager;
import com.evrovan.weixintopic.read.cache.ShareStats;
import com.evrovan.weixintopic.read.comment.api.CommentServiceProvider;
import com.evrovan.weixintopic.read.controller.CommentCountController;
import com.evrovan.weixintopic.read.entity.CommentEntity;
import com.evrovan.weixintopic.read.entity.CommentList;
import com.evrovan.weixintopic.read.entity.FeedData;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.SourceInfo;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.read.entity.VoteOption;
import com.evrovan.weixintopic.read.view.Callback;
import com.evrovan.weixintopic.read.view.LoadingView;
import com.evrovan.weixintopic.read.view.ReadFirstTitleBar2;
import com.evrovan.weixintopic.read.view.ReadFirstWebView;
import com.evrovan.weixintopic.read.view.WebRecyclerView;
import com.evrovan.weixintopic.sub.FirstSubscribeHelper;
import com.evrovan.weixintopic.sub.SubDetailActivity;
import com.evrovan.weixintopic.sub.SubscribeInfo;
import com.evrovan.weixintopic.sub.SubscribeManager;
import com.evrovan.weixintopic.sub.SubscribeRepository;
import com.video.player.VideoActionListener;
import com.video.player.VideoPlayerManager;
import com.video.player.VideoScreenMode;
import com.taltevel.common.async.ThreadUtils;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.util.AppLauncher;
import com.taltevel.common.util.CityUtils;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.ListUtil;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class WeixinHeadlineReadFirstFrag extends TTNewsFirstReadActivity.AbsReadDetailFragment
        implements OnClickListener, BottomMenuPopup.BottomMenuListener {

    /**
     * Created in onCreate and set to null in onDestroy after its pending callbacks are removed. It
     * posts the delayed refresh unlock and the delayed steps of onPageFinished.
     */
    private Handler handler = null;

    /**
     * Both flags drive the HTML rewrite in ReadWebViewClient.onPageFinished: jsIntercept turns it
     * on, and isSecondLoad marks that the rewritten HTML has been loaded, so the next finish only
     * hides loadingView.
     */
    private boolean jsIntercept = false;
    private boolean isSecondLoad = false;
    /**
     * Set by initView when an article page opens offline; onRefreshClick then clears it and does a
     * first loadUrl instead of a reload.
     */
    private boolean isInitNoNet = false;

    private RelativeLayout content;
    private LinearLayout netError;
    /**
     * Stays null until the adapter creates the web view and initWebview stores it, so callers such
     * as loadWebUrl and onRefreshClick check for null first.
     */
    @Nullable private ReadFirstWebView webView;
    private LoadingView loadingView;
    /**
     * Read from the arguments in initEntityWithFrom; many methods read it, so it must be set
     * before anything else in onCreate uses it.
     */
    NewsEntity entity;
    private ReadPagerManager manager;
    /**
     * True unless the page was opened through a ttnews link; exitActivity uses it to choose
     * between manager.release() and manager.exit().
     */
    private boolean needManage;
    /**
     * Cached result of isStartFromWeb; when true, exitActivity also opens the home tab.
     */
    private boolean isStartFromWeb;

    /**
     * Host activity, set only when it is a BaseActivity; it is the context for toasts, stats,
     * sharing and finishing the page.
     */
    private BaseActivity instance;

    private ProgressBarController mProgressBar;
    public int mFrom = 0;  // 默认不是从推送过来的，如果走推送，则点击返回的时候跳转到首页
    /**
     * Read from key.back.action; for pages opened from push, exitActivity compares it with
     * BACK_ACTION_TO_TAB_MAIN.
     */
    public int mBackAction = 0;
    /**
     * Number of comments asked for per page in tryLoadMoreComment.
     */
    private static final int COMMENT_PAGE_SIZE = 10;

    /**
     * Ids of the overflow menu entries built in initBottomMenu and dispatched by onMenuClicked.
     */
    public static final int ID_MENU_REFRESH = 0;
    public static final  int ID_MENU_DISLIKE = 1;
    public static final int ID_MENU_REPORT = 2;
    public static final int ID_MENU_FEEDBACK = 3;

    private SogouImageButton set;
    private ImageView collect;

    private FrameLayout lottoryContainer;

    /**
     * Address loaded into the web view, taken from entity.getOpenOrLink(). Its lower-case form is
     * also the key for the AuxiliaryModuleConfig checks that decide which list sections appear.
     */
    String mUrl;
    /**
     * Inflated from a view stub in initView only for video items; mVideoPlayer is the parent that
     * the player is attached to.
     */
    RelativeLayout mVideoPlayer;
    LinearLayout mVideoPlayerContainer;

    private ReadFirstTitleBar2 mTitlebar;
    private View mVideoBack;

    private com.evrovan.weixintopic.channel.AuxiliaryModuleConfig mAuxiliaryModules;

    ViewStub mViewStub;

    WebRecyclerView mRecyclerView;
    ReadFirstAdapter mRecyclerAdapter;
    SubscribeRepository mSubManager;
    private boolean mCheckedGzhSubState;  // 已经检测过第二类新闻的订阅状态了（防止重复发送请求）
    private CommentCountController commentNumController;

    /**
     * Stays true for 300 ms after an accepted refresh so that quick repeated taps are ignored.
     */
    private boolean mRefreshRefuseFlag = false;
    private BottomMenuPopup bottomMenu;

    /**
     * Collects load timing and outcome: started in onPageStarted and closed by success or fail in
     * the web view client.
     */
    private WechatInterfaceStat mWebViewLoadStat = WechatInterfaceStat.create();

    /**
     * mHasPageFinish becomes true at the end of a page load; it gates read-to-bottom reporting and
     * opening tapped links. mHasReportReadCompleted is set once the user scrolls past the first
     * list item after that.
     */
    private boolean mHasPageFinish = false;
    private boolean mHasReportReadCompleted = false;

    private int mCommentPage = 1; // 最新页码是1，而不是0
    private boolean mIsCommentLoading; // 是否正在加载评论.
    private List<Long> mInsertToHeadCommentIds = new LinkedList<>(); // 发评论后，插入到首页的新闻详情页面的评论id，有时候会自动加载相同的, 要过滤.

    CommentListHost iCommentAct;
    private int mWebViewLastScrollY = -1; // 跳转到评论前WebView的滚动位置，-1表示没有记录

    /**
     * URI scheme that marks a page opened from an external link, checked in isStartFromWeb.
     */
    private static final String scheme = "ttnews";

    /**
     * Packs the arguments that initEntityWithFrom and onVideoCreated read back, so the keys here
     * must match theirs. videoPos is the playback position handed to the player when the video
     * view is first created.
     */
    public static WeixinHeadlineReadFirstFrag newInstance(NewsEntity entity, int from, int backAction, int videoPos) {
        WeixinHeadlineReadFirstFrag fragment = new WeixinHeadlineReadFirstFrag();
        Bundle bundle = new Bundle();
        bundle.putSerializable("entity", entity);
        bundle.putInt("key.from", from);  //从哪个Activity发出
        bundle.putInt("key.back.action", backAction);  //点击返回后的动作
        bundle.putInt("key.video.pos", videoPos);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Lets the host read whether the user has scrolled past the article after it finished loading;
     * the list's scroll listener sets the flag.
     */
    public boolean hasReportReadCompleted() {
        return mHasReportReadCompleted;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseActivity) {
            instance = (BaseActivity) activity;
        }
        // The host must implement CommentListHost, because this cast throws ClassCastException
        // otherwise.
        iCommentAct = (CommentListHost)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // Clears HTML captured by a previous page so that onPageFinished cannot rewrite this page
        // with stale markup.
        JsInvoker.curHtml = null;
        isSecondLoad = false;
        // Must run first, because mUrl, the read statistics and the push statistics below all read
        // entity and mFrom.
        initEntityWithFrom();
        mUrl = entity.getOpenOrLink();
        statisticsReadNum();
        isStartFromWeb = isStartFromWeb();
        initPagerManager();
        mSubManager = SubscribeManager.getInstance();
        umengStatistics(instance, entity, mFrom);
        mSubManager = SubscribeManager.getInstance();
        // Paired with the unregister in onDestroy; it lets onWriteCommentSuccess and onEvent
        // receive events.
        EventBus.getDefault().register(this);

        // Stops any playing video as soon as a swipe-to-close gesture opens, before the page
        // leaves the screen.
        if (getActivity() instanceof SwipeBackActivity) {
            ((SwipeBackActivity)getActivity()).addSwipeListener(new SwipeBackLayout.SwipeListener() {
                @Override
                public void onSwipeScroll(int position, float fr) {}

                @Override
                public void onSwipeOpened(int position) {
                    if (VideoPlayerManager.getInstance() != null) {
                        VideoPlayerManager.getInstance().stop();
                    }
                }

                @Override
                public void onSwipeClosed() {}
            });
        }
    }

    /**
     * Builds the vote request body from entity's vote options, the locally stored voted flag and
     * read count, and the device and account ids. With no vote options nothing is added, so the
     * result is "{}"; any exception leaves the result as the empty string. Example: two options
     * give a vote_option_list of two objects holding option_id, option_desc and option_ratio.
     */
    private String getReqVoteJson() {

        JSONObject obj = new JSONObject();
        String reqVoteJson = "";

        JSONArray votelist;
        JSONObject jsonVote;
        try {

            if (entity.getVoteOptions() != null && entity.getVoteOptions().size() > 0) {
                int is_vote = NewsDao.isVoted(entity.openLink) ? 1 : 0;
                obj.put("is_voted", is_vote);
                votelist = new JSONArray();

                for (int i = 0; i < entity.getVoteOptions().size(); i++) {

                    VoteOption voteOp = entity.getVoteOptions().get(i);

                    jsonVote = new JSONObject();
                    jsonVote.put("option_id", voteOp.getOptionId());
                    jsonVote.put("option_desc", voteOp.getOptionDesc());
                    jsonVote.put("option_ratio", voteOp.getRatio());
                    votelist.put(jsonVote);
                }
                obj.put("vote_option_list", votelist);
                obj.put("mid", DeviceIds.getMid());
                obj.put("read_num", NewsDao.getReadNum(entity.openLink));
                String sgid = LoginHelper.getInstance().getSgid();
                obj.put("sgid", sgid == null? "" : sgid);
                // ver is left out when the fragment is already detached, since the version lookup
                // needs a context.
                if (getActivity() != null) {
                    obj.put("ver", AppLauncher.getAppVersion(getActivity()));
                }
                obj.put("xid", DeviceIds.getUuid());
                obj.put("os", "android");

            }
            reqVoteJson = obj.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return reqVoteJson;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.activity_weixin_headline_read_first, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must come first: checkIfCollect writes to the collect button, and initList
        // relies on the views and the video player that initView looks up.
        initView();
        checkIfCollect();

        initTitleBar();
        initList();
        initBottomMenu();
    }

    @Override
    public void onResume() {
        Logger.logDebug("pageTag", "onResume actvivity=" + this);
        // webView may still be null here because the adapter creates it later; onWebViewCreated
        // resumes it itself when the fragment is already in front.
        WebViewLifecycle.resume(webView);
        UmengStats.onEvent("weixin_read_uv_and_pv");
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger.logDebug("pageTag", "onPause actvivity=" + this);
        super.onPause();
        WebViewLifecycle.pause(webView);
        // Any way of leaving the page, including another activity on top, stops playback.
        stopPlayVideo();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void stopPlayVideo() {
        if (VideoPlayerManager.getInstance() != null) {
            VideoPlayerManager.getInstance().stop();
        }
    }

    /**
     * Video items get no refresh entry: item0 is passed as null in that case.
     */
    private void initBottomMenu() {
        bottomMenu = new BottomMenuPopup(getActivity());
        bottomMenu.setListener(this);

        BottomMenuPopup.MenuItem item0 = !entity.isVideo() ? bottomMenu.new MenuItem(ID_MENU_REFRESH,
                R.drawable.pic_news_refresh_ic, getString(R.string.refresh)) : null;

        BottomMenuPopup.MenuItem item1 = bottomMenu.new MenuItem(ID_MENU_DISLIKE,
                R.drawable.pic_news_read_pop_cry_ic, getString(R.string.weixin_no_like_title));

        BottomMenuPopup.MenuItem item2 = bottomMenu.new MenuItem(ID_MENU_REPORT,
                R.drawable.pic_news_read_pop_report_ic, getString(R.string.weixin_warning));

        BottomMenuPopup.MenuItem item3 = bottomMenu.new MenuItem(ID_MENU_FEEDBACK,
                R.drawable.pic_news_read_pop_mail_ic, getString(R.string.weixin_report_email));

        bottomMenu.setMenuItems(item0, item1, item2, item3);
    }

    private void initTitleBar() {
        mVideoBack = findViewById(R.id.iv_weixinread_video_back);
        mTitlebar = (ReadFirstTitleBar2) findViewById(R.id.weixin_read_first_titlebar_container2);
        // Video pages hide the normal title bar and show only a floating back button. Other pages
        // fill the bar from entity and check the subscription state.
        if (entity.isVideo()) {
            mTitlebar.setVisibility(View.GONE);
            mVideoBack.setVisibility(View.VISIBLE);
            mVideoBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleOnBackClick();
                }
            });
        } else {
            mVideoBack.setVisibility(View.GONE);
            mTitlebar.setData(entity);
            mTitlebar.setOnItemClickListener(new ReadFirstTitleBar2.TitleBarListener() {
                @Override
                public void onBackClick() {
                    handleOnBackClick();
                }

                @Override
                public void onTitleClick(SubscribeEntity subscribe) {
                    SubDetailActivity.gotoActivity(getActivity(), subscribe);
                    SubscribeManager.getInstance().markRead(subscribe, "article_detail");
                }

                @Override
                public void onSubscribeClick(SubscribeEntity subscribe) {
                    if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                        ToastUtil.show(getActivity(), R.string.no_network_alert);
                        return;
                    }

                    // The button shows a loading state until the callback sets it to subscribed,
                    // or back to subscribable with a failure toast.
                    mTitlebar.setSubBtnLoading();
                    SubscribeRepository.ResultCallback callback = new SubscribeRepository.ResultCallback() {
                        @Override
                        public void onResult(boolean result, boolean isFull) {
                            // The request may finish after the fragment has been detached, so the
                            // callback then touches nothing.
                            if (getActivity() == null) {
                                return;
                            }
                            if (result) {
                                mTitlebar.setSubBtnSubed();
                                if (!FirstSubscribeHelper.consumeFirstSubscribeTip(getActivity())) {
                                    ToastUtil.show(getActivity(), R.string.weixin_sub_success_tip);
                                }
                            } else {
                                mTitlebar.setSubBtnSubable();
                                toastSubscribeFailed(isFull);
                            }
                        }
                    };
                    mSubManager.subscribe(getActivity(), subscribe, "article_detail", callback);
                }
            });
            checkSubedGzhStateIfNeeded();
        }
    }


    /**
     * 检查是否有订阅第二新闻类型文章，是则设置订阅信息
     */
    private void checkSubedGzhStateIfNeeded() {
        if (mCheckedGzhSubState) {
            return;
        }

        SubscribeEntity subscribe = (entity != null)? entity.getTypeTwoSubscribe() : null;
        // With no type-two subscription, or one without a name, there is nothing to ask for, so
        // the check is marked done at once.
        if (subscribe == null || TextUtils.isEmpty(subscribe.name)) {
            mCheckedGzhSubState = true;
            return;
        }

        PingBackProviders.getWeixinTopic().fetchSubscribeInfo(getActivity(), subscribe, false,
                new ResponseCallback<SubscribeInfo>() {
            @Override
            public void onResponse(Response<SubscribeInfo> r) {
                if (getActivity() == null || !r.isSuccess()) {
                    return;
                }
                mCheckedGzhSubState = true; // 成功后才标记为true，下次还有检查
                mTitlebar.setSubscribeInfo(r.getData());
            }
        });
    }

    /**
     * Called from onCreate. It attaches the host to the shared ReadPagerManager, which
     * exitActivity later releases or exits depending on needManage.
     */
    public void initPagerManager(){
        manager = ReadPagerManager.getInstance();
        needManage = !isStartFromWeb();
        manager.attach(instance);
    }

    private boolean isStartFromWeb() {
        Intent intent = getIntent();
        if (intent == null) return false;
        Uri uri = intent.getData();
        if (uri != null && scheme.equals(uri.getScheme())) {
            return true;
        }
        return false;
    }

    /**
     * Records the dislike, reports it for this entity and sets an OK result that carries the link
     * so the caller can act on it.
     */
    private void onDislikeMenuClicked() {
        // 不感兴趣的点击次数
        LogUploader.sendLog("39", "4");
        UmengStats.onEvent("weixin_read_unlike_click");
        if (mFrom == TTNewsFirstReadActivity.FROM_PUSH) {
            UmengStats.onEvent("wechat_read_from_push_unlike");
        }
        Toast.makeText(instance, getResources().getString(R.string.weixin_reduce_content), Toast.LENGTH_SHORT).show();
        NewsActionReporter.reportDislike(instance, entity);
        setWeixinReadUnlikeResult();
    }

    /**
     * Opens a report form in BrowserActivity with the title, link and first image passed as
     * URL-encoded query parameters. URLEncoder uses form encoding, so a title such as "a b&c" is
     * sent as "a+b%26c".
     */
    private void onReportMenuClicked() {
        // 举报的点击次数
        LogUploader.sendLog("39", "17");
        UmengStats.onEvent("home_weixin_feedback");
        StringBuilder bu = new StringBuilder("http://report.example/wxpage/report.php?type=4");
        try {
            String title = entity.title;
            bu.append("&page=entry").append("&title=").append(URLEncoder.encode(title, "UTF-8"));

            // The url parameter is added when mUrl is set, and it carries entity.link. The img=
            // parameter is always present and stays empty when there is no image.
            if (!TextUtils.isEmpty(mUrl)) {
                bu.append("&url=").append(URLEncoder.encode(entity.link, "UTF-8"));
            }
            bu.append("&img=");
            ArrayList<String> images = entity.imageList;
            if (images != null && images.size() > 0) {
                String imgUrl = images.get(0);
                if (!TextUtils.isEmpty(imgUrl)) {
                    bu.append(URLEncoder.encode(imgUrl, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        BrowserActivity.openUrl(instance, getResources().getString(R.string.weixin_warning),
                bu.toString(), false, true);
    }

    /**
     * Opens the feedback screen with mUrl attached.
     */
    private void onFeedBackMenuClicked() {
        // 反馈邮箱点击次数
        LogUploader.sendLog("6", "8");
        LogUploader.sendLog("39", "8");
        UmengStats.onEvent("weixin_read_feedback");
        if (mFrom == TTNewsFirstReadActivity.FROM_PUSH) {
            UmengStats.onEvent("wechat_read_from_push_feedback");
        }
        FeedbackActivity.startFeedbackActivity(instance, "39", mUrl);
    }

    /**
     * Sets up the list that holds the web view and the sections below it. The layout manager and
     * adapter are created only after the container's first layout, because the list height for
     * articles is derived from the container height.
     */
    private void initList() {
        final View container = findViewById(R.id.weixinread_webview_container);
        mRecyclerView = (WebRecyclerView) findViewById(R.id.weixinread_webview_list);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Reused for every on-screen position lookup so that scrolling does not allocate.
            final int[] locations = new int[2];

            @Override
            public void onScrollStateChanged(RecyclerView rv, int nextState) {
                // Work is done only when scrolling stops, not on every frame.
                if (nextState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager =
                            (LinearLayoutManager) rv.getLayoutManager();
                    // A last visible position above 0 means an item after the first one is on
                    // screen. This counts only after the page has finished loading, and the flag
                    // is set once per fragment.
                    boolean isReadBottomEnd = !mHasReportReadCompleted && mHasPageFinish
                            && layoutManager.findLastVisibleItemPosition() > 0;
                    if (isReadBottomEnd) {
                        mHasReportReadCompleted = true;
                        Logger.logInfo("read to bottom!!!!!");
                    }
                    if (isLoadingMoreVisible(locations)) {
                        tryLoadMoreComment();
                    }
                }
            }
        });
        final ReadFirstAdapter.ReadFirstListener listener = new ReadFirstAdapter.ReadFirstListener() {
            @Override
            public void onVideoClicked(View v, View imgView) {
                playVideo(mVideoPlayer, 0, entity.title, imgView);
            }

            @Override
            public void onVideoCreated(View item, final View imgView) {
                // The saved playback position from the arguments is used, defaulting to 0 when
                // there are no arguments.
                final Bundle bundle = getArguments();
                final int videoPos = bundle != null? bundle.getInt("key.video.pos", 0) : 0;
                // Playback is posted so it starts after the layout pass that created the item, and
                // it is skipped if the fragment has been detached by then.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            playVideo(mVideoPlayer, videoPos, entity.title, imgView);
                        }
                    }
                });
            }

            void playVideo(View rl, int pos, String title, View imgView) {
                // Without network a toast is shown and nothing plays; an empty link also leaves
                // nothing to play.
                if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.no_network_alert),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(entity.link)) {
                    return;
                }
                VideoActionListener videoActionListener = new VideoActionListener() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onShare(String type) {
                        // Each player callback logs a different code depending on whether the
                        // player is full screen at that moment.
                        if (VideoPlayerManager.getInstance() != null) {
                            LogUploader.sendLog("39", VideoScreenMode.FULL_SCREEN ==
                                    VideoPlayerManager.getInstance().getScreenMode() ?
                                    "37" : "34");
                        }
                    }

                    @Override
                    public void onComplete() {}

                    @Override
                    public void onPlayClick() {
                        if (VideoPlayerManager.getInstance() != null) {
                            LogUploader.sendLog("39", VideoScreenMode.FULL_SCREEN ==
                                    VideoPlayerManager.getInstance().getScreenMode() ? "36" :
                                    "33");
                        }
                    }

                    @Override
                    public void onSeek(int pos) {
                        if (VideoPlayerManager.getInstance() != null) {
                            LogUploader.sendLog("39", VideoScreenMode.FULL_SCREEN ==
                                    VideoPlayerManager.getInstance().getScreenMode() ? "38" :
                                    "35");
                        }
                    }

                    @Override
                    public void onReplay() {
                        LogUploader.sendLog("39", "32");
                    }

                    @Override
                    public void onError() {
                        if (VideoPlayerManager.getInstance() != null) {
                            VideoPlayerManager.getInstance().stop();
                        }
                        ToastUtil.show(getActivity(), getActivity().getResources().getString(R.string.book_recommend_error));
                    }

                    @Override
                    public void onFinish() {}

                    @Override
                    public void onClose() {
                        LogUploader.sendLog("39", "39");
                    }
                };

                // The listener is set before play so that the first events are reported; the first
                // image of entity.imageList is passed as the cover.
                if (VideoPlayerManager.getInstance() != null) {
                    VideoPlayerManager.getInstance().setActionListener(videoActionListener);
                    VideoPlayerManager.getInstance().play((ViewGroup) rl, entity.link, pos, getActivity(),
                            title, imgView, entity.imageList.get(0), 2);
                }
            }

            @Override
            public void onWebViewCreated(ReadFirstWebView webView) {
                // The adapter creates the web view after onResume may already have run, so it is
                // resumed here when the fragment is in front.
                initWebview(webView);
                if (isInFront()) {
                    WebViewLifecycle.resume(webView);
                }
            }

            @Override
            public void onNewsClicked(NewsEntity newsInfo, int position) {
                LogUploader.sendLog("5", "14");
                TTNewsFirstReadActivity.gotoActivity(getActivity(), newsInfo, TTNewsFirstReadActivity.FROM_RELATIVE);

                // Marking the item as read and refreshing only its row updates its look without
                // rebinding the whole list.
                newsInfo.readState = 1;
                mRecyclerAdapter.notifyItemChanged(position);
            }

            @Override
            public void onSubscribeClicked(final SubscribeEntity subscribe, final Callback callback) {
                LogUploader.sendLog("5", "16");
                // The item's callback shows progress first, then gets onReset on success or onHide
                // on failure.
                callback.onShow();
                mSubManager.subscribe(getActivity(), subscribe, "article_detail", new SubscribeRepository.ResultCallback() {
                    @Override
                    public void onResult(boolean result, boolean isFull) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (result) {
                            callback.onReset();
                            if (!FirstSubscribeHelper.consumeFirstSubscribeTip(getActivity())) {
                                ToastUtil.show(getActivity(), R.string.weixin_sub_success_tip);
                            }
                        } else {
                            callback.onHide();
                            toastSubscribeFailed(isFull);
                        }
                    }
                });
            }

            @Override
            public void onSubWordClicked(SubscribeEntity newsInfo, boolean itemSubed) {
                LogUploader.sendLog("5",
                        itemSubed? "15" : "17");
                SubscribeManager.getInstance().markRead(newsInfo, "article_detail");
                SubDetailActivity.gotoActivity(getActivity(), newsInfo);
            }

            @Override
            public void onRetryClicked() {
                if (!NetworkUtil.isNetworkAvailable(getActivity())) {
                    ToastUtil.show(getActivity(), R.string.network_no_alert);
                    return;
                }
                // Fetches the related and comment sections again after a failed fetch.
                loadRelativeData();
            }

            @Override
            public void onShareClicked(String type) {
                doSharing(type);
            }

            @Override
            public void onEmptyCommentClicked() {
                // Opens the comment editor for this news key through the host activity's comment
                // controller.
                iCommentAct.getCyCommentController().startCommentWrite(entity.toNewsKey(), false);
            }

            @Override
            public void onMoreCommentsClicked() {
                StatsLogger.logSimple("39", "30");
                CommentListActivity.gotoAct(getActivity(), entity.toNewsKey());
            }

            @Override
            public void onLoadMore() {
                tryLoadMoreComment();
            }
        };

        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so this setup runs only once, even though layouts repeat.
                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // For articles the list is made twice the container height, so a 1000 px container
                // gives a 2000 px list. Video pages keep their layout height.
                if (!entity.isVideo()) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRecyclerView.getLayoutParams();
                    layoutParams.height = container.getHeight() * 2;
                }
                LinearLayoutManager layoutManager = new LinearLayoutManagerEx(getActivity(),
                        LinearLayoutManager.VERTICAL, false, entity.isVideo() ? 0 : 1, entity.isVideo() ? 0 : 1);
                mRecyclerView.setLayoutManager(layoutManager);
                mRecyclerView.setVisibility(View.VISIBLE);

                // Section flags come from AuxiliaryModuleConfig, keyed by the lower-case mUrl.
                // Video items always show related articles, related tags and comments, while
                // sharing follows the config alone.
                mRecyclerAdapter = new ReadFirstAdapter(getActivity(), mRecyclerView, entity,
                        AuxiliaryModuleConfig.getInstance().isRelateArticle(mUrl.toLowerCase()) ||
                                entity.isVideo(),
                        AuxiliaryModuleConfig.getInstance().isRelateTag(mUrl.toLowerCase()) ||
                                entity.isVideo(),
                        AuxiliaryModuleConfig.getInstance().isShare(mUrl.toLowerCase()),
                        AuxiliaryModuleConfig.getInstance().isComment(mUrl.toLowerCase()) ||
                                entity.isVideo(),
                        listener);

                mRecyclerView.setAdapter(mRecyclerAdapter);

                mRecyclerAdapter.notifyDataSetChanged();
                // Related data is fetched only when a section needs it; otherwise the adapter is
                // handed null lists instead of starting a request.
                if (AuxiliaryModuleConfig.getInstance().isRelateArticle(mUrl.toLowerCase()) ||
                        AuxiliaryModuleConfig.getInstance().isComment(mUrl.toLowerCase()) || entity.isVideo()) {
                    loadRelativeData();  // 加载推荐内容
                } else {
                    mRecyclerAdapter.setRecommendData(null, null, null);
                }
            }
        });
    }

    /**
     * Looks for an item for which isLoadingMoreRow returns true and whose top is at or above the
     * bottom of the screen. The "<" bound skips the last visible position. For video the end is
     * raised by one, so that position is included as well.
     */
    private boolean isLoadingMoreVisible(int[] locations) {
        LinearLayoutManager layoutManager =
                (LinearLayoutManager) mRecyclerView.getLayoutManager();

        int startPosition = layoutManager.findFirstVisibleItemPosition();
        int endPosition = layoutManager.findLastVisibleItemPosition();
        endPosition += entity.isVideo() ? 1 : 0;

        for (int i = startPosition; i < endPosition; i++) {
            if (!mRecyclerAdapter.isLoadingMoreRow(i)) {
                continue;
            }

            View itemView = layoutManager.findViewByPosition(i);
            itemView.getLocationOnScreen(locations);
            // getLocationOnScreen puts the item's top in locations[1]. With a 1920 px screen, a
            // top of 1900 counts as visible and a top of 1950 does not.
            if (locations[1] <= DensityUtil.getScreenHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the next comment page and appends what is new. mIsCommentLoading blocks a second
     * request while one is running, and it is cleared at the start of every response, whether it
     * failed or not.
     */
    final void tryLoadMoreComment() {
        if (mIsCommentLoading) {
            return;
        }

        mRecyclerAdapter.showLoadingMore();
        mIsCommentLoading = true;
        SourceInfo sourceInfo = entity.toNewsKey();
        // mCommentPage starts at 1, so the first request asks for page 2. The page number advances
        // only after a successful response, so a failed page is asked for again next time.
        CommentServiceProvider.getService().loadComments(sourceInfo.getSource(), mCommentPage + 1,
                COMMENT_PAGE_SIZE, sourceInfo.getTitle(), sourceInfo.getSubtitle(), new ResponseCallback<CommentList>() {
            @Override
            public void onResponse(Response<CommentList> response) {
                mIsCommentLoading = false;
                if (!response.isSuccess()) {
                    setUICommentLoadFailed();
                    return;
                }

                mCommentPage++;
                LogUploader.sendLog("39", "42");
                List<CommentEntity> comments = response.getData().comments;
                // An empty or missing page means all comments are loaded.
                if (!ListUtil.isNotEmpty(comments)) {
                    setUICommentLoadToBottom();
                    return;
                }

                // When every comment on a page is a duplicate, the next page is requested at once;
                // e.g. a page holding only the comment this user just wrote leads straight to the
                // following page. This repeats until a page brings something new, comes back empty
                // or fails.
                List<CommentEntity> nonDupComments = filterComments(comments);

                if (!ListUtil.isEmpty(nonDupComments)) {
                    setUICommentAppendMore(nonDupComments);
                } else {
                    tryLoadMoreComment();
                }
            }
        });
    }

    /**
     * Keeps comments whose id was neither inserted at the top after posting nor already present in
     * the adapter. Example: with inserted id 42 and adapter ids {7}, a page of 7, 42 and 50 keeps
     * only 50.
     */
    @Nullable
    private List<CommentEntity> filterComments(List<CommentEntity> comments) {
        return ListUtil.filter(comments, new Predicate<CommentEntity>() {
            @Override
            public boolean apply(CommentEntity type) {
                return !mInsertToHeadCommentIds.contains(type.getId()) && !mRecyclerAdapter.hasComment(type.getId());
            }
        });
    }

    /**
     * A failed page switches the footer to the adapter's empty state.
     */
    private void setUICommentLoadFailed() {
        mRecyclerAdapter.showEmpty();
    }

    private void setUICommentAppendMore(List<CommentEntity> nonDupComments) {
        mRecyclerAdapter.addComments(nonDupComments);
    }

    private void setUICommentLoadToBottom() {
        mRecyclerAdapter.showAllLoaded();
    }

    /**
     * The event's topicId must equal this news item's key id for the comment to be added here. commentId
     * is used as the new comment's id and text as its text. The id is remembered so the same
     * comment arriving in a later page is filtered out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWriteCommentSuccess (LabeledRange event) {
        final long keyId = entity.getKeyId();
        if (event.topicId == keyId) {
            mInsertToHeadCommentIds.add(event.commentId);
            mRecyclerAdapter.addComment(event.commentId, event.text.toString(), event.topicId);
        }
    }

    /**
     * The title bar is updated only when the event's accountId matches this item's type-two subscription
     * id. The list adapter is always updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NamedCount event) {
        SubscribeEntity subscribeEntity = entity != null? entity.getTypeTwoSubscribe() : null;
        if (subscribeEntity != null && subscribeEntity.id.equals(event.accountId)) {
            mTitlebar.updateSubscribeState(event.subscribed);
        }
        mRecyclerAdapter.updateSubscribeState(event.accountId, event.subscribed);
    }

    /**
     * Shares straight to the given channel with no chooser, using the same content as
     * showShareDialog; items with layoutType 10 get a prefix on the title. The chosen channel is
     * reported together with whether the page came from push.
     */
    final void doSharing(String type) {
        LogUploader.sendLog("5", "18");
        ShareContent shareContent = new ShareContent();
        if (entity.layoutType == 10) {
            shareContent.setTitle("【趣味投票】" + entity.title);
        } else {
            shareContent.setTitle(entity.title);
        }
        shareContent.setImageUrl((entity != null
                && entity.imageList != null && entity.imageList.size() > 0) ? entity.imageList.get(0) : "");
        shareContent.setAuthor(entity.pubSource);
        shareContent.setReadCount(entity.readNum + "");
        shareContent.setLink(entity.link);
        shareContent.setVideo(entity.isVideo());
        ShareHelper.shareWithoutDialog(instance, webView, 2, shareContent,
                type, new ShareHelper.ShareSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        ShareStats.reportShare(instance, item, mFrom == TTNewsFirstReadActivity.FROM_PUSH);
                    }
                }, new ShareHelper.DefaultShareListener());
    }

    /**
     * isFull picks the message about having too many subscriptions; any other failure gets the
     * general message.
     */
    final void toastSubscribeFailed(boolean isFull) {
        ToastUtil.show(getActivity(), isFull? R.string.weixin_sub_toomuch_fail_tip : R.string.weixin_sub_fail_tip);
    }

    /**
     * Shows the loading state, then either fills related news, subscriptions and entities or shows
     * the failed state, from which onRetryClicked can start again. A response that arrives after
     * the fragment is detached is dropped.
     */
    final void loadRelativeData() {
        mRecyclerAdapter.showLoading();
        PingBackProviders.getWeixinTopic().fetchRelatedData(getActivity(), entity.link, entity.title, new ResponseCallback<FeedData>() {
            @Override
            public void onResponse(Response<FeedData> response) {
                if (getActivity() == null) {
                    return;
                }
                if (response.isSuccess()) {
                    FeedData feedData = response.getData();
                    mRecyclerAdapter.setRecommendData(feedData.newsList, feedData.subscribeList, feedData.entityList);
                } else {
                    mRecyclerAdapter.showFailed();
                }
            }
        });
    }

    /**
     * Wires the web view that the adapter supplies: the client, download handling, progress bar
     * and the JSInvoker bridge, then starts the first load when a URL and network exist. Without
     * network nothing loads here, and the error view set in initView stays until a refresh.
     */
    @SuppressLint("NewApi")
    final void initWebview(final ReadFirstWebView webView) {
        this.webView = webView;
        findViewById(R.id.progress_rl).setVisibility(View.VISIBLE);
        mProgressBar = new ProgressBarController(instance, R.id.progress_view, R.id.progress_rl);
        this.webView.setCustomWebViewClient(new ReadWebViewClient());
        this.webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads started by the page are handed to DownloadLauncher as images, with
                // their mime type.
                DownloadLauncher.downloadImage(url, mimetype, instance);
            }
        });

        this.webView.setCustomWebChromeClient(new CustomWebView.CustomWebChromeClient(
                instance, mProgressBar) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                mProgressBar.setProgress(10000);
                mProgressBar.setProgressListener(new ProgressBarController.ProgressListener() {
                    @Override
                    public void onProgressEnd() {
                        Logger.logDebug("pageTag", "-------progressEnd1");
                        // When the bar ends and the content is still hidden, the page shows the
                        // network error if offline and otherwise reveals the content.
                        if (!content.isShown()) {
                            Logger.logDebug("pageTag", "-------progressEnd2");
                            if (!NetworkUtil.isNetworkAvailable(instance)) {
                                content.setVisibility(View.INVISIBLE);
                                netError.setVisibility(View.VISIBLE);
                                Logger.logDebug("pageTag", "-------progressEnd3");
                            } else {
                                content.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    @Override
                    public void onFirstFrameShow(String url) {
                        Logger.logDebug("pageTag", "onMaybeFirstFrameShow url = " + url);
                    }
                });
            }

        });

        if (!TextUtils.isEmpty(mUrl) && NetworkUtil.isNetworkAvailable(instance)) {
            loadWebUrl(false);
        }
        // The bridge name JSInvoker must match the window.JSInvoker calls injected by
        // onPageFinished and replaceCommonID.
        this.webView.addJavascriptInterface(new JsInvoker(instance, this.webView), "JSInvoker");
    }

    /**
     * Produces the POST body for vote pages: the vote JSON is encrypted by AesCipher, URL-encoded
     * and sent as the single form field req. getBytes uses the platform default charset, which is
     * UTF-8 on Android.
     */
    private byte[] getVotePostBytes() {
        String reqVoteJson = getReqVoteJson();

        try {
            AesCipher aesCipher = AesCipher.getInstance();
            String enc = aesCipher.encrypt(reqVoteJson);
            reqVoteJson = URLEncoder.encode(enc, "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        final String msg = "req=" + reqVoteJson;
        return msg.getBytes();
    }

    /**
     * Looks up the bottom bar and error views and binds their clicks to onClick. The comment
     * counter starts fetching and listening here, and onDestroy unregisters it.
     */
    private void initView() {
        Button noNetRefresh = (Button) findViewById(R.id.no_net_refresh);
        collect = (ImageView) findViewById(R.id.collect);

        // Items with layoutType 10 hide the favorite button.
        if(entity != null && entity.layoutType == 10) {
            collect.setVisibility(View.GONE);
        }

        ImageView share = (ImageView) findViewById(R.id.share);
        ImageView refreshFirst = (ImageView) findViewById(R.id.refresh_first);
        content = (RelativeLayout) findViewById(R.id.weixinread_content);
        netError = (LinearLayout) findViewById(R.id.net_error);
        set = (SogouImageButton) findViewById(R.id.set);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        lottoryContainer = (FrameLayout) findViewById(R.id.ll_lottory_container);
        noNetRefresh.setOnClickListener(this);
        collect.setOnClickListener(this);
        share.setOnClickListener(this);
        refreshFirst.setOnClickListener(this);
        set.setOnClickListener(this);

        TextView commentWriteBtn = (TextView) findViewById(R.id.tv_comment_write_btn);
        commentWriteBtn.setOnClickListener(this);

        FrameLayout commentFl = (FrameLayout) findViewById(R.id.fl_comment_read_btn);
        commentFl.setOnClickListener(this);


        refreshFirst.setVisibility(View.GONE);
        commentWriteBtn.setVisibility(View.VISIBLE);
        commentFl.setVisibility(View.VISIBLE);

        TextView commentNumTv = (TextView) findViewById(R.id.commentNumTv);
        commentNumController = new CommentCountController(instance, commentNumTv, iCommentAct, entity);
        commentNumController.setListener(new CommentCountController.CommentCountListener() {
            @Override
            public void onCountChanged(int count) {
                // The comment guide is shown only when a count above zero arrives while the
                // fragment is still attached.
                if (getActivity() != null && count > 0) {
                    CommentGuideHelper.showCommentGuide(getActivity(), findViewById(R.id.iv_comment_read_btn));
                }
            }
        });
        commentNumController.fetchCommentCount();
        commentNumController.registerCommentBus();

        // Articles opened offline start with the error view showing and the content hidden. Video
        // pages skip this, since playVideo checks the network itself.
        if (!NetworkUtil.isNetworkAvailable(instance) && !entity.isVideo()) {
            isInitNoNet = true;
            netError.setVisibility(View.VISIBLE);
            content.setVisibility(View.INVISIBLE);
        } else {
            isInitNoNet = false;
        }
        // The video player views exist only after the stub is inflated, so mVideoPlayer stays null
        // for articles.
        if (entity.isVideo()) {
            mViewStub = (ViewStub) findViewById(R.id.stub_weixinread_video);
            mViewStub.inflate();
            mVideoPlayerContainer = (LinearLayout) findViewById(R.id.videoplayer_container);
            mVideoPlayer = (RelativeLayout) findViewById(R.id.videoplayer);
        }
    }

    /**
     * Counts opened pages in preferences up to a ceiling of 15: a stored 14 becomes 15, and from
     * 15 on the value no longer changes.
     */
    private void statisticsReadNum() {
        int readNum = SogouPreferences.getInstance().getInt("weixin_news_read_num", 0);
        if (readNum <= 14) {
            readNum++;
            SogouPreferences.getInstance().setInt("weixin_news_read_num", readNum);
        }
    }

    /**
     * 判断当前新闻是否已收藏，并设置收藏按钮的选中状态。
     */
    private void checkIfCollect() {
        // The favorite lookup runs in doInBackground, and its Boolean result sets the button state
        // in onPostExecute, using the collect view assigned by initView.
        ThreadUtils.execute(new ThreadUtils.Task<Object>() {

            @Override
            public Object doInBackground() {
                return isCollected();
            }

            @Override
            public void onPostExecute(Object object) {
                onCollectChecked((Boolean)object);
            }

            private Boolean isCollected() {
                return FavoriteNewsDao.isSaved(instance, entity.link);
            }

            void onCollectChecked(Boolean isCollected) {
                if (isCollected) {
                    collect.setSelected(true);
                } else {
                    collect.setSelected(false);
                }
            }
        });
    }

    /**
     * Requires the arguments from newInstance; int keys that are missing read as 0.
     */
    private void initEntityWithFrom() {
        Bundle bundle = getArguments();
        mFrom = bundle.getInt("key.from");
        mBackAction = bundle.getInt("key.back.action");
        entity = (NewsEntity) bundle.getSerializable("entity");
    }

    /**
     * 统计从推送点击进来的先读版阅读量和点击率
     */
    private void umengStatistics(Context context, NewsEntity entity, int fromFlag) {
        // Runs only when fromFlag is 1 and an entity exists. It sends one log line of link, mid,
        // uuid and current time separated by spaces, and one event map holding link, mid, uuid and
        // the formatted time.
        if (fromFlag == 1 && entity != null) {
            long time = System.currentTimeMillis();
            String msg = entity.link + " " + DeviceIds.getMid() + " " + DeviceIds.getUuid() + " " + time;
            LogUploader.sendLog("8", "6#" + msg);

            HashMap<String ,String> record = new HashMap<>();
            record.put("news_link", entity.link);
            record.put("mid", DeviceIds.getMid());
            record.put("xid", DeviceIds.getUuid());
            record.put("cur_time", CityUtils.formatTime(System.currentTimeMillis()));
            UmengStats.onEventWithMap("wechat_read_from_push_uv_and_pv", record);
        }
    }

    /**
     * Client for the article page: it keeps all navigation inside this app, blanks the page on
     * load errors, records load stats and, when enabled, rewrites the loaded HTML once.
     */
    private class ReadWebViewClient extends CustomWebView.CustomWebViewClient {
        /**
         * Always returns true, so the web view never navigates by itself. Offline taps only show a
         * toast, taps before the first load finishes are dropped, and later taps open the URL in
         * TTNewsSecondReadActivity.
         */
        @Override
        protected boolean overrideUrlLoading(WebView webView, String url){
            // 判断当前网络状态，当网络为无网状态，显示toast提示信息
            if (!NetworkUtil.isNetworkAvailable(instance)) {
                ToastUtil.show(getActivity(), R.string.no_network_alert);
                return true;
            }
            if (mHasPageFinish) {
                TTNewsSecondReadActivity.gotoActivity(instance, url);
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors cancel the load instead of proceeding.
            handler.cancel();
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mWebViewLoadStat.start(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
            // An empty document replaces the web view's own error page before the error view is
            // shown over the content.
            view.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            content.setVisibility(View.INVISIBLE);
            netError.setVisibility(View.VISIBLE);

            mWebViewLoadStat.fail(failingUrl, errorCode, description);
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            // 内容加载结束时判断网络是否可用,不能显示内容,显示网络故障
            if (NetworkUtil.isNetworkAvailable(instance)) {
                netError.setVisibility(View.INVISIBLE);
                content.setVisibility(View.VISIBLE);
            } else {
                content.setVisibility(View.INVISIBLE);
                netError.setVisibility(View.VISIBLE);
            }

            // With interception on, the first finish runs JS that copies the page's html element
            // into JsInvoker.curHtml, then loads the rewritten copy 200 ms later. Text that
            // already contains openArticle has been rewritten and is not loaded again. The finish
            // of the rewritten load only hides loadingView after 200 ms and returns before the
            // stats and mHasPageFinish are updated.
            if (jsIntercept) {
                if (isSecondLoad) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    }, 200);
                    return;
                } else {
                    view.loadUrl("javascript:window.JSInvoker.setCurrentHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            String curHtml = JsInvoker.curHtml;
                            if (curHtml != null && !curHtml.contains("openArticle")) {
                                view.loadData(replaceCommonID(curHtml), "text/html; charset=UTF-8", null);
                                isSecondLoad = true;
                            }
                        }
                    }, 200);
                }
            }
            // Marks the load as done. Tapped links are opened in a new page, and read-to-bottom is
            // counted, only from here on.
            mWebViewLoadStat.success(url);
            mHasPageFinish = true;
        }
    }

    /**
     * Releases or exits the pager manager, opens the home tab when the page came from a ttnews
     * link, from push or from the start page, stops video and finishes with a slide-out animation.
     * Push pages go to gotoMain when mBackAction asks for the main tab, and to gotoTopicFragment
     * otherwise.
     */
    private void exitActivity() {
        if (needManage) {
            manager.release();
        } else {
            manager.exit();
        }
        if (isStartFromWeb) {
            gotoTopicFragment();
        }
        if (mFrom == TTNewsFirstReadActivity.FROM_PUSH) {
            if (mBackAction == TTNewsFirstReadActivity.BACK_ACTION_TO_TAB_MAIN) {
                gotoMain();
            } else {
                gotoTopicFragment();
            }
        } else if (mFrom == TTNewsFirstReadActivity.FROM_START_PAGE) {
            gotoTopicFragment();
        }

        if(VideoPlayerManager.getInstance()!=null){
            VideoPlayerManager.getInstance().stop();
        }

        instance.finish();
        instance.overridePendingTransition(R.anim.no_move, R.anim.activity_out_to_right);
    }

    /**
     * 点击返回按钮直接跳到首页Fragment
     */
    private void gotoTopicFragment() {
        // Opens EntryActivity on the home tab, tagging the intent when the page came from push.
        Intent intent = new Intent(instance, EntryActivity.class);
        intent.putExtra(EntryActivity.KEY_TAB_JUMP, EntryActivity.TAB_HOME);
        if (mFrom == TTNewsFirstReadActivity.FROM_PUSH) {
            intent.putExtra(EntryActivity.KEY_FROM, EntryActivity.FROM_WECHAT_READ_PAGE_FROM_PUSH);
        }
        startActivity(intent);
    }

    private void gotoMain() {
        // Builds the same intent as gotoTopicFragment.
        Intent intent = new Intent(instance, EntryActivity.class);
        intent.putExtra(EntryActivity.KEY_TAB_JUMP, EntryActivity.TAB_HOME);
        if (mFrom == TTNewsFirstReadActivity.FROM_PUSH) {
            intent.putExtra(EntryActivity.KEY_FROM, EntryActivity.FROM_WECHAT_READ_PAGE_FROM_PUSH);
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed(){
        if (getActivity() != null) {
            // Pressing back during full-screen video returns the player to its previous mode
            // instead of leaving the page.
            if (VideoPlayerManager.getInstance() != null && VideoPlayerManager.getInstance().isFullScreen()) {
                VideoPlayerManager.getInstance().setScreenMode(VideoPlayerManager.getInstance().getPreviousMode());
            } else {
                exitActivity();
            }
        }
    }


    @Override
    public void onMenuClicked(BottomMenuPopup.MenuItem item) {
        // Ids match the constants used when initBottomMenu built the menu items.
        switch (item.getId()) {
            case ID_MENU_REFRESH:
                onRefreshClick();
                break;

            case ID_MENU_DISLIKE:
                onDislikeMenuClicked();
                break;

            case ID_MENU_REPORT:
                onReportMenuClicked();
                break;

            case ID_MENU_FEEDBACK:
                onFeedBackMenuClicked();
                break;
        }
    }

    @Override
    public void onMenuDismiss(boolean dismissed) {
        // Clears the highlight that onSetBtnClicked put on the more button.
        set.setSelected(false);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returns false so key events keep their default handling.
        return false;
    }

    /**
     * Builds an OK result holding a list with this item's link, or an empty list when there is no
     * link, plus the fragment index added by saveFragmentIndexToIntent.
     */
    private void setWeixinReadUnlikeResult() {
        // 将不喜欢的新闻链接作为结果返回
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        ArrayList<String> newsLinks = new ArrayList<String>();
        if (!TextUtils.isEmpty(entity.link)) {
            newsLinks.add(entity.link);
        }
        bundle.putStringArrayList("intent_news_link", newsLinks);
        intent.putExtras(bundle);
        saveFragmentIndexToIntent(intent);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Reloads the page, fetches related data again if the adapter has not loaded it, and rechecks
     * the subscription state. Taps within 300 ms of an accepted one are ignored: taps at 0 ms and
     * 200 ms give one refresh, and a third tap at 400 ms gives another. Offline taps only show a
     * toast and do not start the window.
     */
    private void onRefreshClick() {
        if (!NetworkUtil.isNetworkAvailable(instance)) {
            ToastUtil.show(getActivity(), R.string.no_network_alert);
            return;
        }

        if (mRefreshRefuseFlag) {
            return;
        } else {
            mRefreshRefuseFlag = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRefreshRefuseFlag = false;
                }
            }, 300);
        }

        try {
            // Nothing reloads until the adapter has created the web view and a URL exists.
            if (webView != null && !TextUtils.isEmpty(mUrl)) {
                // 处理使用无网环境进入阅读先读版，之后点击无网界面的刷新按钮后需要重新加载界面
                if (isInitNoNet) {
                    // A page opened offline was never loaded, so it needs its error view hidden
                    // and a first loadUrl rather than a reload.
                    isInitNoNet = false;
                    netError.setVisibility(View.INVISIBLE);
                    loadWebUrl(false);
                } else {
                    loadWebUrl(true);
                }


                if (!mRecyclerAdapter.isLoaded()) {
                    loadRelativeData();
                }
                checkSubedGzhStateIfNeeded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Items with layoutType 10 are always loaded by POSTing the vote body to mUrl, even on
     * refresh. Other items reload the current page when showRefreshAnim is true and load mUrl
     * otherwise.
     */
    private void loadWebUrl(boolean showRefreshAnim) {
        if (webView == null) {
            return;
        }
        if(entity != null && entity.layoutType == 10) {
            byte[] postData = getVotePostBytes();
            webView.postUrl(mUrl, postData);
        } else {
            if (showRefreshAnim) {
                webView.reload();
            } else {
                webView.loadUrl(mUrl);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Single click handler for the bottom bar, error view and more button, all bound in
        // initView.
        int id = v.getId();
        switch (id) {
            case R.id.no_net_refresh:  // 尝试重新加载一次
                onRefreshClick();
                break;

            case R.id.tv_comment_write_btn:
                stopPlayVideo();
                // The second argument is true when the comment section is not shown inside the
                // list and the item is not a video.
                iCommentAct.getCyCommentController().startCommentWrite(entity.toNewsKey(),
                        !AuxiliaryModuleConfig.getInstance().isComment(mUrl.toLowerCase()) && !entity.isVideo());
                StatsLogger.logWithExtra("4", "1",
                        "readpage_commentbox_click");
                break;

            case R.id.fl_comment_read_btn:
                StatsLogger.logWithExtra("4", "2",
                        "readpage_commentclick_view");
                onAllCommentClick();
                break;

            case R.id.collect:
                if (entity != null) {
                    // key travels with the broadcast: 1 after adding a favorite and 2 after
                    // removing one.
                    int key = 1;
                    if (FavoriteNewsDao.isSaved(instance, entity.link)) {
                        v.setSelected(false);
                        FavoriteNewsDao.removeFavorite(instance, entity.link);
                        Toast.makeText(instance, "取消收藏", Toast.LENGTH_LONG).show();
                        NewsActionReporter.reportUnfavorite(instance, entity);
                        key = 2;
                    } else {
                        // 阅读页收藏按钮的点击次数
                        LogUploader.sendLog("5", "2");
                        UmengStats.onEvent("weixin_read_favor_click");
                        // The first favorite ever shows an explanation dialog instead of the
                        // toast, and the preference keeps it from showing again.
                        if (!SogouPreferences.getInstance().isCollectAlertShowed()) {
                            showCollectAlert();
                            SogouPreferences.getInstance().setCollectAlertShowed(true);
                        } else {
                            Toast.makeText(instance, "收藏成功", Toast.LENGTH_LONG).show();
                        }
                        if (mFrom == TTNewsFirstReadActivity.FROM_PUSH) {
                            UmengStats.onEvent("wechat_read_from_push_favorite");
                        }
                        v.setSelected(true);
                        FavoriteNewsDao.addFavorite(instance, entity);
                        NewsActionReporter.reportFavorite(instance, entity);
                    }

                    // 发送广播，更新收藏页信息
                    Intent intent = new Intent("action.refresh.favor.data");
                    intent.putExtra("key.action", key);
                    intent.putExtra("key.entity", entity);
                    sendBroadcast(intent);
                }
                break;
            case R.id.share:
                // 阅读页分享按钮的点击次数
                LogUploader.sendLog("5", "3");
                UmengStats.onEvent("weixin_read_share_click");
                if (mFrom == TTNewsFirstReadActivity.FROM_PUSH) {
                    UmengStats.onEvent("wechat_read_from_push_share");
                }
                if (entity != null) {
                    // The share dialog and share report run only when there is an entity; the
                    // click stats above are sent regardless.
                    showShareDialog();
                    NewsActionReporter.reportShare(instance, entity);
                }
                break;

            case R.id.set:
                onSetBtnClicked((SogouImageButton) v);
                break;

            case R.id.refresh_first:
                onRefreshClick();
                break;
        }
    }

    /**
     * Either opens the full comment list screen, when comments are not part of this page's list,
     * or toggles between the article and the in-list comments. Jumping to comments saves the web
     * view's scroll position and moves the web view to its end; jumping back restores the saved
     * value once and resets it to -1.
     */
    private void onAllCommentClick() {
        final boolean isCommentListWithWeb = AuxiliaryModuleConfig.getInstance().isComment(mUrl.toLowerCase()) || entity.isVideo();
        if (!isCommentListWithWeb) {
            CommentListActivity.gotoAct(getActivity(), entity.toNewsKey());
            return;
        }

        // -1 means the adapter has no comments header, so there is nowhere to jump.
        int commentsHeaderIndex = mRecyclerAdapter.findCommentsHeaderIndex();
        if (commentsHeaderIndex == -1) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (isCommentVisible(layoutManager, commentsHeaderIndex)) {
            layoutManager.scrollToPositionWithOffset(0, 0);
            if (webView != null && mWebViewLastScrollY != -1) {
                webView.scrollTo(0, mWebViewLastScrollY);
                mWebViewLastScrollY = -1;
            }
        } else {
            layoutManager.scrollToPositionWithOffset(commentsHeaderIndex, 0);
            if (webView != null) {
                mWebViewLastScrollY = webView.getScrollY();
                webView.scrollTo(0, webView.getVerticalScrollRange());
            }
            // Posted so the check runs after the jump has been laid out; it then loads more
            // comments if the footer is already on screen.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    final int[] locations = new int[2];
                    if (isLoadingMoreVisible(locations)) {
                        tryLoadMoreComment();
                    }
                }
            });
        }
    }

    /**
     * Treats the header as visible when it lies above the first visible position, since the user
     * has already passed it, and as hidden when it has no view. Otherwise its top must be above
     * the bottom bar: on a 1920 px screen with a 144 px bar, a top of 1700 counts and a top of
     * 1800 does not.
     */
    private boolean isCommentVisible(LinearLayoutManager layoutManager, int position) {
        if (position < layoutManager.findFirstVisibleItemPosition()) {
            return true;
        }

        View commentHeaderItem = layoutManager.findViewByPosition(position);
        if (commentHeaderItem == null) {
            return false;
        }

        int[] location = new int[2];
        commentHeaderItem.getLocationOnScreen(location);
        return location[1] < DensityUtil.getScreenHeight() -
                getResources().getDimensionPixelSize(R.dimen.web_bottombar_height);
    }

    /**
     * Explanation dialog shown from the first favorite click. Touching outside does not close it,
     * and both buttons dismiss it only while the host is alive and the dialog is showing.
     */
    private void showCollectAlert() {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_collect_alert_dialog);
        dialog.setCanceledOnTouchOutside(false);

        View confirm = dialog.findViewById(R.id.confirm);
        confirm.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUploader.sendLog("39", "28");
                if (!((BaseActivity)getActivity()).isFinishOrDestroy() && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        View close = dialog.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!((BaseActivity)getActivity()).isFinishOrDestroy() && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Logs the click, opens the bottom menu anchored at the more button, and highlights the button
     * until onMenuDismiss.
     */
    private void onSetBtnClicked(SogouImageButton v) {
        // 阅读页更多按钮的点击次数
        LogUploader.sendLog("5", "5");
        UmengStats.onEvent("weixin_read_more");
        if (mFrom == TTNewsFirstReadActivity.FROM_PUSH) {
            UmengStats.onEvent("wechat_read_from_push_more");
        }
        bottomMenu.showAt(set);
        set.setSelected(true);
    }

    /**
     * Shared by the title bar and the video back button; logs the click and leaves through
     * exitActivity.
     */
    private void handleOnBackClick() {
        // 返回按钮的点击次数
        LogUploader.sendLog("5", "4");
        UmengStats.onEvent("weixin_read_back");
        if (mFrom == TTNewsFirstReadActivity.FROM_PUSH) {
            UmengStats.onEvent("wechat_read_from_push_back");
        }
        exitActivity();
    }

    /**
     * Uses the same content as doSharing, but lets the user pick the channel in a dialog.
     */
    private void showShareDialog() {
        ShareContent shareContent = new ShareContent();
        if (entity.layoutType == 10) {
            shareContent.setTitle("【趣味投票】" + entity.title);
        } else {
            shareContent.setTitle(entity.title);
        }
        shareContent.setImageUrl((entity != null
                && entity.imageList != null && entity.imageList.size() > 0) ? entity.imageList.get(0) : "");
        shareContent.setAuthor(entity.pubSource);
        shareContent.setReadCount(entity.readNum + "");
        shareContent.setLink(entity.link);
        shareContent.setVideo(entity.isVideo());
        ShareHelper.showShareDialogWithListener(instance, webView, 2, shareContent,
                new ShareHelper.ShareSelectListener() {
                    @Override
                    public void onItemSelected(String item) {
                        ShareStats.reportShare(instance, item, mFrom == TTNewsFirstReadActivity.FROM_PUSH);
                    }
                }, new ShareHelper.DefaultShareListener());
    }

    /**
     * Rewrites captured page HTML. Each opening anchor with the nickname class gets an onClick
     * that calls openArticle with the escaped openId, a script defining openArticle to call
     * JSInvoker is inserted before </body>, and every data-src becomes src. Example: for openId
     * 42, <a class="rich_media_meta link nickname" href="#"> gains onClick="openArticle('42')"
     * before its closing >.
     */
    private String replaceCommonID(String originHtml){
        // 替换webview中公众号昵称的点击，改为打开文章
        final String pattern = "<a\\s+class=\"rich_media_meta link nickname\".*?>";
        final String regex = ">";
        Matcher matcher = Pattern.compile(pattern).matcher(originHtml);
        // The lazy .*? stops at the first >, so each match is one tag, and replacing > inside it
        // changes only the tag's end; the whole text is then updated wherever that exact tag
        // occurs.
        while (matcher.find()) {
            String oldTag = matcher.group(0);
            String newTag = oldTag.replace(regex, String.format("onClick=\"openArticle('%s')\">",
                    escapeJsStringInAttribute(String.valueOf(entity.openId))));
            originHtml = originHtml.replace(oldTag, newTag);
        }

        // The openArticle text written into the page is also what onPageFinished looks for to
        // avoid rewriting twice.
        String js = "<script type=\"text/javascript\">function openArticle(openId) {window.JSInvoker.openArticleDeatail(openId);}</script></body>";
        // data-src的部分要替换成src
        return originHtml.replace("data-src", "src").replace("</body>", js);
    }

    private static String escapeJsStringInAttribute(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Teardown stops comment count updates and drops pending handler callbacks, so the delayed
     * refresh, hide and reload steps never run after teardown. It then releases the web view and
     * unregisters from EventBus.
     */
    @Override
    public void onDestroy() {
        if (null != commentNumController) {
            commentNumController.unregisterCommentBus();
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // 只在KitKat上手动移除webview
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            if (content != null && webView != null) {
                content.removeView(webView);
            }
        }
        WebViewLifecycle.destroy(webView);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait shows the status bar; any other orientation hides it.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showStatusBar();
        } else {
            hideStatusBar();
        }
    }

    private void showStatusBar(){
        // Clearing FLAG_FULLSCREEN through the attributes and dropping FLAG_LAYOUT_NO_LIMITS lets
        // the window lay out below the status bar again.
        final WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setAttributes(attrs);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void hideStatusBar() {
        // The decor view is invalidated so the window redraws without the status bar.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().getDecorView().invalidate();
    }
}

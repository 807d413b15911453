/*
 * Runs the app's main screen: a bottom tab bar that swaps four fragments (home feed, attitude,
 * profile, video) inside one container, plus static helpers that build intents to bring this
 * screen forward on a chosen tab. onCreate inflates the layout, wires the tab buttons, then finds
 * or creates the fragments and shows home. Heavier startup work (push, log upload, update check,
 * favourites sync) waits for delayLoadAfterCardDisplay, which runs it once; later resumes run only
 * the resume half. Requests arriving in intent extras (KEY_TAB_JUMP, KEY_FROM) are read by
 * jumpToInitTab and then removed, so each applies once. The currentTab field decides whether a tab
 * tap refreshes or switches, and the EventBus registration made in onCreate is paired with
 * unregistering in onDestroy.
 */
package com.evrovan.ttnews.entry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.app.AppConfig;
import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.app.debug.DebugActivity;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.IntentLauncher;
import com.evrovan.base.JsInvoker;
import com.evrovan.log.ActivationHelper;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.ExecutorTask;
import com.evrovan.log.HttpUtil;
import com.evrovan.log.Logger;
import com.evrovan.share.LoginHelper;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.StartPageActivity;
import com.evrovan.ttnews.profile.ProfileFragment;
import com.evrovan.ttnews.push.PushNotifier;
import com.evrovan.ttnews.push.PushRateLimiter;
import com.evrovan.upgrade.VersionManager;
import com.evrovan.weixintopic.NewsActionReporter;
import com.evrovan.weixintopic.channel.ChannelView;
import com.evrovan.weixintopic.read.comment.event.CommentEvent;
import com.video.player.VideoPlayState;
import com.video.player.VideoPlayerManager;
import com.taltevel.common.async.ThreadUtils;
import com.taltevel.common.util.KeyboardUtils;
import com.taltevel.common.util.ToastUtil;

import flavor.DeviceAdminHelper;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("ResourceAsColor")
public class EntryActivity extends BaseActivity {
    private static final String TAG = "EntryActivity";
    /**
     * Milliseconds; used both as the back-press exit window and as the auto-close delay of the
     * video guide.
     */
    private static final int DELAY_TIME_3000 = 3000;
    /**
     * True for about three seconds after the first back press; a second back press while it is
     * true exits the app. A background task clears it after sleeping.
     */
    private boolean backexist = false;
    public ChannelView mChannelView;

    public View mChannelGuideView;
    public View mVideoGuideView;
    private HomeButton tabHome;
    private View tabAttitude;
    private View tabLayout;
    private View tabProfile;
    private View tabVideo;
    private ImageView mTabVideo;
    private TextView txtHome;
    private TextView txtAttitude;
    private TextView txtProfile;
    private TextView txtVideo;
    private ImageView mTabImgAtt;
    private ImageView mTabImgPro;
    private Context mContext;
    /**
     * Tab ids, also used as values of the KEY_TAB_JUMP extra; TAB_NONE means no tab is chosen and
     * is ignored by jumpToInitTab.
     */
    public static final int TAB_NONE = -1;
    public static final int TAB_HOME = 0;
    public static final int TAB_WECHAT_NEWS = 1;
    public static final int TAB_PROFILE = 2;
    public static final int TAB_ATTITUDE = 3;
    public static final int TAB_VIDEO = 4;
    /**
     * Stays TAB_NONE until initFragment switches to home; the click handlers and tabSwitch(int)
     * read it to decide refresh versus switch and the animation flag.
     */
    private int currentTab = TAB_NONE;

    private EntryFragment ftEntry;
    private AttitudeFragment ftAttitude;
    private ProfileFragment ftProfile;
    private VideoFragment ftVideo;

    private View profileNewRedPoint;
    private View mMaskView;
    /**
     * Makes delayLoadAfterCardDisplay run its work at most once per activity instance.
     */
    private boolean mHasInitAfterCardDisplay = false; // 卡片显示后是否已经初始化过；
    /**
     * Source code copied from the KEY_FROM extra by jumpToInitTab and reset to FROM_UNKOWN on
     * every pause, so only taps made during the same foreground stretch see it.
     */
    private int mFrom = -1;
    /**
     * The first onResume skips delayOnResumeAction because that run comes from
     * delayLoadAfterCardDisplay instead; every later resume runs it directly.
     */
    private boolean mIsFirstResume = true;

    /**
     * from of LBS(NearBy) card
     */
    public static final int FROM_LBS_CARD = 1;

    public static final int FROM_WECHAT_READ_PAGE_FROM_PUSH = 102;

    public static final int FROM_SHORTCUT_SEARCH_ICON = 101;

    /**
     * from unknown
     */
    public static final int FROM_UNKOWN = -1;
    public static final String KEY_FROM = "key.from";

    public static final String KEY_TAB_JUMP = "entry.tab.jump";
    public static final String KEY_FROM_SCHEME = "entry.from.scheme";

    public static final String ACTION_SWITCH_LBS_TAB = "ACTION_SWITCH_LBS_TAB";
    public static final String SWITCH_LBS_TAB_TYPE = "switch_lbs_tab_type";
    public static final String KEY_WEIXIN_TAB_WITH_ANIM = "key_weixin_tab_with_anim";

    /**
     * Builds the launch intent for this activity; extras are added only when set, so a default
     * builder yields an intent that leaves the current tab alone on arrival.
     */
    public static class EntryIntentBuilder extends IntentLauncher{
        private int tabIndex = TAB_NONE;
        private boolean fromScheme;
        
        public EntryIntentBuilder setTab(int index){
            this.tabIndex = index;
            return this;
        }

        public EntryIntentBuilder setFromScheme(boolean fromScheme){
            this.fromScheme = fromScheme;
            return this;
        }
        
        @Override
        protected Intent createIntent(Context context) {
            Intent intent = new Intent(context, EntryActivity.class);
            // Leaving the extra out for TAB_NONE matches jumpToInitTab, which would ignore it
            // anyway.
            if(tabIndex!=TAB_NONE){
                intent.putExtra(KEY_TAB_JUMP, tabIndex);
            }
            if(fromScheme){
                intent.putExtra(KEY_FROM_SCHEME, true);
            }
            return intent;
        }
    }
    
    public static void gotoEntry(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, EntryActivity.class);
        // An activity caller gets the slide-out transition; any other context needs
        // FLAG_ACTIVITY_NEW_TASK, because Android requires a new task when starting an activity
        // from outside an activity.
        if (context instanceof BaseActivity) {
            context.startActivity(intent);
            ((BaseActivity) context).overridePendingTransition(R.anim.no_move, R.anim.activity_out_to_right);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 从其他Screen回到主入口
     * 
     * @param context
     * @param initIndex 初始的TAB下标
     */
    public static void backToEntry(Context context, int initIndex, int from) {
        // Same as the four-argument form with the animation flag off.
        backToEntry(context, initIndex, from, false);
    }

    /**
     * 从其他Screen回到主入口
     * 
     * @param context
     * @param initIndex 初始的TAB下标
     */
    public static void backToEntry(Context context, int initIndex, int from, boolean withAnim) {
        // Unlike gotoEntry this always sets the tab, animation and source extras. Example:
        // backToEntry(ctx, TAB_VIDEO, FROM_LBS_CARD) on a running instance makes onNewIntent
        // switch to video and jumpToInitTab then store 1 in mFrom.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, EntryActivity.class);
        intent.putExtra(KEY_TAB_JUMP, initIndex);
        intent.putExtra(KEY_WEIXIN_TAB_WITH_ANIM, withAnim);
        intent.putExtra(KEY_FROM, from);
        if (context instanceof BaseActivity) {
            context.startActivity(intent);
            ((BaseActivity) context).overridePendingTransition(R.anim.no_move, R.anim.activity_out_to_right);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before initView looks up views, and initView must
        // run before initFragment, since initFragment's tabSwitch styles the tab views through
        // switchBottomStyle.
        super.onCreate(savedInstanceState);

        Logger.noop();
        mContext = this;
        // Counts how many times this screen has been created, kept in the shared preferences
        // singleton.
        SogouPreferences.getInstance().incrementEnterEntryActCount();
        setContentView(LayoutInflater.from(this).inflate(R.layout.activity_entry, null));
        KeyboardUtils.init(this);
        VersionManager.getInstance().registerReceivers(this);
        initView();
        initFragment();

        //初始化视频播放控制器
        VideoPlayerManager.init(this);
        EventBus.getDefault().register(this);
    }

    /**
     * Inflates the channel view stub and looks up the channel widget inside the inflated layout;
     * returns null when inflate gives nothing back.
     */
    public ChannelView getChannelViewByViewStub() {
        View view = ((ViewStub) findViewById(R.id.viewstub_entry_weixin_channelview)).inflate();
        if (view != null) {
            return (ChannelView) view.findViewById(R.id.widget_main_channel_view);
        } else {
            return null;
        }
    }



    private void checkVersionUpdate() {
        // A Handler built on the main thread posts to its looper; the prefetch and then the
        // background update check start one second later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                VersionManager.getInstance().prefetchUpdate(EntryActivity.this);
                VersionManager.getInstance().checkUpdateInBackground(EntryActivity.this);
            }
        }, 1000);
    }

    /**
     * Delivered on the main thread; only events whose type is 4 re-read the profile red-point
     * flag, and other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateRedDot(CommentEvent event){
        int type = event.getType();
        if(type == 4) {
            checkIfShowRedPoint();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The tab switches at once, using the animation flag from the extra (default false).
        if (intent.hasExtra(KEY_TAB_JUMP)) {
            tabSwitch(intent.getIntExtra(KEY_TAB_JUMP, EntryActivity.TAB_HOME), intent.getBooleanExtra(KEY_WEIXIN_TAB_WITH_ANIM, false));
        }
        // Intents with this SDK request action are not stored, so getIntent keeps the previous
        // intent and jumpToInitTab below reads that one instead.
        if (!"com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY".equals(intent.getAction())) {
            setIntent(intent);
        }
        if (!intent.hasExtra(KEY_TAB_JUMP)) {
            return;
        }
        // Reads KEY_FROM into mFrom and consumes the tab extra so a later resume does not switch
        // tabs again.
        jumpToInitTab();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipping the first resume stops the resume work from running before
        // delayLoadAfterCardDisplay has done the create work.
        if (!mIsFirstResume) {
            delayOnResumeAction();
        } else {
            mIsFirstResume = false;
        }
        // Runs on every resume but shows the guide only while its preference flag is still true.
        showVideoGuideView();
    }

    /**
     * The first call runs the deferred create work and then the resume work; the flag makes every
     * later call do nothing.
     */
    public void delayLoadAfterCardDisplay() {
        if (!mHasInitAfterCardDisplay) {
            mHasInitAfterCardDisplay = true;
            delayOnCreateAction();
            delayOnResumeAction();
        }

    }

    /**
     * Deferred startup: resets the brightness flag for this session, starts push, uploads pending
     * logs, optionally checks for updates, starts the push rate limiter, requests the start page,
     * asks for device admin when the debug panel is enabled, and syncs favourites.
     */
    private void delayOnCreateAction() {
        mSogouPerference.setBoolean("set_bright_this_time", false);
        // 启动推送
        PushNotifier.initPush(getApplicationContext());
        // 用户日志上传
        LogUploader.uploadPendingLogs();

        if (AppConfig.checkUpdateOnStart) {
            checkVersionUpdate();
        }
        PushRateLimiter.init(getApplicationContext());
        //加载启动页
        StartPageActivity.StartPageAd.requestStartPage();

        if (AppConfig.debugPanelEnabled) {
            DeviceAdminHelper.requestDeviceAdmin(this);
        }
        NewsActionReporter.syncFavorList(this);
    }

    /**
     * Work repeated on each resume after the first: refresh the profile red point, apply any
     * pending tab jump, send a usage log and report the install type.
     */
    private void delayOnResumeAction() {
        checkIfShowRedPoint();
        jumpToInitTab();
        LogUploader.sendLog("1", "-10");
        ActivationHelper.reportInstallType(SogouApplication.getInstance());
    }

    @Override
    protected void onDestroy() {
        // Receivers are unregistered here to pair with the registration in onCreate.
        PushNotifier.reportInactive(getApplicationContext());
        LoginHelper.getInstance().release();
        LoginHelper.getInstance().destroyLoginManagers();
        VersionManager.getInstance().unregisterReceivers(this);

        //停止播放任何视频
        if (VideoPlayerManager.getInstance() != null && VideoPlayerManager.getInstance().getState() != VideoPlayState.STOP) {
            VideoPlayerManager.getInstance().stop();
        }
        // Unregistered before super.onDestroy, matching the register call at the end of onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the home and video fragments only; the profile and attitude fragments
        // receive none from here.
        super.onActivityResult(requestCode, resultCode, data);
        if (ftEntry != null) {
            ftEntry.onActivityResult(requestCode, resultCode, data);
        }
        if (ftVideo != null) {
            ftVideo.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 初始化View
     */
    private void initView() {

        // The debug label is hidden first.
        showDebugModeView();

        profileNewRedPoint = findViewById(R.id.im_tab_new_profile);

        mChannelGuideView = findViewById(R.id.layout_main_channel_intro);
        mVideoGuideView = findViewById(R.id.layout_main_video_guide);

        // Hidden until checkIfShowRedPoint reads the preference on a later resume or event.
        profileNewRedPoint.setVisibility(View.GONE);

        // init bottom tabs
        initTabs();

        mMaskView = findViewById(R.id.mask_view);
    }

    private void initTabs(){
        tabLayout = findViewById(R.id.ll_tab);
        tabHome = (HomeButton)findViewById(R.id.tab_home);
        tabProfile = findViewById(R.id.tab_profile);
        tabAttitude = findViewById(R.id.tab_attitude);
        tabVideo = findViewById(R.id.tab_video);

        txtHome = (TextView) findViewById(R.id.txt_home);
        txtAttitude = (TextView) findViewById(R.id.str_attitude);
        txtProfile = (TextView) findViewById(R.id.str_profile);
        txtVideo = (TextView) findViewById(R.id.str_video);

        mTabImgPro = (ImageView) findViewById(R.id.im_tab_profile);
        mTabImgAtt = (ImageView) findViewById(R.id.im_tab_attitude);
        mTabVideo = (ImageView) findViewById(R.id.im_tab_video);

        // Tapping home while already on home asks the feed to refresh; the loading spinner starts
        // only if a refresh actually began and is cleared by onRefreshCompletedEvent.
        tabHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == TAB_HOME) {
                    // 当前已经在首页，则主动刷新
                    if (ftEntry.tryRefreshCurrentNews()) {
                        LogUploader.sendLog("2", "8");
                        tabHome.setLoading(true);
                    }
                } else {
                    tabSwitch(EntryActivity.TAB_HOME);

                    LogUploader.sendLog("1", "1");
                }
                // The extra analytics event fires only while mFrom still holds the push read-page
                // source, which onPause clears.
                if(getFrom() == FROM_WECHAT_READ_PAGE_FROM_PUSH) {
                    UmengStats.onEvent("home_from_push_click_tab_search");
                }
            }
        });

        tabAttitude.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUploader.sendLog("1", "1");
                tabSwitch(EntryActivity.TAB_ATTITUDE);
                if(getFrom() == FROM_WECHAT_READ_PAGE_FROM_PUSH) {
                    UmengStats.onEvent("home_from_push_click_tab_search");
                }
            }
        });

        tabVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern as home: tapping the selected video tab refreshes the current
                // channel, otherwise it switches; the third log argument is 1 for refresh and 0
                // for switch.
                if (currentTab == TAB_VIDEO) {
                    // 当前已经在视频页，则主动刷新
                    if(getVideoFragment() != null){
                        getVideoFragment().refreshCurrentChannelData();
                        LogUploader.sendLogWithExtra("1", "4", "1");
                    }
                } else {
                    tabSwitch(EntryActivity.TAB_VIDEO);
                    LogUploader.sendLogWithExtra("1", "4", "0");
                }
                if(getFrom() == FROM_WECHAT_READ_PAGE_FROM_PUSH) {
                    UmengStats.onEvent("home_from_push_click_tab_search");
                }
            }
        });
        tabProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUploader.sendLog("1", "2");
                if (getFrom() == FROM_WECHAT_READ_PAGE_FROM_PUSH) {
                    UmengStats.onEvent("home_from_push_click_tab_usercenter");
                }
                tabSwitch(EntryActivity.TAB_PROFILE);
                // Clearing the preference keeps the dot hidden on later resumes until something
                // sets the flag true again.
                SogouPreferences.getInstance().setBoolean("entry_profile_show_red", false);

                profileNewRedPoint.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posted when a home-feed refresh finishes; stops the spinner that the home tab click started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshCompletedEvent(EntryStub stub) {
        tabHome.setLoading(false);
    }

    /**
     * 初始化显示调试模式View
     */
    private void showDebugModeView() {
        findViewById(R.id.tv_debug_state).setVisibility(View.GONE);
        View view = findViewById(R.id.tv_debug_state);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DebugActivity.gotoDebugActivity(EntryActivity.this);
                }
            });
        }

    }

    /**
     * Only home, video and profile have a selected look; attitude deselects all three, and
     * TAB_NONE or an unknown id leaves the styles unchanged.
     */
    private void switchBottomStyle(int tab) {
        if (tab == TAB_HOME) {
            tabHome.setSelect(true);
            tabVideo.setSelected(false);
            tabProfile.setSelected(false);
        } else if (tab == TAB_PROFILE) {
            tabHome.setSelect(false);
            tabVideo.setSelected(false);
            tabProfile.setSelected(true);

        } else if (tab == TAB_ATTITUDE) {
            tabHome.setSelect(false);
            tabVideo.setSelected(false);
            tabProfile.setSelected(false);

        } else if (tab == TAB_VIDEO) {
            tabHome.setSelect(false);
            tabVideo.setSelected(true);
            tabProfile.setSelected(false);
        }
    }

    private void initFragment() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            // After recreation the fragment manager restores fragments under their class-name
            // tags; reusing them by the same tags that the add helpers use avoids adding
            // duplicates to the container.
            ftEntry = (EntryFragment) fm.findFragmentByTag(EntryFragment.class.getName());
            if (ftEntry == null) {
                ftEntry = new EntryFragment();
            }
            ftAttitude = (AttitudeFragment) fm.findFragmentByTag(AttitudeFragment.class.getName());
            if (ftAttitude == null) {
                ftAttitude = new AttitudeFragment();
            }

            ftProfile = (ProfileFragment) fm.findFragmentByTag(ProfileFragment.class.getName());
            if (ftProfile == null) {
                ftProfile = new ProfileFragment();
            }
            ftVideo = (VideoFragment) fm.findFragmentByTag(VideoFragment.class.getName());
            if (ftVideo == null) {
                ftVideo = new VideoFragment();
            }
            // Shows home at startup; any exception here is printed and swallowed.
            tabSwitch(TAB_HOME);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down event is handled; auto-repeat events return false.
        if (event.getRepeatCount() <= 0) {
            // Menu closes the channel list when it is shown and returns false; otherwise the key
            // is consumed.
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // 关闭频道列表
                if (ChannelView.isShowed()) {
                    ftEntry.closeChannelView();
                    return false;
                } else {
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (ChannelView.isShowed()) {
                    ftEntry.closeChannelView();
                    return false;
                } else if (ftEntry != null && ftEntry.isAdded() && ftEntry.onBackPressed()) {
                    return true;
                } else {
                    // Example: a press at 0 s shows the toast and sets the flag; a press at 2 s
                    // exits; a press at 4 s shows the toast again because the flag was cleared at
                    // 3 s.
                    if (!backexist) {
                        backexist = true;
                        ToastUtil.show(this, R.string.activity_entry_exit_toast);
                        // The sleep runs on an executor thread so the main thread is never
                        // blocked.
                        new ExecutorTask(new Runnable() {

                            @Override
                            public void run() {
                                Thread.currentThread();
                                try {
                                    Thread.sleep(DELAY_TIME_3000);
                                    backexist = false;
                                } catch (InterruptedException e) {
                                }
                            }
                        }).execute();
                    } else {
                        LogUploader.sendLog("1", "-1");
                        exitApp();
                    }
                    return false;
                }
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return false;
    }

    /**
     * Null entries are skipped, so fragments that were never created can be passed safely.
     */
    private void hideFragments(FragmentTransaction trx, Fragment... fts) {
        if (fts != null && fts.length > 0) {
            for (Fragment ft : fts) {
                if (ft != null) {
                    trx.hide(ft);
                }
            }
        }
    }

    @Deprecated
    public void playVideo(String path, String title) {
    }

    public void tabSwitch(int tab) {
        // Animation is on only when neither the current tab nor the target is profile and the
        // target is neither attitude nor video. Example: TAB_NONE to home gives true; home to
        // video gives false.
        tabSwitch(tab, currentTab != TAB_PROFILE && tab != TAB_PROFILE && tab != TAB_ATTITUDE && tab != TAB_VIDEO);
    }

    /**
     * Each add helper attaches its fragment with its class-name tag only once; the tag is what
     * initFragment looks up after recreation.
     */
    private void addProfileFragmentIfNotAdd(FragmentTransaction ft) {
        if (!ftProfile.isAdded()) {
            ft.add(R.id.fragment_container, ftProfile, ProfileFragment.class.getName());
        }
    }

    private void addVideoFragmentIfNotAdd(FragmentTransaction ft) {
        if (!ftVideo.isAdded()) {
            ft.add(R.id.fragment_container, ftVideo, VideoFragment.class.getName());
        }
    }

    private void addAttitudeFragmentIfNotAdd(FragmentTransaction ft) {
        if (!ftAttitude.isAdded()) {
            ft.add(R.id.fragment_container, ftAttitude, AttitudeFragment.class.getName());
        }
    }

    /**
     * Not use this function directly, and use tabSwitch(int tab) instead
     */
    private void tabSwitch(int previousTab, int currentTab, boolean animated) {

        // One transaction adds the target if needed, hides the other three and shows the target;
        // an unknown tab commits an empty transaction.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentTab == TAB_PROFILE) {
            showProfileFrag(ft);
        } else if (currentTab == TAB_HOME) {
            showEntryFrag(ft);

        } else if (currentTab == TAB_ATTITUDE) {
            showAttitudeFrag(ft);

        } else if (currentTab == TAB_VIDEO) {
            showVideoFrag(ft);
        }
        // commitAllowingStateLoss still commits after the state has been saved, for example from
        // onNewIntent, and may be lost on restore; executePendingTransactions applies it now so
        // isAdded is accurate on the next switch.
        ft.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    private void showEntryFrag(FragmentTransaction ft) {
        addEntryFragmentIfNotAdd(ft);
        hideFragments(ft, ftProfile, ftAttitude, ftVideo);
        ft.show(ftEntry);
    }

    private void showVideoFrag(FragmentTransaction ft) {
        addVideoFragmentIfNotAdd(ft);
        hideFragments(ft, ftProfile, ftAttitude, ftEntry);
        ft.show(ftVideo);
    }

    private void showProfileFrag(FragmentTransaction ft) {
        addProfileFragmentIfNotAdd(ft);
        hideFragments(ft, ftEntry, ftAttitude, ftVideo);
        ft.show(ftProfile);
    }

    private void showAttitudeFrag(FragmentTransaction ft) {
        addAttitudeFragmentIfNotAdd(ft);
        hideFragments(ft, ftEntry, ftProfile, ftVideo);
        ft.show(ftAttitude);
    }

    private void addEntryFragmentIfNotAdd(FragmentTransaction ft) {
        if (!ftEntry.isAdded()) {
            ft.add(R.id.fragment_container, ftEntry, EntryFragment.class.getName());
        }
    }

    /**
     * Switch to the given tab.
     */
    public void tabSwitch(int tab, boolean animated) {
        // Video in the fragment being left is stopped before switching, so playback never
        // continues on a hidden tab.
        if (tab != TAB_HOME) {
            // 停止播放视频
            if (ftEntry != null) {
                ftEntry.stopPlayVideo();
            }
        }
        if (tab != TAB_VIDEO) {
            if (ftVideo != null) {
                ftVideo.stopPlayVideo();
            }
        }
        // The old currentTab is passed as the previous tab; the field is updated only after the
        // transaction and styling are done.
        tabSwitch(currentTab, tab, animated);
        switchBottomStyle(tab);
        setCurrentTab(tab);
    }

    public int getCurrentTab() {
        return currentTab;
    }

    /**
     * Sets the field only; no fragment or tab style changes.
     */
    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }

    /**
     * 跳转时指定某个TAB，并指定默认打开的频道
     * @param tab
     * @param defOpenChannelId 默认打开的频道ID
     */
    public void tabSwitch(int tab, int defOpenChannelId) {
        // The static field is set only for home, before switching, so the home fragment can pick
        // up the channel to open.
        if (tab == TAB_HOME) {
            EntryFragment.defOpenChannelId = defOpenChannelId;
        }
        tabSwitch(tab);
    }

    @Deprecated
    public static void sendDownloadIdBackIfNeed(Context context) {
        // Runs only while need_send_download_id is true, which it is by default.
        if (SogouPreferences.getInstance().getBoolean("need_send_download_id", true)) {
            String downloadId = DeviceIds.getDownloadId(context);
            // "debug", "default" or empty device ids fall back to the stored id; if that is also
            // one of these, the flag is cleared and no report is ever tried again.
            if ("debug".equals(downloadId) || "default".equals(downloadId)
                    || TextUtils.isEmpty(downloadId)) {
                downloadId = SogouPreferences.getInstance().getString("download_id_str", "");
            }
            if ("debug".equals(downloadId) || "default".equals(downloadId)
                    || TextUtils.isEmpty(downloadId)) {
                SogouPreferences.getInstance().setBoolean("need_send_download_id", false);
            } else {
                SogouPreferences.getInstance().setString("download_id_str", downloadId);
                final String clientId = PushNotifier.getClientId();
                // Without a push client id nothing is sent and the flag stays true, so a later
                // call tries again.
                if (!TextUtils.isEmpty(clientId)) {
                    final JsInvoker jsInvoker = new JsInvoker(null, null);
                    final String finalDownloadId = downloadId;
                    // The request runs off the calling thread; the flag is cleared only when the
                    // response body is exactly "0", so a failed request is retried on the next
                    // call.
                    ThreadUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            String encryptCode = jsInvoker.getEncryptMid();
                            String requestURL = "http://stats.example/noticeactivity.php?downloadid=" + finalDownloadId
                                    + "&mid=" + DeviceIds.getMid() + "&encryptcode=" + encryptCode + "&from=android"
                                    + "&clientid=" + clientId + "&umpid=" + PushNotifier.getUmengDeviceToken() + "&version=1";
                            boolean success = "0".equals(HttpUtil.fetch(requestURL));
                            if (success) {
                                SogouPreferences.getInstance().setBoolean("need_send_download_id", false);
                            }
                        }
                    });
                }
            }
        }
    }

    public EntryFragment getEntryFragment() {
        return ftEntry;
    }

    private void jumpToInitTab() {
        if (getIntent() != null) {
            // The source extra is copied into mFrom and removed, so a later resume cannot apply it
            // again.
            if(getIntent().hasExtra(KEY_FROM)){
                mFrom = getIntent().getIntExtra(KEY_FROM, FROM_UNKOWN);
                Map<String, String> map = new HashMap<String, String>();
                map.put("mid", DeviceIds.getMid());
                map.put("xid", DeviceIds.getUuid());
                getIntent().removeExtra(KEY_FROM);
            }
            
            // The tab jump applies only when the extra holds a real tab; removing it afterwards
            // keeps later tab taps effective.
            if (getIntent().hasExtra(KEY_TAB_JUMP)
                    && getIntent().getIntExtra(KEY_TAB_JUMP, TAB_NONE) != TAB_NONE) {
                tabSwitch(getIntent().getIntExtra(KEY_TAB_JUMP, TAB_NONE));
                // 跳转后移除该参数，保证之后点击的tab生效
                getIntent().removeExtra(KEY_TAB_JUMP);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the source so taps after returning are not counted as coming from a push.
        resetFrom();

        // 防止回首页或者点击桌面，视频仍然在播放
        if (VideoPlayerManager.getInstance() != null
                && (VideoPlayerManager.getInstance().getState() == VideoPlayState.PLAY
                || VideoPlayerManager.getInstance().getState() == VideoPlayState.LOADING
                || VideoPlayerManager.getInstance().getState() == VideoPlayState.PREPARE_LOAD)) {
            VideoPlayerManager.getInstance().stop();
        }
    }

    public int getFrom(){
        return mFrom;
    }
    
    public void resetFrom(){
        mFrom = FROM_UNKOWN;
    }

    private void checkIfShowRedPoint(){
        // Guards calls made before initView has looked up the view.
        if(profileNewRedPoint == null){
            return;
        }

        if(SogouPreferences.getInstance().getBoolean("entry_profile_show_red", false)){
            profileNewRedPoint.setVisibility(View.VISIBLE);
        } else profileNewRedPoint.setVisibility(View.GONE);
    }

    @Override
    public boolean isOpenSogouMTA() {
        return false;
    }

    /**
     * INVISIBLE hides the tab bar but keeps its layout space, unlike GONE.
     */
    public void onEnterVideoFullScreen() {
        if (tabLayout != null) {
            tabLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void onExitVideoFullScreen() {
        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The visibility is a View constant such as View.VISIBLE or View.GONE; the call does nothing
     * before initView has found the mask.
     */
    public void setMaskViewVisibility(int visibility){
        if(mMaskView!=null){
            mMaskView.setVisibility(visibility);
        }
    }

    public VideoFragment getVideoFragment() {
        return ftVideo;
    }

    /**
     * Called by the delayed runnable in showVideoGuideView; hides the guide only if it is still
     * visible.
     */
    public void closeVideoGuideView() {
        if(mVideoGuideView == null){
            return;
        }
        if (mVideoGuideView.getVisibility() == View.VISIBLE) {
            mVideoGuideView.setVisibility(View.GONE);
        }
    }
    
    private void showVideoGuideView() {
        // The preference defaults to true, so the guide appears on the first resume and the flag
        // is then cleared for every later resume; a tap or the three-second timer closes it, and
        // each show and tap sends a log.
        if(SogouPreferences.getInstance().getBoolean("showVideoPop", true)){
            if(SogouPreferences.getInstance().getBoolean("showVideoPop", true) && mVideoGuideView != null) {
                mVideoGuideView.setVisibility(View.VISIBLE);
                LogUploader.sendLog("1", "5");
                mVideoGuideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogUploader.sendLog("1", "6");
                        if (mVideoGuideView != null) {
                            mVideoGuideView.setVisibility(View.GONE);
                        }
                    }
                });
            }
            // Cleared even when the guide view is missing, so the guide is attempted only once.
            SogouPreferences.getInstance().setBoolean("showVideoPop", false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeVideoGuideView();
                }
            }, DELAY_TIME_3000);
        }
    }

}

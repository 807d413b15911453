/*
 * Hosts the article reading screen. The static gotoActivity overloads pack a NewsEntity, the entry
 * source and a back action into an Intent, start the screen and send entry statistics. onCreate
 * reads these extras and finishes at once when no entity arrived; otherwise it sets up the comment
 * helper, the swipe edge, a ReadingTimer and the WeixinHeadlineReadFirstFrag that shows the
 * article. The timer is resumed and paused with the activity. On destroy, the stopped timer value,
 * the fragment's read-completed flag and an article type derived from the entity go to
 * LogUploader, NewsActionReporter and UmengStats, and CacheCleaner is cleared.
 */
package com.evrovan.weixintopic.read;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.base.BaseFragment;
import com.evrovan.base.view.swipeback.SwipeBackActivity;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.Logger;
import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.weixintopic.NewsActionReporter;
import com.evrovan.weixintopic.WeixinTopicUtils;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.activity.CommentListActivity;
import com.evrovan.weixintopic.read.cache.ReadingTimer;
import com.evrovan.weixintopic.read.comment.helper.CommentSubmitHelper;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.frag.WeixinHeadlineReadFirstFrag;
import com.taltevel.common.util.CityUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * 文件摘要：
 * 微信阅读详情页
 *
 */
public class TTNewsFirstReadActivity extends SwipeBackActivity implements CommentListHost{

    public static final String TAG = "TTNewsFirstReadActivity";

    /** 默认从哪里来**/
    public static final int FROM_DEFAULT = 0;
    /** 通过push点击进入**/
    public static final int FROM_PUSH = 1;
    /** 通过微信频道点击进入**/
    public static final int FROM_WEIXIN_TOPIC = 2;
    /** 从微信收藏点击进入 **/
    public static final int FROM_FAVORITE = 3;
    /** 从卡片点击进入 **/
    public static final int FROM_CARD = 4;
    /** 从搜索结果点击进入 **/
    public static final int FROM_SEARCH_RESULT = 5;
    /** 从转码链接点击进入**/
    public static final int FROM_WEIXIN_TRANSCODING = 6;
    /** 从其他应用点击进入**/
    public static final int FROM_OTHER_APP = 7;
    /**从启动页点击进入 **/
    public static final int FROM_START_PAGE = 8;
    /**从相关文章点击进入 **/
    public static final int FROM_RELATIVE = 9;
    /**从看图读文点击进入 **/
    public static final int FROM_PHOTO_NEWS = 10;
    /**从nbschema进入 **/
    public static final int FROM_SCHEMA = 11;
    /**搜索框状态**/
    public static final int SEARCH_STATUS_UNKNOWN = 0;
    public static final int SEARCH_STATUS_OPEN = 1;//搜索框开着
    public static final int SEARCH_STATUS_CLOSE = 2;//搜索框关着

    /**finish后返回的action */
    /**finish后返回微信频道**/
    public static final int BACK_ACTION_TO_TAB_WECHAT = 0;
    /**finish后返回主页，不包括微信频道 **/
    public static final int BACK_ACTION_TO_TAB_MAIN = 1;

    /**从哪里来**/
    private int mFrom = FROM_DEFAULT;
    /**finish后返回的action */
    private int mBackAction = 0;

    /**文章类型**/
    /**投票**/
    public static final int ARTICLE_TYPE_VOTE = 1;
    /**视频**/
    public static final int ARTICLE_TYPE_VIDEO = 2;
    /**测试文章**/
    public static final int ARTICLE_TYPE_TEST = 3;
    /**新闻**/
    public static final int ARTICLE_TYPE_NEWS = 4;
    /**专题**/
    public static final int ARTICLE_TYPE_SUBJECT = 5;
    /**微信**/
    public static final int ARTICLE_TYPE_WEIXIN = 6;

    /**微信读文详情页**/
    private WeixinHeadlineReadFirstFrag mReadDetailFragment;

    /**
     * The entity extra is read back with getSerializableExtra and cast to NewsEntity.
     */
    public static final String KEY_ENTITY = "entity";
    /**从哪里来**/
    public static final String KEY_FROM = "key.from";
    /**finish后返回的actio n*/
    public static final String KEY_BACK_ACTION = "key.back.action";

    /**
     * Started in onCreate only after initData succeeds; it stays null when onCreate returns early,
     * which onDestroy checks for before stopping it.
     */
    private ReadingTimer mReadingTimer;
    /**对应的实体**/
    public NewsEntity entity;
    /**
     * Set from entity.getKey() once initData has found an entity.
     */
    public String mSid;
    /**
     * Created on demand by initCommentController, either from onCreate or on the first
     * getCyCommentController call.
     */
    private CommentSubmitHelper cyCommentController;
    /** 视频的位置*/
    public static final String KEY_VIDEO_POSITION = "key.video.pos";

  /**
   * All shorter overloads end in the eight-argument form. They default the back action to
   * BACK_ACTION_TO_TAB_MAIN, needNewTask to false and, where not given, the video position to 0
   * and the channel to null with type 0.
   */
  public static void gotoActivity(Context context, NewsEntity entity, int from, int subject_position, ChannelEntity channelEntity, int channelType) {
        gotoActivity(context, entity, from, BACK_ACTION_TO_TAB_MAIN, false, subject_position, channelEntity, channelType);
    }

    public static void gotoActivity(Context context, NewsEntity entity, int from) {
        gotoActivity(context, entity, from, BACK_ACTION_TO_TAB_MAIN, false, 0);
    }

    public static void gotoActivity(Context context, NewsEntity entity, int from, int backAction, boolean needNewTask, int videoPos) {
        gotoActivity(context, entity, from, backAction, needNewTask, videoPos, null, 0);
    }

    public static void gotoActivity(Context context, NewsEntity entity, int from, int backAction, boolean needNewTask, int videoPos, ChannelEntity channelEntity, int channelType) {
        // A call that ViewUtils.isDoubleClick flags is dropped entirely: neither the screen start
        // nor the entry statistics go out.
        if (ViewUtils.isDoubleClick()) {
            return;
        }
        Intent starter = new Intent(context, TTNewsFirstReadActivity.class);
        starter.putExtra(KEY_ENTITY, entity);
        starter.putExtra(KEY_FROM, from);
        starter.putExtra(KEY_BACK_ACTION, backAction);
        starter.putExtra(TTNewsFirstReadActivity.KEY_VIDEO_POSITION, videoPos);
        // NEW_TASK together with CLEAR_TOP is added only when the caller asks for it.
        if (needNewTask) {
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Entry statistics are sent right after the start request, from the caller's context
        // rather than from the new screen.
        startForResult(context, starter);
        sendEntryStatistics(context, entity, from, channelEntity, channelType);
    }

    private static void startForResult(Context context, Intent starter) {
        // From an Activity, the screen starts with request code 1 and the slide-in transition. Any
        // other Context starts it with startActivity, so no result comes back.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(starter, 1);
            ((Activity) context).overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_scale);
        } else {
            context.startActivity(starter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When initData fails it has already called finish, so the rest of setup is skipped and
        // mReadingTimer and the fragment stay null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_detail);
        if (!initData()) {
            return;
        }
        initCommentController();
        initView();
        mReadingTimer = ReadingTimer.start();
        initFragments(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading time is resumed and paused together with the activity.
        mReadingTimer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReadingTimer.pause();
    }

    private void initSwipe() {
        getSwipeBackLayout().setEdgeTrackingEnabled(1);
    }

    private boolean initData() {
        initEntityWithFrom();
        // Without an entity there is nothing to show. An entry from another app or a push first
        // starts EntryActivity; the screen then finishes in every case.
        if (entity == null) {
            Logger.logWarn("entity is null");
            if (mFrom == FROM_OTHER_APP || mFrom == FROM_PUSH) {
                Intent in = new Intent(TTNewsFirstReadActivity.this, EntryActivity.class);
                startActivity(in);
            }
            finish();
            return false;
        }
        mSid = entity.getKey();
        return true;
    }

    private void initEntityWithFrom() {
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras fall back to FROM_DEFAULT and BACK_ACTION_TO_TAB_WECHAT; gotoActivity
            // always writes both, so these defaults apply only to Intents built some other way.
            mFrom = intent.getIntExtra(KEY_FROM, FROM_DEFAULT);
            mBackAction = intent.getIntExtra(KEY_BACK_ACTION, BACK_ACTION_TO_TAB_WECHAT);
            Serializable serializableExtra = intent.getSerializableExtra(KEY_ENTITY);
            if (serializableExtra != null) {
                entity = (NewsEntity) getIntent().getSerializableExtra(KEY_ENTITY);
            }
        }
    }

    private void initView() {
        initSwipe();
    }

    private void initFragments(Bundle savedInstanceState) {
        initReadDetailFragment(savedInstanceState);
    }


    private void initReadDetailFragment(Bundle savedInstanceState) {
        // After a recreation, the fragment manager has restored the earlier detail fragment, so it
        // is looked up and reused instead of being replaced.
        boolean savedInstanceStateIsNotNull = savedInstanceState != null;
        //界面有可能莫名其妙销毁，我们要找回销毁前保存的Fragment
        if (savedInstanceStateIsNotNull) {
            mReadDetailFragment = (WeixinHeadlineReadFirstFrag) getFrag(true);
        }
        if (mReadDetailFragment == null) {
            // A new fragment takes the video position from the Intent only on a first start; on a
            // recreation with no restored fragment it starts at 0.
            mReadDetailFragment = WeixinHeadlineReadFirstFrag.newInstance(entity, mFrom, mBackAction, savedInstanceStateIsNotNull? 0 : getIntent().getIntExtra(KEY_VIDEO_POSITION, 0));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_weixin_readdetail_root, mReadDetailFragment).commit();
        }
    }

    /**
     * Returns the first WeixinHeadlineReadFirstFrag among the manager's fragments. It returns null
     * when the list is null or empty, when none matches, or when isNeedReadDetail is false.
     */
    private Fragment getFrag(boolean isNeedReadDetail) {
        Fragment tagFragment = null;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null || fragments.isEmpty()) {
            return tagFragment;
        }
        for (Fragment fragment : fragments) {
            if (isNeedReadDetail && (fragment instanceof WeixinHeadlineReadFirstFrag)) {
                tagFragment = fragment;
                break;
            }
        }
        return tagFragment;
    }

    @Override
    public void onBackPressed() {
        // The detail fragment decides what back means; default back handling runs only when no
        // fragment was created.
        if (mReadDetailFragment != null) {
            mReadDetailFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSubmitCommentSuccess() {
        // After a comment is posted, the comment list for this entity opens.
        CommentListActivity.gotoAct(TTNewsFirstReadActivity.this, entity.toNewsKey());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is also handed to the comment helper.
        cyCommentController.handleActivityResult(requestCode, resultCode, data);
    }

    public static void sendEntryStatistics(Context context, NewsEntity entity, int from, ChannelEntity channelEntity, int channelType) {
        // The extra is the link, the device mid and the current time joined by single spaces, for
        // example "L M T", and it is sent behind the "1#" prefix. channelId stays null when no
        // channel is given.
        long time = System.currentTimeMillis();
        String logExtra = entity.link + " " + DeviceIds.getMid() + " " + time;
        String channelId = null;
        if (channelEntity != null) {
            channelId = channelEntity.getChannelId() + "";
        }
        LogUploader.sendLogWithExtra("5", "1" + "#" + logExtra, channelId);
        // Only channel types 1 and 2 send an extra log; any other value, such as the 0 the shorter
        // overloads pass, sends nothing here.
        if (channelType == 1) {
            LogUploader.sendLog("39", "43");
        } else if (channelType == 2) {
            LogUploader.sendLog("39", "44");
        }
        NewsActionReporter.reportOpen(context, entity, fromToSource(from));
    }

    /**
     * Maps the entry constant to a report label, for example FROM_CARD to "card".
     * FROM_WEIXIN_TOPIC and FROM_WEIXIN_TRANSCODING map to "channel", and so does any constant
     * without a case, such as FROM_DEFAULT, FROM_START_PAGE and FROM_SCHEMA.
     */
    public static String fromToSource(int from) {
        String source = "channel";
        switch (from) {
            case TTNewsFirstReadActivity.FROM_PUSH:
                source = "push";
                break;
            case TTNewsFirstReadActivity.FROM_CARD:
                source = "card";
                break;
            case TTNewsFirstReadActivity.FROM_WEIXIN_TRANSCODING:
                source = "channel";
                break;
            case TTNewsFirstReadActivity.FROM_FAVORITE:
                source = "collect";
                break;
            case TTNewsFirstReadActivity.FROM_WEIXIN_TOPIC:
                source = "channel";
                break;
            case TTNewsFirstReadActivity.FROM_SEARCH_RESULT:
                source = "search";
                break;
            case TTNewsFirstReadActivity.FROM_OTHER_APP:
                source = "otherapp";
                break;
            case TTNewsFirstReadActivity.FROM_RELATIVE:
                source = "rela_art";
                break;
            case TTNewsFirstReadActivity.FROM_PHOTO_NEWS:
                source = "photo_news";
                break;
        }
        return source;
    }


    @Override
    public CommentSubmitHelper getCyCommentController() {
        initCommentController();
        return cyCommentController;
    }

    private void initCommentController() {
        if (cyCommentController == null) {
            cyCommentController = new CommentSubmitHelper(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Statistics go out only when the fragment exists, that is, when onCreate got past
        // initData. The timer is stopped once, and its value feeds the exit log, the read-time
        // report and, when the article type is known, a "type#value" log.
        super.onDestroy();
        if (cyCommentController != null) {
            cyCommentController.release();
        }
        if (mReadDetailFragment != null) {
            boolean readStatus = mReadDetailFragment.hasReportReadCompleted();
            int articleType = getArticleType();
            if (mReadingTimer != null) {
                long stop = mReadingTimer.stop();
                sendExitStatistics(stop);
                NewsActionReporter.reportReadTime(this, entity, stop, readStatus, fromToSource(mFrom));
                if (articleType != -1) {
                    LogUploader.sendLogWithExtra("4", "27", articleType + "#" + stop);
                }
            }
            // readStatus comes from the fragment's hasReportReadCompleted; a completed read also
            // logs the article type, even when that type is -1.
            if (readStatus) {
                LogUploader.sendLogWithExtra("5", "19", articleType + "");
            }
        }
        // Runs on every destroy, including when onCreate finished early.
        CacheCleaner.clear();
    }

    private int getArticleType() {
        // Checks run in order and the first match wins. A layoutType of 10 gives the vote type,
        // even for a video; next comes video; otherwise the link decides, testing assessment, then
        // campaign, then news, and any other non-empty link counts as weixin. A non-video with an
        // empty link, or a null entity, gives -1.
        int result = -1;
        if (entity != null) {
            if (entity.layoutType == 10) {
                result = ARTICLE_TYPE_VOTE;
            } else if (entity.isVideo()) {
                result = ARTICLE_TYPE_VIDEO;
            } else {
                String url = entity.link;
                if (!TextUtils.isEmpty(url)) {
                    if (WeixinTopicUtils.isAssessmentUrl(url)) {
                        result = ARTICLE_TYPE_TEST;
                    } else if (WeixinTopicUtils.isWeixinCampaignUrl(url)) {
                        result = ARTICLE_TYPE_SUBJECT;
                    } else if (WeixinTopicUtils.isWeixinNewsUrl(url)) {
                        result = ARTICLE_TYPE_NEWS;
                    } else {
                        result = ARTICLE_TYPE_WEIXIN;
                    }
                }
            }
        }
        return result;
    }

    private void sendExitStatistics(long stop) {
        if (entity != null) {
            // The Umeng event value is stop multiplied by 1000; for example, a stop of 12 is sent
            // as 12000.
            LogUploader.sendLog("5", "7#" + entity.link + "#" + stop);
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("news_link", entity.link);
            hashMap.put("mid", DeviceIds.getMid());
            hashMap.put("xid", DeviceIds.getUuid());
            hashMap.put("cur_time", CityUtils.formatTime(System.currentTimeMillis()));
            UmengStats.onEventValue("weixin_read_readtime", hashMap, stop * 1000);
        }
    }

    /**
     * Fragments of this type must implement onBackPressed, the hook that receives back presses
     * forwarded by the hosting screen.
     */
    public static abstract class AbsReadDetailFragment extends BaseFragment{
        /**监听返回键**/
        public abstract void onBackPressed();
    }

}

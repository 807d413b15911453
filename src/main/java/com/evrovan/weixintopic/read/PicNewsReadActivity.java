/*
 * Shows a multi-picture news article in a WebView, opened from an intent that carries a
 * NewsEntity, a starting picture index and a source code. onCreate reads the intent, adds a
 * 1-based group_index parameter to the article URL, builds the views, loads the page and starts a
 * reading timer. The timer pauses and resumes with the activity and is stopped in onDestroy to
 * report how long the article was read. Bottom-bar buttons, a popup menu, the hardware menu key
 * and a long-press picture dialog all lead to handlers for favoriting, sharing, reporting,
 * feedback, refreshing, downloading or opening other activities. Commenting is delegated to
 * CommentSubmitHelper and CommentCountController, both released in onDestroy. When the intent has
 * no entity, the activity finishes inside onCreate before any view is built, and onDestroy skips
 * the WebView teardown.
 */
package com.evrovan.weixintopic.read;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.StatsLogger;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.ErrorPageView;
import com.evrovan.base.JsInvoker;
import com.evrovan.base.view.SogouImageButton;
import com.evrovan.base.view.dlg.LongClickDialog;
import com.evrovan.base.view.dlg.LongClickItem;
import com.evrovan.base.view.webview.CustomWebView;
import com.evrovan.base.view.webview.WebViewLifecycle;
import com.evrovan.download.DownloadLauncher;
import com.evrovan.log.Logger;
import com.evrovan.share.ShareContent;
import com.evrovan.share.ShareHelper;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.profile.FeedbackActivity;
import com.evrovan.weixintopic.NewsActionReporter;
import com.evrovan.weixintopic.fav.FavoriteNewsDao;
import com.evrovan.weixintopic.read.cache.ReadPagerManager;
import com.evrovan.weixintopic.read.cache.ReadingTimer;
import com.evrovan.weixintopic.read.cache.ShareStats;
import com.evrovan.weixintopic.read.activity.CommentListActivity;
import com.evrovan.weixintopic.read.comment.helper.CommentSubmitHelper;
import com.evrovan.weixintopic.read.controller.CommentCountController;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.read.view.ReadFirstTitleBar;
import com.evrovan.weixintopic.sub.SubDetailActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click, error-page refresh, long-click menu, bottom popup menu and comment-host
 * callbacks, so every UI event of the page comes back to this one instance.
 */
public class PicNewsReadActivity extends BaseActivity implements View.OnClickListener, ErrorPageView.OnRefreshListener,
        LongClickDialog.OnLongClickItemListener, BottomMenuPopup.BottomMenuListener, CommentListHost {
    private static final String TAG = "WeixinNewsReadActivity";
    private static final String KEY_ENTITY = "entity";
    private static final String KEY_PIC_INDEX = "pic_index";
    public static final String KEY_FROM = "key_from";

    private ViewGroup webViewContainer;
    private ErrorPageView errorPage;
    private CustomWebView mWebView;
    /**
     * Starts as the entity's open-or-link URL and is then rewritten by groupPicIndex; the feedback
     * and report handlers check it for emptiness before they append the entity link.
     */
    private String mUrl;
    private LinearLayout bottomBar;
    private SogouImageButton btnCollect, btnShare, btnRefresh, btnSet;
    /**
     * Set by fullScreen(); while it is true, neither the settings button nor the menu key can open
     * the bottom menu.
     */
    private boolean isFullScreen;
    /**
     * Set when a menu-key down opens the menu, so that the following onKey call for the same key
     * does not toggle the menu again; onKey clears it every time.
     */
    private boolean isMenuLocked;
    /**
     * Null only when the intent lacked it; the activity then finishes in onCreate and leaves the
     * views, timer and comment count controller uninitialised.
     */
    private NewsEntity entity;
    private CommentCountController commentNumController;
    private CommentSubmitHelper cyCommentController;
    private ReadFirstTitleBar titleBar;


    /**
     * Exposes the helper created in onCreate to comment views that use this activity as their
     * host.
     */
    @Override
    public CommentSubmitHelper getCyCommentController() {
        return cyCommentController;
    }

    /**
     * After a comment is posted, opens the comment list for this article's key.
     */
    @Override
    public void onSubmitCommentSuccess() {
        CommentListActivity.gotoAct(this, entity.toNewsKey());
    }

    /**
     * Created at the end of onCreate. A finish() inside onCreate makes Android go straight to
     * onDestroy without onResume or onPause, so those two can use the timer without a null check.
     */
    private ReadingTimer mReadingTimer;

    /**
     * Opens the gallery at its first picture: index 0 becomes group_index=1 in the URL.
     */
    public static void gotoPicNewsReadActivity(Context context, NewsEntity entity, int from) {
        gotoPicNewsReadActivity(context, entity, 0, from);
    }

    /**
     * The index is 0-based. The entity travels as a Serializable extra and is read back in
     * initData.
     */
    public static void gotoPicNewsReadActivity(Context context, NewsEntity entity, int index, int from) {
        Intent intent = new Intent(context, PicNewsReadActivity.class);
        intent.putExtra(KEY_ENTITY, entity);
        intent.putExtra(KEY_PIC_INDEX, index);
        intent.putExtra(KEY_FROM, from);
        start(context, intent);
    }

    /**
     * Only an Activity context can apply the slide-in and scale transition; any other context just
     * starts the intent as given.
     */
    private static void start(Context context, Intent intent) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.activity_in_from_right,
                    R.anim.activity_scale);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_news_read);
        // The comment helper and the pager attachment are created before initData, so they exist
        // even when initData finishes the activity, and onDestroy releases them in either case.
        cyCommentController = new CommentSubmitHelper(this);
        ReadPagerManager.getInstance().attach(this);
        initData();
        if (entity == null) {
            return; // initData() has finished it
        }
        // Views must exist before loadUrl, because the WebView client shows errorPage when the
        // load fails.
        initViews();
        mWebView.loadUrl(mUrl);

        dataStat("23", "weixin_picturenews_show");
        // Timing starts only after the page load has been requested and the show event has been
        // logged.
        mReadingTimer = ReadingTimer.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the WebView and the reading timer in step with the activity's foreground state.
        WebViewLifecycle.resume(mWebView);
        mReadingTimer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebViewLifecycle.pause(mWebView);
        mReadingTimer.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when initComment never ran because the entity was missing.
        if (commentNumController != null) {
            commentNumController.unregisterCommentBus();
        }
        if (cyCommentController != null) {
            cyCommentController.release();
        }
        ReadPagerManager.getInstance().release();
        if (entity == null) {
            return; // finished in onCreate
        }
        // The WebView is detached from its container before it is destroyed, and the field is
        // cleared so that no later callback touches the destroyed view.
        webViewContainer.removeAllViews();
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;

        // stop() returns the total reading time. That time goes to the action reporter and is also
        // uploaded as key#time, e.g. key k1 and time 42 give "k1#42".
        long readingTime = mReadingTimer.stop();
        NewsActionReporter.reportReadTime(this, entity, readingTime, false,
                TTNewsFirstReadActivity.fromToSource(mFrom));
        // 文章停留时间
        LogUploader.sendLogWithExtra("4", "27", entity.getKey() + "#" + readingTime);
        CommentGuideHelper.release();
    }

    /**
     * Places the error page inside the WebView container and registers this activity as its
     * refresh listener, so a retry there calls onRefresh.
     */
    private void initErrorPage() {
        errorPage = new ErrorPageView(this, webViewContainer, this);
    }

    /**
     * A missing entity makes the activity finish. Otherwise the URL gets its picture index, and
     * the source code is turned into a source string for the open report.
     */
    private void initData() {
        Intent i = getIntent();
        entity = (NewsEntity) i.getSerializableExtra(KEY_ENTITY);
        if (entity != null) {
            mUrl = entity.getOpenOrLink();
            groupPicIndex(i.getIntExtra(KEY_PIC_INDEX, 0));
            mFrom = i.getIntExtra(KEY_FROM, 0);
            String source = TTNewsFirstReadActivity.fromToSource(mFrom);
            NewsActionReporter.reportOpen(SogouApplication.getInstance(), entity, source);
        } else {
            finish();
        }
    }

    /**
     * 在url中设置group_index参数（图片序号从1开始），已有则替换
     */
    private void groupPicIndex(int index) {
        // Only a parameter preceded by "&" matches. For "a?id=1&group_index=3" and index 0, the
        // URL becomes "a?id=1&group_index=1".
        Pattern pattern = Pattern.compile("(&group_index=[0-9]+)");
        Matcher matcher = pattern.matcher(mUrl);
        if (matcher.find()) {
            mUrl = mUrl.replace(matcher.group(1), "&group_index=" + String.valueOf(index + 1));
        } else {
            // Appends the parameter when no match is found, with "?" or "&" depending on whether a
            // query already exists; e.g. "a" with index 2 gives "a?group_index=3".
            mUrl += (mUrl.contains("?") ? "&" : "?") + "group_index=" + (index + 1);
        }
    }

    private int mFrom;
    private BottomMenuPopup bottomMenu;
    /**
     * Menu item ids, dispatched by onMenuClicked.
     */
    public static final int ID_MENU_REFRESH = 0;
    public static final int ID_MENU_DISLIKE = 1;
    public static final int ID_MENU_REPORT = 2;
    public static final int ID_MENU_FEEDBACK = 3;

    /**
     * Builds the popup that onSetBtnClicked shows, with refresh, report and feedback entries; this
     * activity receives both the item clicks and the dismissal.
     */
    private void initBottomMenu() {
        bottomMenu = new BottomMenuPopup(this);
        bottomMenu.setListener(this);
        BottomMenuPopup.MenuItem menu1 = bottomMenu.new MenuItem(ID_MENU_REFRESH, R.drawable.pic_news_refresh_ic, getString(R.string.refresh));
        BottomMenuPopup.MenuItem menu3 = bottomMenu.new MenuItem(ID_MENU_REPORT, R.drawable.pic_news_read_pop_report_ic, getString(R.string.weixin_warning));
        BottomMenuPopup.MenuItem menu4 = bottomMenu.new MenuItem(ID_MENU_FEEDBACK, R.drawable.pic_news_read_pop_mail_ic, getString(R.string.weixin_report_email));
        bottomMenu.setMenuItems(menu1, menu3, menu4);
    }

    /**
     * Fills the title bar from the entity. Back runs the same animated finish as the back key, and
     * tapping a subscription item opens its detail page.
     */
    private void initTitleBar() {
        titleBar = (ReadFirstTitleBar) findViewById(R.id.weixin_pic_news_titlebar_container);
        titleBar.setStyle(true);
        titleBar.setData(entity);
        titleBar.setOnItemClickListener(new ReadFirstTitleBar.OnItemClickListener() {
            @Override
            public void onBackClick() {
                onBackBtnClicked();
            }

            @Override
            public void onItemClick(SubscribeEntity item) {
                SubDetailActivity.gotoActivity(PicNewsReadActivity.this, item);
            }
        });
    }

    /**
     * Order matters: webViewContainer must be set before initErrorPage uses it, and initBottomBar
     * needs the entity for the favorite state and the comment controller.
     */
    private void initViews() {
        webViewContainer = (ViewGroup) findViewById(R.id.webView_container);
        initWebView();
        initErrorPage();
        initTitleBar();
        initBottomBar();
        initBottomMenu();
    }

    public void initWebView() {
        mWebView = (CustomWebView) findViewById(R.id.webView);
        // Exposes a JsInvoker to page script under the name "JSInvoker".
        mWebView.addJavascriptInterface(new JsInvoker(this, mWebView), "JSInvoker");
        mWebView.setCustomWebViewClient(new CustomWebView.CustomWebViewClient() {
            @Override
            protected boolean overrideUrlLoading(WebView view, String url) {
                // Every navigation inside the page opens the secondary activity instead; returning
                // true keeps this WebView on the current page.
                PicNewsReadSecondActivity.gotoPicNewsReadActivity(PicNewsReadActivity.this, url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                Logger.logInfo(TAG, "onReceivedError");
                // A failed load shows the error page over the container; its retry goes through
                // onRefresh.
                errorPage.show();
            }
        });
        mWebView.setCustomWebChromeClient(new CustomWebView.CustomWebChromeClient(this) {});
        // Downloads triggered by the page are passed on; only the URL and MIME type reach
        // DownloadLauncher.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public synchronized void onDownloadStart(String url, String userAgent,
                                                     String contentDisposition, String mimetype, long contentLength) {
                onDownloadImageClicked(url, contentDisposition, mimetype, contentLength);
            }
        });
    }

    private void initBottomBar() {
        bottomBar = (LinearLayout) findViewById(R.id.ll_bottom_bar);
        btnCollect = (SogouImageButton) findViewById(R.id.collect);
        // The favorite state is looked up by the entity link, so the button shows as selected for
        // articles that were already saved.
        String url = entity != null ? entity.link : null;
        btnCollect.setSelected(FavoriteNewsDao.isSaved(this, url));
        btnCollect.setOnClickListener(this);
        btnShare = (SogouImageButton) findViewById(R.id.share);
        btnShare.setOnClickListener(this);
        btnRefresh = (SogouImageButton) findViewById(R.id.refresh);
        btnRefresh.setOnClickListener(this);
        btnSet = (SogouImageButton) findViewById(R.id.set);
        btnSet.setOnClickListener(this);
        initComment();
    }

    /**
     * Replaces the refresh button with the write-comment and read-comment buttons. The count
     * controller binds the count text, and its bus is registered before the first fetch, then
     * unregistered in onDestroy.
     */
    private void initComment() {
        TextView tv = (TextView) findViewById(R.id.tv_comment_write_btn);
        tv.setOnClickListener(this);
        FrameLayout flcomment = (FrameLayout) findViewById(R.id.fl_comment_read_btn);
        flcomment.setOnClickListener(this);
        btnRefresh.setVisibility(View.GONE);
        tv.setVisibility(View.VISIBLE);
        flcomment.setVisibility(View.VISIBLE);
        TextView tvCommentNum = (TextView) findViewById(R.id.commentNumTv);
        commentNumController = new CommentCountController(this, tvCommentNum, this, entity);
        /**
         * 获取评论总数的回调，如果评论数大于0则显示评论按钮icon动画，否则不显示
         */
        commentNumController.setListener(new CommentCountController.CommentCountListener() {
            @Override
            public void onCountChanged(int count) {
                // The comment guide is shown only for a positive count and only while the activity
                // is not destroyed.
                if (count > 0 && PicNewsReadActivity.this != null && !PicNewsReadActivity.this.isDestroyed2()) {
                    CommentGuideHelper.showCommentGuide(PicNewsReadActivity.this, findViewById(R.id.iv_comment_read_btn));
                }
            }
        });
        commentNumController.registerCommentBus();
        commentNumController.fetchCommentCount();
    }

    /**
     * Expects exactly three entries keyed by the long-click ids, each a URL. An empty entry drops
     * its item, and the whole array is handed back as msg in onLongClickItem.
     */
    public void showLongClickDialog(SparseArray<String> sw2) {
        if (sw2 != null && sw2.size() == 3) {
            ArrayList<LongClickItem> itemList = new ArrayList<LongClickItem>();
            if (!TextUtils.isEmpty(sw2.get(ID_LONG_CLICK_SAVE_PIC))) {
                itemList.add(new LongClickItem(ID_LONG_CLICK_SAVE_PIC, getString(R.string.weixin_save_pic)));
            }
            if (!TextUtils.isEmpty(sw2.get(ID_LONG_CLICK_SAVE_SOURCE))) {
                itemList.add(new LongClickItem(ID_LONG_CLICK_SAVE_SOURCE, "来源"));
            }
            if (!TextUtils.isEmpty(sw2.get(ID_LONG_CLICK_SAVE_SEARCH))) {
                itemList.add(new LongClickItem(ID_LONG_CLICK_SAVE_SEARCH, "识图"));
            }
            // With no usable entry, the method returns before logging the long-press stat. An
            // array of any size other than three skips the dialog but still logs the stat.
            if (itemList.size() == 0) {
                return;
            }
            LongClickDialog.showLongClickMenuDialog(this, itemList, sw2);
        }
        dataStat("38", "weixin_picturenews_longpress");
    }

    /**
     * The visibility changes are posted so that they run on each view's UI thread, while the flag
     * changes at once. INVISIBLE keeps the bars' layout space, so the page does not reflow.
     */
    public void fullScreen(boolean full) {
        if (full) {
            titleBar.post(new Runnable() {
                @Override
                public void run() {
                    titleBar.setVisibility(View.INVISIBLE);
                }
            });
            bottomBar.post(new Runnable() {
                @Override
                public void run() {
                    bottomBar.setVisibility(View.INVISIBLE);
                }
            });
            isFullScreen = true;
        } else {
            titleBar.post(new Runnable() {
                @Override
                public void run() {
                    titleBar.setVisibility(View.VISIBLE);
                }
            });
            bottomBar.post(new Runnable() {
                @Override
                public void run() {
                    bottomBar.setVisibility(View.VISIBLE);
                }
            });
            isFullScreen = false;
        }
    }

    public void onClick(View v) {
        // These listeners are set only in initViews, which runs only with a non-null entity, so
        // the cases can use entity directly.
        switch (v.getId()) {
            case R.id.tv_comment_write_btn:
                cyCommentController.startComment(entity.toNewsKey());
                StatsLogger.logWithExtra("4", "1", "readpage_commentbox_click");
                break;
            case R.id.fl_comment_read_btn:
                CommentListActivity.gotoAct(this, entity.toNewsKey());
                StatsLogger.logWithExtra("4", "2", "readpage_commentclick_view");
                break;
            case R.id.collect:
                onCollectBtnClicked();
                break;
            case R.id.share:
                onShareBtnClicked();
                break;
            case R.id.refresh:
                onRefreshBtnClicked();
                break;
            case R.id.set:
                onSetBtnClicked();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result so the comment helper can handle the requests it started.
        cyCommentController.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMenuClicked(BottomMenuPopup.MenuItem item) {
        switch (item.getId()) {
            case ID_MENU_REFRESH:
                onRefreshBtnClicked();
                break;
            case ID_MENU_DISLIKE:
                onDislikeBtnClicked();
                break;
            case ID_MENU_REPORT:
                onReportBtnClicked();
                break;
            case ID_MENU_FEEDBACK:
                onFeedBackBtnClicked();
                break;
            default:
                break;
        }
        // Every chosen item also clears the settings button's selected look that was set when the
        // menu opened.
        btnSet.setSelected(false);
    }

    @Override
    public void onMenuDismiss(boolean fromPopupWindow) {
        // Closing the popup without choosing an item also clears the selection.
        btnSet.setSelected(false);
    }

    public void onBackBtnClicked() {
        finishWith2RightAnim();
    }

    @Override
    public void onRefresh() {
        onRefreshBtnClicked();
    }

    private void onFeedBackBtnClicked() {
        StringBuilder buffer = new StringBuilder("http://news-portal.example/wxpage/ttnews_feedback.html");
        try {
            buffer.append("?").append("entrytype").append("=").append("39").append("&")
                    .append("url").append("=");
            if (!TextUtils.isEmpty(mUrl)) {
                buffer.append(URLEncoder.encode(entity.link, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset, so this branch is not expected to run; if it did, the
            // partly built URL would still be opened.
            e.printStackTrace();
        }
        Intent intent = new Intent(this, FeedbackActivity.class);
        intent.putExtra("key.open.url", buffer.toString());
        startActivity(intent);
    }

    private void onReportBtnClicked() {
        // Builds the report URL from the encoded title, the optional link and the first picture,
        // if any, and opens it in the in-app browser titled with the warning string.
        StringBuilder buffer = new StringBuilder("http://news-portal.example/wxpage/report.php?type=4");
        try {
            buffer.append("&page=entry").append("&title=")
                    .append(URLEncoder.encode(entity.title, "UTF-8"));
            if (!TextUtils.isEmpty(mUrl)) {
                buffer.append("&url=").append(URLEncoder.encode(entity.link, "UTF-8"));
            }
            buffer.append("&img=");
            ArrayList<String> picList = entity.imageList;
            if (picList != null && picList.size() > 0) {
                String pic = picList.get(0);
                if (!TextUtils.isEmpty(pic)) {
                    buffer.append(URLEncoder.encode(pic, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BrowserActivity.openUrl(this, getResources().getString(R.string.weixin_warning), buffer.toString(), false, true);
    }

    private void onDislikeBtnClicked() {
        // Shows a toast, reports the dislike, then broadcasts the link so list screens can drop
        // the item. An empty link gives an empty list.
        Toast.makeText(this, getResources().getString(R.string.weixin_reduce_content), Toast.LENGTH_SHORT).show();
        NewsActionReporter.reportDislike(this, entity);
        // 通过广播通知列表页移除该新闻
        Intent intent = new Intent("action_news_dislike_receiver");
        ArrayList<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(entity.link)) {
            list.add(entity.link);
        }
        intent.putStringArrayListExtra("intent_news_link", list);
        sendBroadcast(intent);
    }

    /**
     * Used by the long-press save item, which knows only the picture URL, so the MIME type
     * defaults to "image/jpg".
     */
    private void onDownloadImageClicked(String url) {
        onDownloadImageClicked(url, "", "image/jpg", 0);
    }

    private void onDownloadImageClicked(String url, String contentDisposition, String mimetype,
                                        long contentLength) {
        DownloadLauncher.downloadImage(url, mimetype, this);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The menu key toggles the menu only when no key-down has just locked it and the page is
        // not full screen. It always consumes the key and clears the lock.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (!isMenuLocked && !isFullScreen) {
                    onSetBtnClicked();
                }
                isMenuLocked = false;
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed and runs the same animated finish as the title bar's back button.
            case KeyEvent.KEYCODE_BACK:
                onBackBtnClicked();
                return true;
            case KeyEvent.KEYCODE_MENU:
                // The lock prevents onKey from toggling the menu shut right after this key-down
                // opened it.
                if (!isMenuLocked && !isFullScreen) {
                    onSetBtnClicked();
                    isMenuLocked = true;
                }
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggles the popup, and does nothing while in full screen.
     */
    private void onSetBtnClicked() {
        if (!isFullScreen) {
            if (!bottomMenu.isShowing()) {
                bottomMenu.showAt(btnSet);
                btnSet.setSelected(true);
            } else {
                bottomMenu.dismiss();
            }
        }
    }

    private void onRefreshBtnClicked() {
        // The error page is hidden only when tryRefreshWithToast returns true; otherwise it stays
        // visible.
        if (mWebView.tryRefreshWithToast()) {
            errorPage.hide();
        }
    }

    private void onShareBtnClicked() {
        if (entity != null) {
            showShareDialog();
            NewsActionReporter.reportShare(this, entity);
        }
    }

    /**
     * Whether the action is an add or a remove depends on the saved state of the link. The first
     * favorite ever also shows a one-time alert, recorded in preferences, and the broadcast
     * carries action 1 for an add or 2 for a remove, together with the entity.
     */
    private void onCollectBtnClicked() {
        int action;
        if (FavoriteNewsDao.isSaved(this, entity.link)) {
            btnCollect.setSelected(false);
            FavoriteNewsDao.removeFavorite(this, entity.link);
            Toast.makeText(this, "取消收藏", Toast.LENGTH_LONG).show();
            NewsActionReporter.reportUnfavorite(this, entity);
            action = 2;
        } else {
            btnCollect.setSelected(true);
            FavoriteNewsDao.addFavorite(this, entity);
            if (!SogouPreferences.getInstance().isCollectAlertShowed()) {
                showCollectAlert();
                SogouPreferences.getInstance().setCollectAlertShowed(true);
            }
            Toast.makeText(this, "收藏成功", Toast.LENGTH_LONG).show();
            NewsActionReporter.reportFavorite(this, entity);
            // 收藏按钮点击事件
            dataStat("36", "weixin_picturenews_collectclick");
            action = 1;
        }
        Intent intent = new Intent("action.refresh.favor.data");
        intent.putExtra("key.action", action);
        intent.putExtra("key.entity", entity);
        sendBroadcast(intent);
    }

    /**
     * An outside touch cannot dismiss the dialog. Both buttons dismiss it only while the activity
     * is alive and the dialog is still showing.
     */
    private void showCollectAlert() {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_collect_alert_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFinishOrDestroy() && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isFinishOrDestroy() && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    private void showShareDialog() {
        ShareContent shareContent = new ShareContent();
        shareContent.setTitle(entity.title);
        // Uses the first picture as the share image, or an empty string when there are no
        // pictures.
        shareContent.setImageUrl(entity != null && entity.imageList != null && entity.imageList.size() > 0 ? entity.imageList.get(0) : "");
        shareContent.setAuthor(entity.pubSource);
        shareContent.setReadCount(entity.readNum + "");
        shareContent.setLink(entity.link);
        ShareHelper.showShareDialog(this, mWebView, 2, shareContent, new ShareHelper.ShareSelectListener() {
            @Override
            public void onItemSelected(String shareTypeName) {
                // Each share target the user picks is reported separately from the earlier
                // reportShare call.
                ShareStats.reportShare(PicNewsReadActivity.this, shareTypeName, false);
            }
        });
        // 分享按钮点击事件
        dataStat("37", "weixin_picturenews_shareclick");
    }

    /**
     * These ids are both the dialog item ids and the keys into the SparseArray of URLs built for
     * showLongClickDialog.
     */
    public static final int ID_LONG_CLICK_SAVE_PIC = 0;
    public static final int ID_LONG_CLICK_SAVE_SOURCE = 1;
    public static final int ID_LONG_CLICK_SAVE_SEARCH = 2;

    @Override
    public void onLongClickItem(int id, Object msg) {
        // msg is the same array that showLongClickDialog passed to the dialog, so each id reads
        // back the URL of its own item.
        SparseArray<String> sw2 = (SparseArray<String>) msg;
        String url = sw2.get(id);
        switch (id) {
            case ID_LONG_CLICK_SAVE_PIC:
                // 长按-保存按钮点击事件
                dataStat("39", "weixin_picturenews_longpress_savepic");
                onDownloadImageClicked(url);
                break;
            case ID_LONG_CLICK_SAVE_SOURCE:
                dataStat("40", "weixin_picturenews_longpress_source");
                onImageSourceClicked(url);
                break;
            case ID_LONG_CLICK_SAVE_SEARCH:
                dataStat("41", "weixin_picturenews_longpress_distinguish");
                onImageSearchClicked(url);
                break;
            default:
                break;
        }
    }

    private void onImageSearchClicked(String url) {
        PicNewsReadSecondActivity.gotoPicNewsReadActivity(this, url);
    }

    private void onImageSourceClicked(String url) {
        PicNewsReadThirdActivity.gotoPicNewsReadActivity(this, url);
    }

    /**
     * Returns the title-bar and bottom-bar heights as JSON in pixels, since getDimension applies
     * the density; e.g. 48dp at density 2 gives topHeight 96.0. A JSON error returns an empty
     * string.
     */
    public String getTabbarHeight() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("topHeight",
                    getResources().getDimension(R.dimen.titlebar_height));
            jsonObject.put("bottomHeight",
                    getResources().getDimension(R.dimen.web_bottombar_height));
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Shared by the show, long-press, favorite and share events; each caller passes its own detail
     * code.
     */
    private void dataStat(String detail, String eventId) {
        LogUploader.sendLog("2", detail);
    }
}

/*
 * Shows a subscription entity's H5 detail page in a web view. gotoActivity passes the entity as a
 * serializable extra, and onCreate builds a URL whose req query holds common params plus the
 * entity JSON, loads it and starts a reading timer. onResume and onPause resume and pause both the
 * web view and the timer, and onDestroy stops the timer and reports the duration. A load error
 * swaps the web view for a failure view; its refresh button, or the popup menu's refresh item,
 * reloads only when the network is up. Subscribe requests from the page arrive in subscribeAction,
 * which keeps a loading dialog up while the repository works.
 */
package com.evrovan.weixintopic.sub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.JsInvoker;
import com.evrovan.base.view.SogouPopupWindow;
import com.evrovan.base.view.dlg.LoadingDialog;
import com.evrovan.base.view.webview.CustomWebView;
import com.evrovan.base.view.webview.ProgressBarController;
import com.evrovan.base.view.webview.WebViewLifecycle;
import com.evrovan.log.Logger;
import com.evrovan.log.ViewUtils;
import com.evrovan.share.ShareContent;
import com.evrovan.share.ShareHelper;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.WeixinTopicUtils;
import com.evrovan.weixintopic.read.cache.ReadingTimer;
import com.evrovan.weixintopic.read.entity.SubscribeEntity;
import com.evrovan.weixintopic.read.view.FailedView;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 微信号Detail
 *
 */
public class SubDetailActivity extends BaseActivity implements JsInvoker.SubscribeCallback {

    /**
     * Extra key written by gotoActivity and read back in onCreate; both sides must use this same
     * key.
     */
    private static final String KEY_NEWSRECSUBITEM = "item";

    /**
     * Set to the SubscribeManager singleton in onCreate and used only by subscribeAction.
     */
    private SubscribeRepository mSubManager;

    private CustomWebView mWebView;
    private FailedView mFailedView;
    private View mWebViewContainer;

    private View mTitleBarContainer;
    private TextView mTvTitle;
    private View mIvBack, mIvMore;
    private ProgressBarController mProgressBar;

    private SubscribeEntity mNewsRecSubItem;

    private ReadingTimer mReadingTimer;

    /**
     * Full page URL including the encoded req query; the share action also uses it as the shared
     * link.
     */
    private String mUrl;

    /**
     * Non-null only while a dialog is showing, so null doubles as the "not showing" flag.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * Null arguments are logged and ignored. The entity travels as a Serializable extra because
     * onCreate reads it with getSerializableExtra.
     */
    public static void gotoActivity(Context context, SubscribeEntity item) {
        if (context == null || item == null) {
            Logger.logError("NewsRecSubItem is null");
            return;
        }
        Intent intent = new Intent(context, SubDetailActivity.class);
        intent.putExtra(KEY_NEWSRECSUBITEM, item);
        context.startActivity(intent);

        // overridePendingTransition exists only on Activity, so other contexts open without the
        // slide-in animation.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_scale);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_detail);

        mSubManager = SubscribeManager.getInstance();
        mNewsRecSubItem = (SubscribeEntity) getIntent().getSerializableExtra(KEY_NEWSRECSUBITEM);
        // Without the entity there is nothing to load, so the activity finishes before any view is
        // set up.
        if (null == mNewsRecSubItem) {
            finish();
        } else {
            initViews();
            JSONObject json = new JSONObject();
            try {
                WeixinTopicUtils.putCommonParams(json);
                //统一格式json
                json.put("target_obj", mNewsRecSubItem.toJson());
                // For an h5Link value base, the result is base?req= followed by the UTF-8
                // percent-encoded JSON, so braces, quotes and colons survive as one query value.
                mUrl = mNewsRecSubItem.h5Link + "?req=" + URLEncoder.encode(json.toString(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                Logger.logError("json build failed");
                // Finishing and returning here skips both the page load and the timer start, so
                // mReadingTimer stays null for onDestroy.
                finish();
                return;
            }

            mWebView.loadUrl(mUrl);
            // The timer starts only after the load has been issued, so any earlier failure path
            // leaves it null.
            mReadingTimer = ReadingTimer.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        WebViewLifecycle.destroy(mWebView);

        // the activity may have finished before the timer was started
        if (mReadingTimer == null) {
            return;
        }

        // stop returns the elapsed reading time, which is sent as a string.
        long time = mReadingTimer.stop();

        // report reading duration
        LogUploader.sendLogWithExtra("4", mNewsRecSubItem.type == 2 ? "29" : "28", "" + time);
    }

    private void initViews() {
        mWebViewContainer = findViewById(R.id.weixin_subdetail_webview_container);
        mTitleBarContainer = findViewById(R.id.weixin_subdetail_titlebar_container);

        mFailedView = (FailedView) findViewById(R.id.weixin_subdetail_failedview);
        mFailedView.setNetErrorStyle();
        mFailedView.findViewById(R.id.error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleOnRefreshClick();
            }
        });
        mIvBack = findViewById(R.id.weixin_subdetail_titlebar_iv_back);
        mIvMore = findViewById(R.id.weixin_subdetail_titlebar_iv_more);
        mTvTitle = (TextView) findViewById(R.id.weixin_subdetail_titlebar_tv);

        initWebView();

        if (mNewsRecSubItem != null) {
            // Type 1 gets the word title; every other type gets the gzh title.
            mTvTitle.setText(mNewsRecSubItem.type == 1 ? R.string.weixin_subdetail_title_word : R.string.weixin_subdetail_title_gzh);
        }

        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit();
            }
        });

        mIvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopMenu();
            }
        });

    }


    /**
     * The failure view is hidden before the reload, so a new load error can show it again through
     * onReceivedError. With no network, a toast appears and the failure view stays.
     */
    private void handleOnRefreshClick() {
        if (NetworkUtil.isNetworkAvailable(SubDetailActivity.this)) {
            mWebViewContainer.setVisibility(View.VISIBLE);
            mFailedView.setVisibility(View.GONE);
            mWebView.reload();
        } else {
            ToastUtil.show(SubDetailActivity.this, R.string.network_refresh_fail);
        }
    }

    private void initWebView() {
        mWebView = (CustomWebView) findViewById(R.id.webview);
        // The controller is bound to the progress layout IDs and initialised before the chrome
        // client receives it.
        mProgressBar = new ProgressBarController(this, R.id.progress_view, R.id.progress_rl);
        mProgressBar.init();

        mWebView.setCustomWebChromeClient(new CustomWebView.CustomWebChromeClient(this, mProgressBar));
        // Page scripts reach native code under the name JSInvoker. The invoker receives this
        // activity, which implements SubscribeCallback.
        mWebView.addJavascriptInterface(new JsInvoker(this, mWebView), "JSInvoker");
        mWebView.setCustomWebViewClient(new CustomWebView.CustomWebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error hides the page. Only handleOnRefreshClick shows it again.
                mFailedView.setVisibility(View.VISIBLE);
                mWebViewContainer.setVisibility(View.GONE);
            }
        });
    }

    private void exit() {
        // The exit animation mirrors the slide-in used by gotoActivity.
        finish();
        overridePendingTransition(R.anim.no_move, R.anim.activity_out_to_right);
    }

    @Override
    protected boolean onBackKeyDown() {
        exit();
        // Returning true consumes the back key, so exit's animation is used instead of the default
        // finish.
        return true;
    }

    /*===========Menu related =======================================================*/

    private SogouPopupWindow mPopupWindow;

    private void showPopMenu() {
        // Logged on every menu open, not only the first.
        LogUploader.sendLog("2", "47");
        // The popup is built once, on first use, and reused on later opens.
        if (mPopupWindow == null) {
            View menuLayout = LayoutInflater.from(this).inflate(R.layout.popup_titlebar_menu, null);
            LinearLayout llMenuContainer = (LinearLayout) menuLayout.findViewById(R.id.ll_menu_container);
            ImageView ivHighLight = (ImageView) menuLayout.findViewById(R.id.read_pop_raw);

            addMenuItem(llMenuContainer, R.string.refresh, R.drawable.icon_titlebar_menu_refresh, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is already set by the time a click can happen, because the window
                    // is created before it is ever shown.
                    mPopupWindow.dismiss();
                    handleOnRefreshClick();
                    LogUploader.sendLog("2", "48");
                }
            });
            addMenuDivider(llMenuContainer);
            addMenuItem(llMenuContainer, R.string.share, R.drawable.icon_titlebar_menu_share, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();
                    onShareClick();
                    LogUploader.sendLog("2", "49");
                }
            });


            // Pressing the more icon also puts the popup's highlight image into the pressed state.
            ViewUtils.setPressedOnTouch(mIvMore, new View[]{mIvMore, ivHighLight});

            mPopupWindow = new SogouPopupWindow(menuLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // PopupWindow dismisses on outside touch only when it has a background on some
            // platform versions, so an empty drawable is set.
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.update();
            mPopupWindow.setTouchable(true);
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
        }

        // The x offset equals the title bar width, which pushes the drop-down toward the right
        // edge under the title bar.
        mPopupWindow.showAsDropDown(mTitleBarContainer, mTitleBarContainer.getWidth(), 0);
    }

    /**
     * 微信号分享，本地实现，不需要JS 支持
     */
    private void onShareClick() {
        // The title comes from whatever page the web view currently shows.
        String title = mWebView.getTitle();
        // An empty tag icon gives an empty image URL.
        String desc = !TextUtils.isEmpty(mNewsRecSubItem.getTagIcon()) ? mNewsRecSubItem.getTagIcon() : "";

        ShareContent replyContent = new ShareContent();
        replyContent.setTitle(title);
        replyContent.setImageUrl(desc);
        // The shared link is the full URL including the req query, so recipients open the same
        // entity.
        replyContent.setLink(mUrl);
        ShareHelper.showShareDialog(this, mWebView, 2, replyContent, null);
    }


    private void addMenuItem(LinearLayout container, int textId, int imageId, View.OnClickListener listener) {
        // Inflated with no parent, so the layout params below, not the XML, set the size.
        LinearLayout ll = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_titlebar_menu, null);
        TextView tvMenu = (TextView) ll.findViewById(R.id.tv_menu);
        tvMenu.setText(getString(textId));
        ImageView ivMenu = (ImageView) ll.findViewById(R.id.iv_menu);
        ivMenu.setImageDrawable(getResources().getDrawable(imageId));

        // A width of -1 is MATCH_PARENT; the height comes from the menu item dimension.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, getResources().getDimensionPixelSize(R.dimen.titlebar_menu_item_height));
        ll.setOnClickListener(listener);
        container.addView(ll, params);
    }

    private void addMenuDivider(LinearLayout container) {
        View dividerView = new View(this);
        dividerView.setBackgroundResource(R.drawable.home_menu_divider);
        // The divider is 0.6 dp tall, converted to pixels for the current density.
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dp2px(.6f));
        dividerView.setLayoutParams(layoutParams);
        container.addView(dividerView, layoutParams);
    }

    /**
     * 微信号详情的订阅/取消订阅。H5里触发
     */
    @Override
    public void subscribeAction(boolean isSub, String webView) {
        // The dialog is shown before the request starts. Each handler dismisses it after its
        // superclass onResult has run, on both success and failure.
        showLoadingDialog();
        if (isSub) {
            // "sub_detail" tags the request's origin. The page-supplied webView string is passed
            // through to the handler unchanged.
            mSubManager.subscribe(this, mNewsRecSubItem, "sub_detail", new SubscribeResultHandler(this, mWebView, true, webView) {
                @Override
                public void onResult(boolean success, boolean isSubaction) {
                    super.onResult(success, isSubaction);
                    dismissLoadingDialog();
                }
            });
        } else {
            mSubManager.unsubscribe(this, mNewsRecSubItem, "sub_detail", new SubscribeResultHandler(this, mWebView, false, webView) {
                @Override
                public void onResult(boolean success, boolean isSubaction) {
                    super.onResult(success, isSubaction);
                    dismissLoadingDialog();
                }
            });
        }
    }

    /**
     * 显示loading view.
     */
    public void showLoadingDialog() {
        // The null guard stops a second request from stacking another dialog on top of one already
        // showing.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this, new Handler(), 
                    getString(R.string.opting_plz_wait));
            mLoadingDialog.show();
        }
    }

    /**
     * 隐藏loading view.
     */
    public void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            // Clearing the field lets the next showLoadingDialog create and show a fresh dialog.
            mLoadingDialog = null;
        }
    }
}

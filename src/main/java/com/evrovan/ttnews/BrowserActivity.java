/*
 * Hosts one web page in a CustomWebView with a title bar, a progress bar and a no-network panel.
 * Callers start it through the openUrl overloads, which fill intent extras with defaults; onCreate
 * reads them back, builds the title bar, configures the web view and loads mOpenUrl. Page errors
 * swap the web view container for the error panel, and loadUrl(url, true) swaps them back. The
 * right title button either refreshes or opens a lazily built popup with refresh and share items.
 * Back navigation walks web history unless isDirectFinishActivity is set, and EventBus NamedCount
 * events are passed into the page as a JavaScript call.
 */
package com.evrovan.ttnews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.JsInvoker;
import com.evrovan.base.view.SogouImageButton;
import com.evrovan.base.view.SogouPopupWindow;
import com.evrovan.base.view.webview.CustomWebView;
import com.evrovan.base.view.webview.ProgressBarController;
import com.evrovan.base.view.webview.WebViewLifecycle;
import com.evrovan.download.DownloadDialogActivity;
import com.evrovan.download.DownloadLauncher;
import com.evrovan.download.MimeUtils;
import com.evrovan.event.NamedCount;
import com.evrovan.log.ViewUtils;
import com.evrovan.share.ShareContent;
import com.evrovan.share.ShareHelper;
import com.taltevel.common.util.DensityUtil;
import com.taltevel.common.util.KeyboardUtils;
import com.taltevel.common.util.NetworkUtil;
import com.taltevel.common.util.ToastUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NewApi")
public class BrowserActivity extends BaseActivity {
  public static final String KEY_FROM = "key.from";
  public static final String KEY_SHOW_TITLE = "key.show.title";
  public static final String KEY_OPEN_URL = "key.open.url";
  public static final String KEY_DIRECT_FINISH_ACTIVITY = "key.direct.finish.activity";
  public static final String KEY_STAY_ON_CURRENT_ACTIVITY = "key.stay.on.current.activity";
  public static final String KEY_SHOW_MORE_MENU = "key.show.more.menu";
  public static final String KEY_SHOW_RIGHT_BUTTON = "key.show.right.button";

  public static final int FROM_WECHAT_TOPIC_LIST_HEADER = 1;

  /**
   * Origin code from the intent, -1 when absent. Only the value 1 changes behaviour: onShareClick
   * then uploads a log entry.
   */
  private int mFrom = -1;
  /**
   * A null title hides the whole title bar in initView, while this empty default keeps it shown.
   */
  private String mShowTitle = "";
  private String mOpenUrl = "";
  /**
   * When true, back actions finish the activity instead of stepping back through web history.
   */
  private boolean isDirectFinishActivity;
  /**
   * When true, http, https and ftp links load inside this web view; otherwise overrideUrlLoading
   * reports them as handled.
   */
  private boolean isStillStayOnCurrentActivity;
  private boolean isShowMoreMenu = false;
  private boolean isShowRightButton = true;
  private SogouPopupWindow mPopupWindow;

  private View mTitleBarLayout;
  private TextView mTitleView = null;
  private SogouImageButton mTitleBarRightBtn;

  private ProgressBarController mProgressBar;

  private View mWebViewRl = null;
  private CustomWebView mWebView = null;
  private View mNetworkErrorView = null;

  /**
   * Set for 300 ms after a refresh so that repeated taps are dropped.
   */
  private boolean mRefreshRefuseFlag;
  /**
   * True when no network was available at creation; refresh then loads mOpenUrl afresh instead of
   * calling reload().
   */
  private boolean isInitNoNet = false;

  /**
   * @param context
   * @param title   标题
   * @param url     链接
   * @param from    从哪里来
   */
  public static void openUrl(Context context, String title, String url, int from) {
    // Defaults for this overload: back finishes directly, links follow the normal path and there
    // is no more menu; the next overload adds a shown right button.
    openUrl(context, title, url, from, true, false, false);
  }

  public static void openUrl(Context context, String title, String url, boolean isDirectFinishActivity) {
    openUrl(context, title, url, isDirectFinishActivity, false);
  }

  public static void openUrl(Context context, String title, String url, boolean isDirectFinishActivity,
                             boolean isStillStayOnCurrentActivity) {
    // Uses origin -1 and no more menu.
    openUrl(context, title, url, -1, isDirectFinishActivity, isStillStayOnCurrentActivity,
        false);
  }

  public static void openUrl(Context context, String title, String url, int from,
                             boolean isDirectFinishActivity, boolean isStillStayOnCurrentActivity, boolean isShowMoreMenu) {
    openUrl(context, title, url, from, isDirectFinishActivity, isStillStayOnCurrentActivity,
        isShowMoreMenu, true);
  }

  /**
   * Every other overload ends here. The slide-in animation is applied only when context is an
   * Activity, because overridePendingTransition belongs to Activity.
   */
  public static void openUrl(Context context, String title, String url, int from,
                             boolean isDirectFinishActivity, boolean isStillStayOnCurrentActivity, boolean isShowMoreMenu,
                             boolean isShowRightButton) {
    Intent intent = new Intent(context, BrowserActivity.class);
    intent.putExtra(KEY_FROM, from);
    intent.putExtra(KEY_SHOW_TITLE, title);
    intent.putExtra(KEY_OPEN_URL, url);
    intent.putExtra(KEY_DIRECT_FINISH_ACTIVITY, isDirectFinishActivity);
    intent.putExtra(KEY_STAY_ON_CURRENT_ACTIVITY, isStillStayOnCurrentActivity);
    intent.putExtra(KEY_SHOW_MORE_MENU, isShowMoreMenu);
    intent.putExtra(KEY_SHOW_RIGHT_BUTTON, isShowRightButton);
    context.startActivity(intent);
    if (context instanceof Activity) {
      ((Activity) context).overridePendingTransition(
          R.anim.activity_in_from_right, R.anim.activity_scale);
    }
  }

  protected int getContent() {
    return R.layout.activity_browser;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getContent());
    // Without extras the field initialisers apply, so the title stays empty and the bar is shown;
    // with extras but no title, getString returns null and the bar is hidden.
    if (getIntent() != null && getIntent().getExtras() != null) {
      Bundle bundle = getIntent().getExtras();
      mFrom = bundle.getInt(KEY_FROM, -1);
      mShowTitle = bundle.getString(KEY_SHOW_TITLE);
      mOpenUrl = bundle.getString(KEY_OPEN_URL);
      isDirectFinishActivity = bundle.getBoolean(KEY_DIRECT_FINISH_ACTIVITY, true);// 默认为
      // true
      isStillStayOnCurrentActivity = bundle.getBoolean(KEY_STAY_ON_CURRENT_ACTIVITY, false);// 默认为
      // false
      isShowMoreMenu = bundle.getBoolean(KEY_SHOW_MORE_MENU, false);// 默认为 false
      isShowRightButton = bundle.getBoolean(KEY_SHOW_RIGHT_BUTTON, true);// 默认为 true
    }

    // Order matters: initView needs the parsed flags, and loadUrl needs mWebView from
    // initCommonWebView.
    initView();
    initCommonWebView();
    loadUrl();

    // Measured after loading starts; only refresh reads it.
    isInitNoNet = !NetworkUtil.isNetworkAvailable(this);

    // Paired with the unregister in onDestroy so that onEvent stops receiving events.
    EventBus.getDefault().register(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    WebViewLifecycle.resume(mWebView);
  }

  @Override
  protected void onPause() {
    super.onPause();
    WebViewLifecycle.pause(mWebView);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    WebViewLifecycle.destroy(mWebView);
    EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(NamedCount namedCount) {
    // Skips delivery once the activity is finishing or destroyed, after onDestroy has passed the
    // web view to WebViewLifecycle.destroy.
    if (!isFinishOrDestroy()) {
      // For accountId abc the page receives window.refreshCallback('abc', followed by subscribed
      // written as a bare value.
      mWebView.loadUrl("javascript:window.refreshCallback('" + namedCount.accountId + "'," + namedCount.subscribed + ")");
    }
  }

  /**
   * A null web view or empty url skips loading but still restores visibility when isShowWebView is
   * true, so the error panel is hidden either way.
   */
  public void loadUrl(String url, boolean isShowWebView) {
    if (mWebView != null && !TextUtils.isEmpty(url)) {
      mWebView.loadUrl(url);
    }
    // 隐藏无网络提示，显示 WebView
    if (isShowWebView) {
      if (mNetworkErrorView != null) {
        mNetworkErrorView.setVisibility(View.GONE);
      }

      if (mWebViewRl != null) {
        mWebViewRl.setVisibility(View.VISIBLE);
      }
    }
  }

  public void loadUrl() {
    loadUrl(mOpenUrl, true);
  }

  public void initCommonWebView() {
    mProgressBar = new ProgressBarController(this, R.id.progress_view, R.id.progress_rl);
    mProgressBar.init();

    // 无网络
    mNetworkErrorView = findViewById(R.id.net_error);
    findViewById(R.id.no_net_refresh).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The retry button reloads only when a network is reported; otherwise it shows a toast and
        // leaves the error panel up.
        if (!NetworkUtil.isNetworkAvailable(BrowserActivity.this)) {
          ToastUtil.show(BrowserActivity.this, R.string.no_network_alert);
        } else {
          loadUrl();
        }
      }
    });

    mWebViewRl = findViewById(R.id.webview_rl);

    mWebView = (CustomWebView) findViewById(R.id.webview);

    // Exposed to page scripts under the name JSInvoker.
    mWebView.addJavascriptInterface(new JsInvoker(this, mWebView),
        "JSInvoker");
    mWebView.setDownloadListener(new DownloadListener() {

      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                  String mimetype, long contentLength) {
        // Image MIME types are downloaded directly; anything else goes through the download dialog
        // with the user agent and content disposition.
        if (MimeUtils.isImage(mimetype, null)) {
          DownloadLauncher.downloadImage(url, mimetype, BrowserActivity.this);
        } else {
          DownloadDialogActivity.showDownloadDialog(BrowserActivity.this, url, userAgent, contentDisposition);
        }
      }
    });

    mWebView.setCustomWebChromeClient(new CustomWebView.CustomWebChromeClient(this, mProgressBar));

    mWebView.setCustomWebViewClient(new CustomWebView.CustomWebViewClient() {
      @Override
      protected boolean overrideUrlLoading(WebView view, String url) {
        // Starts as handled; only the web-link branch can clear it. Any exception, such as no
        // activity resolving an intent, leaves it true.
        boolean flag = true;
        try {
          if (url.contains("wtai://wp/mc;")) {
            String number = url.replace("wtai://wp/mc;", "").trim();
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            startActivity(intent);
          } else if (view.getHitTestResult() != null
              && view.getHitTestResult().getType() == WebView.HitTestResult.PHONE_TYPE) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
          } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
          } else if (url.matches("^(https?|ftp)://.*")) {
            flag = isStillStayOnCurrentActivity ? false : true;
          } else {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(uri);
            startActivity(intent);
          }
        } catch (Exception e) {
        }
        return flag;
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description,
                                  String failingUrl) {
        // Any load error hides the page and shows the no-network panel, whatever the errorCode.
        if (mWebViewRl != null) {
          mWebViewRl.setVisibility(View.GONE);
        }
        if (mNetworkErrorView != null) {
          mNetworkErrorView.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        onWebViewLoadFinished();
      }
    });
  }

  /**
   * Hook for subclasses, called after each page finishes; empty here.
   */
  protected void onWebViewLoadFinished() {
  }

  /**
   * Debounced: the first call sets mRefreshRefuseFlag, and a Handler on the current looper clears
   * it 300 ms later, so a second tap at 100 ms is ignored and one at 400 ms goes through. Without
   * a network it only shows a toast, and the flag stays unset.
   */
  private void refresh() {
    if (!NetworkUtil.isNetworkAvailable(this)) {
      ToastUtil.show(this, R.string.no_network_alert);
    } else if (!mRefreshRefuseFlag) {
      mRefreshRefuseFlag = true;

      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          mRefreshRefuseFlag = false;
        }
      }, 300);

      // Exceptions from loading are printed and swallowed, so a refresh tap cannot end the
      // activity.
      try {
        if (mWebView != null && !TextUtils.isEmpty(mOpenUrl)) {
          if (isInitNoNet) {
            loadUrl();
          } else {
            mWebView.reload();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs after the intent flags are parsed. isShowRightButton hides the button entirely, while
   * isShowMoreMenu swaps its icon and turns its tap from refresh into the popup menu.
   */
  protected void initView() {
    mTitleBarLayout = findViewById(R.id.titlebar_layout);
    if (mShowTitle == null) {
      mTitleBarLayout.setVisibility(View.GONE);
    } else {
      findViewById(R.id.titlebar_back_btn).setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
          goBack();
        }
      });

      mTitleView = (TextView) findViewById(R.id.titlebar_title_tv);
      mTitleView.setText(mShowTitle);

      mTitleBarRightBtn = (SogouImageButton) findViewById(R.id.titlebar_right_btn);
      if (isShowRightButton) {
        if (isShowMoreMenu) {
          mTitleBarRightBtn.setImageResource(R.drawable.btn_titlebar_lbs_menu);
        }
        mTitleBarRightBtn.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View arg0) {
            if (isShowMoreMenu) {// 显示更多菜单
              showPopMenu();
            } else {// 显示刷新按钮
              refresh();
            }
          }
        });
      } else {
        mTitleBarRightBtn.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The popup is built on first use and kept, so its items are added only once and later calls
   * just show it again. It is anchored below the title bar with an x offset equal to the bar's
   * width.
   */
  private void showPopMenu() {
    if (mPopupWindow == null) {
      View rootView = LayoutInflater.from(this).inflate(R.layout.popup_titlebar_menu, null);
      LinearLayout ll_menu_container = (LinearLayout) rootView.findViewById(R.id.ll_menu_container);

      final ImageView red_pop_raw = (ImageView) rootView.findViewById(R.id.read_pop_raw);
      addMenuItem(ll_menu_container, R.string.refresh, R.drawable.icon_titlebar_menu_refresh, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mPopupWindow.dismiss();
          refresh();
        }
      });

      addMenuDivider(ll_menu_container);
      addMenuItem(ll_menu_container, R.string.share, R.drawable.icon_titlebar_menu_share, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mPopupWindow.dismiss();
          onShareClick();
        }
      });

      // 设置点击的效果
      ViewUtils.setPressedOnTouch(mTitleBarRightBtn, new View[]{mTitleBarRightBtn, red_pop_raw});

      mPopupWindow = new SogouPopupWindow(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
          true);
      // A background drawable is set so the window receives outside touches and can dismiss, which
      // setOutsideTouchable below relies on.
      mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
      mPopupWindow.update();
      // 使其聚集
      mPopupWindow.setTouchable(true);
      mPopupWindow.setFocusable(true);
      // 设置允许在外点击消失
      mPopupWindow.setOutsideTouchable(true);
    }

    mPopupWindow.showAsDropDown(mTitleBarLayout, mTitleBarLayout.getWidth(), 0);
  }

  private void addMenuItem(LinearLayout parentLayout, int titleResId, int iconResId, View.OnClickListener listener) {
    LinearLayout item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_titlebar_menu, null);
    TextView menu = (TextView) item.findViewById(R.id.tv_menu);
    menu.setText(getString(titleResId));
    ImageView imageview = (ImageView) item.findViewById(R.id.iv_menu);
    imageview.setImageDrawable(getResources().getDrawable(iconResId));
    // Each item spans the container's width at the fixed height titlebar_menu_item_height.
    LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        getResources().getDimensionPixelSize(R.dimen.titlebar_menu_item_height));
    item.setOnClickListener(listener);
    parentLayout.addView(item, itemParam);
  }

  private void addMenuDivider(LinearLayout parentLayout) {
    View view = new View(this);
    view.setBackgroundResource(R.drawable.home_menu_divider);
    LinearLayout.LayoutParams itemParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        DensityUtil.dp2px(0.6f));
    view.setLayoutParams(itemParam);
    parentLayout.addView(view, itemParam);
  }

  /**
   * Shares the page's current title and url rather than the launch values, so after navigation the
   * shared link is the page in view.
   */
  private void onShareClick() {
    String title = mWebView.getTitle();

    ShareContent shareContent = new ShareContent();
    shareContent.setTitle(title);
    shareContent.setLink(mWebView.getUrl());
    ShareHelper.showShareDialog(BrowserActivity.this, mWebView, 2,
        shareContent, null);

    // Only origin 1 uploads a log entry, and it carries the launch title.
    if (mFrom == 1) {
      LogUploader.sendLogWithExtra("2", "93", mShowTitle);
    }
  }

  /**
   * Shared logic with onBackKeyDown: step back in web history when this is allowed and possible,
   * else finish with the keyboard hidden.
   */
  protected void goBack() {
    if (!isDirectFinishActivity && mWebView.tryGoBack()) {
      KeyboardUtils.hideSoftInput(this);
    } else {
      finishMySelf();
    }
  }

  @Override
  protected boolean onBackKeyDown() {
    if (!isDirectFinishActivity && mWebView.tryGoBack()) {
      KeyboardUtils.hideSoftInput(this);
    } else {
      finishMySelf();
    }
    // Always consumes the key, since both branches handle it.
    return true;
  }

  private void finishMySelf() {
    KeyboardUtils.hideSoftInput(this);
    finishWithDefaultAnim();
  }
}

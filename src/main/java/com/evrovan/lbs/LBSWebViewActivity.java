/*
 * Hosts a local-services web page under a title bar whose menu and visibility follow where the
 * screen was opened from, the current URL and the WeChat login state. openUrl packs the source,
 * start URL and default title into intent extras; processIntent reads them before the title bar
 * data is built. On each page start and finish, the web view client re-picks the menu list and
 * shows or hides the page's own header area and the title bar. onResume swaps the "me" menu item
 * when login state changes. Menu actions route to the user center, login, refresh, share or close.
 */
package com.evrovan.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evrovan.app.AppConfig;
import com.evrovan.base.JsInvoker;
import com.evrovan.base.UrlUtils;
import com.evrovan.share.LoginHelper;
import com.evrovan.share.ShareContent;
import com.evrovan.share.ShareHelper;
import com.evrovan.share.SogouLoginEntryActivity;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

public class LBSWebViewActivity extends CommonTitleBarWebViewActivity {
    public static final String KEY_FROM = "key.from";
    public static final String KEY_DEFAULT_TITLE = "key.default.title";

    public static final int FROM_DEFAULT = 0;
    public static final int FROM_SERVICE = 1;
    public static final int FROM_WECHAT_TOPIC_LIST_HEADER = 2;

    List<CommonTitleBarBean.CommonTitleBarMenuBean> menuBeans;
    List<CommonTitleBarBean.CommonTitleBarMenuBean> menuBeansNoLBS;
    private CommonTitleBarBean.CommonTitleBarMenuBean menuMeLogin;
    private CommonTitleBarBean.CommonTitleBarMenuBean menuMeLogout;

    private View mDividerView;

    int mFrom = FROM_DEFAULT;

    private String mDefaultTitle = "";

    private String mSearchUrl = "";
    private boolean isLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the start URL is already available to test for a hidden
        // title bar.
        if (UrlUtils.isHideTitleBarUrl(mOriginalUrl)) {
            hideTitleBar();
        }
    }

    @Override
    protected int getContentView() {
        // The KitKat-and-later layout is paired with hideWapTitle's FrameLayout margin path; older
        // versions use the layout whose divider view is resized instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //4.4
            return R.layout.activity_custom_webview;
        } else {
            return R.layout.activity_lbs_webview;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance reloads the start URL, but only when one is present.
        if (!TextUtils.isEmpty(mOriginalUrl)) {
            loadUrl(mOriginalUrl);
        }
    }

    /**
     * Reads mFrom and mDefaultTitle, so processIntent must already have filled them from the
     * intent.
     */
    @Override
    protected CommonTitleBarBean initTitleBarData() {
        menuBeans = new ArrayList<>();

        // Two variants of the "me" item exist so isLoginStateChanged can swap one for the other;
        // the logged-in one gets the nickname set at swap time.
        menuMeLogin = new CommonTitleBarBean.CommonTitleBarMenuBean("我的本地", R.drawable.uesr_p_ic04, "", CommonTitleBarBean.MenuAction.me);
        menuMeLogout = new CommonTitleBarBean.CommonTitleBarMenuBean("我的本地", R.drawable.icon_titlebar_menu_me, CommonTitleBarBean.MenuAction.me);
        menuBeans.add(menuMeLogout);
        menuBeans.add(new CommonTitleBarBean.CommonTitleBarMenuBean("刷新",
                R.drawable.icon_titlebar_menu_refresh, CommonTitleBarBean.MenuAction.refresh));
        menuBeans.add(new CommonTitleBarBean.CommonTitleBarMenuBean("分享",
                R.drawable.icon_titlebar_menu_share, CommonTitleBarBean.MenuAction.share));

        // subList gives a view backed by menuBeans without the first "me" item; swapping index 0
        // of menuBeans falls outside the view, so this list never shows the "me" item.
        menuBeansNoLBS = menuBeans.subList(1, menuBeans.size());

        CommonTitleBarBean titleBarBean = new CommonTitleBarBean(true, true, false,
                true, false, getString(R.string.my_lbs), menuBeans);


        if (mFrom == FROM_SERVICE) {
            titleBarBean = new CommonTitleBarBean(true, true, false, false,
                    false, "", menuBeansNoLBS);
        }

        // For this source the page's own title is ignored and the caller's default title is kept
        // fixed.
        if (mFrom == FROM_WECHAT_TOPIC_LIST_HEADER) {
            setShowTitleFromWebView(false);
            titleBarBean = new CommonTitleBarBean(true, true, false, false, false, mDefaultTitle, menuBeansNoLBS);
        }

        return titleBarBean;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The login check swaps the "me" item inside menuBeans itself; the branch below then
        // pushes whichever list fits the source and the current URL.
        if (isLoginStateChanged(menuBeans)) {
            mTitleBar.setMenuItems(menuBeans);
        }

        if (mFrom == FROM_SERVICE ||
                mFrom == FROM_WECHAT_TOPIC_LIST_HEADER ||
                UrlUtils.isNoLbsMenuUrl(mWebView.getUrl())) {
            mTitleBar.setMenuItems(menuBeansNoLBS);
        } else {
            mTitleBar.setMenuItems(menuBeans);
        }
    }

    /**
     * Finds the first "me" item and compares the cached login flag with the current one. Example:
     * cached false, user now logged in, item at index 0, so it is replaced by the nickname-bearing
     * variant and true is returned; a later call while still logged in returns false without
     * refreshing the nickname. With no "me" item the cache is not updated, so the change is seen
     * again on every call.
     */
    private boolean isLoginStateChanged(List<CommonTitleBarBean.CommonTitleBarMenuBean> menuBeans) {
        boolean isChanged = false;
        if (menuBeans != null) {
            int index = -1;
            for (int i = 0, n = menuBeans.size(); i < n; i++) {
                if (menuBeans.get(i).getAction() == CommonTitleBarBean.MenuAction.me) {
                    index = i;
                    break;
                }
            }

            boolean isLoginNew = LoginHelper.getInstance().isWeixinLogin();
            if (isLogin != isLoginNew) {
                if (index >= 0) {
                    isLogin = isLoginNew;
                    if (isLogin) {
                        String nickname = LoginHelper.getInstance().getUserInfo().getNickname();
                        menuMeLogin.setNickname(nickname);
                        menuBeans.set(index, menuMeLogin);
                    } else {
                        menuBeans.set(index, menuMeLogout);
                    }
                    isChanged = true;
                }
            }
        }
        return isChanged;
    }

    @Override
    protected void init() {
        super.init();
        mDividerView = findViewById(R.id.divider);
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        // mSearchUrl must be read by processIntent before this runs, or the custom search page is
        // not registered.
        if (!TextUtils.isEmpty(mSearchUrl)) {
            mWebView.addBackIgnoreUrl(mSearchUrl);
        }
        //添加默认跳过链接
        mWebView.addBackIgnoreUrl("http://lbs.example/f/index4Search.jsp");
        mWebView.addBackIgnoreUrl("http://lbs.example/index4Search.jsp");

        // Page scripts can call into JsInvoker under the global name "JSInvoker".
        mWebView.addJavascriptInterface(new JsInvoker(this, mWebView), "JSInvoker");
    }

    @Override
    protected void processIntent(Intent intent) {
        super.processIntent(intent);

        String searchUrl;

        Bundle bundle = intent.getExtras();//取出bundle

        searchUrl = intent.getStringExtra("searchUrl");//取出searchUrl
        // The plain extra is tried first, then the extras bundle, and an empty result leaves any
        // earlier mSearchUrl in place.
        if (TextUtils.isEmpty(searchUrl) && bundle != null) searchUrl = bundle.getString("searchUrl");
        if (!TextUtils.isEmpty(searchUrl)) {
            mSearchUrl = searchUrl;
        }

        mFrom = intent.getIntExtra(KEY_FROM, FROM_DEFAULT);
        // A nonzero source found in the first lookup is kept; the bundle is only checked when the
        // result is still FROM_DEFAULT.
        if (mFrom == FROM_DEFAULT && bundle != null)
            mFrom = bundle.getInt(KEY_FROM, FROM_DEFAULT);

        if (mFrom == FROM_WECHAT_TOPIC_LIST_HEADER) {
            // openUrl always puts this key, with an empty string when no title was given.
            mDefaultTitle = bundle.getString(KEY_DEFAULT_TITLE);
        }
    }

    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
    }

    @Override
    protected void onWebViewGoBack(boolean isGoBack) {
        KeyboardUtils.hideSoftInput(this);
        // true means the web view stepped back in its history, so the title, close button and
        // title bar are restored for that page; false means nothing was left to go back to, so the
        // screen closes.
        if (isGoBack) {
            if (isShowTitleFromWebView()) {
                mTitleBar.setTitle(mWebView.getCustomTitle());
            }
            mTitleBar.setCloseVisible(true);
            displayTitleBar();
        } else {
            finishWithDefaultAnim();
        }
    }

    @Override
    public void onSearch() {
        super.onSearch();
        // Without a search URL from the intent, only the parent's search handling runs.
        if (!TextUtils.isEmpty(mSearchUrl)) {
            loadUrl(mSearchUrl);
        }
    }

    @Override
    public void onBack() {
        super.onBack();
    }

    @Override
    public void onClose() {
        KeyboardUtils.hideSoftInput(this);
        finishWithDefaultAnim();
    }

    @Override
    public void onOpenMenu() {
        super.onOpenMenu();
    }

    @Override
    public void onMenuItemClick(CommonTitleBarBean.MenuAction menu) {
        switch (menu) {
            case me://我的本地
                // Logged-in users go straight to the user center page; others are sent to the
                // login screen instead.
                if (LoginHelper.getInstance().isWeixinLogin()) {
                    loadUrl(AppConfig.userCenterUrl);
                } else {
                    SogouLoginEntryActivity.gotoSogouLoginEntry(this, 0);
                }
                break;
            case homepage://关闭页面
                onClose();
                break;
            case refresh:
                refreshWebView();
                break;
            case share:
                // Title and link come from the page currently shown, not the start URL.
                ShareContent shareContent = new ShareContent();
                shareContent.setTitle(mWebView.getCustomTitle());
                shareContent.setLink(mWebView.getUrlCurr());
                ShareHelper.showShareDialog(this, mWebView, 3, shareContent, null);
                break;
        }
    }

    //wap版，不显示标题时
    void hideWapTitle(String url) {
        // The same dimension sets the web view's top margin on KitKat and later; on older versions
        // the divider is collapsed to zero height instead.
        int topPadding = (int) getResources().getDimension(R.dimen.lbs_webview_margin_top);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4
            ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            flp.setMargins(0, topPadding, 0, 0);
            mWebView.setLayoutParams(flp);
        } else {
            ViewGroup.LayoutParams lp = mDividerView.getLayoutParams();
            lp.height = 0;
            mDividerView.setLayoutParams(lp);
        }
    }

    void displayWapTitle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4
            ViewGroup.LayoutParams lp = mWebView.getLayoutParams();
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            flp.setMargins(0, 0, 0, 0);
            mWebView.setLayoutParams(flp);
        } else {
            int topPadding = (int) getResources().getDimension(R.dimen.lbs_webview_margin_top);
            ViewGroup.LayoutParams lp = mDividerView.getLayoutParams();
            // abs keeps the height non-negative even if the dimension is negative, for example -48
            // becomes 48.
            lp.height = Math.abs(topPadding);
            mDividerView.setLayoutParams(lp);
        }
    }

    @Override
    protected CommonTitleBar initTitleBar(FrameLayout mRootContainer) {
        mTitleBar = new CommonTitleBar(this, CommonTitleBar.BarStyle.defaulted, this, mRootContainer);
        return mTitleBar;
    }

    @Override
    protected boolean isDisplayProgressBarUrl(String url) {
        if (!TextUtils.isEmpty(url) && !url.startsWith("http://lbs.example/f/index4Search.jsp") && !url.startsWith("http://lbs.example/index4Search.jsp")) {
            return true;
        }
        return false;
    }

    @Override
    public PageClient initWebViewClient() {
        return new CommonTitleBarWebViewClient() {
            @Override
            public boolean overrideUrlLoading(WebView view, String url) {
                return super.overrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The page's own header area is hidden as soon as loading starts; onPageFinished
                // restores it for any other URL.
                if (UrlUtils.isHideWapTitleUrl(url)) {
                    hideWapTitle(url);
                }

                // Menus are picked at both start and finish so a redirect ending on a different
                // URL still gets the right list.
                if (mFrom == FROM_SERVICE ||
                        mFrom == FROM_WECHAT_TOPIC_LIST_HEADER ||
                        UrlUtils.isNoLbsMenuUrl(url)) {
                    mTitleBar.setMenuItems(menuBeansNoLBS);
                } else {
                    mTitleBar.setMenuItems(menuBeans);
                }

                if (UrlUtils.isHideTitleBarUrl(url)) {
                    // On KitKat and later the title bar hides at page start; on older versions
                    // that happens in onPageFinished instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        hideTitleBar();
                    }
                } else {
                    displayTitleBar();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!UrlUtils.isHideWapTitleUrl(url)) {
                    displayWapTitle();
                }

                if (mFrom == FROM_SERVICE ||
                        mFrom == FROM_WECHAT_TOPIC_LIST_HEADER ||
                        UrlUtils.isNoLbsMenuUrl(url)) {
                    mTitleBar.setMenuItems(menuBeansNoLBS);
                } else {
                    mTitleBar.setMenuItems(menuBeans);
                }

                if (UrlUtils.isHideTitleBarUrl(url) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    hideTitleBar();
                }
            }
        };
    }

    /**
     * @param fromFragment 来源，FROM_* 之一
     */
    public static void openUrl(Context context, int fromFragment, String url) {
        // Delegates with an empty default title.
        openUrl(context, fromFragment, url, "");
    }

    /**
     * @param fromFragment 来源，FROM_* 之一
     */
    public static void openUrl(Context context, int fromFragment, String url, String defaultTitle) {
        Intent intent = new Intent(context, LBSWebViewActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt(LBSWebViewActivity.KEY_FROM, fromFragment);

        // The start URL travels under the key "mOriginalUrl".
        bundle.putString("mOriginalUrl", url);
        bundle.putString(LBSWebViewActivity.KEY_DEFAULT_TITLE, defaultTitle);

        intent.putExtras(bundle);
        context.startActivity(intent);

        // The slide-in transition is applied only when the caller is an Activity, since only an
        // Activity has overridePendingTransition.
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.activity_in_from_right, R.anim.activity_scale);
        }
    }

}

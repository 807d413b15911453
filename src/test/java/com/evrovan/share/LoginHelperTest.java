/*
 * Robolectric tests that sign in from four places: the LBS page menu, a web page's JSInvoker
 * bridge, the comment box, and sign-out in settings. Screens follow each other as Android would:
 * the intent an activity started is taken and that activity is built from it. Taps go by the text
 * shown, through AppRun, or through Ui. After each step the tests check LoginHelper's user, the
 * user-centre cookie, broadcasts and the JavaScript callback the page receives. A sign-out runs
 * before each test so no earlier test's user stays signed in.
 */
package com.evrovan.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.evrovan.app.AppConfig;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.JsInvoker;
import com.evrovan.lbs.LBSWebViewActivity;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.profile.PreferencesActivity;
import com.evrovan.weixintopic.read.activity.CommentWriteActivity;
import com.evrovan.weixintopic.read.comment.helper.CommentSubmitHelper;
import com.evrovan.weixintopic.read.entity.SourceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginHelperTest {

    @Before
    public void signedOut() {
        // SogouPreferences keeps the preferences of the first test's application.
        LoginHelper.getInstance().logout(RuntimeEnvironment.getApplication());
    }

    /** Opens the screen the activity started, as Android would. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Robolectric removes the intent it returns, so each call sees the next start; checking
        // the component stops a wrong screen from being built without notice.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static View popup() {
        // The menus under test open as popup windows; the latest one is read from the
        // application's shadow.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static WebView webViewOf(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first search; for a view that is not a ViewGroup the loop does not run, and the
        // first WebView found wins, or null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webViewOf(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void signInFromTheLbsPageShowsTheNickname() {
        // WeChat counts as installed, so 微信登录 goes through instead of toasting.
        AppRun.install("com.tencent.mm");
        // KEY_FROM 0 and the mOriginalUrl extra open the LBS search page.
        Intent intent = new Intent().putExtra(LBSWebViewActivity.KEY_FROM, 0)
                .putExtra("mOriginalUrl", "http://lbs.example/index4Search.jsp");
        ActivityController<LBSWebViewActivity> lbs = Robolectric.buildActivity(LBSWebViewActivity.class, intent).setup();
        Ui.tap(lbs.get().findViewById(R.id.iv_btn_menu));
        AppRun.tapText(popup(), "我的本地");
        SogouLoginEntryActivity entry = next(lbs.get(), SogouLoginEntryActivity.class);
        // Paused as it would be under the sign-in screen, and resumed later so its menu can show
        // the signed-in user.
        lbs.pause();

        AppRun.tapText(entry.getWindow().getDecorView(), "微信登录");
        assertTrue(entry.isFinishing());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        ShareInfo user = LoginHelper.getInstance().getUserInfo();
        // The test expects the signed-in nickname to be the device model under Robolectric.
        assertEquals(Build.MODEL, user.getNickname());
        // Signing in must also set the sgid cookie for the user-centre URL.
        assertTrue(CookieManager.getInstance().getCookie(AppConfig.userCenterUrl).contains("sgid=" + user.getSgid()));
        boolean told = false;
        // The login feedback action has to be among the broadcasts sent, at least once.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            told |= LoginHelper.ACTION_LOGIN_FEEDBACK.equals(sent.getAction());
        }
        assertTrue(told);

        lbs.resume();
        Ui.tap(lbs.get().findViewById(R.id.iv_btn_menu));
        // After the resume the menu shows the nickname.
        assertNotNull(AppRun.text(popup(), Build.MODEL));
    }

    @Test
    public void pageAskingForSignInIsAnsweredWithTheUserOrAFailure() {
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent().putExtra(BrowserActivity.KEY_OPEN_URL, "http://m.portal.example/h5/act1.html")).setup().get();
        WebView webView = webViewOf(browser.getWindow().getDecorView());
        // The bridge registered on the WebView under "JSInvoker" is called directly, in place of
        // the page's own script.
        JsInvoker page = (JsInvoker) shadowOf(webView).getJavascriptInterface("JSInvoker");

        // "onLogin" names the page's JavaScript callback; the result comes back as a javascript:
        // URL loaded in the WebView.
        page.gotoLoginSelect("onLogin");
        SogouLoginEntryActivity entry = next(browser, SogouLoginEntryActivity.class);
        AppRun.tapText(entry.getWindow().getDecorView(), "QQ登录");
        // Without QQ installed: a toast, the entry screen stays, no user, and the page is told
        // "fail".
        assertEquals("您还没有安装QQ客户端", ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());
        assertFalse(LoginHelper.getInstance().isWeixinLogin());
        assertEquals("javascript:onLogin({\"state\":\"fail\"})", shadowOf(webView).getLastLoadedUrl());

        page.gotoLoginSelect("onLogin");
        // Installing QQ before the second request lets the same tap sign in.
        AppRun.install("com.tencent.mobileqq");
        AppRun.tapText(next(browser, SogouLoginEntryActivity.class).getWindow().getDecorView(), "QQ登录");
        ShareInfo user = LoginHelper.getInstance().getUserInfo();
        // On success the callback carries the user's sgid and userid with state "ok".
        assertEquals("javascript:onLogin({\"sgid\":\"" + user.getSgid() + "\",\"userid\":\""
                + user.getUserId() + "\",\"state\":\"ok\"})", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void signInAskedByTheCommentBoxGoesOnToTheComment() throws Exception {
        BaseActivity reader = Robolectric.buildActivity(BaseActivity.class).setup().get();
        CommentSubmitHelper commentBox = new CommentSubmitHelper(reader);
        SourceInfo article = new SourceInfo("http://m.portal.example/a/1.html", "标题", "");
        Thread.sleep(1900); // ClickGuard lets a tap through 1.8 s after the last one
        commentBox.startComment(article);
        // startComment asked for sign-in for a result; its request code is needed to route the
        // answer back.
        ShadowActivity.IntentForResult asked = shadowOf(reader).getNextStartedActivityForResult();
        SogouLoginEntrySingTopActivity entry = Robolectric.buildActivity(SogouLoginEntrySingTopActivity.class,
                asked.intent).setup().get();

        AppRun.tapText(entry.getWindow().getDecorView(), "手机号登录");
        // Phone sign-in on this entry screen ends with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        // The result is passed by hand, as the host would deliver it to onActivityResult; true
        // means the comment box took this request code.
        assertTrue(commentBox.handleActivityResult(asked.requestCode, Activity.RESULT_OK, shadowOf(entry).getResultIntent()));
        Intent write = shadowOf(reader).getNextStartedActivity();
        assertEquals(CommentWriteActivity.class.getName(), write.getComponent().getClassName());
        // The comment screen gets the same article in its "params" extra.
        assertEquals(article.getSource(), ((SourceInfo) write.getSerializableExtra("params")).getSource());
    }

    @Test
    public void signOutInTheSettingsForgetsTheUser() {
        // Signs in first, by phone, on an entry screen opened on its own.
        AppRun.tapText(Robolectric.buildActivity(SogouLoginEntryActivity.class).setup().get().getWindow().getDecorView(), "手机号登录");
        String sgid = LoginHelper.getInstance().getUserInfo().getSgid();

        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        Ui.tap(settings.findViewById(R.id.login_out));
        // Confirms the sign-out in the dialog it opens.
        Ui.tap(ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive));
        assertFalse(LoginHelper.getInstance().isWeixinLogin());
        assertNull(LoginHelper.getInstance().getUserInfo());
        String cookies = CookieManager.getInstance().getCookie(AppConfig.userCenterUrl);
        // The cookie string must no longer hold the sgid; it is shown if the check fails.
        assertFalse(cookies, cookies.contains(sgid));
    }
}

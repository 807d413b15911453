/*
 * Exercises the local-life web page screen, LBSWebViewActivity. The first test launches the app
 * and taps a channel's header icons, one of which opens the local page and another BrowserActivity
 * with its extras. It then drives the page's WebViewClient, title bar, menu and back button. The
 * second test opens the screen directly through TitleBarWebViewActivity. It covers the client's
 * handling of its own URL schemes and of swallowed schemes, the SSL error response, the search and
 * "my page" actions, and how back and close step through a history that includes index pages. The
 * helpers find the WebView in its container and tap views by visible text.
 */
package com.evrovan.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evrovan.app.AppConfig;
import com.evrovan.base.BaseActivity;
import com.evrovan.base.JsInvoker;
import com.evrovan.share.LoginHelper;
import com.evrovan.share.ShareDialog;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInRunner;

/** The local-life page: opened from a channel's header icons, under its CommonTitleBar. */
@RunWith(StandInRunner.class)
public class LBSWebViewActivityTest {

    /**
     * INDEX and SEARCH share a file name but sit at different paths; the screen treats both as
     * index pages when stepping back.
     */
    private static final String INDEX = "http://lbs.example/index4Search.jsp";
    private static final String SEARCH = "http://lbs.example/f/index4Search.jsp";

    private static WebView web(Activity page) {
        // The WebView is added at runtime as the first child of the container.
        return (WebView) ((ViewGroup) page.findViewById(R.id.fl_webview_container)).getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu's rows, as shown after a tap on the menu button. */
    private static View menu(Activity page) {
        // Each call taps the menu button again and returns a freshly shown popup's content.
        page.findViewById(R.id.iv_btn_menu).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void tap(View root, String text) {
        View view = AppRun.text(root, text);
        // Climbs from the matched text to the nearest ancestor that has a click listener, since
        // the text view itself may not handle clicks.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    // ---- the job ----

    @Test
    public void aChannelsHeaderIconsOpenTheLocalPageAndTheBrowser() throws Exception {
        AppRun.fresh();
        EntryActivity entry = AppRun.launchToFeed();
        View screen = entry.getWindow().getDecorView();
        ((View) AppRun.text(entry.findViewById(R.id.weixin_channelbar), "北京").getParent()).performClick();
        // The header icons appear only after the channel's content loads, so the test waits for
        // the "本地生活" text.
        AppRun.runUntil(() -> AppRun.text(screen, "本地生活") != null);
        assertNotNull(AppRun.text(screen, "新年阅读..."));

        tap(screen, "本地生活");
        Intent intent = shadowOf(entry).getNextStartedActivity();
        assertEquals(LBSWebViewActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<LBSWebViewActivity> controller = Robolectric.buildActivity(LBSWebViewActivity.class, intent).setup();
        LBSWebViewActivity lbs = controller.get();
        WebView web = web(lbs);
        assertEquals(INDEX, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("JSInvoker") instanceof JsInvoker);
        View bar = lbs.findViewById(R.id.fl_titlebar_container);
        // Hidden while the index page is shown.
        assertEquals(View.GONE, bar.getVisibility()); // the index page brings its own bar

        // a place on the page: the bar comes back with the icon's title, the menu without "my page"
        WebViewClient client = shadowOf(web).getWebViewClient();
        String place = "http://lbs.example/f/poi.jsp?id=7";
        // A link on the page's own host returns false, so the WebView loads the link itself.
        assertFalse(client.shouldOverrideUrlLoading(web, place));
        // History is INDEX then the place, which the back button below relies on.
        shadowOf(web).pushEntryToHistory(INDEX);
        shadowOf(web).pushEntryToHistory(place);
        client.onPageStarted(web, place, null);
        client.onPageFinished(web, place);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("本地生活", ((TextView) lbs.findViewById(R.id.tv_title)).getText().toString());
        // The search button stays hidden in this run.
        assertEquals(View.GONE, lbs.findViewById(R.id.tv_btn_search).getVisibility());
        View rows = menu(lbs);
        // The "我的本地" row is left out of the menu in this run.
        assertNull(AppRun.text(rows, "我的本地"));
        tap(rows, "刷新");
        assertEquals(1, shadowOf(web).getReloadInvocations());
        tap(menu(lbs), "分享");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);

        // Back skips the index entry before the place, which leaves nothing to go back to, so the
        // activity finishes.
        lbs.findViewById(R.id.iv_btn_back).performClick(); // the index page before is skipped
        assertTrue(lbs.isFinishing());

        tap(screen, "热点专题");
        Intent browser = shadowOf(entry).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The other icon opens BrowserActivity with its URL, its title and the more-menu flag set.
        assertEquals("http://m.portal.example/h5/hot.html", browser.getStringExtra(BrowserActivity.KEY_OPEN_URL));
        assertEquals("热点专题", browser.getStringExtra(BrowserActivity.KEY_SHOW_TITLE));
        assertTrue(browser.getBooleanExtra(BrowserActivity.KEY_SHOW_MORE_MENU, false));
    }

    // ---- the rules ----

    @Test
    public void itsOwnLinksSearchMyPageAndGoingBackPastTheIndexPages() {
        // Restarting ensures the "my page" row below needs a fresh sign-in.
        AppRun.restart(); // signed out, as a new process: no sign-in left in SogouPreferences by earlier tests
        Activity feed = Robolectric.buildActivity(BaseActivity.class).setup().get();
        String place = "http://lbs.example/f/poi.jsp?id=7";
        // Arguments are the starting page and the search page URL that the search button loads.
        TitleBarWebViewActivity.gotoTitleBarWebViewActivity(feed, LBSWebViewActivity.class, place, SEARCH);
        LBSWebViewActivity lbs = Robolectric.buildActivity(LBSWebViewActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
        WebView web = web(lbs);
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(place, shadowOf(web).getLastLoadedUrl());

        // The sogousearch scheme is handled in the app: refreshPage reloads the WebView and
        // startNetworkSetting opens the system settings.
        assertTrue(client.shouldOverrideUrlLoading(web, "sogousearch://refreshPage"));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(client.shouldOverrideUrlLoading(web, "sogousearch://startNetworkSetting"));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(lbs).getNextStartedActivity().getAction());
        // These schemes are claimed (true) but start nothing, as the null next-activity check
        // below confirms.
        for (String swallowed : new String[]{"rtsp://media.example/a", "itms://apps.example/1", "itpc://pod.example/1", "vnd.youtube:x"}) {
            assertTrue(swallowed, client.shouldOverrideUrlLoading(web, swallowed));
        }
        assertNull(shadowOf(lbs).getNextStartedActivity());
        boolean[] cancelled = {false};
        // The client answers an SSL error by cancelling the load.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        lbs.findViewById(R.id.tv_btn_search).performClick();
        assertEquals(SEARCH, shadowOf(web).getLastLoadedUrl());

        // Signing in makes the "我的本地" row available; it loads the user center URL, and the logout
        // afterwards leaves the shared state signed out.
        LoginHelper.getInstance().setWeixinLogin(true);
        LoginHelper.getInstance().saveWeixinUserInfo("{\"userid\":\"u1\",\"sgid\":\"s1\",\"nickname\":\"小明\"}");
        tap(menu(lbs), "我的本地");
        assertEquals(AppConfig.userCenterUrl, shadowOf(web).getLastLoadedUrl());
        LoginHelper.getInstance().logout(feed);

        // history: index, place A, search page, place B; back from B goes to A, and close leaves
        for (String url : new String[]{INDEX, "http://lbs.example/f/poi.jsp?id=1", SEARCH, "http://lbs.example/f/poi.jsp?id=2"}) {
            shadowOf(web).pushEntryToHistory(url);
        }
        lbs.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("http://lbs.example/f/poi.jsp?id=1", web.getUrl());
        assertFalse(lbs.isFinishing());
        // Once the user has stepped back, the close button shows and finishes the activity in one
        // tap.
        assertEquals(View.VISIBLE, lbs.findViewById(R.id.iv_btn_close).getVisibility());
        lbs.findViewById(R.id.iv_btn_close).performClick();
        assertTrue(lbs.isFinishing());
    }
}

/*
 * These tests drive the in-app browser screens with Robolectric. Each test asks BrowserActivity or
 * FeedbackActivity to open a page from a host activity, takes the intent that was started, and
 * builds the target screen from it. It then works the WebView's shadow directly: the chrome and
 * view clients, the JavaScript bridge, the download listener and the reload and back counters.
 * setUp builds a new feed activity for every test, and every openUrl call launches from it. Each
 * openUrl therefore needs exactly one matching next call, made in the same order, because next
 * takes intents off the feed's queue of started activities.
 */
package com.evrovan.ttnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.base.BaseActivity;
import com.evrovan.base.JsInvoker;
import com.evrovan.download.DownloadFixture;
import com.evrovan.ttnews.profile.FeedbackActivity;
import com.evrovan.ttnews.profile.PreferencesActivity;
import com.evrovan.ttnews.profile.UseHelpActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRunner;
import standin.StandInServer;

/** The in-app browser and the feedback and help pages built on it. */
@RunWith(StandInRunner.class)
public class BrowserActivityTest {

    /**
     * The address most tests open. Several assertions compare the WebView's last loaded URL with
     * it to prove that the page was loaded or reloaded.
     */
    private static final String PAGE = "http://m.portal.example/h5/act1.html";

    /**
     * The launcher for openUrl calls. A new one is built for each test, so intents started in
     * earlier tests cannot sit in its queue.
     */
    private Activity feed;

    @Before
    public void setUp() throws Exception {
        // The server runs before any screen is built; the download check at the end waits on what
        // it has received.
        StandInServer.start();
        feed = Robolectric.buildActivity(BaseActivity.class).setup().get();
    }

    /**
     * Takes the oldest intent the feed started and checks which class it targets. It then builds
     * that activity through create, start and resume. If nothing was started, the intent is null
     * and the getComponent call fails the test with a NullPointerException.
     */
    private <T extends Activity> ActivityController<T> next(Class<T> screen) {
        Intent intent = shadowOf(feed).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static WebView web(Activity page) {
        return page.findViewById(R.id.webview);
    }

    // ---- the jobs ----

    @Test
    public void pageShowsUnderItsTitleWithProgressBridgeRefreshAndNoNetworkRetry() {
        // A -1 as the last argument is the mode that, as the later links test shows, keeps links
        // from leaving the first page.
        BrowserActivity.openUrl(feed, "新年阅读季", PAGE, -1);
        BrowserActivity browser = next(BrowserActivity.class).get();
        WebView web = web(browser);
        assertEquals("新年阅读季", ((android.widget.TextView) browser.findViewById(R.id.titlebar_title_tv)).getText().toString());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // The page's bridge is registered under the name JSInvoker; the subscribe test reaches it
        // by the same name.
        assertTrue(shadowOf(web).getJavascriptInterface("JSInvoker") instanceof JsInvoker);

        // Robolectric's WebView loads nothing, so the progress callbacks are fed by hand. At 40
        // the progress bar shows, and at 100 it hides.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.progress_rl).getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, browser.findViewById(R.id.progress_rl).getVisibility());

        // In this mode the right title-bar button reloads the page. Opened as a channel header
        // icon, the same button opens a menu instead.
        browser.findViewById(R.id.titlebar_right_btn).performClick(); // refresh
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // A host-lookup error swaps the web container out for the no-network view.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", PAGE);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.net_error).getVisibility());
        assertEquals(View.GONE, browser.findViewById(R.id.webview_rl).getVisibility());
        // The real active network is saved so it can be restored after the offline retry has been
        // shown to fail.
        ConnectivityManager cm = (ConnectivityManager) browser.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        web.loadUrl("about:blank");
        browser.findViewById(R.id.no_net_refresh).performClick();
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // Once the network is back, the same retry button reloads PAGE and swaps the two views
        // back.
        shadowOf(cm).setActiveNetworkInfo(network);
        browser.findViewById(R.id.no_net_refresh).performClick();
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, browser.findViewById(R.id.net_error).getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.webview_rl).getVisibility());

        browser.findViewById(R.id.titlebar_back_btn).performClick();
        assertTrue(browser.isFinishing());
    }

    /**
     * Two account pages stack up from the same feed. Changing a subscription through the top
     * page's bridge must both answer the top page and refresh the page beneath it.
     */
    @Test
    public void subscribingOnAnotherPageRefreshesTheCountsOfTheOneBeneath() throws Exception {
        BrowserActivity.openUrl(feed, "账号", "http://portal.example/gzhwap?openid=acc7", -1);
        WebView beneath = web(next(BrowserActivity.class).get());
        BrowserActivity.openUrl(feed, "账号", "http://portal.example/gzhwap/acc7", -1);
        WebView page = web(next(BrowserActivity.class).get());
        JsInvoker bridge = (JsInvoker) shadowOf(page).getJavascriptInterface("JSInvoker");

        // The first argument is JSON naming the account and the new state. The second is the name
        // of the page function that receives the result, loaded as javascript:onSub({"result":1}).
        bridge.changeSubscribeType("{\"subscribeId\":\"acc7\",\"isSubscribe\":0}", "onSub");
        // The callback comes later, so the app is run until the top page has loaded it. Only then
        // is the page beneath checked.
        AppRun.runUntil(() -> "javascript:onSub({\"result\":1})".equals(shadowOf(page).getLastLoadedUrl()));
        // The page beneath gets refreshCallback with the same id and the isSubscribe value that
        // was sent: 0 here, and 1 after the second call.
        assertEquals("javascript:window.refreshCallback('acc7',0)", shadowOf(beneath).getLastLoadedUrl());
        bridge.changeSubscribeType("{\"subscribeId\":\"acc7\",\"isSubscribe\":1}", "onSub2");
        AppRun.runUntil(() -> "javascript:onSub2({\"result\":1})".equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals("javascript:window.refreshCallback('acc7',1)", shadowOf(beneath).getLastLoadedUrl());
    }

    @Test
    public void feedbackAndHelpPagesOpenTheirAddressesInPlace() throws Exception {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Taps the settings row with this text; AppRun.next then hands over the intent that the
        // settings screen started.
        AppRun.tapText(settings.getWindow().getDecorView(), "使用帮助");
        UseHelpActivity help = Robolectric.buildActivity(UseHelpActivity.class, AppRun.next(settings)).setup().get();
        help.findViewById(R.id.to_feedback).performClick();
        Intent intent = shadowOf(help).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        WebView web = web(feedback);
        // Opened from the help page, the feedback address carries entrytype=33001 and an empty url
        // parameter.
        assertEquals("http://feedback.example/wxpage/ttnews_feedback.html?entrytype=33001&url=", shadowOf(web).getLastLoadedUrl());
        // A false result lets the WebView load the link itself, so pages after the feedback form
        // open inside the same screen.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://feedback.example/wxpage/sent.html"));

        help.findViewById(R.id.titlebar_back_btn).performClick();
        assertTrue(help.isFinishing());
        // The feedback screen closes on the hardware back key, while the help screen closes from
        // its title-bar button.
        feedback.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(feedback.isFinishing());
    }

    // ---- the rules ----

    @Test
    public void feedbackAddressCarriesTheEntryAndTheEncodedPage() {
        // The url parameter is form-encoded. For example, ":" becomes %3A, "/" becomes %2F, "?"
        // becomes %3F, "=" becomes %3D, "&" becomes %26 and the space becomes "+", as in the
        // expected string.
        FeedbackActivity.startFeedbackActivity(feed, "39", "http://m.portal.example/a/1.html?x=1&y=a b");
        assertEquals("http://feedback.example/wxpage/ttnews_feedback.html?entrytype=39&url="
                + "http%3A%2F%2Fm.portal.example%2Fa%2F1.html%3Fx%3D1%26y%3Da+b",
                shadowOf(feed).getNextStartedActivity().getStringExtra(BrowserActivity.KEY_OPEN_URL));
        // With a null context, nothing is started and no exception is raised.
        FeedbackActivity.startFeedbackActivity(null, "39");
        assertNull(shadowOf(feed).getNextStartedActivity());
    }

    @Test
    public void phoneLinksDialOtherSchemesGoToTheirAppsAndWebLinksStayOnlyWhenAsked() {
        BrowserActivity.openUrl(feed, "活动", PAGE, false, true); // links stay in the page
        BrowserActivity staying = next(BrowserActivity.class).get();
        WebView web = web(staying);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A tel: link is intercepted (true) and handed to the dialler with ACTION_DIAL, keeping
        // the link unchanged as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent dial = shadowOf(staying).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "wtai://wp/mc;95588"));
        assertEquals("tel:95588", shadowOf(staying).getNextStartedActivity().getDataString());
        // Any other non-web scheme leaves through ACTION_VIEW with the link unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/business"));
        Intent view = shadowOf(staying).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://dl/business", view.getDataString());
        for (String link : new String[]{"http://m.portal.example/a/1.html", "https://m.portal.example/", "ftp://files.example/a"}) {
            assertFalse(link, client.shouldOverrideUrlLoading(web, link));
        }
        assertNull(shadowOf(staying).getNextStartedActivity());

        BrowserActivity.openUrl(feed, "活动", PAGE, -1); // links do not leave the first page
        BrowserActivity fixed = next(BrowserActivity.class).get();
        // In the -1 mode a web link is intercepted, yet nothing is started, so the link simply
        // goes nowhere.
        assertTrue(shadowOf(web(fixed)).getWebViewClient().shouldOverrideUrlLoading(web(fixed), "http://m.portal.example/a/1.html"));
        assertNull(shadowOf(fixed).getNextStartedActivity());
    }

    @Test
    public void backWalksThePagesOnlyWhenNotToldToCloseAndADownloadIsSaved() throws Exception {
        // A single false argument lets back walk the page history before the screen closes.
        BrowserActivity.openUrl(feed, "活动", PAGE, false);
        ActivityController<BrowserActivity> walking = next(BrowserActivity.class);
        WebView web = web(walking.get());
        // With history present, the title-bar back button calls goBack once and the screen stays
        // open.
        shadowOf(web).setCanGoBack(true);
        walking.get().findViewById(R.id.titlebar_back_btn).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(walking.get().isFinishing());
        shadowOf(web).setCanGoBack(false);
        // Without history, the hardware back key finishes the screen.
        walking.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(walking.get().isFinishing());

        // With true, back closes the screen even when history exists, and goBack is never called.
        BrowserActivity.openUrl(feed, "活动", PAGE, true);
        BrowserActivity closing = next(BrowserActivity.class).get();
        shadowOf(web(closing)).setCanGoBack(true);
        closing.findViewById(R.id.titlebar_back_btn).performClick();
        assertEquals(0, shadowOf(web(closing)).getGoBackInvocations());
        assertTrue(closing.isFinishing());

        // In this form the right button opens a popup menu; choosing 刷新 reloads the page once. The
        // click goes to the text's parent, the row that holds it.
        BrowserActivity.openUrl(feed, "活动", PAGE, 1, false, true, true); // as a channel header icon opens it
        BrowserActivity menu = next(BrowserActivity.class).get();
        menu.findViewById(R.id.titlebar_right_btn).performClick();
        View refresh = AppRun.text(shadowOf(menu.getApplication()).getLatestPopupWindow().getContentView(), "刷新");
        ((View) refresh.getParent()).performClick();
        assertEquals(1, shadowOf(web(menu)).getReloadInvocations());
        // With the last argument false, the right title-bar button is hidden.
        BrowserActivity.openUrl(feed, "活动", PAGE, -1, true, false, false, false);
        BrowserActivity bare = next(BrowserActivity.class).get();
        assertEquals(View.GONE, bare.findViewById(R.id.titlebar_right_btn).getVisibility());
        // A null title hides the whole title bar, not just its text.
        BrowserActivity.openUrl(feed, null, PAGE, -1);
        assertEquals(View.GONE, next(BrowserActivity.class).get().findViewById(R.id.titlebar_layout).getVisibility());

        // The download fixture is set up before the listener is called. The test passes once the
        // server has received the request for the file's path, with services run until then.
        DownloadFixture.setUp();
        shadowOf(web(bare)).getDownloadListener().onDownloadStart("http://images.example/64x64/3949ab.png",
                "Mozilla/5.0", "", "image/png", 100);
        AppRun.runServicesUntil(() -> !StandInServer.received("/64x64/3949ab.png").isEmpty());
    }
}

/*
 * Drives the H5 channel through the entry activity and checks how it loads its link, handles a
 * failed load and keeps its web view. setUp resets the app, empties the web view cache and
 * launches to the feed. The test then calls the web view's own client objects to act out errors
 * and progress, and reads the outcome from Robolectric shadows: loaded URL, bridge object and
 * reload count. tapChannel, page and webView are the shared lookups; webView searches the whole
 * window depth-first.
 */
package com.evrovan.weixintopic.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evrovan.base.JsInvoker;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.weixintopic.read.cache.WebViewCache;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRunner;

/** The H5 channel (热点, with an h5_link) as the app joins it; the test plays the web engine's part (Robolectric loads no pages). */
@RunWith(StandInRunner.class)
@Config(qualifiers = "h1200dp")
public class H5ChannelTest {

    private static final String LINK = "http://m.portal.example/h5/hot.html";
    private EntryActivity entry;
    private View screen;

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
        // The cache's private map is emptied by reflection so the first tap builds a new web view,
        // and its reload count starts at zero instead of continuing from a view left in the
        // singleton.
        ReflectionHelpers.<HashMap<?, ?>>getField(WebViewCache.getInstance(), "webViews").clear();
        entry = AppRun.launchToFeed();
        screen = entry.getWindow().getDecorView();
    }

    @Test
    public void theChannelLoadsItsLinkWithTheBridgeShowsLoadingAndFailureReloadsAndKeepsItsWebView() throws Exception {
        // The web view is added only after the channel's page is built, so the wait is on the view
        // tree, not on a fixed time.
        tapChannel("热点", () -> webView(screen) != null);
        WebView web = webView(screen);
        assertEquals(LINK, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("JSInvoker") instanceof JsInvoker);
        assertTrue(screen.findViewById(R.id.v_loading_view).isShown());

        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP; calling the client directly is the only way
        // to fail a load here.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", LINK);
        View failed = screen.findViewById(R.id.v_failed_view);
        assertTrue(failed.isShown());
        failed.findViewById(R.id.error_refresh).performClick();
        // The refresh button reloads the existing web view rather than loading the link again, so
        // exactly one reload is counted.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(screen.findViewById(R.id.v_loading_view).isShown());
        // Progress of 30 is already enough for the page to swap the loading view for the web view.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 30);
        assertTrue(web.isShown());

        entry.findViewById(R.id.tab_home).performClick();
        // Tapping the home tab while this channel is showing reloads the same web view a second
        // time.
        assertEquals(2, shadowOf(web).getReloadInvocations());

        // far from 热点 its page goes; the new page for the same link takes the same web view
        H5NewsFragment page = page();
        tapChannel("推荐", () -> AppRun.text(screen, "新一代量子计算原型机亮相") != null);
        tapChannel("热点", () -> web.isShown());
        // The fragment is rebuilt on return, yet the web view is the same instance and still
        // carries its bridge, so the cache hands it back by link.
        assertNotSame(page, page());
        assertSame(web, webView(screen));
        assertNotNull(shadowOf(web).getJavascriptInterface("JSInvoker"));
        assertTrue(web.isShown());
    }

    private void tapChannel(String channel, BooleanSupplier shown) throws Exception {
        ((View) AppRun.text(entry.findViewById(R.id.weixin_channelbar), channel).getParent()).performClick();
        AppRun.runUntil(shown);
    }

    private H5NewsFragment page() {
        for (Fragment f : entry.getEntryFragment().getChildFragmentManager().getFragments()) {
            if (f instanceof H5NewsFragment) {
                return (H5NewsFragment) f;
            }
        }
        return null;
    }

    /** The (one) web view of the screen. */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Children are searched in order and the first match wins; a leaf that is not a WebView
        // yields null.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

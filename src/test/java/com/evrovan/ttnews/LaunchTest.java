/*
 * These tests follow the launch path. SplashActivity either opens EntryActivity at once or first
 * passes through StartPageActivity, which shows the cached start-page ad. Every test begins from
 * AppRun.fresh(). The ad test builds on itself: its first launch fetches and caches an ad and its
 * image, and each restart after that is a new launch that reads the cache and the ad's show count.
 * The last test checks StartPageAd's timing and limit rules directly, on answers built by ad().
 */
package com.evrovan.ttnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.evrovan.ttnews.entry.EntryActivity;
import com.taltevel.common.imagecache.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInRunner;

/** The launch: SplashActivity, the start-page ad, the main screen, against the stand-in server. */
@RunWith(StandInRunner.class)
public class LaunchTest {

    /**
     * The intent the launcher sends, reused for every SplashActivity that is built.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
    }

    @Test
    public void withoutAnAdTheSplashOpensTheMainScreenAtOnceBehindTheSignatureCheck() throws Exception {
        // The host's part: the installed app is signed (here not with the official key), the device knows where it is.
        Application app = RuntimeEnvironment.getApplication();
        // The signature check reads the package's signatures from the package manager, so they are
        // set on Robolectric's package info before the splash is built.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("5374616e642d696e")};
        AppRun.locate();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, LAUNCHER).setup().get();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), main.getComponent().getClassName());
        // The default passed here is 0, so a -1 proves the splash set the tab extra itself.
        assertEquals(-1, main.getIntExtra(EntryActivity.KEY_TAB_JUMP, 0));
        assertTrue(splash.isFinishing());

        // The defence dialog that the update check then shows is UpgradeTest's launch flow.
        Robolectric.buildActivity(EntryActivity.class, main).setup();
    }

    @Test
    public void theFetchedAdShowsForThreeSecondsSkipsTapsThroughAndStopsAtItsLimit() throws Exception {
        // The first launch has no cached ad yet. The app runs until the parsed ad is cached and
        // its image is cached too, so the next launch has something to show.
        AppRun.launch();
        // What the next launch checks: the fetched ad cached, and its image (an earlier test's request may come late).
        AppRun.runUntil(() -> StartPageActivity.StartPageAd.loadFromCache() != null
                && ImageLoader.isCached("http://images.example/720x1280/1e88e5.png", true));

        AppRun.restart();
        // The clock is read before shownAd. The window asserted at 284, 3000 ms to 3099 ms, holds
        // only if the ad's timer starts once the ad shows.
        long start = SystemClock.uptimeMillis();
        StartPageActivity ad = shownAd();
        assertTrue(((ImageView) ad.findViewById(R.id.iv_splash_ad)).getDrawable() instanceof BitmapDrawable);
        AppRun.runUntil(ad::isFinishing);
        long shown = SystemClock.uptimeMillis() - start;
        assertTrue(shown + " ms", shown >= 3000 && shown < 3100);
        // When the time runs out, the ad itself starts EntryActivity.
        assertEquals(EntryActivity.class.getName(), AppRun.next(ad).getComponent().getClassName());

        AppRun.restart();
        StartPageActivity skipped = shownAd();
        skipped.findViewById(R.id.splash_skip).performClick();
        assertEquals(EntryActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());

        AppRun.restart();
        StartPageActivity tapped = shownAd();
        // Tapping the image also goes on to EntryActivity, and it logs the event startpage_land
        // under the MobclickAgent tag.
        tapped.findViewById(R.id.iv_splash_ad).performClick();
        assertEquals(EntryActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> l.msg.equals("event startpage_land")));

        // After the three showings above (timed out, skipped and tapped), the fourth launch goes
        // straight to EntryActivity because the ad's limit has been reached.
        AppRun.restart();
        SplashActivity limited = Robolectric.buildActivity(SplashActivity.class, LAUNCHER).setup().get();
        assertEquals(EntryActivity.class.getName(), shadowOf(limited).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAdIsDueOnlyBetweenItsStartAndEndAndUnderItsShowLimit() {
        // ad() takes its times in epoch seconds, so the current time is divided down from
        // milliseconds.
        long now = System.currentTimeMillis() / 1000;
        // An ad is due only inside its window: starting 60 s ago and ending in 60 s passes. A
        // window that has already ended, or has not yet begun, is out of date.
        assertFalse(ad(now - 60, now + 60, 3, 2).isOutOfDate());
        assertTrue(ad(now - 120, now - 60, 3, 0).isOutOfDate());
        assertTrue(ad(now + 60, now + 120, 3, 0).isOutOfDate());
        // An empty end time with a future start counts as not out of date, while an unreadable end
        // time with a past start counts as out of date.
        assertFalse(ad(now + 60, "", 3, 0).isOutOfDate());
        assertTrue(ad(now - 60, "soon", 3, 0).isOutOfDate());

        // The limit is reached once shown equals showTimes (3 of 3); 2 of 3 is still under it. A
        // showTimes of 0 means no limit, even after 99 showings.
        assertFalse(ad(now - 60, now + 60, 3, 2).isShowLimitReached());
        assertTrue(ad(now - 60, now + 60, 3, 3).isShowLimitReached());
        assertFalse(ad(now - 60, now + 60, 0, 99).isShowLimitReached());
    }

    /** The cached answer of user/configs?startpage= with these times (epoch seconds) and counts. */
    private static StartPageActivity.StartPageAd ad(Object start, Object end, int showTimes, int shown) {
        // start and end are spliced in as strings, so either numbers or arbitrary text can be
        // passed. The ad is read from the nested result.startpage.result object.
        return StartPageActivity.StartPageAd.parseResponse("{\"status\":1,\"result\":{\"startpage\":{\"code\":\"ok\",\"sig\":\"s\","
                + "\"result\":{\"id\":\"1\",\"json\":{\"link\":\"http://m.portal.example/\"},\"iconUrl\":\"http://images.example/1.png\","
                + "\"start_time\":\"" + start + "\",\"end_time\":\"" + end + "\",\"show_times\":" + showTimes
                + ",\"has_show_times\":" + shown + "}}}}");
    }

    /**
     * Builds the splash and requires that it chose StartPageActivity. It then idles the main
     * looper every 20 ms of real time until the ad image has a drawable, failing after 20 s.
     * Finally it requires the skip text 跳过 to be on screen.
     */
    private static StartPageActivity shownAd() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, LAUNCHER).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(StartPageActivity.class.getName(), next.getComponent().getClassName());
        StartPageActivity ad = Robolectric.buildActivity(StartPageActivity.class, next).setup().get();
        // The clock stands still while the image decodes: the ad's 3 s are counted from its start.
        for (long end = System.currentTimeMillis() + 20000; ((ImageView) ad.findViewById(R.id.iv_splash_ad)).getDrawable() == null; Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(AppRun.text(ad.getWindow().getDecorView(), "跳过"));
        return ad;
    }
}

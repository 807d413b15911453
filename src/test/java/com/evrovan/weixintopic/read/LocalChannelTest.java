/*
 * Tests the local channel's located city, its header, the city chooser and the offer to switch
 * city, through the entry activity and the chooser activity. Server traffic is checked by taking
 * the count of requests StandInServer has received on a path before an action and waiting until it
 * grows. The chooser is never opened by Robolectric itself: openChooser takes the intent the entry
 * started for a result, pick builds the chooser from it and drives it, and choose hands its result
 * back with receiveResult. touchLetter, tapCity and row drive the letter index and list, and
 * settle waits out a location round trip.
 */
package com.evrovan.weixintopic.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.app.SogouPreferences;
import com.evrovan.base.BaseFragment;
import com.evrovan.base.view.dlg.CustomAlertDialog;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.weixintopic.read.cache.CityStore;
import com.evrovan.weixintopic.read.view.LetterSortView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInRunner;
import standin.StandInServer;

/** The local channel and the city chooser as the app joins them, against the stand-in (which locates everyone in 北京, 101). */
@RunWith(StandInRunner.class)
@Config(qualifiers = "h1200dp")
public class LocalChannelTest {

    private EntryActivity entry;
    private View screen;

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
        entry = AppRun.launchToFeed();
        screen = entry.getWindow().getDecorView();
    }

    // ---- the jobs ----

    @Test
    public void theLocalChannelLocatesShowsItsCityFeedAndItsHeaderOpensTheChooser() throws Exception {
        // Counting first means the wait below passes only on a location request sent after the
        // channel is shown.
        int located = StandInServer.received("/user/location").size();
        showChannel("北京", "北京：胡同里的老字号");
        AppRun.runUntil(() -> StandInServer.received("/user/location").size() > located);
        // subid reads the city id from the channel parameter of the most recent feed request.
        assertEquals(101, subid(last("/user/feed/channel")));
        assertNotNull(AppRun.text(screen, "北京，点击切换城市"));
        openChooser();
    }

    @Test
    public void theChooserShowsTheLocatedCityAndAChosenOneIsSwitchedStoredAndLoaded() throws Exception {
        showChannel("北京", "北京：胡同里的老字号");
        ShadowActivity.IntentForResult started = openChooser();
        ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class, started.intent).setup().get();
        View page = chooser.getWindow().getDecorView();
        // The list header needs both the located city and the re-locate button before the tap.
        AppRun.runUntil(() -> AppRun.text(page, "北京") != null && AppRun.text(page, "重新定位") != null);

        AppRun.text(page, "重新定位").performClick();
        TextView state = (TextView) chooser.findViewById(R.id.tv_read_city_list_header_locate_state);
        int located = StandInServer.received("/user/location").size();
        // Once the new request's answer has come, the state still reads 正在定位…; only moving the
        // main looper's clock by 2 s turns it to 定位成功, so the change is posted with a delay.
        settle(located);
        assertEquals("正在定位…", state.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals("定位成功", state.getText().toString());

        // Counting here separates the requests caused by choosing 上海 from those of the re-locate.
        int switched = StandInServer.received("/user/location").size();
        tapCity(chooser, "S", "上海");
        AppRun.runUntil(chooser::isFinishing);
        List<StandInServer.Request> sent = StandInServer.received("/user/location"); // a late locate may come between
        // Any request after the count may be a late locate, so the test asks only that one of them
        // is a POST, which reports the chosen city.
        assertTrue(sent.subList(switched, sent.size()).stream().anyMatch(r -> "POST".equals(r.method)));
        // The first stored city is the one just chosen.
        assertEquals("上海", CityStore.getCities().get(0).getCity());

        // Robolectric does not pass a result between activities, so the chooser's result code and
        // intent are delivered to the entry by hand.
        shadowOf(entry).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppRun.runUntil(() -> AppRun.text(screen, "上海：外滩建筑开放日") != null);
        assertNotNull(AppRun.text(screen, "上海，点击切换城市"));
        // The reloaded feed now asks for 上海's city id.
        assertEquals(103, subid(last("/user/feed/channel")));
    }

    // ---- the rules ----

    @Test
    public void citiesAreGroupedByPinyinLetterAndTheLetterIndexJumpsToItsGroup() throws Exception {
        // Built without an intent, the chooser is not tied to any channel but still loads and
        // indexes the full city list.
        ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.lv_read_choose_city_list);
        // More than 300 rows means the full list, not just its headers, has loaded.
        AppRun.runUntil(() -> list.getCount() > 300);

        touchLetter(chooser, "S");
        // The jump only scrolls; waiting until no layout is pending makes getChildAt reflect the
        // new position.
        AppRun.runUntil(() -> !list.isLayoutRequested());
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("三门峡", ((TextView) first.findViewById(R.id.tv_read_city_item_column_title)).getText().toString());
        assertEquals("S", ((TextView) first.findViewById(R.id.tv_read_city_item_group_title)).getText().toString());
        // Only the first row of a letter group shows the letter; later rows hide it entirely.
        assertEquals(View.GONE, second.findViewById(R.id.tv_read_city_item_group_title).getVisibility());
    }

    @Test
    public void theSwitchIsOfferedOnlyWhenTheLocatedCityDiffersFromTheShownAndTheLeftOne() throws Exception {
        showChannel("北京", "北京：胡同里的老字号");
        choose("S", "上海");
        AppRun.runUntil(() -> AppRun.text(screen, "上海：外滩建筑开放日") != null);
        // the shown city picked again (among the recent ones) is no switch: 北京 stays the city left
        choose(null, "上海");

        // the next day, located in 北京, the city the user left: no offer
        SogouPreferences.getInstance().setCityChangedTimeAnchor("");
        // Counted before the two channel switches so settle waits for the location those switches
        // cause.
        int located = StandInServer.received("/user/location").size();
        showChannel("推荐", "新一代量子计算原型机亮相");
        showChannel("上海", "上海：外滩建筑开放日");
        settle(located);
        // Located 北京 equals the city left, so no dialog appears.
        assertNull(offer());

        // Now 广州 is shown and 上海 is the city left, so located 北京 differs from both and the offer
        // must appear.
        choose("G", "广州");
        AppRun.runUntil(() -> AppRun.text(screen, "广州：花城广场新年灯会") != null);
        SogouPreferences.getInstance().setCityChangedTimeAnchor("");
        showChannel("推荐", "新一代量子计算原型机亮相");
        showChannel("广州", "广州：花城广场新年灯会");
        AppRun.runUntil(() -> offer() != null);
        assertNotNull(AppRun.text(offer(), "定位到您在\"北京\"，是否切换？"));
        AppRun.text(offer(), "切换").performClick();
        AppRun.runUntil(() -> AppRun.text(screen, "北京，点击切换城市") != null);
        // Switching replaces the channel's feed: the 广州 article is gone once the header reads 北京.
        assertNull(AppRun.text(screen, "广州：花城广场新年灯会"));
    }

    @Test
    public void aResultWhosePathNamesAMissingMiddleFragmentReachesNoFragment() throws Exception {
        showChannel("北京", "北京：胡同里的老字号");
        ShadowActivity.IntentForResult started = openChooser();
        // The intent carries the index path the result is routed back along, from the activity's
        // fragment down to the channel's page.
        int[] path = started.intent.getIntArrayExtra(BaseFragment.KEY_INDEX_ARRAY);
        ChooseCityActivity chooser = pick(started, "S", "上海");

        // the channel's path with a missing fragment between the first and the last
        Intent result = shadowOf(chooser).getResultIntent().putExtra(BaseFragment.KEY_INDEX_ARRAY, new int[] {path[0], 99, path[path.length - 1]});
        int loads = StandInServer.received("/user/feed/channel").size();
        shadowOf(entry).receiveResult(started.intent, shadowOf(chooser).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertNotNull(AppRun.text(screen, "北京，点击切换城市"));
        // An unchanged request count shows no fragment reloaded; together with the unchanged
        // header, the result was dropped on the way.
        assertEquals(loads, StandInServer.received("/user/feed/channel").size());
    }

    /** Waits for a location asked after the given count and lets its answer arrive (moving the clock no more than 50 ms). */
    private static void settle(int located) throws Exception {
        // The count argument must be taken before the action, or an earlier request would satisfy
        // this wait.
        AppRun.runUntil(() -> StandInServer.received("/user/location").size() > located);
        // Real sleeps let the server's answer come back off the main thread, and each idle runs
        // what was posted to the main looper without moving its clock; ten rounds bound the wait
        // near half a second.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The offer to switch city on screen, or null. */
    private static View offer() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs stay in the shown list after they are dismissed, so only a CustomAlertDialog
            // still showing counts as the offer.
            if (d instanceof CustomAlertDialog && d.isShowing()) {
                return d.getWindow().getDecorView();
            }
        }
        return null;
    }

    /** Shows the channel tapped in the channel bar once its article shows. */
    private void showChannel(String channel, String article) throws Exception {
        ((View) AppRun.text(entry.findViewById(R.id.weixin_channelbar), channel).getParent()).performClick();
        AppRun.runUntil(() -> AppRun.text(screen, article) != null);
    }

    /** Taps the local channel's header (again if the pager had just replaced its page); the chooser it starts for a result. */
    private ShadowActivity.IntentForResult openChooser() throws Exception {
        // The empty loop drains every earlier start-for-result, so the next one read belongs to
        // this tap.
        while (shadowOf(entry).getNextStartedActivityForResult() != null) {
            // earlier starts are not this tap's
        }
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The header is looked up and clicked anew on each retry, so a header on a page the pager
        // replaced is still reached; the loop ends on the first recorded start.
        AppRun.runUntil(() -> {
            screen.findViewById(R.id.rl_change_city).performClick();
            started[0] = shadowOf(entry).getNextStartedActivityForResult();
            return started[0] != null;
        });
        // Fails if the header started anything other than the chooser.
        assertEquals(ChooseCityActivity.class.getName(), started[0].intent.getComponent().getClassName());
        return started[0];
    }

    /** Picks the city (by its letter, or among the recent ones for a null letter) in the chooser opened from the local channel's header and hands the result back. */
    private void choose(String letter, String city) throws Exception {
        ShadowActivity.IntentForResult started = openChooser();
        ChooseCityActivity chooser = pick(started, letter, city);
        shadowOf(entry).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** Picks the city in the chooser that was started; the chooser, finishing with its result. */
    private static ChooseCityActivity pick(ShadowActivity.IntentForResult started, String letter, String city) throws Exception {
        ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class, started.intent).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.lv_read_choose_city_list);
        // As in the index test, more than 300 rows means the full list is ready to tap.
        AppRun.runUntil(() -> list.getCount() > 300);
        if (letter != null) {
            tapCity(chooser, letter, city);
        } else {
            // A null letter picks from the recently chosen cities in the list header instead of
            // the indexed list.
            View recent = chooser.findViewById(R.id.ll_read_city_list_header_usually_choosed_city);
            AppRun.runUntil(() -> AppRun.text(recent, city) != null);
            ((View) AppRun.text(recent, city).getParent()).performClick();
        }
        // The chooser finishes after a pick, which is when its result code and intent are set.
        AppRun.runUntil(chooser::isFinishing);
        return chooser;
    }

    /** Jumps to the letter with the index, then taps the city's row. */
    private static void tapCity(ChooseCityActivity chooser, String letter, String city) throws Exception {
        touchLetter(chooser, letter);
        ListView list = (ListView) chooser.findViewById(R.id.lv_read_choose_city_list);
        AppRun.runUntil(() -> row(list, city) != null);
        View row = row(list, city);
        // performItemClick runs the list's item listener with the row's adapter position, which
        // counts header views.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** The city's row of the full list on screen, or null. */
    private static View row(ListView list, String city) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Positions below the header count are header rows, and the recent cities in them
            // carry the same names, so they are skipped.
            if (list.getPositionForView(child) >= list.getHeaderViewsCount() && AppRun.text(child, city) != null) {
                return child;
            }
        }
        return null;
    }

    /** A finger on the letter of the index, and off. */
    private static void touchLetter(ChooseCityActivity chooser, String letter) {
        LetterSortView index = (LetterSortView) chooser.findViewById(R.id.lsv_read_choose_city_right_letter);
        // The touch lands in the middle of the letter's slot, with each letter taking an equal
        // share of the height. For example, index 2 of 26 letters on a 520-pixel view gives y =
        // 2.5 × 20 = 50. A letter not in the array gives index -1 and a point above the view.
        float y = (Arrays.asList(LetterSortView.letters).indexOf(letter) + 0.5f) * index.getHeight() / LetterSortView.letters.length;
        long now = SystemClock.uptimeMillis();
        // Down and up come at the same point and time; x = 5 keeps the touch just inside the
        // index.
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
    }

    private static int subid(StandInServer.Request r) throws Exception {
        // The channel parameter is itself a JSON string, so it is parsed again to read subid.
        return new JSONObject(r.params.get("channel")).getInt("subid");
    }

    private static StandInServer.Request last(String path) {
        List<StandInServer.Request> all = StandInServer.received(path);
        // Throws IndexOutOfBoundsException if no request was received on the path.
        return all.get(all.size() - 1);
    }
}

/*
 * Exercises SearchActivity and its SuggestionFragment through their views: the search field, the
 * suggestion list and the results WebView. Search history lives in SearchHistoryTable, while
 * suggestion requests and pingbacks are read back from StandInServer and Received. Each test
 * starts from AppRun.fresh() and a new table instance, and the preference singletons are dropped
 * afterwards. The static helpers find views by id on every call, since the fragment's view may not
 * exist yet. rows() returns the list's titles only while the list is visible, and the
 * clear-history row shows as an empty title.
 */
package com.evrovan.ttnews.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.Received;
import com.evrovan.base.UrlUtils;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.search.suggestion.SearchHistoryTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRunner;
import standin.StandInServer;

@RunWith(StandInRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
        // With the singleton nulled, getInstance opens a table for this test's application.
        ReflectionHelpers.setStaticField(SearchHistoryTable.class, "instance", null);
    }

    /** The preferences singletons keep this test's files (private mode); they go. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(SogouPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(SogouPreferences.class, "prefs", null);
    }

    /** From the home title bar: a search stores its query and loads the results page; the bar re-searches and
     * clears; a swipe over the list hides the keyboard; the bar's back closes. */
    @Test
    public void searchFromTheHomeTitleBar() throws Exception {
        Activity entry = AppRun.launch();
        // The home title bar's search area starts SearchActivity; started() opens the intent it
        // sent.
        entry.findViewById(R.id.ll_search_area).performClick();
        SearchActivity search = started(entry, SearchActivity.class);
        // field() is null until the suggestion fragment's view exists.
        AppRun.runUntil(() -> field(search) != null);
        field(search).setText("城市");
        suggestionView(search).findViewById(R.id.btn_search_titlebar_search).performClick();
        idle();
        // The results load in the WebView, the query becomes the newest history row, and the
        // suggestion panel is hidden.
        assertEquals(UrlUtils.getSearchUrl("城市"), shadowOf(webView(search)).getLastLoadedUrl());
        assertEquals("城市", SearchHistoryTable.getInstance().queryAllRecords(0).get(0).getText());
        assertTrue(suggestionFragment(search).isHidden());

        View bar = search.findViewById(R.id.fl_titlebar_container);
        // Searching again from the bar stores a second row for the same query, so
        // querySearchRecords finds 2.
        bar.findViewById(R.id.btn_search_titlebar_search).performClick();
        assertEquals(2, SearchHistoryTable.getInstance().querySearchRecords("城市", 0).size());
        bar.findViewById(R.id.btn_search_titlebar_clear).performClick();
        // Clear shows the panel again, with the query among the history rows and an empty field.
        AppRun.runUntil(() -> !suggestionFragment(search).isHidden() && rows(search).contains("城市"));
        assertEquals("", field(search).getText().toString());
        InputMethodManager imm = (InputMethodManager) search.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Dropping and retaking focus brings up the soft keyboard, which the swipe over the list
        // then hides.
        field(search).clearFocus();
        field(search).requestFocus();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        swipe(suggestionView(search).findViewById(R.id.sugg_layout));
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        bar.findViewById(R.id.btn_search_titlebar_back).performClick();
        assertTrue(search.isFinishing());
    }

    /** The empty field lists history; a row searches again and sends its pingback; "clear" asks, then clears. */
    @Test
    public void historySearchesAgainAndClears() throws Exception {
        // Timestamps 1000 and 2000: the list shows the newer first, then the older, then the clear
        // row, 3 rows in all.
        SearchHistoryTable.getInstance().insertRecord("天气", 0, 1000);
        SearchHistoryTable.getInstance().insertRecord("城市", 0, 2000);
        SearchActivity search = open();
        AppRun.runUntil(() -> rows(search).size() == 3);
        assertEquals("城市", rows(search).get(0));
        assertEquals("天气", rows(search).get(1));

        // Counts pingbacks already received, so only one sent after this count is awaited.
        int from = Received.count("/appsearch_guesswant_useract");
        row(search, 1).findViewById(R.id.suggestion_item_content).performClick();
        assertEquals(UrlUtils.getSearchUrl("天气"), shadowOf(webView(search)).getLastLoadedUrl());
        JSONObject sent = new JSONObject(Received.await("/appsearch_guesswant_useract", from, r -> true).body);
        assertEquals("天气", sent.getString("query"));
        // Row index 1 reports position 2.
        assertEquals(2, sent.getInt("position"));

        // An empty field plus clear shows history again; row 2 is the clear row, which asks before
        // clearing.
        field(search).setText("");
        search.findViewById(R.id.fl_titlebar_container).findViewById(R.id.btn_search_titlebar_clear).performClick();
        AppRun.runUntil(() -> rows(search).size() == 3);
        row(search, 2).findViewById(R.id.suggestion_item_content).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.alert_positive).performClick();
        assertTrue(SearchHistoryTable.getInstance().queryAllRecords(0).isEmpty());
        // With no history left, the list is gone.
        assertEquals(View.GONE, suggestionView(search).findViewById(R.id.sugg_list).getVisibility());
    }

    /** Typing asks the stand-in for suggestions; the arrow copies one into the field, a tap searches it. */
    @Test
    public void suggestionsCopyAndSearch() throws Exception {
        SearchActivity search = open();
        AppRun.runUntil(() -> field(search) != null);
        field(search).setText("城市");
        // Two suggestions for the typed text, the first beginning with it; the request carried it
        // as key.
        AppRun.runUntil(() -> rows(search).size() == 2);
        assertTrue(rows(search).get(0).startsWith("城市"));
        assertTrue(StandInServer.received("/suggestion").stream().anyMatch(r -> "城市".equals(r.params.get("key"))));

        String second = rows(search).get(1);
        // The arrow copies the row's text into the field, which asks again and then lists one row.
        row(search, 1).findViewById(R.id.suggestion_up_button).performClick();
        assertEquals(second, field(search).getText().toString());
        AppRun.runUntil(() -> rows(search).size() == 1);
        row(search, 0).findViewById(R.id.suggestion_item_content).performClick();
        assertEquals(UrlUtils.getSearchUrl(second), shadowOf(webView(search)).getLastLoadedUrl());
    }

    /** One row per query, newest first, at most 6, then the clear row; in private mode only the clear row. */
    @Test
    public void historyKeepsSixDistinctNewestFirstAndHidesInPrivateMode() throws Exception {
        // q1..q8 at 1000..8000, then q2 again at 9000: q2 shows once, at the top, followed by q8
        // down to q4, while q3 and q1 fall outside the six.
        for (int i = 1; i <= 8; i++) {
            SearchHistoryTable.getInstance().insertRecord("q" + i, 0, 1000L * i);
        }
        SearchHistoryTable.getInstance().insertRecord("q2", 0, 9000);
        SearchActivity search = open();
        AppRun.runUntil(() -> rows(search).size() == 7);
        // The empty last entry is the clear row.
        assertEquals(Arrays.asList("q2", "q8", "q7", "q6", "q5", "q4", ""), rows(search));

        // Private mode hides every history row; only the clear row remains.
        SogouPreferences.getInstance().setPrivateControl(true);
        SearchActivity hidden = open();
        AppRun.runUntil(() -> !rows(hidden).isEmpty());
        assertEquals(Arrays.asList(""), rows(hidden));
    }

    /** A query with a slash finds its own history row. */
    @Test
    public void historyMatchesAQueryWithASlash() {
        SearchHistoryTable.getInstance().insertRecord("北京/上海", 0, 1000);
        // Both the full query and its prefix ending in the slash match the one row.
        assertEquals(1, SearchHistoryTable.getInstance().querySearchRecords("北京/上海", 0).size());
        assertEquals(1, SearchHistoryTable.getInstance().querySearchRecords("北京/", 0).size());
    }

    /** The typed part of each suggestion is red; a suggestion searched before is emphasized (a fixed colour). */
    @Test
    public void suggestionsMarkTheTypedPartAndPastSearches() throws Exception {
        SearchHistoryTable.getInstance().insertRecord("城市马拉松赛事报名开启", 0, 1000);
        SearchActivity search = open();
        AppRun.runUntil(() -> field(search) != null);
        field(search).setText("城市");
        // The condition excludes the clear row, so both rows checked are suggestions.
        AppRun.runUntil(() -> rows(search).size() == 2 && !rows(search).contains(""));
        for (int i = 0; i < 2; i++) {
            TextView title = (TextView) row(search, i).findViewById(R.id.suggestion_title);
            Spanned text = (Spanned) title.getText();
            // Exactly one colour span, covering characters 0 to 2, the two typed characters.
            ForegroundColorSpan[] red = text.getSpans(0, text.length(), ForegroundColorSpan.class);
            assertEquals(1, red.length);
            assertEquals(Color.parseColor("#ee4035"), red[0].getForegroundColor());
            assertEquals(0, text.getSpanStart(red[0]));
            assertEquals(2, text.getSpanEnd(red[0]));
            boolean past = title.getText().toString().equals("城市马拉松赛事报名开启");
            // A row equal to the stored query has a fixed text colour (not stateful); every other
            // row keeps a stateful colour list.
            assertEquals(past, !title.getTextColors().isStateful());
        }
    }

    static void swipe(View view) {
        long t = SystemClock.uptimeMillis();
        // Down at (100, 100), then a move 50 ms later to (102, 150): 50 px down and 2 px across,
        // with no up event.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 102, 150, 0));
    }

    /** Opens the screen the given one started, as the system does. */
    public static <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
        // AppRun.next gives the intent the given screen started; setup() runs create, start and
        // resume.
        return Robolectric.buildActivity(type, AppRun.next(from)).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SearchActivity open() {
        // KEY_FROM 1 is passed as the screen's source.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(SearchActivity.KEY_FROM, 1);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    static SuggestionFragment suggestionFragment(SearchActivity search) {
        // Found by its container id; null until the fragment has been added.
        return (SuggestionFragment) search.getSupportFragmentManager().findFragmentById(R.id.sugg_status_layout);
    }

    static View suggestionView(SearchActivity search) {
        SuggestionFragment f = suggestionFragment(search);
        return f == null ? null : f.getView();
    }

    static EditText field(SearchActivity search) {
        View v = suggestionView(search);
        return v == null ? null : (EditText) v.findViewById(R.id.edit_search_titlebar);
    }

    static View row(SearchActivity search, int i) {
        return ((ViewGroup) suggestionView(search).findViewById(R.id.sugg_list)).getChildAt(i);
    }

    /** The texts of the shown rows. */
    static List<String> rows(SearchActivity search) {
        List<String> texts = new ArrayList<>();
        View v = suggestionView(search);
        // Empty when the fragment has no view yet or the list is not visible.
        if (v == null || v.findViewById(R.id.sugg_list).getVisibility() != View.VISIBLE) {
            return texts;
        }
        ViewGroup list = (ViewGroup) v.findViewById(R.id.sugg_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.suggestion_title)).getText().toString());
        }
        return texts;
    }

    static WebView webView(SearchActivity search) {
        // The WebView is the container's first child.
        return (WebView) ((ViewGroup) search.findViewById(R.id.fl_webview_container)).getChildAt(0);
    }
}

/*
 * Walks the profile tab and the screens reached from it under StandInRunner: sign-in and sign-out,
 * the settings red dot, the hot activities from the config, update checks and switches, clearing
 * web data and search history, and the about, disclaimer and help pages. setUp resets app state,
 * the search history singleton, the login and the known version bean before each test. Tests then
 * launch the main screen or build a screen directly with Robolectric, and open row targets from
 * the intent each tap started. Toasts, dialogs and notifications are read from Robolectric
 * shadows, after idling the main looper where the check needs it.
 */
package com.evrovan.ttnews.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.base.ActivityConfigLoader;
import com.evrovan.base.view.dlg.CustomLoadingDialog;
import com.evrovan.share.LoginHelper;
import com.evrovan.share.SogouLoginEntryActivity;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.ttnews.push.PushNotifier;
import com.evrovan.ttnews.search.SearchActivity;
import com.evrovan.ttnews.search.suggestion.SearchHistoryTable;
import com.evrovan.upgrade.VersionManager;
import com.evrovan.weixintopic.fav.WeixinNewsFavoriteActivity;
import com.evrovan.weixintopic.read.comment.event.CommentEvent;
import com.taltevel.common.util.FileUtils2;

import java.io.InputStream;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRunner;

/** The profile tab, settings, private settings, about, disclaimer and help, as a user reaches them from the main screen. */
@RunWith(StandInRunner.class)
public class ProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private EntryActivity entry;

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
        // Resets the static instance field, so no history table from an earlier test is reused.
        ReflectionHelpers.setStaticField(SearchHistoryTable.class, "instance", null);
        LoginHelper.getInstance().logout(app);
        // A null version bean leaves no update offer from an earlier test.
        VersionManager.getInstance().setVersionBean(null);
    }

    /** Launches the app and taps the profile tab. */
    private View profile() throws Exception {
        entry = AppRun.launch();
        entry.findViewById(R.id.tab_profile).performClick();
        idle();
        // The profile fragment is looked up with its class name as its tag.
        return entry.getSupportFragmentManager().findFragmentByTag(ProfileFragment.class.getName()).getView();
    }

    /** Taps the row, then opens the screen it started. */
    private static Activity open(Activity from, View row) throws Exception {
        AppRun.tap(row);
        // AppRun.next returns the intent the tap started. Its component class is loaded and built
        // with that same intent and taken through setup, so the new screen gets the tap's extras.
        Intent next = AppRun.next(from);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Only dialogs that are showing and contain a view with the id count; returns null when none
     * matches.
     */
    private static Dialog shownWith(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    private int notifications() {
        // Number of notifications the shadow notification manager currently holds.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** Sign in and out from the tab; its rows and the config's current hot activity open their screens. */
    @Test
    public void profileTabSignsInAndOutAndOpensItsRows() throws Exception {
        View tab = profile();
        // The config's current activity must appear, while the other title must stay absent.
        AppRun.runUntil(() -> AppRun.text(tab, "新年阅读季") != null);
        assertNull(AppRun.text(tab, "国庆读书会（已结束）"));
        AppRun.tapText(tab, "新年阅读季");
        Intent page = shadowOf(entry).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://m.portal.example/h5/act1.html", page.getStringExtra(BrowserActivity.KEY_OPEN_URL));

        // Tapping the sign-in text starts the login screen. The phone-login tap there must leave
        // the tab showing Build.MODEL as the name and hide the sign-in view.
        Activity signIn = open(entry, AppRun.text(tab, "点击登录"));
        assertTrue(signIn instanceof SogouLoginEntryActivity);
        AppRun.tapText(signIn.getWindow().getDecorView(), "手机号登录");
        assertNotNull(AppRun.text(tab, Build.MODEL));
        assertEquals(View.GONE, tab.findViewById(R.id.tv_to_login).getVisibility());
        tab.findViewById(R.id.im_profile_logo).performClick();
        // The avatar tap opens a dialog whose positive button must sign out and bring back the
        // sign-in text.
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        idle();
        assertFalse(LoginHelper.getInstance().isWeixinLogin());
        assertNotNull(AppRun.text(tab, "点击登录"));
        assertNull(AppRun.text(tab, Build.MODEL));

        // Each row is checked only by the class of the next activity it starts.
        tab.findViewById(R.id.rl_fav).performClick();
        assertEquals(WeixinNewsFavoriteActivity.class.getName(), started(entry));
        tab.findViewById(R.id.rl_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), started(entry));
        tab.findViewById(R.id.rl_settings).performClick();
        assertEquals(PreferencesActivity.class.getName(), started(entry));
    }

    /** Signed in at launch the tab shows the name; offline a tap on the avatar only asks for the network. */
    @Test
    public void signedInAtLaunchShowsTheNameAndOfflineTapsOnlyToast() throws Exception {
        // The user is signed in before the tab opens, so the name must be showing at first
        // display.
        AppRun.tapText(Robolectric.buildActivity(SogouLoginEntryActivity.class).setup().get().getWindow().getDecorView(), "手机号登录");
        View tab = profile();
        assertNotNull(AppRun.text(tab, Build.MODEL));

        // With no active network, an avatar tap must only toast, start nothing and keep the
        // sign-in.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tab.findViewById(R.id.im_profile_logo).performClick();
        assertEquals("请检查网络", toast());
        assertNull(shadowOf(entry).getNextStartedActivity());
        assertTrue(LoginHelper.getInstance().isWeixinLogin());
    }

    /** The settings dot shows when its pref is set and a type-4 event comes, and opening settings or feedback clears it. */
    @Test
    public void settingsRedDotFollowsItsPrefAndEvents() throws Exception {
        View tab = profile();
        View dot = tab.findViewById(R.id.im_setting_button_upgrade);
        // With the pref set, an event of type 1 must leave the dot hidden while type 4 shows it.
        SogouPreferences.getInstance().markRedDotsShown();
        EventBus.getDefault().post(new CommentEvent(1, null));
        assertEquals(View.GONE, dot.getVisibility());
        EventBus.getDefault().post(new CommentEvent(4, null));
        assertEquals(View.VISIBLE, dot.getVisibility());
        tab.findViewById(R.id.rl_settings).performClick();
        assertEquals(View.GONE, dot.getVisibility());
        // Opening settings must also store the pref as false.
        assertFalse(SogouPreferences.getInstance().getBoolean("profile_frag_setting_show_red", true));

        // Same set-up again, this time cleared by the feedback row.
        SogouPreferences.getInstance().markRedDotsShown();
        EventBus.getDefault().post(new CommentEvent(4, null));
        tab.findViewById(R.id.rl_feedback).performClick();
        assertEquals(View.GONE, dot.getVisibility());
    }

    /** Activities the config stores while the tab is open replace the list; only those between start and end show, hot ones marked. */
    @Test
    public void hotActivitiesFollowTheConfigAndTheirTimeWindow() throws Exception {
        View tab = profile();
        AppRun.runUntil(() -> AppRun.text(tab, "新年阅读季") != null);
        // Times are in seconds, matching the start_time and end_time strings that activity()
        // writes.
        long now = System.currentTimeMillis() / 1000;
        // a began 10 s ago and is hot, b starts in 100 s, and c starts now and is not hot. Only a
        // and c may show, and only a may carry the hot mark.
        JSONObject config = new JSONObject().put("activities", new JSONObject().put("code", "ok").put("sig", "s2")
                .put("result", new JSONArray()
                        .put(activity("a", "进行中", true, now - 10, now + 100))
                        .put(activity("b", "未开始", false, now + 100, now + 200))
                        .put(activity("c", "刚开始", false, now, now + 100))));
        // Loading this config while the tab is open must replace the earlier activity and store
        // the new sig s2.
        ActivityConfigLoader.loadActivityConfig(app, config);
        idle();
        assertNull(AppRun.text(tab, "新年阅读季"));
        assertNull(AppRun.text(tab, "未开始"));
        ViewGroup rows = (ViewGroup) tab.findViewById(R.id.ll_hot_activity_container);
        assertEquals(2, rows.getChildCount());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.im_hot).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.im_hot).getVisibility());
        // The last row's divider must be gone.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.divider).getVisibility());
        assertEquals("s2", SogouPreferences.getInstance().getString("CONFIGS_ACTIVITYS", ""));

        // An empty result list must hide the whole activity container.
        config.getJSONObject("activities").put("result", new JSONArray());
        ActivityConfigLoader.loadActivityConfig(app, config);
        idle();
        assertEquals(View.GONE, tab.findViewById(R.id.ll_activity_container).getVisibility());
    }

    private static JSONObject activity(String id, String text, boolean hot, long start, long end) throws Exception {
        return new JSONObject().put("id", id).put("text", text).put("url", "http://m.portal.example/h5/" + id + ".html")
                .put("is_hot", hot).put("start_time", String.valueOf(start)).put("end_time", String.valueOf(end));
    }

    /**
     * Settings as the profile row opens it: the check-update dot, check for update (3 offline, 1 newer → its
     * dialog, 2 latest), the auto-update and push switches.
     */
    @Test
    public void settingsCheckForUpdateAndSwitches() throws Exception {
        AppRun.locate();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(app, PreferencesActivity.class)).setup().get();
        View dot = settings.findViewById(R.id.im_check_upgrade_button);
        View check = settings.findViewById(R.id.check_upgrade);
        // After AppRun.locate and the screen's setup, the check-update dot must become visible
        // without any tap.
        AppRun.runUntil(() -> dot.getVisibility() == View.VISIBLE);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be restored after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        check.performClick();
        assertEquals("网络不可用，请检查网络设置", toast());
        // A check that fails offline must leave the dot visible.
        assertEquals(View.VISIBLE, dot.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);

        check.performClick();
        // An online check must hide the dot at once and show the offer dialog for 1.1.0, with no
        // loading dialog left showing.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        AppRun.runUntil(() -> shownWith(R.id.versionvalue) != null);
        Dialog offer = shownWith(R.id.versionvalue);
        assertEquals("1.1.0", ((TextView) offer.findViewById(R.id.versionvalue)).getText().toString());
        assertNull(shownWith(R.id.loading_message));
        offer.dismiss();
        String name = SogouApplication.VERSION_NAME;
        // The static version name is set to 1.1.0 so the check must end with the latest-version
        // toast. The finally block restores the name for later tests.
        SogouApplication.VERSION_NAME = "1.1.0";
        try {
            check.performClick();
            AppRun.runUntil(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            SogouApplication.VERSION_NAME = name;
        }
        assertNull(shownWith(R.id.versionvalue));

        CheckBox autoUpdate = (CheckBox) settings.findViewById(R.id.auto_update_cb);
        boolean was = SogouPreferences.getInstance().isAutoUpdate();
        // The box must start from the stored pref, and one click must flip both the pref and the
        // toast text.
        assertEquals(was, autoUpdate.isChecked());
        autoUpdate.performClick();
        assertEquals(!was, SogouPreferences.getInstance().isAutoUpdate());
        assertEquals(was ? "已关闭WiFi下自动更新" : "已开启WiFi下自动更新", toast());

        CheckBox push = (CheckBox) settings.findViewById(R.id.auto_notify_cb);
        assertTrue(push.isChecked());
        int before = notifications();
        // With push off, a test push must add no notification; switched back on, one more must
        // appear, which is polled.
        push.performClick();
        PushNotifier.showTestPush();
        idle();
        assertEquals(before, notifications());
        push.performClick();
        PushNotifier.showTestPush();
        AppRun.runUntil(() -> notifications() == before + 1);
    }

    /** Private settings from their settings row: clearing web data shows its progress, clearing history empties the open suggestion screen, private mode, the local switches. */
    @Test
    public void privateSettingsClearDataAndHistoryAndSwitch() throws Exception {
        View tab = profile();
        Activity settings = open(entry, tab.findViewById(R.id.rl_settings));
        // A history record is inserted and the search screen opened with KEY_FROM 1, so the record
        // is on screen before it is cleared.
        SearchHistoryTable.getInstance().insertRecord("天气", 0, 1000);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class).putExtra(SearchActivity.KEY_FROM, 1)).setup().get();
        AppRun.runUntil(() -> AppRun.text(search.getWindow().getDecorView(), "天气") != null);
        // A cookie is set so that clearing web data has something to remove.
        CookieManager.getInstance().setCookie("http://m.portal.example", "seen=1");
        Activity screen = open(settings, AppRun.text(settings.getWindow().getDecorView(), "隐私设置"));

        screen.findViewById(R.id.clear_data).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        // Right after confirming, the latest dialog must be the loading dialog and showing; once
        // the success toast is read, it must be dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof CustomLoadingDialog && progress.isShowing());
        assertEquals("清除成功", toast());
        assertFalse(progress.isShowing());
        assertNull(CookieManager.getInstance().getCookie("http://m.portal.example"));

        screen.findViewById(R.id.clear_history_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive).performClick();
        assertEquals("搜索历史已清除", toast());
        assertTrue(SearchHistoryTable.getInstance().queryAllRecords(0).isEmpty());
        // Clearing history must also remove the record from the search screen that is already
        // open.
        assertNull(AppRun.text(search.getWindow().getDecorView(), "天气"));

        // One click on this box must turn private browsing on.
        screen.findViewById(R.id.record_history_cb).performClick();
        assertEquals("已开启无痕浏览", toast());
        assertTrue(SogouPreferences.getInstance().isPrivateControl());

        Activity local = open(screen, screen.findViewById(R.id.localsearch_setting));
        local.findViewById(R.id.contacts_cb).performClick();
        local.findViewById(R.id.local_app_cb).performClick();
        // The lookups default to true, so false shows that each click stored the switch off.
        assertFalse(SogouPreferences.getInstance().getBoolean("contacts_switch", true));
        assertFalse(SogouPreferences.getInstance().getBoolean("app_switch", true));
    }

    /** About, disclaimer and help from the settings rows: the version name and the bundled pages. */
    @Test
    public void aboutDisclaimerAndHelpShowTheVersionAndBundledPages() throws Exception {
        View tab = profile();
        Activity settings = open(entry, tab.findViewById(R.id.rl_settings));
        Activity about = open(settings, settings.findViewById(R.id.about_setting));
        // The about screen must show the version name after a fixed prefix.
        assertEquals("版本号：" + SogouApplication.VERSION_NAME, ((TextView) about.findViewById(R.id.app_ver)).getText().toString());
        page(about, "about.html", "<h1>天天新闻</h1>");
        Activity disclaimer = open(settings, settings.findViewById(R.id.disclaimer));
        assertEquals("免责声明", ((TextView) disclaimer.findViewById(R.id.title_tv)).getText().toString());
        page(disclaimer, "disclaimer.html", "<h1>免责声明</h1>");
        // The help screen is opened from its row's text rather than from a view id.
        page(open(settings, AppRun.text(settings.getWindow().getDecorView(), "使用帮助")), "help.html", "<h1>使用帮助</h1>");
    }

    /** The screen's web view loaded the bundled page, which is there with its heading. */
    private void page(Activity screen, String name, String heading) throws Exception {
        WebView view = (WebView) screen.findViewById(R.id.webview);
        // The web view must have loaded the asset URL under set/, and the asset file itself is
        // read back to check that it contains the heading.
        assertEquals("file:///android_asset/set/" + name, shadowOf(view).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open("set/" + name)) {
            assertTrue(FileUtils2.readToString(in, "UTF-8").contains(heading));
        }
    }
}

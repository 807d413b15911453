/*
 * Drives the debug panel through Robolectric: the back door reached from search, the test push
 * screen, the debug build's test broadcast receiver and an animation demo. Each test asserts what
 * a control changes, whether that is text shown, clipboard contents, stored preferences, started
 * activities, files written, downloads or notifications. Every test starts after AppRun.fresh().
 * Helpers at the end read a TextView, read the clipboard, and open the back door by typing a
 * keyword into the search bar.
 */
package com.evrovan.app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovan.app.AppConfig;
import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.base.db.DbManager;
import com.evrovan.download.DownloadManager;
import com.evrovan.download.DownloadFixture;
import com.evrovan.log.DeviceIds;
import com.evrovan.log.StorageDirs;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.BrowserActivity;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.SchemeActivity;
import com.evrovan.ttnews.push.PushPreferences;
import com.evrovan.ttnews.push.PushRateLimiter;
import com.evrovan.ttnews.search.SearchActivity;
import com.evrovan.ttnews.search.SearchTest;
import com.evrovan.ttnews.search.SuggestionFragment;
import com.evrovan.weixintopic.read.cache.ChannelCacheManager;
import com.evrovan.weixintopic.read.comment.event.CommentEvent;
import com.nineoldandroids.animation.ValueAnimator;
import com.taltevel.common.util.FileUtils2;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInRunner;

@RunWith(StandInRunner.class)
public class DebugTest {

    /**
     * The application that Robolectric built for the current test, fetched anew in setUp.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppRun.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    /** The switches and the preferences this test set (the singletons keep its preference files) go. */
    @After
    public void tearDown() {
        AppConfig.codeCoveryEnabled = false;
        AppConfig.debugPanelEnabled = false;
        // Both static fields are cleared, so neither the instance nor the preferences it holds
        // carry over into the next test.
        ReflectionHelpers.setStaticField(SogouPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(SogouPreferences.class, "prefs", null);
        ReflectionHelpers.setStaticField(PushPreferences.class, "instance", null);
    }

    /** From the hidden label of the main screen: ids shown and copied, xid reset, push filter and coverage switches. */
    @Test
    public void panelFromTheMainScreen() throws Exception {
        // SearchTest.started returns the DebugActivity that this click asked to start.
        Activity entry = AppRun.launch();
        entry.findViewById(R.id.tv_debug_state).performClick();
        DebugActivity debug = SearchTest.started(entry, DebugActivity.class);
        // The labels end with the value, so endsWith allows any caption in front of it.
        assertTrue(text(debug, R.id.mid_tv).endsWith(DeviceIds.getMid()));
        // Clicking a setting row copies that id to the clipboard, which clip() reads back.
        debug.findViewById(R.id.mid_setting).performClick();
        assertEquals(DeviceIds.getMid(), clip());
        assertTrue(text(debug, R.id.push_clientid_tv).endsWith(PushPreferences.getInstance().getClientId()));

        // The old xid is kept to show that the reset produces a different one, which the label
        // then shows.
        String xid = DeviceIds.getUuid();
        debug.findViewById(R.id.rl_reset_xid).performClick();
        assertNotEquals(xid, DeviceIds.getUuid());
        assertTrue(text(debug, R.id.xid_tv).endsWith(DeviceIds.getUuid()));
        debug.findViewById(R.id.xid_setting).performClick();
        assertEquals(DeviceIds.getUuid(), clip());

        ((CheckBox) debug.findViewById(R.id.push_filter_policy_cb)).setChecked(true);
        assertTrue(PushPreferences.getInstance().isFilterPolicyEnabled());
        ((CheckBox) debug.findViewById(R.id.code_covery_cb)).setChecked(true);
        assertTrue(AppConfig.codeCoveryEnabled);
    }

    /** The custom server choice is stored and read by the news host; the schema page and the test download go to it. */
    @Test
    public void customServerTakesTheFixedAddresses() throws Exception {
        // The panel is built directly here, without going through the main screen's hidden entry.
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.card_server_setting).performClick();
        // Item 3 of the server chooser is the custom-address choice, which opens a second dialog
        // for the address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(address.isShowing());
        // The choice is stored under debug_server before any address is confirmed.
        assertEquals(3, SogouPreferences.getInstance().getInt("debug_server", 0));
        // Its OK button stores the address and then ends the process (exitApp), which tests stop short of.
        String server = "http://api.example:80"; // the stand-in's news host, typed with its port
        // The address preference is written directly in place of pressing OK, and
        // ChannelCacheManager's host reads it back unchanged, port included.
        SogouPreferences.getInstance().setString("debug_server_addr", server);
        assertEquals(server, ChannelCacheManager.getInstance().getHost());

        // the schema page loads there, and each of its links opens the app's own link screen
        debug.findViewById(R.id.rl_schema_js_info).performClick();
        // The row starts BrowserActivity, and building that activity from the intent gives the
        // WebView whose last loaded URL is checked.
        WebView web = Robolectric.buildActivity(BrowserActivity.class, shadowOf(debug).getNextStartedActivity()).setup().get()
                .findViewById(R.id.webview);
        assertEquals(server + "/demo/ttnews_schema_js.html", shadowOf(web).getLastLoadedUrl());
        String html;
        // The page itself is fetched over HTTP from the same address so its links can be
        // collected.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            html = FileUtils2.readToString(in, "UTF-8");
        }
        // Captures each href value up to its closing quote, and at least one link must exist.
        Matcher link = Pattern.compile("href=\"([^\"]+)").matcher(html);
        assertTrue(link.find());
        // Each link is passed to the WebViewClient, and the intent it starts must resolve to
        // SchemeActivity.
        do {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(SchemeActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        } while (link.find());

        // The download row fetches this build path from the chosen server.
        String apk = "/jenkins/job/App_Release/lastSuccessfulBuild/artifact/apks/App_Release.apk";
        debug.findViewById(R.id.rl_download).performClick();
        // checkInDownloadingByUrl finds the download that the click queued for that URL.
        long id = DownloadManager.getInstance().checkInDownloadingByUrl(server + apk);
        DownloadFixture.finish(id);
        assertEquals(8, DownloadManager.getInstance().getStatusById(id));
        String file = new String(Files.readAllBytes(Paths.get(DownloadManager.getInstance().getDownloadById(id).getFilePath())));
        assertTrue(file.startsWith("stand-in apk ttnews "));
    }

    /** Method trace on and off, the URL-timing log view and its file, the database copy. */
    @Test
    public void traceLogDatabaseAndTestPushRows() throws Exception {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        // The same row toggles tracing: the label reads the end text after the first click and the
        // start text after the second.
        debug.findViewById(R.id.method_trace_setting).performClick();
        assertEquals(debug.getString(R.string.debug_method_trace_end), text(debug, R.id.method_trace_tv));
        debug.findViewById(R.id.method_trace_setting).performClick();
        assertEquals(debug.getString(R.string.debug_method_trace_start), text(debug, R.id.method_trace_tv));

        // This row reveals the log_detail overlay, whose full-screen text is set to the recorded
        // page-load timings.
        debug.findViewById(R.id.rl_get_last_url_load_time).performClick();
        View log = debug.findViewById(R.id.log_detail);
        assertEquals(View.VISIBLE, log.getVisibility());
        assertEquals(DebugActivity.webPageTimeConsumeStr.toString(), text(debug, R.id.tv_full_screen));
        // tv_create_log writes the timings file asynchronously, so runUntil waits until the file
        // exists.
        log.findViewById(R.id.tv_create_log).performClick();
        File file = new File(StorageDirs.getDirectory("webPageTimeConsumeLog/"), "webpagetime.txt");
        AppRun.runUntil(file::exists);
        // Pressing back while the overlay shows hides it.
        debug.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, log.getVisibility());

        // Opening a session makes the database file exist before the copy row copies it to the app
        // root directory as ttnews.db.
        DbManager.getInstance(app).getSession();
        debug.findViewById(R.id.rl_copy_db).performClick();
        assertTrue(new File(StorageDirs.getAppRootDir(), "ttnews.db").exists());
    }

    /** The back-door keywords typed into search open the back door; only the second shows the database copy. */
    @Test
    public void backDoorFromSearch() throws Exception {
        // The first keyword's door shows the version, channel and push id, but keeps the
        // database-copy row hidden.
        BackDoorActivity door = backDoor(R.string.back_door);
        assertTrue(text(door, R.id.app_ver).startsWith(SogouApplication.VERSION_NAME + "  渠道号：" + DeviceIds.getChannel(app)));
        String info = text(door, R.id.system_detail_log);
        assertTrue(info, info.contains("info:appsearch;" + SogouApplication.VERSION_NAME + ";"));
        assertTrue(info, info.contains("UPDPushId：" + PushPreferences.getInstance().getClientId()));
        assertEquals(View.GONE, door.findViewById(R.id.ll_copy_db).getVisibility());
        // Tapping the detail text copies all of it to the clipboard.
        door.findViewById(R.id.system_detail_log).performClick();
        assertEquals(info, clip());

        // The second keyword opens the same screen with the database-copy row shown.
        assertEquals(View.VISIBLE, backDoor(R.string.back_door2).findViewById(R.id.ll_copy_db).getVisibility());
    }

    /** From the panel's row: the test push screen shows the rate limiter's status (a tap copies it) and sends a test notification. */
    @Test
    public void testPushScreen() throws Exception {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        debug.findViewById(R.id.rl_show_test_push_msg).performClick();
        TestPushStyleActivity screen = SearchTest.started(debug, TestPushStyleActivity.class);
        // Idling the main looper lets the screen set its status text before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PushRateLimiter.getStatusText(), text(screen, R.id.tv_info));
        screen.findViewById(R.id.tv_info).performClick();
        assertEquals(PushRateLimiter.getStatusText(), clip());
        screen.findViewById(R.id.btn_send_push).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test notification is posted asynchronously, so runUntil waits for any notification
        // to appear.
        AppRun.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** A debug build registers the test receiver, which marks the red dots (types 3, 10 and 11 crash or hang the app). */
    @Test
    @Config(application = DebugBuild.class)
    public void debugBuildRegistersTheTestReceiver() throws Exception {
        // The listener records the CommentEvents posted on the default EventBus, and unregistering
        // it in finally keeps it from seeing events from later tests.
        Events listener = new Events();
        EventBus.getDefault().register(listener);
        try {
            app.sendBroadcast(new Intent("test").putExtra("type", 4));
            // Broadcast delivery runs on the main looper, so the looper is idled before the
            // listener is read.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        // The posted event carries the type from the broadcast extra, and the profile entry's
        // red-dot flag is set.
        assertEquals(4, listener.received.get(0).getType());
        assertTrue(SogouPreferences.getInstance().getBoolean("entry_profile_show_red", false));
    }

    /** Another app's broadcast, without the app's own signature permission, does not reach the test receiver. */
    @Test
    @Config(application = DebugBuild.class)
    public void testReceiverRefusesOtherApps() throws Exception {
        // A second package is installed so that createPackageContext can give a context whose
        // broadcasts come from that package.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        Context sender = app.createPackageContext(other.packageName, 0);
        // Confirms that the broadcast really goes out under the other package's name.
        assertEquals(other.packageName, sender.getPackageName());
        sender.sendBroadcast(new Intent("test").putExtra("type", 4));
        shadowOf(Looper.getMainLooper()).idle();
        // The red-dot flag staying false shows that the receiver did not act.
        assertFalse(SogouPreferences.getInstance().getBoolean("entry_profile_show_red", false));
    }

    /** The demo plays two animations together; cancelling both at the first repeat trips nineoldandroids, the crash it shows. */
    @Test
    public void dualAnimationDemoCrashesAtTheFirstRepeat() {
        ValueAnimator.clearAllAnimations(); // what earlier tests left on this thread would hold the frames back
        new DualAnimationDemo().play();
        shadowOf(Looper.getMainLooper()).idle();
        // Both animations must be running before time advances.
        assertEquals(2, ValueAnimator.getCurrentAnimationsCount());
        try {
            // Two seconds of looper time carry the animations past their first repeat, where the
            // frame callback is expected to throw.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            fail("no crash");
        } catch (IndexOutOfBoundsException expected) {
            // The stack trace must pass through ValueAnimator.animationFrame, which shows the
            // exception came from the library's frame loop.
            assertTrue(Arrays.toString(expected.getStackTrace()).contains("nineoldandroids.animation.ValueAnimator.animationFrame"));
        }
    }

    /**
     * Collects every CommentEvent delivered while it is registered, in arrival order.
     */
    public static class Events {
        final List<CommentEvent> received = new ArrayList<>();

        @Subscribe
        public void on(CommentEvent event) {
            received.add(event);
        }
    }

    /** The app as a debug build (AppConfig.debugPanelEnabled) is made. */
    public static class DebugBuild extends SogouApplication {
        @Override
        public void onCreate() {
            // The flag is set before super.onCreate so that application startup sees a debug build
            // and registers the receiver.
            AppConfig.debugPanelEnabled = true;
            super.onCreate();
        }
    }

    private BackDoorActivity backDoor(int keyword) throws Exception {
        Intent intent = new Intent(app, SearchActivity.class).putExtra(SearchActivity.KEY_FROM, 1);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Idling lets the suggestion fragment attach before its bar is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View bar = ((SuggestionFragment) search.getSupportFragmentManager().findFragmentById(R.id.sugg_status_layout)).getView();
        ((EditText) bar.findViewById(R.id.edit_search_titlebar)).setText(search.getString(keyword));
        // Pressing search with the keyword starts BackDoorActivity, which this helper returns.
        bar.findViewById(R.id.btn_search_titlebar_search).performClick();
        return SearchTest.started(search, BackDoorActivity.class);
    }

    /**
     * Reads the displayed text of a TextView found by id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The current primary clip text from the system clipboard.
     */
    private String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
    }
}

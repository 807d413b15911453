/*
 * Drives the push paths end to end through PushNotifier, PushCore and PushReceiveService against
 * PushServer, whose received(path) lists the requests it took on each path. PushCore sends its
 * calls one at a time on the executor field calls and polls on the thread in its poller field;
 * holdCalls blocks that executor so a test can order a registration against a settings switch or a
 * restart. AppRun.runServicesUntil is used to wait until a condition holds. resetPush, also used
 * by PushNotifierTest, runs before and after each test so no push thread or singleton lasts beyond
 * it.
 */
package com.evrovan.ttnews.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evrovan.app.SogouPreferences;
import com.evrovan.app.debug.TestPushStyleActivity;
import com.evrovan.ttnews.AppRun;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.profile.PreferencesActivity;
import com.evrovan.udp.push.PushManager;
import com.evrovan.udp.push.core.PushCore;
import com.evrovan.weixintopic.read.TTNewsSecondReadActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.PushServer;

/** The push jobs through the app's own classes, against the stand-in push server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resets first, in case an earlier test left a connection, threads or singletons behind.
        resetPush();
        PushServer.start();
    }

    @After
    public void tearDown() throws Exception {
        PushServer.stop();
        resetPush();
    }

    /** Ends the push connection's work (its calls, then its poller) and clears the push singletons, which keep the context of the test that made them, and the app's preferences (the push switch). */
    static void resetPush() throws InterruptedException {
        PushCore core = PushCore.getInstance(RuntimeEnvironment.getApplication());
        // shutdownNow interrupts the running call, including one held by holdCalls, and
        // awaitTermination waits up to 20 s for it to end.
        ExecutorService calls = ReflectionHelpers.getField(core, "calls");
        calls.shutdownNow();
        calls.awaitTermination(20, TimeUnit.SECONDS);
        // The poller is read before stop() and joined afterwards, so it has ended before the
        // singletons are cleared.
        Thread poller = ReflectionHelpers.getField(core, "poller");
        core.stop();
        if (poller != null) {
            poller.join(20000);
        }
        // With the instances nulled, the next getInstance builds new ones for the next test's
        // application.
        ReflectionHelpers.setStaticField(PushManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PushCore.class, "instance", null);
        ReflectionHelpers.setStaticField(PushPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(PushPreferences.class, "prefs", null);
        ReflectionHelpers.setStaticField(SogouPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(SogouPreferences.class, "prefs", null);
    }

    @Test
    public void startRegistersBindsAndKeepsClientId() throws Exception {
        connect();
        // The first register request carries the app id and app key.
        Map<String, String> register = PushServer.received("/register").get(0);
        assertEquals("1001", register.get("appid"));
        assertEquals("standin", register.get("appkey"));
        // The cid sent with bind is the client id the app keeps.
        assertEquals(PushNotifier.getClientId(), PushServer.received("/bind").get(0).get("cid"));
        // After binding, the channel upload is recorded as done in the app's preferences.
        AppRun.runServicesUntil(() -> SogouPreferences.getInstance().getBoolean("pref_push_upload_app_channel_1_standin", false));
    }

    @Test
    public void queuedMessageIsStoredNotifiedAndItsTapOpensThePage() throws Exception {
        connect();
        // send answers the id the server gave the message; the click report is later matched
        // against it.
        String id = send("{\"mid\":7,\"type\":1,\"title\":\"早间新闻\",\"content\":\"今日要闻\","
                + "\"action\":{\"aid\":1,\"url\":\"http://m.portal.example/a\"}}");
        AppRun.runServicesUntil(() -> notifications().size() == 1);
        // Once notified, mid 7 is stored as received, and the notification uses the custom layout
        // and the message's title.
        assertTrue(PushRateLimiter.isReceived(7));
        Notification n = notifications().get(0);
        assertEquals(R.layout.sg_push_custom_notifition, n.contentView.getLayoutId());
        assertEquals("早间新闻", n.extras.getString(Notification.EXTRA_TITLE));

        // Delivers the notification's content intent to PushReceiveService, as a tap would.
        Robolectric.buildService(PushReceiveService.class, shadowOf(n.contentIntent).getSavedIntent()).create().startCommand(0, 1);
        AppRun.runServicesUntil(() -> !PushServer.received("/click").isEmpty());
        // The click report carries the message id; aid 1 opens the second read screen with the
        // action's url, and an ack is sent as well.
        assertEquals(id, PushServer.received("/click").get(0).get("id"));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(TTNewsSecondReadActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://m.portal.example/a", page.getStringExtra("url"));
        assertFalse(PushServer.received("/ack").isEmpty());
    }

    @Test
    public void switchedOffRightAfterLaunchStartsNoPoller() throws Exception {
        // The settings screen is built before the push start so its switch can be clicked while
        // the registration is held.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        CountDownLatch held = holdCalls();
        PushNotifier.initPush(app);
        AppRun.runServicesUntil(() -> true); // the registration waits behind the held call
        // Turns push off while the registration is still queued behind the held call.
        settings.findViewById(R.id.auto_notify_cb).performClick();
        AppRun.runServicesUntil(() -> true);
        held.countDown();
        // Calls run one at a time, so waiting on an empty task submitted now lets every call
        // queued before it finish.
        ReflectionHelpers.<ExecutorService>getField(PushCore.getInstance(app), "calls").submit(() -> { }).get();
        // The released registration thus left the connection stopped, and no poll was made.
        assertFalse(PushCore.getInstance(app).isStarted());
        assertTrue(PushServer.received("/poll").isEmpty());
    }

    @Test
    public void switchedOffAndOnAgainRegistersAtOnceAndANewMessageIsNotified() throws Exception {
        connect();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Off, then wait until stopped; on again must register at once (a second /register) and
        // start, and a message sent afterwards is notified.
        settings.findViewById(R.id.auto_notify_cb).performClick();
        AppRun.runServicesUntil(() -> !PushCore.getInstance(app).isStarted());
        settings.findViewById(R.id.auto_notify_cb).performClick();
        AppRun.runServicesUntil(() -> PushServer.received("/register").size() == 2 && PushCore.getInstance(app).isStarted());
        send(payload(32));
        AppRun.runServicesUntil(() -> notifications().size() == 1);
    }

    @Test
    public void messageTakenByThePollFromBeforeARestartIsNotified() throws Exception {
        connect();
        int polls = PushServer.received("/poll").size();
        // Waits until a new poll reaches the server, so one poll is open there.
        AppRun.runServicesUntil(() -> PushServer.received("/poll").size() > polls); // a poll held just now
        CountDownLatch held = holdCalls(); // the new registration waits, so only the old poll is open
        PushNotifier.initPush(app); // a screen's start restarts the connection
        // The restart stops the connection; with the new registration held, the message sent next
        // can reach the app only through the earlier poll.
        AppRun.runServicesUntil(() -> !PushCore.getInstance(app).isStarted());
        send(payload(31));
        AppRun.runServicesUntil(() -> notifications().size() == 1);
        // Releases the held call; resetPush would otherwise interrupt it.
        held.countDown();
    }

    @Test
    public void umengAndXiaomiRegisterAndTheirMessagesAreNotified() throws Exception {
        PushNotifier.enablePush();
        // enablePush is followed by idling the main looper, so work it posted to the main thread
        // has run before the tokens are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PushNotifier.getUmengDeviceToken().isEmpty());
        assertFalse(PushNotifier.getSecondaryClientId().isEmpty());

        // The payload travels as the custom field of the body, alongside a msg_id.
        String body = new JSONObject().put("msg_id", "u1").put("body", new JSONObject().put("custom", payload(21))).toString();
        Robolectric.buildService(UmengPushIntentService.class, new Intent(app, UmengPushIntentService.class).putExtra("body", body))
                .create().startCommand(0, 1);
        AppRun.runServicesUntil(() -> notifications().size() == 1);

        // Without this, the second message would fall within the 300 s spacing and be dropped.
        PushPreferences.getInstance().putLong("push_receive_last_message_time", 0);
        // The broadcast is limited to this package and carries message_id and content extras.
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("message_id", "x1").putExtra("content", payload(22)));
        AppRun.runServicesUntil(() -> notifications().size() == 2);
    }

    @Test
    public void debugScreenShowsTheTestPush() throws Exception {
        TestPushStyleActivity activity = Robolectric.buildActivity(TestPushStyleActivity.class).setup().get();
        // The debug button posts a notification with a fixed title, checked below.
        activity.findViewById(R.id.btn_send_push).performClick();
        AppRun.runServicesUntil(() -> notifications().size() == 1);
        assertEquals("测试搜索App的Push消息", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Holds the push connection's calls, which go out one at a time, until the latch is counted down. */
    private CountDownLatch holdCalls() {
        CountDownLatch held = new CountDownLatch(1);
        // Blocks the calls executor until the latch opens; every call submitted after it waits
        // behind it.
        ReflectionHelpers.<ExecutorService>getField(PushCore.getInstance(app), "calls").execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag when resetPush's shutdownNow interrupts the wait.
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    private static String payload(long mid) {
        // Each test uses distinct mids (21, 22, 31, 32) and titles, so the received and repeat
        // rules do not drop them.
        return "{\"mid\":" + mid + ",\"type\":1,\"title\":\"标题" + mid + "\",\"content\":\"内容\",\"action\":{\"aid\":0}}";
    }

    /** The app's push start, run until the client id the bind answered is kept. */
    private void connect() throws Exception {
        PushNotifier.initPush(app);
        // The client id stays empty until the bind has answered.
        AppRun.runServicesUntil(() -> !PushNotifier.getClientId().isEmpty());
    }

    /** Queues a payload for the app on the push server, as a run would; answers the message id. */
    private static String send(String payload) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://push.example:" + PushServer.PORT + "/send").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The form body has appid and the URL-encoded payload.
            out.write(("appid=1001&payload=" + URLEncoder.encode(payload, "UTF-8")).getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        // The answer's first whitespace-separated token is taken as the message id.
        return new java.util.Scanner(c.getInputStream(), "UTF-8").next();
    }

    private List<Notification> notifications() {
        // Every notification posted so far, in the order the shadow keeps them.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}

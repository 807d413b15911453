/*
 * Checks the filters PushNotifier.dispatchMessage applies before it posts a notification, by
 * counting the notifications Robolectric's NotificationManager shadow holds before and after each
 * dispatch. message() wraps a JSON body with its mid. shown() dispatches one message and then
 * resets the last receive time, so the 300 s spacing of one check does not carry into the next.
 * setUp empties the push message table, so received mids and today's count start at zero. tearDown
 * puts back the default time zone that atHour moves.
 */
package com.evrovan.ttnews.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evrovan.base.db.DbManager;
import com.evrovan.log.ViewUtils;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules a push message passes before it is notified (PushNotifier.dispatchMessage), the store's cap, and where a tap leads. */
@RunWith(RobolectricTestRunner.class)
public class PushNotifierTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private PushPreferences prefs;

    @Before
    public void setUp() throws Exception {
        PushTest.resetPush();
        // Empties the stored messages so isReceived and getTodayCount see only this test's
        // messages.
        DbManager.getInstance(app).getSession().clearTable(PushMessageDao.TABLE_NAME);
        prefs = PushPreferences.getInstance();
    }

    @After
    public void tearDown() {
        // atHour changes the JVM default time zone, which later tests would otherwise inherit.
        TimeZone.setDefault(zone);
    }

    @Test
    public void dropsMalformedBlacklistedAndAlreadyReceivedMessages() {
        // This body has no action object, so the message is dropped although its mid is new.
        assertFalse(shown(1, "\"type\":1,\"title\":\"t\",\"content\":\"c\""));
        // A bl list that contains standin drops the message; the next line's list without it lets
        // the message through.
        assertFalse(shown(2, body(2) + ",\"bl\":\"other,standin\""));
        assertTrue(shown(3, body(3) + ",\"bl\":\"other\""));
        // Same mid with a new title: dropped because mid 3 is already stored as received.
        assertFalse(shown(3, body(3).replace("t3", "t3b")));
    }

    @Test
    public void dropsMessagesWithin300SecondsAndRepeatedTitleAndContent() {
        // The last receive time is not reset between these two, so the second falls within 300 s
        // and is dropped.
        PushNotifier.dispatchMessage(message(1, body(1)));
        PushNotifier.dispatchMessage(message(2, body(2)));
        assertEquals(1, count());
        // 301 s ago is just past the 300 s spacing.
        prefs.putLong("push_receive_last_message_time", System.currentTimeMillis() - 301 * 1000L);
        assertTrue(shown(3, body(3)));
        // A new mid, but title and content repeat mid 3's, so it is dropped; shown() had cleared
        // the time, so spacing is not the cause.
        assertFalse(shown(4, body(3)));
    }

    @Test
    public void stopsAtTheDailyCap() {
        // max sets today's cap to 2, so the third is refused, and getTodayCount shows it was not
        // counted.
        assertTrue(shown(1, body(1) + ",\"max\":2"));
        assertTrue(shown(2, body(2)));
        assertFalse(shown(3, body(3)));
        assertEquals(2, PushRateLimiter.getTodayCount());
    }

    @Test
    public void quietHoursAndAimApplyOnlyWithTheFilterPolicy() {
        // Hour 2 passes while the filter policy is off; with the policy on, the same hour drops
        // the next message.
        atHour(2);
        assertTrue(shown(1, body(1)));
        prefs.setFilterPolicyEnabled(true);
        assertFalse(shown(2, body(2)));
        atHour(12);
        // Marks the app active today: a message with aim 1 is then dropped, one without aim
        // passes, and with the date cleared to 0 aim 1 passes too.
        ActiveDateHelper.saveLastActiveAppDate();
        assertFalse(shown(3, body(3) + ",\"aim\":1"));
        assertTrue(shown(4, body(4)));
        prefs.putLong("pref_key_user_last_active_app_date", 0);
        assertTrue(shown(5, body(5) + ",\"aim\":1"));
    }

    @Test
    public void storeKeepsTheNewest80() {
        for (long mid = 1; mid <= 81; mid++) {
            // 81 saves leave 80, and the newest, mid 81, is among them.
            PushRateLimiter.saveReceived(mid, "t" + mid, "c");
        }
        assertEquals(80, PushRateLimiter.getTodayCount());
        assertTrue(PushRateLimiter.isReceived(81));
    }

    @Test
    public void tapOpensTheArticleOrTheMainScreen() {
        // aid 3 with a link opens the first read screen; aid 0 opens EntryActivity.
        assertEquals(TTNewsFirstReadActivity.class.getName(),
                tap("{\"aid\":3,\"type\":0,\"title\":\"文章\",\"link\":\"http://m.portal.example/n\"}"));
        assertEquals(EntryActivity.class.getName(), tap("{\"aid\":0}"));
    }

    private String tap(String action) {
        ReflectionHelpers.setStaticField(ViewUtils.class, "lastClickTime", 0L); // an earlier test's click would make this a double click
        Intent click = new Intent(app, PushReceiveService.class).setAction(PushReceiveService.ACTION_NOTIFICATION_CLICKED)
                .putExtra(PushReceiveService.KEY_ACTION_PAYLOAD, action);
        Robolectric.buildService(PushReceiveService.class, click).create().startCommand(0, 1);
        // Runs what the service posted to the main thread, so the started activity exists before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static String body(long mid) {
        // Yields fields without braces or mid, ending with the action, so callers can append
        // fields such as bl or max.
        return "\"type\":1,\"title\":\"t" + mid + "\",\"content\":\"c" + mid + "\",\"action\":{\"aid\":0}";
    }

    private static PushMessage message(long mid, String body) {
        // The wrapper carries appid 1001 and the message id "m" + mid.
        return PushMessage.fromSogouMessage(new SogouPushMessage("1001", "m" + mid, "{\"mid\":" + mid + "," + body + "}"));
    }

    /** Dispatches the message, then clears the last receive time so that the 300 s spacing stays out of the next one. */
    private boolean shown(long mid, String body) {
        int before = count();
        PushNotifier.dispatchMessage(message(mid, body));
        prefs.putLong("push_receive_last_message_time", 0);
        return count() > before;
    }

    private int count() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** Moves the default time zone so that the local hour now is the given one. */
    private static void atHour(int hour) {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Example: wanted hour 2, UTC hour 20: (2 - 20) % 24 is -18, +24 +11 is 17, % 24 is 17,
        // -11 gives 6, so GMT+6, and 20 + 6 = 26 is hour 2. The offset always lies in -11..12.
        int offset = ((hour - utc) % 24 + 24 + 11) % 24 - 11;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }
}

/*
 * Turns push sources on and off, filters incoming messages and posts notifications. Messages from
 * all three sources enter dispatchMessage, which parses the JSON custom content and logs the
 * arrival. For type 1 messages it also applies blacklist, repeat, quiet-hour, interval, similarity
 * and daily-cap checks before handing display messages to showPushNotification. That method may
 * load an icon asynchronously, then posts a custom-layout notification whose tap starts
 * PushReceiveService with the payload and a PushExtra. The service calls openFromPayload, which
 * routes by action id, and the stored autoNotify flag is checked both before and after the icon
 * load.
 */
package com.evrovan.ttnews.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.evrovan.app.SearchBarColorDetector;
import com.evrovan.app.SogouApplication;
import com.evrovan.app.SogouPreferences;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.log.DeviceIds;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.SplashActivity;
import com.evrovan.ttnews.entry.EntryActivity;
import com.evrovan.udp.push.PushLauncher;
import com.evrovan.weixintopic.read.TTNewsFirstReadActivity;
import com.evrovan.weixintopic.read.TTNewsSecondReadActivity;
import com.evrovan.weixintopic.read.entity.NewsEntity;
import com.umeng.message.UTrack;
import com.taltevel.common.imagecache.ImageLoadCallback;
import com.taltevel.common.imagecache.ImageLoadError;
import com.taltevel.common.imagecache.ImageLoadParams;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.imagecache.resource.BitmapResource;
import com.taltevel.common.imagecache.target.PassThroughTarget;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class PushNotifier {

    /**
     * Starts only the UDP and Xiaomi channels; Umeng registration is not part of this path.
     */
    public static void initPush(Context context) {
        if (context != null) {
            PushHelper.initPush(context);
            MiPushHelper.registerPush(context);
        }
    }

    /**
     * Splash and entry screens are skipped, so the Umeng app-start notice fires only for later
     * activities.
     */
    public static void onActivityShown(Activity activity) {
        if (activity != null && (!(activity instanceof SplashActivity)) && !(activity instanceof EntryActivity)) {
            UmengPushHelper.notifyAppStart(activity);
        }
    }

    public static void reportInactive(Context context) {
        if (context != null) {
            PushHelper.reportInactive(context);
        }
    }

    /**
     * Re-registers and reinitialises the UDP channel and registers Umeng and Xiaomi. It then
     * persists autoNotify=true, which isPushEnabled reads.
     */
    public static void enablePush() {
        PushHelper.reRegisterPush(SogouApplication.getInstance());
        PushHelper.initPush(SogouApplication.getInstance());
        UmengPushHelper.register(SogouApplication.getInstance());
        MiPushHelper.registerPush(SogouApplication.getInstance());
        SogouPreferences.getInstance().setBoolean("autoNotify", true);
    }

    /**
     * Only the UDP channel is shut down here. For every source, the stored false flag makes
     * showPushNotification and showIfEnabled drop notifications.
     */
    public static void disablePush() {
        PushLauncher.disablePush(SogouApplication.getInstance(), true);
        reportInactive(SogouApplication.getInstance());
        SogouPreferences.getInstance().setBoolean("autoNotify", false);
    }

    /**
     * A missing key counts as enabled, so push is on by default.
     */
    public static boolean isPushEnabled() {
        return SogouPreferences.getInstance().getBoolean("autoNotify", true);
    }

    public static String getClientId() {
        return PushPreferences.getInstance().getClientId();
    }

    public static String getUmengDeviceToken() {
        return UmengPushHelper.getRegistrationId(SogouApplication.getInstance());
    }

    /**
     * Returns the Xiaomi registration id stored by MiPushHelper.saveRegistrationId.
     */
    public static String getSecondaryClientId() {
        return PushPreferences.getInstance().getMiRegId();
    }

    /**
     * Filled lazily from DeviceIds.getChannel. Empty means not yet loaded, so an empty result is
     * fetched again on the next call.
     */
    private static String cachedDeviceId = "";

    public static String getDeviceIdCached() {
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = DeviceIds.getChannel(SogouApplication.getInstance());
        }
        return cachedDeviceId;
    }

    /**
     * Matches the device channel against a comma-separated list, ignoring case but not trimming
     * spaces. For the list "a1,B2" and channel "b2" the result is true, but " b2" with a leading
     * space would not match. An empty list or an empty channel gives false.
     */
    public static boolean isDeviceInList(String deviceIds) {
        if (TextUtils.isEmpty(deviceIds)) {
            return false;
        }
        String deviceId = getDeviceIdCached();
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }
        try {
            String[] splits = deviceIds.split(",");
            for (int i = 0; i < splits.length; i++) {
                if (deviceId.equalsIgnoreCase(splits[i])) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Being synchronized serializes deliveries from every source, so the read-then-save steps on
     * the last receive time and the PushRateLimiter records do not interleave. The method returns
     * quietly on null, an unknown type or empty content. Any later failure, including malformed
     * JSON, is caught and printed.
     */
    public synchronized static void dispatchMessage(PushMessage msg) {
        if (msg == null) {
            return;
        }
        String customContent = "";
        PushExtra pe = null;
        // An unknown type leaves customContent empty, so the emptiness check below returns.
        switch (msg.type) {
            case PushMessage.SOURCE_UDP:
                customContent = msg.sogouMessage.payload;
                pe = PushExtra.fromSogouMessage(msg.sogouMessage);
                break;
            case PushMessage.SOURCE_UMENG:
                customContent = msg.umessage.custom;
                pe = PushExtra.fromUMessage(msg.umessage);
                break;
            case PushMessage.SOURCE_MI:
                customContent = msg.miMessage.getContent();
                pe = PushExtra.fromMiPushMessage(msg.miMessage);
                break;
        }
        if (TextUtils.isEmpty(customContent)) {
            return;
        }
        try {
            JSONObject rootObject = new JSONObject(customContent);
            // 首先判断是否是正常的消息，如果不是正常的消息，直接返回
            boolean correct = rootObject.has("mid") && rootObject.has("type") && rootObject.has("action");
            if (!correct) {
                return;
            }

            // 黑名单里面的渠道，直接返回
            if (rootObject.has("bl")) {
                boolean black = isDeviceInList(rootObject.optString("bl"));
                if (black) {
                    return;
                }
            }

            // 每天收到的push条数的最大值
            if (rootObject.has("max")) {
                // Only a positive max updates the stored daily cap. Zero or a non-number (optInt
                // gives 0) keeps the previous value.
                int max = rootObject.optInt("max");
                if (max > 0) {
                    PushPreferences.getInstance().setMaxCountEveryday(max);
                }
            }
            // Falls back to 0 when mid is not numeric. This id is the repeat key, and cast to int
            // it later becomes the notification id.
            long mid = rootObject.optLong("mid");
            String s_msg_title = rootObject.optString("title");
            int s_type = rootObject.optInt("type");
            // optJSONObject returns null when action is not an object. Reading aid from it then
            // throws into the outer catch, and the message is dropped.
            JSONObject s_action = rootObject.optJSONObject("action");
            int s_aid = s_action.optInt("aid");
            String from = msg.getSourceName();

            // The same map is reused for every later stats event on this message, so all of them
            // carry identical fields.
            HashMap<String, String> map = new HashMap<>();
            map.put("push_msgid",msg.getMessageId());
            map.put("msgid", String.valueOf(mid));
            map.put("msg_title", s_msg_title);
            map.put("from",from);
            map.put("aid", String.valueOf(s_aid));
            UmengStats.onEventWithMap("push_payload_arrival",map);
            // The fields are mid, source name, aid, push message id and title, joined by
            // semicolons, e.g. "42;mi;1;abc;Hello". The same string goes out with a different
            // second code at each later step.
            String logData = mid + ";" + from + ";" + s_aid + ";" + msg.getMessageId() + ";" + s_msg_title;
            LogUploader.sendLogWithExtra("8","1",logData);
            // Only type 1 messages pass through the filters below. Other types go straight to
            // parsing and are never recorded by saveReceived.
            if (s_type == 1) {
                // 判断此条是否已经收到过
                String s_content = rootObject.optString("content");

                // 如果收到过，直接返回
                boolean repeated = PushRateLimiter.isReceived(mid);
                // A repeated Umeng message is reported to UTrack as dismissed before returning.
                if (repeated) {
                    UmengStats.onEventWithMap("push_payload_repeat",map);
                    LogUploader.sendLogWithExtra("8","2",logData);
                    if (msg.type == PushMessage.SOURCE_UMENG) {
                        UTrack.getInstance(SogouApplication.getInstance()).trackMsgDismissed(msg.umessage);
                    }
                    return;
                }

                // 在勿扰时段，直接返回
                if (QuietHoursChecker.isInQuietHours()) {
                    return;
                }

                // aim=1 adds a second restriction check. getInt throws if aim is not numeric, and
                // the outer catch turns that into a silent drop.
                if (rootObject.has("aim") && rootObject.getInt("aim") == 1) {
                    if (QuietHoursChecker.isAimRestricted()) {
                        return;
                    }
                }

                // 判断最后一次收到消息的时间
                long lastTime = PushPreferences.getInstance().getLastReceiveTime();

                //保存最后一次的收获消息时间
                PushPreferences.getInstance().saveLastReceiveTime();

                // 间隔时间
                long timeInterval = System.currentTimeMillis() - lastTime;
                // The new time is saved before this check, so a rejected message still restarts
                // the 300-second window. With arrivals at 0, 200 and 400 seconds only the first
                // passes, because each gap is measured from the previous arrival rather than the
                // last shown message.
                long timeLimit = 300 * 1000L;
                if (timeInterval < timeLimit) {
                    return;
                }
                // Checked by title and content, apart from the mid check made earlier.
                if (PushRateLimiter.isDuplicate(s_msg_title,s_content) ){
                    return;
                }

                // 每天收到的最大条数判断
                int max = PushPreferences.getInstance().getMaxCountEveryday();
                // When the count for today already equals or exceeds the stored cap, e.g. 3 of 3,
                // the message is dropped.
                if (PushRateLimiter.getTodayCount() >= max) {
                    return;
                }

                // Reached only after every filter passes, so dropped messages are never recorded
                // here.
                PushRateLimiter.saveReceived(mid, s_msg_title, s_content);
            }
            // parse re-reads the same JSON, so the payload type equals s_type. Type 1 shows a
            // notification only when title and content are both non-empty, type 2 is only logged,
            // and any other type does nothing.
            PushPayload payload = PushPayload.parse(rootObject);

            if (payload != null) {
                switch (payload.getType()) {
                    case 1:     //push消息
                        if (!TextUtils.isEmpty(payload.getTitle()) && !TextUtils.isEmpty(payload.getContent())) {
                            LogUploader.sendLogWithExtra("8","3", logData);
                            UmengStats.onEventWithMap("push_notification_show",map);
                            showPushNotification(pe, payload);
                        }
                        break;
                    case 2:
                        UmengStats.onEventWithMap("push_message_handle",map);
                        LogUploader.sendLogWithExtra("8","5", logData);
                        break;
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a local type 1 payload with a time-based mid and shows it through the normal display
     * path. This skips dispatchMessage's filters but still obeys isPushEnabled.
     */
    public static void showTestPush() {
        long mid = System.currentTimeMillis();
        PushExtra pe = new PushExtra();
        pe.type = PushMessage.SOURCE_UDP;
        pe.appId = "YOUR_UDP_APP_ID";
        pe.messageId = mid + "_TestPush";
        PushPayload pp = new PushPayload();
        pp.setMsgId(mid);
        pp.setType(1);
        pp.setStyle(1);
        pp.setTitle("测试搜索App的Push消息");
        pp.setContent("这是测试内容这是测试内容这是测试内容这是测试内容这是测试内容！");
        // The icon branch runs when the int-cast mid leaves remainder 1, so some calls load an
        // icon and others do not.
        switch ((int) mid % 2) {
            case 1:
                //测试图
                pp.setIconUrl("http://images.example/app/test_icon");
                break;
            default:
                // no icon
                break;
        }
        try {
            JSONObject action = new JSONObject();
            action.put("aid", 1);
            action.put("url", "http://m.portal.example");
            pp.setAid(1);
            pp.setAction(action.toString());
        } catch (Exception e) {

        }
        showPushNotification(pe, pp);
    }

    /**
     * isPushEnabled is checked here and again in showIfEnabled because the icon load finishes
     * later. Success, cancel and failure of the load all end in showIfEnabled, the last two
     * without a bitmap.
     */
    public static void showPushNotification(final PushExtra pe, final PushPayload pp) {
        if (!isPushEnabled()) {
            return;
        }
        if (TextUtils.isEmpty(pp.getIconUrl())) {
            showIfEnabled(pe, pp, null);
        } else {
            ImageLoader.load(pp.getIconUrl()).into(new PassThroughTarget<BitmapResource>() {
                @Override
                public void onResourceConverted(@NonNull BitmapResource bitmapResource, ImageLoadParams loadParams) {
                    showIfEnabled(pe, pp, bitmapResource.getBitmap());
                }
            }, new ImageLoadCallback() {
                @Override
                public void onLoadCancelled(String loadUrl) {
                    showIfEnabled(pe, pp, null);
                }

                @Override
                public void onLoadFailed(String loadUrl, ImageLoadError error) {
                    showIfEnabled(pe, pp, null);
                }
            });
        }
    }

    private static void showIfEnabled(final PushExtra pe, final PushPayload pp, Bitmap bitmap) {
        if (isPushEnabled()) {
            buildAndPostNotification(pe, pp, bitmap);
        }
    }

    /**
     * The notification id and the PendingIntent request code are both the int-cast mid. A later
     * message with the same mid therefore replaces the earlier notification, and
     * FLAG_UPDATE_CURRENT refreshes the click extras.
     */
    private static void buildAndPostNotification(final PushExtra pe, final PushPayload pp, Bitmap bitmap) {
        try {
            Context ctx = SogouApplication.getInstance().getApplicationContext();

            NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx)
                    .setContentTitle(pp.getTitle())
                    .setContentText(pp.getContent())
                    .setTicker(pp.getTitle())
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                    .setGroup("sg_" + pp.getMsgId())
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            nb.setSmallIcon(R.drawable.sg_push_default_small_icon);

            // The tap goes to PushReceiveService, which reports the click and opens the page.
            // These extra keys must match its KEY_ constants.
            Intent clickIntent = new Intent(ctx, PushReceiveService.class);
            clickIntent.setAction(PushReceiveService.ACTION_NOTIFICATION_CLICKED);

            clickIntent.putExtra("key.msgid", pp.getMsgId());
            clickIntent.putExtra("key.aid", pp.getAid());
            clickIntent.putExtra("key.msg.title", pp.getTitle());
            clickIntent.putExtra("key.action.payload", pp.getAction());
            clickIntent.putExtra("key.msg.data", pe);

            PendingIntent contentIntent = PendingIntent.getService(ctx, (int) pp.getMsgId(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            nb.setContentIntent(contentIntent);

            RemoteViews remoteView = new RemoteViews(ctx.getPackageName(), R.layout.sg_push_custom_notifition);
            remoteView.setTextViewText(R.id.sg_push_title, pp.getTitle());
            remoteView.setTextViewText(R.id.sg_push_content, pp.getContent());
            remoteView.setTextViewText(R.id.sg_push_time, formatCurrentTime());
            // A failed rounding keeps the loaded bitmap. Without a loaded bitmap the bundled big
            // icon is used.
            Bitmap iconBitmap = bitmap;
            if (bitmap != null) {
                try {
                    iconBitmap = toRoundedBitmap(bitmap, ctx.getResources().getDimension(R.dimen.sg_push_notification_icon_round));
                } catch (Throwable e) {
                }
            } else {
                iconBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.sg_push_default_big_icon);
            }
            remoteView.setImageViewBitmap(R.id.sg_push_big_icon, iconBitmap);

            nb.setContent(remoteView);

            // Text colors are applied after build() to the same RemoteViews object. That object is
            // then assigned to contentView, so the posted notification carries the colors.
            Notification noti = nb.build();
            // push字体跟随动态换肤的字体变化
            if (SearchBarColorDetector.getInstance().isTextNearWhite()) {
                int colorId = ctx.getResources().getColor(R.color.text_ededed);
                remoteView.setTextColor(R.id.sg_push_title, colorId);
                remoteView.setTextColor(R.id.sg_push_content, colorId);
                remoteView.setTextColor(R.id.sg_push_time, colorId);
            }
            noti.contentView = remoteView;

            // Sets the builder's defaults, auto-cancel and time again directly on the
            // Notification. On API 16 and up it also raises priority to PRIORITY_MAX, above the
            // builder's HIGH.
            noti.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
            noti.flags = Notification.FLAG_AUTO_CANCEL;
            noti.when = System.currentTimeMillis();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                noti.priority = Notification.PRIORITY_MAX;
            }
            NotificationManager lcnm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            lcnm.notify((int) pp.getMsgId(), noti);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints an opaque rounded rectangle, then draws the source with SRC_IN so only pixels inside
     * it remain, giving corners of the given radius. The input is recycled on success and must not
     * be used afterward. On an error the original bitmap is returned.
     */
    public static Bitmap toRoundedBitmap(Bitmap bitmap, float radius) {
        try {
            int w = bitmap.getWidth(), h = bitmap.getHeight();

            Bitmap roundedBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(roundedBitmap);
            final Paint paint = new Paint();

            final Rect rect = new Rect(0, 0, w, h);
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xffffffff);
            canvas.drawRoundRect(rectF, radius, radius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            bitmap.recycle();
            return roundedBitmap;
        } catch (Throwable e) {
            return bitmap;
        }
    }

    /**
     * Returns the current local time as HH:mm, e.g. 09:05, or null if formatting throws.
     */
    private static String formatCurrentTime() {
        String result = null;
        try {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            result = sdf.format(date);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A Handler created on the calling thread defers routing to that thread's next loop. The
     * calling thread therefore needs a Looper, as a service's main thread has.
     */
    public static void openFromPayload(final Context context, final String actionPayload) {
        if (context != null && !TextUtils.isEmpty(actionPayload)) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    routeToPage(context, actionPayload);
                }
            });
        }
    }

    /**
     * aid 1 opens the second reading page with the url. aid 3 builds a NewsEntity from the whole
     * payload for the first reading page. Any other aid, including a missing one read as 0, opens
     * the entry screen, while an empty url or an unparsable entity opens nothing.
     */
    private static void routeToPage(Context context, String actionPayload) {
        try {
            JSONObject actionObj = new JSONObject(actionPayload);
            int aid = actionObj.optInt("aid");
            int backAction = actionObj.optInt("back_action");
            switch (aid) {
                case 1:
                    String url = actionObj.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        TTNewsSecondReadActivity.gotoActivity(context, url, TTNewsSecondReadActivity.FROM_PUSH, true);
                    }
                    break;
                case 3:
                    NewsEntity ne = NewsEntity.fromString(actionPayload);
                    if (ne != null) {
                        TTNewsFirstReadActivity.gotoActivity(context, ne, TTNewsFirstReadActivity.FROM_PUSH, backAction, true,0);
                    }
                    break;
                default:
                    EntryActivity.gotoEntry(context);
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

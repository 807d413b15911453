/*
 * Started service that receives intents from the UDP push service and taps on notifications posted
 * by PushNotifier. Delivered messages are wrapped and sent to dispatchMessage. A tap opens the
 * target page through openFromPayload, then reports the click to the source named in the carried
 * PushExtra and logs it. Intents with any other action are rebroadcast inside the app package with
 * their known extras copied, and every path returns START_STICKY.
 */
package com.evrovan.ttnews.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.udp.push.PushLauncher;
import com.umeng.message.UTrack;

import java.util.HashMap;

public class PushReceiveService extends Service {
    /**
     * Action of the PendingIntent built in PushNotifier.buildAndPostNotification. The KEY_
     * constants name its extras and must match the literal keys used there.
     */
    public static final String ACTION_NOTIFICATION_CLICKED = "com.evrovan.ttnews.push.ACTION_NOTIFICATION_CLICKED";

    public static final String KEY_MSGID = "key.msgid";
    public static final String KEY_AID = "key.aid";
    public static final String KEY_MSG_TITLE = "key.msg.title";
    public static final String KEY_ACTION_PAYLOAD = "key.action.payload";
    public static final String KEY_MSG_DATA = "key.msg.data";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent == null) {
                return START_STICKY;
            }
            String action = intent.getAction();
            // Stores the client id that the UDP push service reports after binding.
            if (action.equals("com.evrovan.pushservice.action.bind.RECEIVE")) {
                PushHelper.saveClientId(intent.getStringExtra("clientid"));
            } else if (action.equals("com.evrovan.pushservice.action.message.CLICK")) {
                String title = intent.getStringExtra("title");
                String content = intent.getStringExtra("text");
                String payload = intent.getStringExtra("payload");
                String msgId = intent.getStringExtra("message_id");
            } else if (action.equals("com.evrovan.pushservice.action.message.RECEIVE")) {
                String appId = intent.getStringExtra("app_id");
                String messageId = intent.getStringExtra("message_id");
                String payload = intent.getStringExtra("payload");
                // Wraps the delivery as a SOURCE_UDP message; filtering and display happen in
                // dispatchMessage.
                SogouPushMessage message = new SogouPushMessage(appId, messageId, payload);
                PushNotifier.dispatchMessage(PushMessage.fromSogouMessage(message));
            } else if (action.equals(ACTION_NOTIFICATION_CLICKED)) {
                // Missing extras default to 0 for both mid and aid.
                long msgId = intent.getLongExtra(KEY_MSGID, 0);
                int aid = intent.getIntExtra(KEY_AID, 0);
                String msgTitle = intent.getStringExtra(KEY_MSG_TITLE);
                // 根据aid打开页面
                String actionPayload = intent.getStringExtra(KEY_ACTION_PAYLOAD);
                // Navigation is posted first. The reporting below still runs when the payload is
                // empty and nothing opens.
                PushNotifier.openFromPayload(this, actionPayload);
                // Reporting needs the PushExtra. UDP sends a click ack with app and message id,
                // Umeng rebuilds the UMessage from raw JSON and tracks the click, and Xiaomi
                // reports by its own message id.
                if (intent.hasExtra(KEY_MSG_DATA)) {
                    PushExtra pe = (PushExtra) intent.getSerializableExtra(KEY_MSG_DATA);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("msgid",String.valueOf(msgId));
                    map.put("aid",String.valueOf(aid));
                    map.put("msg_title",msgTitle);
                    String from = PushMessage.sourceNameOf(pe.type);
                    map.put("from",from);
                    String push_msgid = "";
                    switch (pe.type) {
                        case PushMessage.SOURCE_UDP:
                            push_msgid = pe.messageId;
                            PushLauncher.sendClickAck(this, pe.appId, pe.messageId);
                            break;
                        case PushMessage.SOURCE_UMENG:
                            // toUMessage parses the raw JSON on each call, so it can run up to
                            // three times here. A null result leaves push_msgid empty and skips
                            // tracking.
                            if (pe.toUMessage() != null) {
                                push_msgid = pe.toUMessage().message_id;
                                UTrack.getInstance(getApplicationContext()).trackMsgClick(pe.toUMessage());
                            }
                            break;
                        case PushMessage.SOURCE_MI:
                            push_msgid = pe.miMessageId;
                            MiPushHelper.reportMessageClicked(getApplicationContext(), pe.miMessageId);
                            break;
                    }
                    map.put("push_msgid",push_msgid);
                    UmengStats.onEventWithMap("push_notification_click",map);
                    // Uses the same field order as the arrival log in dispatchMessage, with the
                    // push message id taken from the source branch above.
                    LogUploader.sendLogWithExtra("8","4",msgId + ";" + from + ";" + aid+ ";" + push_msgid+ ";" + msgTitle);
                }
            } else {
                // setPackage limits delivery of the rebroadcast to this app's own package.
                Intent newIntent = newIntent(intent);
                newIntent.setPackage(getPackageName());
                newIntent.putExtra("type", action);
                sendBroadcast(newIntent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    /**
     * Copies a fixed set of string extras under a fixed action. Other extras are not copied, and
     * missing ones become null values.
     */
    private Intent newIntent(Intent orgIntent) {
        Intent intent = new Intent("com.evrovan.test.action.message.RECEIVE");
        intent.putExtra("type", orgIntent.getAction());
        intent.putExtra("clientid", orgIntent.getStringExtra("clientid"));
        intent.putExtra("msg", orgIntent.getStringExtra("msg"));
        intent.putExtra("title", orgIntent.getStringExtra("title"));
        intent.putExtra("text", orgIntent.getStringExtra("text"));
        intent.putExtra("payload", orgIntent.getStringExtra("payload"));
        intent.putExtra("url", orgIntent.getStringExtra("url"));
        intent.putExtra("app_id", orgIntent.getStringExtra("app_id"));
        intent.putExtra("message_id", orgIntent.getStringExtra("message_id"));
        return intent;
    }
}

package com.evrovan.ttnews.push;

import android.content.Context;

import com.evrovan.base.db.DbManager;
import com.taltevel.common.util.CityUtils;

/** The received-message checks of PushNotifier over the message store (PushMessageDao). */
public class PushRateLimiter {

    /** Opens the message store before the first message arrives. */
    public static void init(Context context) {
        DbManager.getInstance(context);
    }

    public static boolean isReceived(long msgId) {
        return PushMessageDao.existsByMsgId(msgId);
    }

    public static boolean isDuplicate(String title, String content) {
        return PushMessageDao.existsByTitleAndContent(title, content);
    }

    public static int getTodayCount() {
        return PushMessageDao.countRecentMessages();
    }

    public static void saveReceived(long msgId, String title, String content) {
        PushMessageDao.saveMessage(msgId, title, content);
    }

    /** The state shown on the debug screen. */
    public static String getStatusText() {
        PushPreferences prefs = PushPreferences.getInstance();
        long last = prefs.getLastReceiveTime();
        return "今日已收: " + getTodayCount() + "/" + prefs.getMaxCountEveryday()
                + "\n上次接收: " + (last == 0 ? "无" : CityUtils.formatTime(last))
                + "\n过滤策略: " + (prefs.isFilterPolicyEnabled() ? "开" : "关")
                + "\nclientid: " + prefs.getClientId();
    }
}

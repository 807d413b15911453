/*
 * Reports a share action to two stats back ends. The label picks a LogUploader code under category
 * "39" (11 to 16) and an event name. When the share came from a push, a second event is sent as
 * well. Labels outside the six listed report nothing.
 */
package com.evrovan.weixintopic.read.cache;

import android.content.Context;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;

public class ShareStats {

    public static void reportShare(Context context, String channel, boolean isFromPush){
        // The channel must not be null, since equals is called on it. Matching is exact, so a
        // label that differs in case or spacing falls through and reports nothing.
        if (channel.equals("微信")) {
            LogUploader.sendLog("39", "11");
            UmengStats.onEvent("weixin_read_share_weixin");
            if(isFromPush){
                UmengStats.onEvent("wechat_read_from_push_share_weixin");
            }
        } else if (channel.equals("朋友圈")) {
            LogUploader.sendLog("39", "12");
            UmengStats.onEvent("weixin_read_share_friends");
            if(isFromPush){
                UmengStats.onEvent("wechat_read_from_push_share_friends");
            }
        } else if (channel.equals("QQ")) {
            LogUploader.sendLog("39", "13");
            UmengStats.onEvent("weixin_read_share_qq");
            if(isFromPush){
                UmengStats.onEvent("wechat_read_from_push_share_qq");
            }
        } else if (channel.equals("QQ空间")) {
            LogUploader.sendLog("39", "14");
            UmengStats.onEvent("weixin_read_share_qzone");
            if(isFromPush){
                UmengStats.onEvent("wechat_read_from_push_share_qzone");
            }
        } else if (channel.equals("新浪微博")) {
            LogUploader.sendLog("39", "15");
            UmengStats.onEvent("weixin_read_share_weibo");
            // The push event for Sina Weibo uses the suffix "sina", while the plain event uses
            // "weibo".
            if(isFromPush){
                UmengStats.onEvent("wechat_read_from_push_share_sina");
            }
        } else if (channel.equals("copy_link")) {
            LogUploader.sendLog("39", "16");
            UmengStats.onEvent("weixin_read_share_copy");
            // The push event for copy_link ends in "copy", without the "share_" part the plain
            // event has.
            if(isFromPush){
                UmengStats.onEvent("wechat_read_from_push_copy");
            }
        }
    }
}

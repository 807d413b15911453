/*
 * Uploads the currently selected channels through the pingback provider and records the outcome in
 * a preference flag. After one success, later calls skip the upload entirely, while a failed
 * response leaves the flag false so the next call tries again.
 */
package com.evrovan.ttnews.entry;

import android.content.Context;

import com.android.internal.util.Predicate;
import com.evrovan.app.SogouPreferences;
import com.evrovan.pingback.PingBackProviders;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.channel.ChannelTable;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.request.ResponseCallback;
import com.taltevel.common.util.ListUtil;

public class ChannelUnreadChecker {

    public static void checkUnread(final Context context) {
        if (!SogouPreferences.getInstance().isChannelDataUpload()) {
            // The filter keeps only the table entries whose isSelected returns true.
            PingBackProviders.getWeixinTopic().uploadChannelList(context, ListUtil.filter(ChannelTable.queryAll(), new Predicate<ChannelEntity>() {
                @Override
                public boolean apply(ChannelEntity channelEntity) {
                    return channelEntity.isSelected();
                }
            }), new ResponseCallback<Boolean>() {
                @Override
                public void onResponse(Response<Boolean> response) {
                    if (response.isSuccess()) {
                        SogouPreferences.getInstance().setChannelDataUpload(true);
                    } else {
                        SogouPreferences.getInstance().setChannelDataUpload(false);
                    }
                }
            });
        }
    }
}

package com.evrovan.weixintopic.read;

import com.evrovan.weixintopic.read.entity.FeedItem;

import java.util.ArrayList;

/**
 * Posted by EntryFragment after the entry list arrives from the server; the child page of the
 * same channel merges it.
 */
public class ChannelDataEvent {
    public final ArrayList<FeedItem> data;
    public final String channelId;

    public ChannelDataEvent(ArrayList<FeedItem> data, String channelId) {
        this.data = data;
        this.channelId = channelId;
    }
}

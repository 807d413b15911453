package com.evrovan.weixintopic.read.cache;

import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.entity.FeedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * In-memory feed of each channel shown this session, keyed by ChannelEntity.getKey().
 */
public abstract class NewsDataCenter {

    private final HashMap<String, ArrayList<FeedItem>> channelData = new HashMap<>();

    public ArrayList<FeedItem> getChannelData(String key) {
        return channelData.get(key);
    }

    public void putChannelData(String key, ArrayList<FeedItem> data) {
        channelData.put(key, data);
    }

    /**
     * The channel moved to another sub channel (a city switch): the feeds kept for it are dropped.
     */
    public void resetChannel(ChannelEntity channel) {
        String prefix = channel.getChannelId() + "_";
        for (Iterator<String> it = channelData.keySet().iterator(); it.hasNext(); ) {
            if (it.next().startsWith(prefix)) {
                it.remove();
            }
        }
    }

    /**
     * Position of the channel in the list (same id and sub id), or -1.
     */
    static int indexOf(ArrayList<ChannelEntity> channels, ChannelEntity channel) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).isSameChannel(channel)) {
                return i;
            }
        }
        return -1;
    }
}

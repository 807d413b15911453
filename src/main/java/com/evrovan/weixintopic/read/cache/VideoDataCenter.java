package com.evrovan.weixintopic.read.cache;

import com.evrovan.weixintopic.channel.ChannelDao;
import com.evrovan.weixintopic.channel.ChannelEntity;

import java.util.ArrayList;

/**
 * The video channels and their feeds. The channels are read through ChannelDao, so the tab
 * always sees what the remote config stored there.
 */
public class VideoDataCenter extends NewsDataCenter {

    private static final VideoDataCenter instance = new VideoDataCenter();

    public static VideoDataCenter getInstance() {
        return instance;
    }

    public ArrayList<ChannelEntity> getChannels() {
        ArrayList<ChannelEntity> channels = ChannelDao.loadChannels();
        return channels != null ? channels : new ArrayList<ChannelEntity>();
    }

    public void saveChannels(ArrayList<ChannelEntity> channels) {
        ChannelDao.saveChannels(channels);
    }

    public int indexOf(ChannelEntity channel) {
        return indexOf(getChannels(), channel);
    }

    /**
     * The channel with this id, or null.
     */
    public ChannelEntity findChannel(int channelId) {
        for (ChannelEntity channel : getChannels()) {
            if (channel.getChannelId() == channelId) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The stored channel that is the given one, else the first channel (null when there is none).
     */
    public ChannelEntity resolveChannel(ChannelEntity channel) {
        ArrayList<ChannelEntity> channels = getChannels();
        int index = indexOf(channels, channel);
        return index >= 0 ? channels.get(index) : channels.isEmpty() ? null : channels.get(0);
    }
}

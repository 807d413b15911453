package com.evrovan.weixintopic.read.cache;

import android.text.TextUtils;

import com.evrovan.app.SogouPreferences;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.channel.ChannelTable;
import com.taltevel.common.async.ThreadUtils;

import java.util.ArrayList;

/**
 * The news channels of this session: the user's channels (selected, shown as pages) and the
 * others ("more", offered in the channel manager), plus each channel's feed.
 */
public class ChannelCacheManager extends NewsDataCenter {

    private static final ChannelCacheManager instance = new ChannelCacheManager();

    private ArrayList<ChannelEntity> myChannels = new ArrayList<>();
    private ArrayList<ChannelEntity> moreChannels = new ArrayList<>();

    public static ChannelCacheManager getInstance() {
        return instance;
    }

    /**
     * The news API host, or the custom server address chosen in the debug panel.
     */
    public String getHost() {
        SogouPreferences prefs = SogouPreferences.getInstance();
        String custom = prefs.getString("debug_server_addr", "");
        return prefs.getInt("debug_server", 0) == 3 && !TextUtils.isEmpty(custom) ? custom : "http://api.example";
    }

    /**
     * A channel list is usable only if it has at least one of the user's channels.
     */
    public boolean isCacheValid(ArrayList<ChannelEntity> channels) {
        if (channels != null) {
            for (ChannelEntity channel : channels) {
                if (channel.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void saveCache(ArrayList<ChannelEntity> channels) {
        ArrayList<ChannelEntity> mine = new ArrayList<>();
        ArrayList<ChannelEntity> more = new ArrayList<>();
        for (ChannelEntity channel : channels) {
            (channel.isSelected() ? mine : more).add(channel);
        }
        myChannels = mine;
        moreChannels = more;
    }

    public ArrayList<ChannelEntity> getMyChannels() {
        return myChannels;
    }

    public ArrayList<ChannelEntity> getMoreChannels() {
        return moreChannels;
    }

    public ArrayList<ChannelEntity> getAllChannels() {
        ArrayList<ChannelEntity> all = new ArrayList<>(myChannels);
        all.addAll(moreChannels);
        return all;
    }

    public void setEditChannelList(ArrayList<ChannelEntity> channels) {
        myChannels = new ArrayList<>(channels);
    }

    public void setMoreChannelList(ArrayList<ChannelEntity> channels) {
        moreChannels = new ArrayList<>(channels);
    }

    /**
     * Stores the edited lists (order and selection) in the channel table.
     */
    public void onChannelListChanged() {
        final ArrayList<ChannelEntity> all = getAllChannels();
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                ChannelTable.replaceAll(all);
            }
        });
    }

    public int indexOf(ChannelEntity channel) {
        return indexOf(myChannels, channel);
    }

    /**
     * The user's channel at a pager position, or null.
     */
    public ChannelEntity getChannelAt(int position) {
        return position >= 0 && position < myChannels.size() ? myChannels.get(position) : null;
    }

    /**
     * The channel with this id among all channels, or null.
     */
    public ChannelEntity getChannelById(int channelId) {
        for (ChannelEntity channel : getAllChannels()) {
            if (channel.getChannelId() == channelId) {
                return channel;
            }
        }
        return null;
    }

    /**
     * The user's channel that is the given one, else the first of the user's channels.
     */
    public ChannelEntity getMatchedChannel(ChannelEntity channel) {
        int index = indexOf(channel);
        return myChannels.get(index >= 0 ? index : 0);
    }

    @Override
    public void resetChannel(ChannelEntity channel) {
        super.resetChannel(channel);
        for (ChannelEntity mine : myChannels) {
            if (mine.getChannelId() == channel.getChannelId()) {
                mine.setSubId(channel.getSubId());
                mine.setName(channel.getName());
            }
        }
    }
}

/*
 * Plain holder pairing a channel list with a list of feed items, handed to
 * ChannelLoader.LoadCallback; either list may be null, and the setters keep the caller's list
 * reference as given.
 */
package com.evrovan.ttnews.entry;

import android.support.annotation.Nullable;

import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.entity.FeedItem;

import java.util.ArrayList;

public class ChannelData {
    @Nullable
    private ArrayList<ChannelEntity> channels;
    @Nullable
    private ArrayList<FeedItem> entities;

    @Nullable
    public ArrayList<ChannelEntity> getChannels() {
        return channels;
    }

    public void setChannels(@Nullable ArrayList<ChannelEntity> channels) {
        this.channels = channels;
    }

    @Nullable
    public ArrayList<FeedItem> getEntities() {
        return entities;
    }

    public void setEntities(@Nullable ArrayList<FeedItem> entities) {
        this.entities = entities;
    }
}

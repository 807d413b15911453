/*
 * Pairs a list of channels with a list of feed items; both are stored exactly as passed and
 * exposed as final fields.
 */
package com.evrovan.weixintopic.read.entity;

import com.evrovan.weixintopic.channel.ChannelEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 带频道信息的Feed数据
 */
public class ChannelFeed {

    public final List<ChannelEntity> channels;// 频道列表

    public final ArrayList<FeedItem> items;

    public ChannelFeed(List<ChannelEntity> channels, ArrayList<FeedItem> items) {
        this.channels = channels;
        this.items = items;
    }
}

/*
 * Holds a typed list of feed items and reports its size as the item count. Holder creation returns
 * null, and neither bind method adds behaviour of its own.
 */
package com.evrovan.weixintopic.read.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.evrovan.weixintopic.read.entity.FeedItem;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 列表界面基础数据适配器
 */
public class ListBaseAdapter<T extends FeedItem> extends RecyclerView.Adapter {
    /**
     * Initialised empty at construction, so getItemCount works before any data is added.
     */
    protected ArrayList<T> items = new ArrayList<T>();


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

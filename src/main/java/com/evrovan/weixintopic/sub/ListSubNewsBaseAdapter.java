/*
 * Holds a protected list of list items for a RecyclerView and reports its size as the item count.
 * The payload variant of bind defers to the superclass, which routes it to the two-argument bind.
 */
package com.evrovan.weixintopic.sub;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ListSubNewsBaseAdapter<T extends SubscribeListAdapter.ListItem> extends RecyclerView.Adapter {

    protected ArrayList<T> items = new ArrayList<>();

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
        // The count follows the list directly, so an empty list shows no rows.
        return items.size();
    }
}

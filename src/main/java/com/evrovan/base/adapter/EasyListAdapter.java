/*
 * Backs a ListView with a list: getCount and getItem read the list, and getView reuses the holder
 * that EasyViewHolder stored as the recycled row's tag, or asks the subclass for a new one, then
 * binds the position.
 */
package com.evrovan.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a fixed list: subclasses make the holder, which binds each position.
 */
public abstract class EasyListAdapter<T> extends BaseAdapter {

    private final Context context;
    private final List<T> data;

    public EasyListAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    protected abstract EasyViewHolder onCreateViewHolder(Context context, ViewGroup root, int viewType);

    @Override
    public int getCount() {
        // A null list shows as empty.
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The tag is the holder, set when EasyViewHolder inflated the row.
        EasyViewHolder holder = convertView == null ? null : (EasyViewHolder) convertView.getTag();
        if (holder == null) {
            holder = onCreateViewHolder(context, parent, getItemViewType(position));
        }
        holder.onBind(position);
        return holder.itemView;
    }
}

package com.evrovan.weixintopic.channel.draggridview;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of a DynamicGridView. It keeps its own copy of the items, so the caller's list shows
 * what the grid started from while the grid is reordered.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<Object> mItems;

    /**
     * numColumns is the grid's column count; the grid takes it from its own layout.
     */
    public BaseDynamicGridAdapter(Context context, List<?> items, int numColumns) {
        mContext = context;
        mItems = new ArrayList<Object>(items);
    }

    public Context getContext() {
        return mContext;
    }

    public List<Object> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void add(Object item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void remove(Object item) {
        mItems.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Moves the item at from to to; the items between shift by one.
     */
    void reorder(int from, int to) {
        mItems.add(to, mItems.remove(from));
        notifyDataSetChanged();
    }
}

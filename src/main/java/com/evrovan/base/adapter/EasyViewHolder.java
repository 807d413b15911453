package com.evrovan.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one inflated row of an EasyListAdapter and binds it to a position.
 */
public abstract class EasyViewHolder {

    public final View itemView;

    public EasyViewHolder(Context context, ViewGroup root, int layoutId) {
        itemView = LayoutInflater.from(context).inflate(layoutId, root, false);
        itemView.setTag(this);
    }

    public abstract void onBind(int position);

    public View findView(int id) {
        return itemView.findViewById(id);
    }
}

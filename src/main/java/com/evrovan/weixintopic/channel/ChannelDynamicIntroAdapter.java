/*
 * Renders the intro grid's cells as plain text labels showing each ChannelEntity's name, reusing
 * inflated cells through an IntroViewHolder kept in the view tag.
 */
package com.evrovan.weixintopic.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.channel.draggridview.BaseDynamicGridAdapter;

import java.util.List;

public class ChannelDynamicIntroAdapter extends BaseDynamicGridAdapter {

    public ChannelDynamicIntroAdapter(Context context, List<?> items, int numColumns) {
        super(context, items, numColumns);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Items must be ChannelEntity instances; anything else throws ClassCastException here.
        ChannelEntity channelEntity = (ChannelEntity) getItem(position);
        IntroViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_read_channel_intro, null);
            viewHolder = new IntroViewHolder();

            viewHolder.text = (TextView) convertView
                    .findViewById(R.id.tv_read_channel_item_more);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (IntroViewHolder) convertView.getTag();
        }

        // Only the name is bound, so every other aspect of the cell's look comes from the item
        // layout.
        viewHolder.text.setText(channelEntity.getName());

        return convertView;
    }

    private class IntroViewHolder {
        TextView text;
    }
}

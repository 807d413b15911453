/*
 * Binds the cells of the grid of channels that are not yet selected. Each cell shows the channel
 * name in dark 333333 text, a tips dot when getDotNotify is 1, and a new badge unless the global
 * shown-flag preference is set. Cells are reused through a MoreViewHolder kept in the view tag. An
 * optional OnMoreItemListListener is called for every bound cell before its content is filled.
 */
package com.evrovan.weixintopic.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.app.SogouPreferences;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.channel.draggridview.BaseDynamicGridAdapter;

import java.util.List;

/**
 * 自定义列表adapter
 */
public class ChannelDynamicMoreAdapter extends BaseDynamicGridAdapter {

    private Context mContext;

    public ChannelDynamicMoreAdapter(Context context, List<?> items,
                                     int numColumns) {
        super(context, items, numColumns);

        this.mContext = context;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The cast requires the list to hold only ChannelEntity objects.
        ChannelEntity channelEntity = (ChannelEntity) getItem(position);
        MoreViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_more_channel, null);
            viewHolder = new MoreViewHolder();
            viewHolder.text = (TextView) convertView
                    .findViewById(R.id.tv_read_channel_item_more);

            viewHolder.tipsIcon = (ImageView) convertView.findViewById(R.id.iv_read_channel_item_tips);
            viewHolder.newIcon = (ImageView) convertView.findViewById(R.id.iv_read_channel_item_new);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MoreViewHolder) convertView.getTag();
        }

        if (mAdapterItemListListener != null) {
            mAdapterItemListListener.onItemRendered(position, convertView);
        }

        // The color is set on every bind so a recycled cell always shows the same dark text.
        viewHolder.text.setTextColor(mContext.getResources().getColor(R.color.text_333333));
        viewHolder.text.setText(channelEntity.getName());

        viewHolder.tipsIcon
                .setVisibility(channelEntity.getDotNotify() == 1 ? View.VISIBLE : View.GONE);

        // This is the same preference key the selected-channel adapter reads; once it is true, no
        // channel here shows the new badge.
        boolean alreadyTripped = SogouPreferences.getInstance().getBoolean(
                "CHANNEL_LIST_NEW_TIP_SHOWN", false);
        viewHolder.newIcon
                .setVisibility(alreadyTripped || !channelEntity.getIsNew() ? View.GONE : View.VISIBLE);

        return convertView;
    }

    public OnMoreItemListListener getAdapterItemListListener() {
        return mAdapterItemListListener;
    }

    public void setAdapterItemListListener(
            OnMoreItemListListener mAdapterItemListListener) {
        this.mAdapterItemListListener = mAdapterItemListListener;
    }

    private OnMoreItemListListener mAdapterItemListListener;

    /**
     * Called with the position and the new or recycled view before the name and badges are set.
     */
    public static interface OnMoreItemListListener {
        public void onItemRendered(int position, View view);
    }

    private class MoreViewHolder {
        TextView text;
        ImageView tipsIcon, newIcon;
    }
}

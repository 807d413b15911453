/*
 * Binds the selected-channel grid cells for a draggable grid, reusing each inflated cell through a
 * ViewHolder stored in its tag. getView fills the text, badges, close button, background and text
 * color from a ChannelEntity. Placeholder entities (isShowDot) are rendered as blank cells. The
 * edit-mode look comes from the static ChannelView.isEdit, which is read on every bind, so a mode
 * switch only shows after the grid rebinds its cells. An optional OnItemListListener is told about
 * every cell before the cell is filled.
 */
package com.evrovan.weixintopic.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.app.SogouPreferences;
import com.evrovan.ttnews.R;
import com.evrovan.weixintopic.channel.draggridview.BaseDynamicGridAdapter;

import java.util.List;

/**
 * 自定义列表adapter
 */
public class ChannelDynamicAdapter extends BaseDynamicGridAdapter {

    /**
     * Used only to read color resources; inflation goes through the base class getContext().
     */
    private Context mContext;

    public ChannelDynamicAdapter(Context context, List<?> items, int numColumns) {
        super(context, items, numColumns);
        this.mContext = context;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Items are cast to ChannelEntity, so the list passed in must hold only that type or this
        // throws ClassCastException.
        ChannelEntity channelEntity = (ChannelEntity) getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.adapter_selected_channel, null);
            viewHolder = new ViewHolder();
            viewHolder.container = (RelativeLayout) convertView
                    .findViewById(R.id.rl_read_channel_item_layout);
            viewHolder.moreText = (TextView) convertView
                    .findViewById(R.id.tv_read_channel_item_more);
            viewHolder.tipsIcon = (ImageView) convertView.findViewById(R.id.iv_read_channel_item_tips);
            viewHolder.newIcon = (ImageView) convertView.findViewById(R.id.iv_read_channel_item_new);
            viewHolder.closeIcon = (LinearLayout) convertView
                    .findViewById(R.id.ll_read_channel_item_close);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The listener runs before the cell's content is set, so on a recycled cell it still sees
        // the previous item's text and icons.
        if (mAdapterItemListListener != null) {
            mAdapterItemListListener.onItemRendered(position, convertView);
        }
        // Placeholder cells lose their text and icons and get the edit background. The close
        // button is INVISIBLE, so it still takes its space in the layout.
        if (channelEntity.isShowDot()) {
            viewHolder.moreText.setText("");
            viewHolder.tipsIcon.setVisibility(View.GONE);
            viewHolder.newIcon.setVisibility(View.GONE);
            viewHolder.container
                    .setBackgroundResource(R.drawable.channel_edit_bg);
            viewHolder.closeIcon.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.moreText.setText(channelEntity.getName());

            viewHolder.tipsIcon
                    .setVisibility(channelEntity.getDotNotify() == 1 ? View.VISIBLE : View.GONE);

            // This is a global switch: once the preference is true, the new badge is hidden for
            // every channel whatever getIsNew returns.
            boolean alreadyTripped = SogouPreferences.getInstance().getBoolean(
                    "CHANNEL_LIST_NEW_TIP_SHOWN", false);
            viewHolder.newIcon
                    .setVisibility(alreadyTripped || !channelEntity.getIsNew() ? View.GONE : View.VISIBLE);

            // The helper always assigns a text color, so a recycled cell does not keep an old red.
            // The flagged channel (the one setFocus marks in the scroll view) then has that color
            // overridden to red.
            checkIfShowCloseImage(channelEntity, viewHolder, position);
            separateShowIfIsDragEnableBackground(channelEntity, viewHolder);

            if (channelEntity.isFlagged()) {
                viewHolder.moreText
                        .setTextColor(mContext.getResources().getColor(R.color.text_ee4035));
            }

        }
        return convertView;

    }

    // 根据是否可编辑设置背景和文字颜色
    private void separateShowIfIsDragEnableBackground(
            ChannelEntity channelEntity, ViewHolder viewHolder) {
        // Both the text color and the background are set on every path, which resets recycled
        // cells. In edit mode, non-editable channels get the no-drag background and 666666 text,
        // and editable ones get the dragging background and 333333 text. Outside edit mode only
        // the text color differs, and the background is the plain selector.
        if (ChannelView.isEdit) {
            if (!channelEntity.isEditable()) {
                viewHolder.container
                        .setBackgroundResource(R.drawable.channel_no_drag_bg_selecter);
                viewHolder.moreText.setTextColor(mContext.getResources()
                        .getColor(R.color.text_666666));

            } else if (channelEntity.isEditable()) {
                viewHolder.moreText.setTextColor(mContext.getResources()
                        .getColor(R.color.text_333333));
                viewHolder.container
                        .setBackgroundResource(R.drawable.channel_bg_draging_selecter);
            }
        } else {
            if (!channelEntity.isEditable()) {
                viewHolder.moreText.setTextColor(mContext.getResources()
                        .getColor(R.color.text_666666));

            } else if (channelEntity.isEditable()) {
                viewHolder.moreText.setTextColor(mContext.getResources()
                        .getColor(R.color.text_333333));
            }
            viewHolder.container
                    .setBackgroundResource(R.drawable.channel_bg_selecter);
        }
    }

    // 编辑状态下只有可编辑的频道显示关闭按钮
    private void checkIfShowCloseImage(ChannelEntity channelEntity, ViewHolder viewHolder, int position) {
        // The close button ends up VISIBLE only when edit mode is on and the channel is editable.
        // In every other case it is INVISIBLE, so the cell keeps its size.
        viewHolder.closeIcon.setVisibility(View.VISIBLE);
        if (ChannelView.isEdit) {
            if (channelEntity.isEditable()) {
                viewHolder.closeIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.closeIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.closeIcon.setVisibility(View.INVISIBLE);
        }

    }

    public OnItemListListener getAdapterItemListListener() {
        return mAdapterItemListListener;
    }

    public void setAdapterItemListListener(
            OnItemListListener mAdapterItemListListener) {
        this.mAdapterItemListListener = mAdapterItemListListener;
    }

    private OnItemListListener mAdapterItemListListener;

    /**
     * Fired from getView for each bound cell with its position and view, before the cell's content
     * is set.
     */
    public static interface OnItemListListener {
        void onItemRendered(int position, View view);
    }

    /**
     * Holds the child views of one cell. It is kept as the cell's tag so recycled cells skip
     * findViewById.
     */
    private class ViewHolder {
        RelativeLayout container;
        TextView moreText;
        ImageView tipsIcon;
        ImageView newIcon;
        LinearLayout closeIcon;
    }

}

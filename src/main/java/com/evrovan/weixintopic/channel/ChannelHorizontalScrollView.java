/*
 * Shows a horizontal strip of channel tabs, one inflated item view per ChannelEntity, and keeps
 * the chosen tab highlighted and scrolled into view. Callers set the list with setChannelList and
 * then call notifyDataSetChanaged to rebuild the views. mChannelList and mChannelViewList must
 * stay index-aligned, because setFocus and updateChannelSubIdAndName address both lists by the
 * same index. Each item view's tag holds its channel name, and focus is found by comparing that
 * tag to a label. Scrolling goes through a Handler so a view that is not laid out yet can be
 * retried.
 */
package com.evrovan.weixintopic.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.log.Logger;
import com.evrovan.ttnews.R;
import com.taltevel.common.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

public class ChannelHorizontalScrollView extends RelativeLayout {

    private final Context mContext;
    /**
     * Item views in the same order as mChannelList, rebuilt by notifyDataSetChanaged.
     */
    private final List<View> mChannelViewList;
    private LinearLayout mContainer;
    private HorizontalScrollView mScrollView;
    /**
     * Index of the last tab matched by setFocus(String); this is what the click listener receives.
     */
    private int mCurrentPosition;
    private List<ChannelEntity> mChannelList;
    private OnChannelClickListener mItemClickListener;

    private static final int MSG_ID_SCROLL_TO_POS = 1;
    /**
     * Created without a Looper argument, so it posts to the thread that builds this view. That
     * thread must therefore have a Looper, normally the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_SCROLL_TO_POS:
                    scrollToPosition(msg.arg1);
                    break;
                default:
                    break;
            }
        }
    };

    public ChannelHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        mChannelList = new ArrayList<ChannelEntity>();
        mChannelViewList = new ArrayList<View>();
        // Inflates the strip layout into this view itself, so initView can find the scroll view as
        // a child.
        inflate(mContext, R.layout.view_read_channel_horizontal_scrollview,
                this);
        initView();
    }

    private void initView() {
        mScrollView = (HorizontalScrollView) findViewById(R.id.widget_hs_channels);
        if (mScrollView != null) {
            mContainer = (LinearLayout) mScrollView.findViewById(R.id.ll_read_channel_hs);
        }
    }

    public void setItemClickListener(OnChannelClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void setChannelList(List<ChannelEntity> channelList) {
        // The list is kept by reference, not copied. Views are not rebuilt until
        // notifyDataSetChanaged is called.
        mChannelList = channelList;
    }

    public List<ChannelEntity> getChannelList() {
        return mChannelList;
    }

    /**
     * Finds the first channel with the same channelId and copies its subId and name. It also
     * updates that tab's tag and text, so later setFocus calls with the new name still match. The
     * views must already be built, because the list index is used on mChannelViewList.
     */
    public void updateChannelSubIdAndName(ChannelEntity entity) {
        int i = 0;
        if (entity != null && mChannelList != null) {
            for (int len = mChannelList.size(); i < len; i++) {
                ChannelEntity tableEntity = mChannelList.get(i);

                if (tableEntity.getChannelId() == entity.getChannelId()) {
                    tableEntity.setSubId(entity.getSubId());
                    tableEntity.setName(entity.getName());

                    View itemView = mChannelViewList.get(i);
                    itemView.setTag(entity.getName());
                    TextView tv = (TextView) itemView
                            .findViewById(R.id.tv_read_channel_item_name);
                    tv.setText(entity.getName());

                    return;
                }
            }
        }
    }

    /**
     * Drops any pending scroll retry and all item views, then inflates one view per channel. A
     * null or empty list only logs and leaves the existing views in place. An exception silently
     * ends the loop, leaving only the views built so far.
     */
    public void notifyDataSetChanaged() {
        if (mChannelList == null || mChannelList.size() <= 0) {
            Logger.logError("频道数据为空");
            return;
        }

        try {
            mHandler.removeMessages(MSG_ID_SCROLL_TO_POS);
            mContainer.removeAllViews();
            mChannelViewList.clear();
            for (int i = 0; i < mChannelList.size(); i++) {
                final View itemView = inflate(mContext,
                        R.layout.view_read_channel_item, null);
                TextView tv_title = (TextView) itemView
                        .findViewById(R.id.tv_read_channel_item_name);

                ImageView iv_tips = (ImageView) itemView
                        .findViewById(R.id.iv_read_channel_item_tips);

                tv_title.setText(mChannelList.get(i).getName());
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is the channel name set below. setFocus updates mCurrentPosition
                        // before the listener reads it, so this order matters.
                        String tag = (String) v.getTag();
                        setFocus(tag);

                        if (mItemClickListener != null) {
                            mItemClickListener.onChannelClick(itemView,
                                    mCurrentPosition);
                        }
                    }
                });

                // A getDotNotify value of 1 shows the tips dot. Any other value hides it with
                // INVISIBLE, which keeps the tab width unchanged.
                if (mChannelList.get(i).getDotNotify() == 1) {
                    iv_tips.setVisibility(View.VISIBLE);
                } else {
                    iv_tips.setVisibility(View.INVISIBLE);
                }

                itemView.setTag(mChannelList.get(i).getName());
                mContainer.addView(itemView);
                mChannelViewList.add(itemView);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Only negative positions are filtered out. The position must be below the list size, or get
     * throws IndexOutOfBoundsException, which is not caught here.
     */
    public void setFocus(int position) {
        if (position >= 0 && !ListUtil.isEmpty(mChannelList)) {
            ChannelEntity channelEntitie = mChannelList.get(position);

            if (channelEntitie != null) {
                setFocus(channelEntitie.getName());
            }
        }
    }

    /**
     * Walks every tab. The tab whose tag equals label becomes current, turns red, hides its dot
     * and marks its entity flagged; every other tab is greyed and its entity unflagged. A dot
     * value of 1 becomes 2 and is saved through ChannelTable.updateShowTips, so the dot stays
     * cleared. If no tab matches, mCurrentPosition keeps its old value and the strip scrolls
     * there.
     */
    public void setFocus(String label) {
        if (TextUtils.isEmpty(label)) {
            return;
        }

        if (ListUtil.isEmpty(mChannelList)) {
            Logger.logError("频道数据为空");
        } else {
            try {
                int count = mChannelViewList.size();
                for (int i = 0; i < count; i++) {
                    View itemView = mChannelViewList.get(i);
                    TextView tv = (TextView) itemView
                            .findViewById(R.id.tv_read_channel_item_name);
                    String tag = (String) itemView.getTag();
                    ChannelEntity channelEntitie = mChannelList.get(i);

                    if (tag.equals(label)) {
                        mCurrentPosition = i;
                        tv.setTextColor(getResources().getColor(
                                R.color.text_ee4035));
                        ImageView iv_tips = (ImageView) itemView
                                .findViewById(R.id.iv_read_channel_item_tips);
                        iv_tips.setVisibility(View.INVISIBLE);

                        if (channelEntitie.getDotNotify() == 1) {
                            channelEntitie.setDotNotify(2);
                            ChannelTable.updateShowTips(channelEntitie);
                        }

                        channelEntitie.setFlagged(true);
                    } else {
                        tv.setTextColor(getResources()
                                .getColor(R.color.text_666666));
                        channelEntitie.setFlagged(false);
                    }
                }
                scrollToPosition(mCurrentPosition);
            } catch (Exception e) {
            }

        }
    }

    /**
     * Works in window coordinates from getLocationInWindow. A view at (0,0) is skipped, and so is
     * the first tab when it is already at left 0. A zero width means layout has not finished, so a
     * retry for the same position is queued 50 ms later. Calling removeMessages first keeps at
     * most one retry pending.
     */
    private void scrollToPosition(int position) {
        View scrollToView = mChannelViewList.get(position);

        int[] location = new int[2];
        scrollToView.getLocationInWindow(location);
        int width = scrollToView.getWidth();
        int left = location[0];
        int top = location[1];

        mHandler.removeMessages(MSG_ID_SCROLL_TO_POS);

        if (!(left == 0 && top == 0) && !(left == 0 && position == 0)) {
            if (width == 0) {
                // 尚未完成布局，稍后重试
                Message msg = new Message();
                msg.what = MSG_ID_SCROLL_TO_POS;
                msg.arg1 = position;
                mHandler.sendMessageDelayed(msg, 50);
            } else {
                scrollToTargetView(width, left);
            }
        }
    }

    /**
     * Scrolls only as far as needed. If the tab's right end passes mScrollView.getRight(), it
     * scrolls right by the overflow; if the tab's left is negative, it scrolls back by that
     * amount. For example, width 120, left 300 and a right bound of 400 give curEnd 420 and a
     * scroll of 20 pixels.
     */
    private void scrollToTargetView(int width, int left) {
        int scrollX = 0;
        int curEnd = width + left;
        int rightBound = mScrollView.getRight();
        if (curEnd > rightBound) {
            scrollX = curEnd - rightBound;
        } else if (left < 0) {
            scrollX = left;
        } else {
            return;
        }

        mScrollView.smoothScrollBy(scrollX, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Receives the clicked item view and the index that setFocus has just selected.
     */
    public interface OnChannelClickListener {
        void onChannelClick(View view, int position);
    }
}

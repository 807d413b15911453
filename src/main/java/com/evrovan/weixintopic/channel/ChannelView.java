/*
 * A channel-management panel built on CurtainView that lets the user pick the current channel and
 * move channels between a selected grid and an unselected list. setData supplies both lists and
 * the current channel, flags that channel and builds one adapter for each list. Tapping an
 * unselected row animates it into the grid; in edit mode, entered by long press or the top-bar
 * button, a cell's close area animates it back. The flag marks the current channel, and a plain
 * grid tap moves it and hides the panel. On close, both lists go to ChannelCacheManager and the
 * listener gets the flagged channel plus whether the grid differs from the list given to setData.
 */
package com.evrovan.weixintopic.channel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.base.view.ExpandListView;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.view.WeixinChannelManageBar;
import com.evrovan.weixintopic.channel.draggridview.DynamicGridView;
import com.evrovan.weixintopic.read.cache.ChannelCacheManager;
import com.taltevel.common.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChannelView extends CurtainView {

    /**
     * The other two constructors chain here, so init runs once per instance; mContext is assigned
     * first because init inflates the layout with it.
     */
    public ChannelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    public ChannelView(Context context) {
        this(context, null);
        this.mContext = context;
    }

    public ChannelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.mContext = context;
    }

    /**
     * Can be called again at any time; each call replaces both lists and rebuilds both adapters,
     * dropping any unsaved grid or list state.
     */
    public void setData(List<ChannelEntity> currentChannelList,
                        List<ChannelEntity> unSelectedChannelList, ChannelEntity currentChannel) {
        this.mChannelList = currentChannelList;
        this.mMoreList = unSelectedChannelList;
        this.mChannel = currentChannel;
        // Seeds the add/remove bookkeeping: mLastAddChannel starts as the current channel, so
        // removing it before any add leaves mLastAddChannel unchanged.
        if (mChannel != null) {
            this.mLastAddChannel = mChannel;
        }
        // Flags must be set before initData so the new grid adapter renders the current channel
        // marked.
        showSelectedChannel();
        initData();
    }

    private Context mContext;

    private ScrollView mChannelListScrollView;
    private DynamicGridView mSelectedChannelGridView;
    private ExpandListView mUnSelectChannelListView;
    private LinearLayout mMoreChannelContainer;
    private TextView mNoDataHint;

    private List<ChannelEntity> mChannelList = new ArrayList<ChannelEntity>();
    private List<ChannelEntity> mMoreList = new ArrayList<ChannelEntity>();

    public static final String EXTRA_CHANNEL = "channel";
    public static final String EXTRA_EDIT_CHANNEL_LIST = "editChannelList";
    public static final String EXTRA_MORE_CHANNEL_LIST = "moreChannelList";

    public static final String LAST_SHOW_CHANNEL = "last_show_channel";

    /**
     * Column count handed to both adapters.
     */
    public static final int CHANNEL_COLUMN_NUM = 4;

    public int firstShowPosition;
    public int lastShowPosition;

    private ChannelEntity mChannel;
    private ChannelEntity mLastAddChannel;
    private LinearLayout close;
    private Animation mCollapseAnimation;
    private Animation mExpandAnimation;

    private ChannelDynamicAdapter mEditAdapter;
    private ChannelDynamicMoreAdapter mMoreAdapter;


    private void init() {

        // Inflated with attachToRoot true, so the returned view is this panel and every lookup
        // below searches inside it.
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.layout_channel_view, this, true);

        mChannelListScrollView = (ScrollView) view.findViewById(R.id.scroll);
        mSelectedChannelGridView = (DynamicGridView) view
                .findViewById(R.id.grid_read_channel);
        mUnSelectChannelListView = (ExpandListView) view
                .findViewById(R.id.lv_read_channel_more);
        mMoreChannelContainer = (LinearLayout) view
                .findViewById(R.id.ll_read_channel_more);
        mNoDataHint = (TextView) view.findViewById(R.id.tv_read_channel_alert);
        // mChannelListScrollView ends up holding the view with id sv_read_channel, which is the
        // one expandCondition scrolls to the top.
        mChannelListScrollView = (ScrollView) view.findViewById(R.id.sv_read_channel);
        mSelectedChannelGridView = (DynamicGridView) view
                .findViewById(R.id.grid_read_channel);
        mUnSelectChannelListView = (ExpandListView) view
                .findViewById(R.id.lv_read_channel_more);
        mMoreChannelContainer = (LinearLayout) view
                .findViewById(R.id.ll_read_channel_more);
        mNoDataHint = (TextView) view.findViewById(R.id.tv_read_channel_alert);
        close = (LinearLayout) view.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide comes from CurtainView; the same call ends a plain grid tap.
                hide();
            }
        });
        // initChannelTopBar assigns mSortDeleteBtn and mStatusFlipperLayout, which the grid
        // listeners registered by setListener use.
        initChannelTopBar(view);
        initAnimation();

        setListener();

    }

    /**
     * onExpanded fires from expandCondition, onCollapsed from closeCondition on every close, and
     * onClosed only when a flagged channel exists at close time.
     */
    public interface ChannelViewStatusListener {

        public void onExpanded();

        public void onClosed(ChannelEntity currentChannel, boolean listChanged);

        public void onCollapsed();

    }

    private Animation animationUp;
    private Animation animationDown;

    private void initAnimation() {

        mExpandAnimation = AnimationUtils.loadAnimation(mContext, R.anim.read_channel_expand);
        mExpandAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // At the end of the expand animation the panel is made visible.
                setVisibility(VISIBLE);
            }
        });

        mCollapseAnimation = AnimationUtils.loadAnimation(mContext, R.anim.read_channel_collapse);
        mCollapseAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE rather than GONE, so the collapsed panel keeps its layout size.
                setVisibility(INVISIBLE);
            }
        });

        // animationUp and animationDown are played on the first two children of the top-bar
        // flipper to switch its title between normal and edit state.
        animationUp = AnimationUtils.loadAnimation(mContext,R.anim.read_channel_push_up);

        animationDown = AnimationUtils.loadAnimation(mContext,R.anim.read_channel_push_down);

    }

    /**
     * Static, so every ChannelView shares one edit state and it outlives any single panel; reset
     * and closeChannelView set it back to false.
     */
    public static boolean isEdit = false;

    private void setListener() {

        mSelectedChannelGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Entering edit mode only; a long press while already editing changes nothing.
                // Returning false leaves the long click unconsumed by this listener.
                if (isEdit == false) {
                    // Called while isEdit is still false, so startChannelTitleAnimation plays the
                    // up animation for entering edit mode.
                    startChannelTitleAnimation();
                    mSortDeleteBtn.setText(getResources().getString(R.string.channel_complete));
                    mMoreChannelContainer.setVisibility(View.GONE);
                    showAllItemCloseIcon();
                }
                return false;
            }
        });

        mSelectedChannelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // In edit mode grid taps are ignored; only the close areas react.
                    if (isEdit == false) {

                            // The position check guards only the logging;
                            // handleSelectedChannelItemClickEvent runs for any position.
                            if (position >= 0 && position < mEditAdapter.getCount()) {
                                ChannelEntity channelEntity = (ChannelEntity) mEditAdapter.getItem(position);
                                LogUploader.sendLog("2", "11#" + channelEntity.getName());

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("channel_name", channelEntity.getName());
                                UmengStats.onEventWithMap("weixin_topic_channel_click", map);
                            }
                        handleSelectedChannelItemClickEvent(position);
                    }
            }

        });

        mUnSelectChannelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rejects positions outside the adapter's list before getItem is called.
                if (position >= mMoreAdapter.getItems().size() || position < 0) {
                    return;
                }

                // Ignored while a move animation is running (isFrozen) or when the channel is not
                // editable.
                if (!isFrozen
                        && ((ChannelEntity) mMoreAdapter.getItem(position))
                        .isEditable()) {
                    // The grid is capped at 24: with 24 selected channels a tap shows the toast,
                    // with 23 it adds the 24th.
                    if (mEditAdapter.getItems().size() > 23) {
                        ToastUtil.show(mContext, mContext.getString(R.string.no_add_alert));
                    } else {
                        TextView txt = (TextView) view.findViewById(R.id.tv_read_channel_item_more);
                        // Animates only the row's text view; isLeft true selects the add-to-grid
                        // branch of removeChannel.
                        removeChannel(position, txt, true);
                    }
                }

            }

        });

    }

    private TextView mSortDeleteBtn;
    private LinearLayout mStatusFlipperLayout;

    /**
     * 先清除所有频道的flag，再只将当前频道设为true，确保只有一个
     */
    private void showSelectedChannel() {
        for (int i = 0; i < mChannelList.size(); i++) {
            mChannelList.get(i).setFlagged(false);
        }
        if (null != mChannel) {
            // The mChannel object is flagged directly, and any list element equal to it is flagged
            // as well, since the list may hold a different but equal instance.
            mChannel.setFlagged(true);
            int p = mChannelList.indexOf(mChannel);
            if (mChannelList.contains(mChannel)) {
                mChannelList.get(p).setFlagged(true);
            }
        }
    }

    /**
     * 初始化频道列表
     */
    private void initData() {

        // The grid listener has to be attached after each new adapter is created, because it is
        // registered on the adapter, not on the grid view.
        mEditAdapter = new ChannelDynamicAdapter(mContext, mChannelList, CHANNEL_COLUMN_NUM);
        mSelectedChannelGridView.setAdapter(mEditAdapter);
        setGridViewListener();

        mMoreAdapter = new ChannelDynamicMoreAdapter(mContext, mMoreList, CHANNEL_COLUMN_NUM);
        mUnSelectChannelListView.setAdapter(mMoreAdapter);

        showNoMoreDataHint();
    }

    public static boolean isDissmissTest = false;

    private void setGridViewListener() {

        // onItemRendered runs per rendered cell and binds a click handler to that cell's close
        // area, capturing the position the cell was rendered at.
        mEditAdapter.setAdapterItemListListener(
                new ChannelDynamicAdapter.OnItemListListener() {
                    @Override
                    public void onItemRendered(final int position, final View view) {
                        LinearLayout ll = (LinearLayout) view
                                .findViewById(R.id.ll_read_channel_item_close);
                        ll.setOnClickListener(new OnClickListener() {
                            @SuppressLint("NewApi")
                            @Override
                            public void onClick(View v) {
                                // Locking on the panel serialises close clicks with
                                // frozenEditStatus, which is synchronized on the same object.
                                synchronized (ChannelView.this) {
                                    if (isEdit) {
                                        // Acts only in edit mode, for an in-range position, while
                                        // no move is animating, and for editable channels.
                                        if (position < mEditAdapter.getItems()
                                                .size()
                                                && position >= 0
                                                && !isFrozen
                                                && ((ChannelEntity) mEditAdapter
                                                .getItem(position))
                                                .isEditable()) {
                                            TextView txt = (TextView) view
                                                    .findViewById(R.id.tv_read_channel_item_more);
                                            // When the item being deleted is the current channel,
                                            // the flag moves to the first other item before the
                                            // removal starts, so one channel stays current.
                                            if (((ChannelEntity) mEditAdapter
                                                    .getItem(position))
                                                    .isFlagged()) {
                                                // The deleted cell's text colour is reset because it
                                                // is leaving the grid.
                                                txt.setTextColor(getResources().getColor(R.color.text_333333));
                                                // Picks the cell that inherits the flag: deleting
                                                // position 0 of three gives 1, deleting position 2
                                                // gives 0, and deleting the only cell gives 0, which
                                                // is the cell itself.
                                                int next = (position == 0 && mEditAdapter.getItems()
                                                        .size() > 1) ? 1 : 0;
                                                resetCurrentShowItem(next);

                                                // mChannel now tracks the newly flagged channel,
                                                // which the bookkeeping in removeChannel may copy
                                                // into mLastAddChannel.
                                                mChannel = (ChannelEntity) mEditAdapter
                                                        .getItem(next);
                                            }
                                            // The whole cell is animated, and isLeft false selects
                                            // the move-to-list branch.
                                            removeChannel(position, view, false);

                                        }
                                    }

                                }


                            }

                        });
                    }
                });
    }

    private void resetCurrentShowItem(int position) {
        if (mEditAdapter != null) {
            // The cast assumes the adapter keeps its items in an ArrayList; a position outside the
            // list makes get throw IndexOutOfBoundsException after all flags are already cleared.
            ArrayList currentList = (ArrayList) mEditAdapter.getItems();
            for (int i = 0; i < currentList.size(); i++) {
                ((ChannelEntity) currentList.get(i)).setFlagged(false);
            }
            ((ChannelEntity) currentList.get(position)).setFlagged(true);

        }
    }

    /**
     * 选中频道项的点击事件处理：设为当前频道并收起
     */
    public void handleSelectedChannelItemClickEvent(int position) {
        // Moves the flag to the tapped cell and redraws before hiding, so the flagged channel is
        // what closeChannelView reports.
        resetCurrentShowItem(position);
        mEditAdapter.notifyDataSetChanged();
        hide();
    }

    /**
     * 频道移入移除
     */
    private void removeChannel(final int position, final View rootView, final boolean isLeft) {

        // One animation resource serves both directions; its listener moves the data, adding to
        // the target adapter at the start and removing from the source at the end, so the channel
        // briefly sits in both lists.
        Animation translateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.read_channel_remove);
        if (isLeft) {

            final ChannelEntity channel = (ChannelEntity) mMoreAdapter.getItem(position);
            // Rotates the pair: mChannel takes the previously added channel and mLastAddChannel
            // the new one; the delete branch reads this pair to step back when the newest addition
            // is removed.
            mChannel = mLastAddChannel;//记录上次操作item
            mLastAddChannel = channel;
            channel.getName();
            LogUploader.sendLog("2", "5#" + channel.getName());

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("channel_name", channel.getName());
            UmengStats.onEventWithMap("weixin_channel_add", map);

            translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Frozen for the whole animation, so further taps and close clicks are ignored
                    // until onAnimationEnd.
                    frozenEditStatus(true);
                    channel.setShowDot(true);
                    mEditAdapter.add(channel);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @SuppressLint("ResourceAsColor")
                @Override
                public void onAnimationEnd(Animation animation) {

                    mMoreAdapter.remove(channel);
                    mMoreAdapter.notifyDataSetChanged();
                    channel.setShowDot(false);
                    channel.setSelected(true);
                    // A newly added channel becomes the current one: all grid flags are cleared,
                    // then only it is flagged.
                    ArrayList currentList = (ArrayList) mEditAdapter.getItems();
                    for (int i = 0; i < mEditAdapter.getItems().size(); i++) {
                        ((ChannelEntity) currentList.get(i)).setFlagged(false);
                    }
                    channel.setFlagged(true);

                    showNoMoreDataHint();
                    mEditAdapter.notifyDataSetChanged();
                    frozenEditStatus(false);

                }
            });
            rootView.startAnimation(translateAnimation);
        } else {

            // Delete branch: the grid channel at position travels to the unselected list.
            final ChannelEntity channel = (ChannelEntity) mEditAdapter.getItem(position);

            channel.getName();
            // Repeats the editable check for edit mode; the close-area handler already filtered on
            // isEditable.
            if (isEdit) {
                if (channel != null && channel.isEditable() == false) {
                    return;
                }
            }
            // Matching is by name: removing the most recently added channel hands mLastAddChannel
            // back to mChannel.
            if (mLastAddChannel != null && channel.getName().equals(mLastAddChannel.getName())) {
                mLastAddChannel = mChannel;
            }

            LogUploader.sendLog("2", "6#" + channel.getName());

            HashMap<String, String> map = new HashMap<String, String>();
            map.put("channel_name", channel.getName());
            UmengStats.onEventWithMap("weixin_channel_del", map);

            translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    frozenEditStatus(true);
                    channel.setShowDot(true);
                    mMoreAdapter.add(channel);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @SuppressLint("ResourceAsColor")
                @Override
                public void onAnimationEnd(Animation animation) {

                    // The removed channel loses its selected and flagged state, so a flag never
                    // leaves the grid with it.
                    mEditAdapter.remove(channel);
                    channel.setShowDot(false);
                    channel.setSelected(false);
                    channel.setFlagged(false);

                    showNoMoreDataHint();
                    mMoreAdapter.notifyDataSetChanged();
                    frozenEditStatus(false);
                    mEditAdapter.notifyDataSetChanged();
                }
            });
            rootView.startAnimation(translateAnimation);

        }
    }

    private boolean isFrozen = false;

    /**
     * Synchronized on the panel, matching the lock taken in the close-area click handler.
     */
    private synchronized void frozenEditStatus(boolean result) {
        isFrozen = result;
    }

    private void showNoMoreDataHint() {

        // INVISIBLE keeps the hint's space, so the layout does not jump when the unselected list
        // empties or refills.
        if (mMoreAdapter.getItems().size() < 1) {
            mNoDataHint.setVisibility(View.VISIBLE);
        } else {
            mNoDataHint.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 全部可关闭项显示关闭按钮
     */
    private void showAllItemCloseIcon() {
        // Sets the static edit state, then redraws so the adapter can show close icons.
        isEdit = true;
        if (mEditAdapter != null) {
            mEditAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 全部可关闭项隐藏关闭按钮
     */
    private void dissmissAllItemCloseIcon() {
        // Clears the static edit state, then redraws so the close icons disappear.
        isEdit = false;
        if (mEditAdapter != null) {
            mEditAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the first flagged grid channel, or null when there is no adapter, no list or no
     * flagged channel; closeChannelView treats null as nothing to save.
     */
    private ChannelEntity getCurrentShowingChannel() {
        if (mEditAdapter != null) {
            ArrayList currentList = (ArrayList) mEditAdapter.getItems();
            if(currentList != null) {
                for (int i = 0; i < mEditAdapter.getItems().size(); i++) {
                    ChannelEntity channel = (ChannelEntity) currentList.get(i);
                    if (channel.isFlagged()) {
                        return channel;
                    }
                }
                return null;
            }else {
                return null;
            }
        }
        return null;
    }

    private ChannelViewStatusListener onChannelViewStatusChangeListener;

    public void setChannelViewStatusChangeListener(ChannelViewStatusListener listener) {
        onChannelViewStatusChangeListener = listener;
    }

    public void initChannelTopBar(View view) {
        WeixinChannelManageBar bar = (WeixinChannelManageBar) view.findViewById(R.id.weixin_channelmanage_bar);
        mSortDeleteBtn = (TextView) bar.findViewById(R.id.channel_delete);
        mStatusFlipperLayout = (LinearLayout) bar.findViewById(R.id.flipper);

        // Acts only on ACTION_UP and returns true for every event, so the button consumes all its
        // touches and no separate click is delivered.
        mSortDeleteBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_UP:
                        // Runs before isEdit flips, so the animation direction matches the state
                        // being entered.
                        startChannelTitleAnimation();
                        mSortDeleteBtn.setTextColor(mContext.getResources().getColor(R.color.text_ff654c));
                        if(isEdit){
                            mMoreChannelContainer.setVisibility(View.VISIBLE);
                            dissmissAllItemCloseIcon();
                            mSortDeleteBtn.setText(getResources().getString(R.string.edit));
                        }else{
                            mSortDeleteBtn.setText(getResources().getString(R.string.channel_complete));
                            mMoreChannelContainer.setVisibility(View.GONE);
                            showAllItemCloseIcon();
                            // Overrides the text set two lines above, so the button shows
                            // complete_string while editing.
                            mSortDeleteBtn.setText(mContext.getString(R.string.complete_string));
                        }
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Forces non-edit state whatever the current one and always plays the down animation, also
     * clearing any freeze left by an interrupted move.
     */
    public void reset(){
        isEdit = false;
        mMoreChannelContainer.setVisibility(View.VISIBLE);
        dissmissAllItemCloseIcon();
        mSortDeleteBtn.setText(getResources().getString(R.string.edit));
        mStatusFlipperLayout.getChildAt(0).startAnimation(animationDown);
        mStatusFlipperLayout.getChildAt(1).startAnimation(animationDown);
        frozenEditStatus(false);
    }

    private void startChannelTitleAnimation(){
        // Reads isEdit before callers change it: up when entering edit mode, down when leaving.
        if(!isEdit){
            mStatusFlipperLayout.getChildAt(0).startAnimation(animationUp);
            mStatusFlipperLayout.getChildAt(1).startAnimation(animationUp);
        }else{
            mStatusFlipperLayout.getChildAt(0).startAnimation(animationDown);
            mStatusFlipperLayout.getChildAt(1).startAnimation(animationDown);
        }
        // Every title switch also unfreezes, so a move animation that never finished cannot keep
        // taps blocked.
        frozenEditStatus(false);
    }
    /**
     * True when the grid differs from mChannelList in size or in any name at the same index; order
     * counts, so [A, B] against [B, A] is true.
     */
    private boolean isEditListChanged() {
        //长度不一样一定变了
        if (mEditAdapter.getItems().size() == mChannelList.size()) {
            for (int i = 0; i < mChannelList.size(); i++) {
                if (!((ChannelEntity) mEditAdapter.getItems().get(i)).getName().equals(mChannelList.get(i).getName())) {
                    return true;
                }
            }
        } else {
            return  true;
        }

        return false;
    }

    @Override
    protected void expandCondition() {
        if(onChannelViewStatusChangeListener != null){
            onChannelViewStatusChangeListener.onExpanded();
        }
        if (mChannelListScrollView != null) {
            mChannelListScrollView.scrollTo(0, 0);
        }
    }

    @Override
    protected void closeCondition() {
        closeChannelView();
        if(onChannelViewStatusChangeListener != null){
            onChannelViewStatusChangeListener.onCollapsed();
        }
    }

    private void closeChannelView() {
        // Without a flagged channel nothing is saved and onClosed is not fired, but onCollapsed
        // still follows.
        ChannelEntity currentChannel = getCurrentShowingChannel();
        if(currentChannel != null){
            // Both adapter lists are cast to ArrayList for the cache, the same assumption made in
            // resetCurrentShowItem.
            ChannelCacheManager.getInstance().setEditChannelList((ArrayList) mEditAdapter.getItems());
            ChannelCacheManager.getInstance().setMoreChannelList((ArrayList) mMoreAdapter.getItems());
            // Leaves edit mode and restores the unselected section and button text, so the next
            // expand opens in normal mode.
            if (isEdit) {
                dissmissAllItemCloseIcon();
            }

            if (mMoreChannelContainer != null) {
                mMoreChannelContainer.setVisibility(View.VISIBLE);
            }
            if(mSortDeleteBtn != null) {
                mSortDeleteBtn.setText(mContext.getString(R.string.edit));
            }
            if(onChannelViewStatusChangeListener != null){
                // isEditListChanged is evaluated here, after the grid edits are final, comparing
                // against the list from the last setData.
                onChannelViewStatusChangeListener.onClosed(currentChannel, isEditListChanged());
            }
        }
    }
}

/*
 * Hosts a channel screen: a channel bar above a ViewPager with one NewsFragment per channel, plus
 * a container that shows loading and error views. After the activity is created, the fragment
 * binds its views and wires bar clicks and page changes to each other. It then asks the shared
 * ChannelLoader for remote data, falling back to ConfigFetcher when no cache is reported. Channel
 * lists come from the VideoDataCenter singleton, mCurrentChannelEntity is kept in step with the
 * pager position, and the static defOpenChannelId names a channel to open once. Page changes stop
 * any playing video, send stat events and tell child fragments when they are unselected or
 * selected.
 */
package com.evrovan.ttnews.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evrovan.app.stats.AppLaunchTimer;
import com.evrovan.app.stats.LogUploader;
import com.evrovan.app.stats.UmengStats;
import com.evrovan.base.BaseFragment;
import com.evrovan.base.FragmentStatePagerAdapterEx;
import com.evrovan.ttnews.R;
import com.evrovan.ttnews.entry.view.WeixinChannelBar;
import com.evrovan.weixintopic.FeatureFlags;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.channel.ChannelHorizontalScrollView;
import com.evrovan.weixintopic.config.ConfigFetcher;
import com.evrovan.weixintopic.config.ConfigResponse;
import com.evrovan.weixintopic.read.NewsFragment;
import com.evrovan.weixintopic.read.TopicChildFragment;
import com.evrovan.weixintopic.read.cache.VideoDataCenter;
import com.evrovan.weixintopic.read.view.FailedView;
import com.evrovan.weixintopic.read.view.LoadingView;
import com.video.player.VideoPlayerManager;
import com.taltevel.common.imagecache.ImageLoader;
import com.taltevel.common.net.http.request.Response;
import com.taltevel.common.net.http.base.ResponseCallback;
import com.taltevel.common.util.ListUtil;
import com.taltevel.common.util.ToastUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class VideoFragment extends BaseFragment {

    /**
     * Static, so every instance shares it: a channel id to open once the channel list exists; -1
     * means nothing is pending, and getDefChannelEntity resets it to -1 after one lookup.
     */
    public static int defOpenChannelId = 101;
    private static final String TAG = "VideoFragment";

    private View layoutView;
    private ViewPager mNewsListViewPager;
    private MyPagerChangeListener mPageChangeListener;
    private MyPagerAdapter mPagerAdapter;
    private ChannelEntity mCurrentChannelEntity;
    private WeixinChannelBar mChannelBar;
    private VideoDataCenter mDataCenter;

    private EntryActivity mActivity = null;
    private FrameLayout viewContainer;
    /**
     * Created along with the fragment, so it posts to the looper of the constructing thread; here
     * it only carries the delayed pager update.
     */
    private Handler mHandler = new Handler();
    /**
     * The process-wide loader from ChannelLoaderHolder, not one owned by this fragment.
     */
    private ChannelLoader mRefreshAllLoader;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an EntryActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (EntryActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initViews finds the pager that initWeixinViews gives its adapter, and
        // initAllData needs the container and channel bar in place to show the loading view.
        initViews();
        initWeixinViews();
        initAllData();
    }

    /**
     * Sends the base page-view logs every time, and the extra push logs and event only when the
     * activity was opened from a push; it runs after every initial load result.
     */
    private void statWeixinPV() {
        LogUploader.sendLog("2", "1#推荐");
        LogUploader.sendLog("2", "2#推荐");

        if (mActivity.getFrom() == EntryActivity.FROM_WECHAT_READ_PAGE_FROM_PUSH) {
            LogUploader.sendLog("8", "7#推荐");
            LogUploader.sendLog("8", "8#推荐");
            HashMap<String, String> map = new HashMap<>();
            map.put("channel_name", "推荐");
            UmengStats.onEventWithMap("wechat_topic_list_from_push_channel_pv", map);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutView = inflater.inflate(R.layout.fragment_video, null, false);
        return layoutView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLaunchTimer.getInstance().markEnd();
        // getChildCount counts page views attached to the pager, so this jumps back to the first
        // page only once pages exist.
        if (FeatureFlags.enabled && mNewsListViewPager.getChildCount() > 0) {
            mNewsListViewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK is handled; data and its extras must then be non-null
        // or this throws. The hidden links go to whichever child getCurrentFragment picks.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Bundle bundle = data.getExtras();
            ArrayList<String> hiddenNewsLinks = bundle.getStringArrayList("intent_news_link");
            TopicChildFragment tmpFragment = getCurrentFragment();
            if (tmpFragment != null) tmpFragment.refreshUnlikeData(hiddenNewsLinks);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Clear the fragment's private child fragment manager via reflection
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void initViews() {
        mNewsListViewPager = (ViewPager) findViewById(R.id.entry_weixin_viewpager);
    }

    /**
     * Returns true only after stopping a playing video, so the caller learns that something was
     * stopped; returns false when there is no player or it is not playing.
     */
    public boolean isVideoFullScreen() {
        if (VideoPlayerManager.getInstance() != null && VideoPlayerManager.getInstance().isPlaying()) {
            stopPlayVideo();
            return true;
        }
        return false;
    }

    private void initWeixinViews() {
        mDataCenter = VideoDataCenter.getInstance();
        viewContainer = (FrameLayout) layoutView.findViewById(R.id.view_container);
        mChannelBar = (WeixinChannelBar) layoutView.findViewById(R.id.weixin_channelbar);
        mChannelBar.setItemClickListener(new ChannelHorizontalScrollView.OnChannelClickListener() {
            @Override
            public void onChannelClick(View v, int position) {
                // Jumps without animation; onPageSelected then updates the current channel and the
                // bar focus.
                mNewsListViewPager.setCurrentItem(position, false);
            }
        });
        // Uses the child fragment manager, so the page fragments belong to this fragment and are
        // the ones getCurrentFragment scans.
        mPagerAdapter = new MyPagerAdapter(this.getChildFragmentManager());
        mPageChangeListener = new MyPagerChangeListener();
        mNewsListViewPager.setAdapter(mPagerAdapter);
        mNewsListViewPager.addOnPageChangeListener(mPageChangeListener);
    }

    private boolean hasWeixinChannel() {
        // Reads the singleton directly and treats a null list as empty.
        return ListUtil.isNotEmpty(VideoDataCenter.getInstance().getChannels());
    }

    private void initAllData() {
        mRefreshAllLoader = ChannelLoaderHolder.getLoader(getActivity());
        showLoadingView();
        // The callback may arrive after detach, hence the getActivity check before any view is
        // touched. With hasCache true the UI is built from the data center's current channels;
        // otherwise ConfigFetcher is asked, which shows the loading view again.
        mRefreshAllLoader.loadRemote(new ChannelLoader.LoadCallback() {
            @Override
            public void onLoaded(boolean hasCache, @Nullable ChannelData data) {
                if (getActivity() == null) return;

                if (hasCache) {
                    updateUI();
                } else {
                    requestChannelDataFromRemote();
                }
                statWeixinPV();
            }
        });
    }

    private void requestChannelDataFromRemote() {
        showLoadingView();
        // On success, channels present in the data center rebuild the list, while no channels
        // shows the error view with the bar's empty state hidden. A null or unsuccessful response
        // returns early and leaves the loading view up. On failure, a toast appears if channels
        // already exist; otherwise the error view appears, whose refresh button calls this method
        // again.
        ConfigFetcher.fetch(getActivity(), new ResponseCallback<ConfigResponse>() {
            @Override
            public void onSuccess(Response<JSONObject> response, ConfigResponse configResponse) {
                if (configResponse == null || !configResponse.isSuccess()) return;

                if (hasWeixinChannel()) {
                    updateChannelList();
                } else if (!hasWeixinChannel()) {
                    mChannelBar.hideEmpty(true);
                    showErrorView();
                }
            }

            @Override
            public ConfigResponse parse(Response<JSONObject> response) {
                return null;
            }

            @Override
            public void onFailure(Response<JSONObject> response) {
                if (hasWeixinChannel()) {
                    ToastUtil.show(VideoFragment.this.getContext(), R.string.network_error_please_check_and_retry);
                } else {
                    showErrorView();
                }
            }
        });
    }

    /**
     * This path always resets the current channel to the first one before rebuilding, so any
     * earlier selection is dropped.
     */
    private void updateUI() {
        if (ListUtil.isNotEmpty(mDataCenter.getChannels())) {
            mCurrentChannelEntity = mDataCenter.getChannels().get(0);
            updateChannelList();
        } else if (!hasWeixinChannel()) {
            mChannelBar.hideEmpty(true);
            showErrorView();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // 无论当前显示的是哪一个fragment，都需要通知其可见性变化
        TopicChildFragment tmpFragment = getCurrentFragment();
        if (tmpFragment != null) tmpFragment.onParentHiddenChanged(hidden);

        // On show, a channel view event is logged for the current channel. The guards below then
        // stop if the view or activity is gone or the fragment is not added, before any pending
        // default channel is applied.
        if (hidden == false) {
            if (mCurrentChannelEntity != null) {
                HashMap<String, String> map = new HashMap<>();
                map.put("channel_name", mCurrentChannelEntity.getName());
                UmengStats.onEventWithMap("weixin_topic_channel_pv", map);

                if (mActivity.getFrom() == EntryActivity.FROM_WECHAT_READ_PAGE_FROM_PUSH) {
                    UmengStats.onEventWithMap("wechat_topic_list_from_push_channel_pv", map);
                }
            }

            if (getView() == null || getActivity() == null) return;

            if (!isAdded()) return;

            ChannelEntity currentChannel = getDefChannelEntity();
            if (currentChannel != null) {
                mCurrentChannelEntity = currentChannel;
                updateChannelBarAndFragment(mCurrentChannelEntity, false);
            }
        }
    }

    /**
     * Consumes defOpenChannelId: it looks the id up once the list is non-empty and resets it to -1
     * even when findChannel returns null, so a pending id is tried at most once. The list must be
     * non-null here, since isEmpty is called on it directly.
     */
    private ChannelEntity getDefChannelEntity() {
        ChannelEntity currentChannel = null;
        if (VideoFragment.defOpenChannelId != -1 && !mDataCenter.getChannels().isEmpty()) {
            currentChannel = mDataCenter.findChannel(defOpenChannelId);
            defOpenChannelId = -1;
        }
        return currentChannel;
    }

    public ChannelEntity getCurrentChannelEntity() {
        return mCurrentChannelEntity;
    }

    /**
     * Clears the loading or error view, then picks the channel to show. That is the first channel
     * if none is set, overridden by a pending default channel, otherwise whatever resolveChannel
     * maps the current one to. Example: with current null, channels [A, B] and defOpenChannelId
     * matching B, the result is B; with no pending id, resolveChannel(A) decides.
     */
    private void updateChannelList() {
        mChannelBar.hideEmpty(true);
        viewContainer.removeAllViews();

        if (mCurrentChannelEntity == null && ListUtil.isNotEmpty(mDataCenter.getChannels()))
            mCurrentChannelEntity = mDataCenter.getChannels().get(0);

        ChannelEntity currentChannel = getDefChannelEntity();
        if (currentChannel == null) {
            mCurrentChannelEntity = mDataCenter.resolveChannel(mCurrentChannelEntity);
        } else {
            mCurrentChannelEntity = currentChannel;
        }
        updateChannelBarAndFragment(mCurrentChannelEntity, false);
    }

    /**
     * Both overlay methods empty the container before adding their view, so loading and error
     * views never stack.
     */
    private void showLoadingView() {
        viewContainer.setVisibility(View.VISIBLE);
        viewContainer.removeAllViews();
        LoadingView v = new LoadingView(mActivity);
        viewContainer.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showErrorView() {
        viewContainer.setVisibility(View.VISIBLE);
        viewContainer.removeAllViews();
        FailedView v = new FailedView(mActivity);
        viewContainer.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Retry re-runs the config fetch, not the channel loader.
        v.findViewById(R.id.error_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestChannelDataFromRemote();
            }
        });
    }

    /**
     * Scans the child fragments for a TopicChildFragment whose channel name matches the current
     * channel's name, or the literal default name when no channel is current. If none matches, it
     * returns the last TopicChildFragment in the list; it returns null when there is none or the
     * fragment is not added. Null entries fail the instanceof test and are skipped. Example:
     * children for A and B with current channel C returns B's fragment.
     */
    private TopicChildFragment getCurrentFragment() {
        if (isAdded()) {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null && !fragments.isEmpty()) {
                String channelName = "推荐";
                TopicChildFragment childFragment = null;
                for (int i = 0; i < fragments.size(); i++) {
                    if (fragments.get(i) instanceof TopicChildFragment) {
                        childFragment = (TopicChildFragment) fragments.get(i);
                        if (childFragment != null) {
                            if (mCurrentChannelEntity != null)
                                channelName = mCurrentChannelEntity.getName();
                            if (childFragment.getChannel() != null && childFragment.getChannel().getName().equals(channelName))
                                return childFragment;
                        }
                    }
                }
                return childFragment;
            }
        }
        return null;
    }

    /**
     * The page fragment last marked selected; onPageSelected uses it to send onPageUnSelected to
     * the old page before replacing it.
     */
    private TopicChildFragment mCurrentFragment;

    /**
     * Also refreshes mCurrentFragment as a side effect; only NewsFragment children can stop
     * playback.
     */
    public void stopPlayVideo() {
        mCurrentFragment = getCurrentFragment();
        if (mCurrentFragment != null && mCurrentFragment instanceof NewsFragment) {
            ((NewsFragment) mCurrentFragment).stopPlayVideo();
        }
    }

    /**
     * Requires a current channel; with mCurrentChannelEntity null this throws
     * NullPointerException.
     */
    public void reFocusCurrentChannel() {
        mChannelBar.setFocus(mCurrentChannelEntity.getName());
    }

    /**
     * indexOf gives -1 for a channel not in the list; the bar and pager still get the new list,
     * but there is no setFocus or setCurrentItem call. Both callers here pass smooth as false, so
     * this file does not use the 300 ms delayed path.
     */
    private void updateChannelBarAndFragment(ChannelEntity channelEntity, boolean smooth) {
        final int channelIndex = mDataCenter.indexOf(channelEntity);
        mChannelBar.updateChannelList(mDataCenter.getChannels());
        if (channelIndex >= 0) {
            mChannelBar.setFocus(channelIndex);
        }

        if (smooth) {
            // Update the pager a little later
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyPagerAdapter(channelIndex);
                }
            }, 300);
        } else {
            this.notifyPagerAdapter(channelIndex);
        }
    }

    private void notifyPagerAdapter(int itemIdex) {
        // The adapter gets a copy of the list, and because getItemPosition returns POSITION_NONE,
        // every page is rebuilt on notify.
        mPagerAdapter.updateChannels(mDataCenter.getChannels());
        mPagerAdapter.notifyDataSetChanged();
        if (itemIdex >= 0 && mNewsListViewPager != null)
            mNewsListViewPager.setCurrentItem(itemIdex);
    }

    public void refreshCurrentChannelData() {
        if (mCurrentFragment == null) {
            mCurrentFragment = getCurrentFragment();
        }
        if (mCurrentFragment != null) mCurrentFragment.onRefreshIconClick();
    }

    public class MyPagerChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        /**
         * Runs on every page change, including those caused by bar clicks and setCurrentItem
         * calls.
         */
        @Override
        public void onPageSelected(int position) {
            if (!isAdded()) return;

            stopPlayVideo();
            ImageLoader.cancelPending();
            // position indexes the data center's live list, not the adapter's copy, so both must
            // hold the same order; a position past the live list's end throws.
            mCurrentChannelEntity = mDataCenter.getChannels().isEmpty() ? null :
                    mDataCenter.getChannels().get(position);
            if (mCurrentChannelEntity != null) {
                LogUploader.sendLogWithExtra("2", "45", mCurrentChannelEntity.getName());
                mCurrentChannelEntity.setFlagged(true);
                HashMap<String, String> map = new HashMap<>();
                map.put("channel_name", mCurrentChannelEntity.getName());
                UmengStats.onEventWithMap("weixin_topic_channel_pv", map);
                if (mActivity.getFrom() == EntryActivity.FROM_WECHAT_READ_PAGE_FROM_PUSH) {
                    LogUploader.sendLog("8", "7#推荐");
                    LogUploader.sendLog("8", "8#推荐");
                    UmengStats.onEventWithMap("wechat_topic_list_from_push_channel_pv", map);
                }
            }

            mChannelBar.setFocus(position);

            // The current channel must be set before getCurrentFragment runs, since the lookup
            // matches by channel name; the old fragment is unselected before the new one is looked
            // up.
            if (mCurrentFragment != null) mCurrentFragment.onPageUnSelected();
            mCurrentFragment = getCurrentFragment();
            if (mCurrentFragment != null) mCurrentFragment.onPageSelected();
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
    }

    public class MyPagerAdapter extends FragmentStatePagerAdapterEx {

        /**
         * The adapter's own copy of the channel list, replaced only by updateChannels.
         */
        public ArrayList<ChannelEntity> channels = new ArrayList<ChannelEntity>();

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void updateChannels(ArrayList<ChannelEntity> newChannels) {
            // ArrayList.clone is shallow: later adds or removals in the data center's list reach
            // the pager only on the next update, but the ChannelEntity objects are shared.
            channels = (ArrayList<ChannelEntity>) newChannels.clone();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions past the copy's end get null instead of throwing.
            if (position >= channels.size())
                return null;
            else
                return NewsFragment.newInstanceFromVideo(channels.get(position));
        }

        /**
         * Channel names serve as the keys here, in getKeyAt and in isItemValid, so two channels
         * with the same name share one key.
         */
        @Override
        public Object getFragmentKey(Fragment fragment) {
            TopicChildFragment fr = (TopicChildFragment) fragment;
            return fr.getChannel().getName();
        }

        @Override
        public Object getKeyAt(int position) {
            return channels.get(position).getName();
        }

        @Override
        public boolean isItemValid(Object key) {
            // Linear scan of the copy; a key stays valid while some channel still has that name.
            for (ChannelEntity entity : this.channels) {
                if (entity.getName().equals(key)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int getCount() {
            return channels == null ? 0 : channels.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager drop every existing page on notifyDataSetChanged, so
            // the pages are rebuilt from the latest channel copy.
            return POSITION_NONE;
        }
    }
}

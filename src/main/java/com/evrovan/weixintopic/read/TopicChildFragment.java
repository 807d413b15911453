/*
 * Base fragment for a channel page that measures how long the channel is on screen with a
 * ReadingTimer. The channel counts as visible only while the fragment is resumed, its user-visible
 * hint is true, and its parent is not hidden. Resume/pause, setUserVisibleHint and
 * onParentHiddenChanged all funnel into onVisibleChanged, which starts, resumes or pauses the
 * timer. On destroy the measured time is sent as a statistic chosen by getType(). The fragment
 * also registers a receiver on the host activity for the dislike broadcast and passes its URL list
 * to refreshUnlikeData.
 */
package com.evrovan.weixintopic.read;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.evrovan.app.stats.LogUploader;
import com.evrovan.base.BaseFragment;
import com.evrovan.weixintopic.channel.ChannelEntity;
import com.evrovan.weixintopic.read.cache.ReadingTimer;
import com.taltevel.common.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class TopicChildFragment extends BaseFragment {
    public static final String ACTION_NEWS_DISLIKE_RECEIVER = "action_news_dislike_receiver";
    /**
     * Hint and parent-hidden changes affect the timer only while this is true; onResume applies
     * the state they left behind.
     */
    private boolean mHasResume;
    private boolean mHidden;
    @Nullable
    private ReadingTimer mReadingTimer;
    @Nullable
    private ReadingTimer mHomeTimer;


    public abstract ChannelEntity getChannel();

    public abstract int getType();

    public abstract void onPageSelected();

    public abstract void onRefreshIconClick();

    public abstract boolean tryRefreshCurrentNews();

    public void onPageUnSelected() {

    }

    private boolean isNewsReceiverRegistered = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag prevents a second registration if onActivityCreated runs again before
        // onDestroy.
        if (!isNewsReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter(ACTION_NEWS_DISLIKE_RECEIVER);
            getActivity().registerReceiver(newsDislikeReceiver, intentFilter);
            isNewsReceiverRegistered = true;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mHasResume = true;
        // Resuming alone does not count as visible; the user-visible hint must also be true and
        // the parent must not be hidden.
        if (getUserVisibleHint() && !mHidden) {
            onVisibleChanged(true, 1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mHasResume = false;
        if (getUserVisibleHint() && !mHidden) {
            onVisibleChanged(false, 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(newsDislikeReceiver);
        isNewsReceiverRegistered = false;
        if (mReadingTimer != null) {
            // stop returns the timer's total. A non-null mHomeTimer's total is subtracted, and
            // only a result above 1 is sent.
            long statistics = mReadingTimer.stop();  //发送频道统计
            if (mHomeTimer != null) {
                statistics = statistics - mHomeTimer.stop();
            }
            if (statistics > 1) {
                // Types -1 and 1 send the same log. Types other than -1, 1 and 4 send nothing.
                if (getType() == -1) {
                    LogUploader.sendLogWithExtra("2", "26", getChannel().getChannelId() + "#" + statistics);
                } else {
                    switch (getType()) {
                        case 1:
                            LogUploader.sendLogWithExtra("2", "26", getChannel().getChannelId() + "#" + statistics);
                            break;
                        case 4:
                            LogUploader.sendLogWithExtra("4", "30", getChannel().getChannelId() + "#" + statistics);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mHasResume) {
            onVisibleChanged(isVisibleToUser, 2);
        }
    }

    public void onParentHiddenChanged(boolean parentIsHidden) {
        mHidden = parentIsHidden;
        if (mHasResume) {
            onVisibleChanged(!parentIsHidden, 3);
        }
    }

    private void onVisibleChanged(boolean isVisible, int reason) {
        if (isVisible) {
            resumeTimer();
        } else {
            pauseTimer();
        }
    }

    private void resumeTimer() {
        // The timer starts lazily on first visibility, so a fragment that was never visible sends
        // no statistic on destroy.
        if (mReadingTimer == null) {
            mReadingTimer = ReadingTimer.start();
        } else {
            mReadingTimer.resume();
        }
    }

    private void pauseTimer() {
        if (mReadingTimer != null) {
            mReadingTimer.pause();
        }
    }

    private BroadcastReceiver newsDislikeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The URLs come from the "intent_news_link" extra; an empty list triggers no refresh.
            ArrayList<String> newsUrls = intent.getStringArrayListExtra("intent_news_link");
            if (!ListUtil.isEmpty(newsUrls)) {
                refreshUnlikeData(newsUrls);
            }
        }
    };

    @Deprecated
    public abstract void refreshUnlikeData(List<String> unlikeUrl);
}

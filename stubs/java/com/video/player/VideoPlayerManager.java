// Stand-in for VideoPlayerManager of the video player SDK: keeps the play state, list positions and screen mode the app reads and shows its player view (the title on black; a tap pauses or resumes) in the given container; it decodes nothing.
package com.video.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

public class VideoPlayerManager {

    private static VideoPlayerManager sInstance;

    private final Activity mActivity;
    private VideoActionListener mListener = new VideoActionListener() {
    };
    private VideoPlayState mState = VideoPlayState.STOP;
    private VideoScreenMode mScreenMode = VideoScreenMode.NORMAL;
    private VideoScreenMode mPreviousMode = VideoScreenMode.NORMAL;
    private int mPlayingPosition = -1;
    private int mCurrentPosition = -1;
    private boolean mRecommendMode;
    private ViewGroup mContainer;
    private View mCover;
    private TextView mPlayerView;

    private VideoPlayerManager(Activity activity) {
        mActivity = activity;
    }

    public static void init(Activity activity) {
        sInstance = new VideoPlayerManager(activity);
    }

    /** Null until init. */
    public static VideoPlayerManager getInstance() {
        return sInstance;
    }

    public void setActionListener(VideoActionListener listener) {
        mListener = listener;
    }

    /** Plays the video of the list row at position in container, hiding the row's cover meanwhile. */
    public void play(ViewGroup container, String url, int position, Context context, String title,
                     View cover, String coverUrl, int type) {
        stop();
        mContainer = container;
        mCover = cover;
        mPlayingPosition = position;
        mCurrentPosition = position;
        mRecommendMode = false;
        mPlayerView = new TextView(context);
        mPlayerView.setBackgroundColor(Color.BLACK);
        mPlayerView.setTextColor(Color.WHITE);
        mPlayerView.setGravity(Gravity.CENTER);
        mPlayerView.setText(title);
        mPlayerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPlayClick();
                if (mState == VideoPlayState.PLAY) {
                    mState = VideoPlayState.PAUSE;
                    mListener.onPlayPause();
                } else {
                    mState = VideoPlayState.PLAY;
                }
            }
        });
        moveTo(container);
        if (cover != null) {
            cover.setVisibility(View.GONE);
        }
        mState = VideoPlayState.PLAY;
        mListener.onPlayStart();
        mListener.onStart();
    }

    /** Goes on, in recommend mode, with the video of the row at position, in the same player. */
    public void playAt(int position) {
        if (mPlayerView == null) {
            return;
        }
        mPlayingPosition = position;
        mCurrentPosition = position;
        mRecommendMode = true;
        mState = VideoPlayState.PLAY;
        mListener.onPlayStart();
    }

    /** Removes the player; the last position stays as the current one. */
    public void stop() {
        if (mPlayerView == null) {
            return;
        }
        moveTo(null);
        mPlayerView = null;
        if (mCover != null) {
            mCover.setVisibility(View.VISIBLE);
        }
        mScreenMode = VideoScreenMode.NORMAL;
        mState = VideoPlayState.STOP;
        mPlayingPosition = -1;
        mListener.onPlayStop();
    }

    public void restorePlayState(VideoPlayState state) {
        if (state == VideoPlayState.STOP) {
            stop();
        } else {
            mState = state;
        }
    }

    public VideoPlayState getPlayState() {
        return mState;
    }

    public VideoPlayState getState() {
        return mState;
    }

    public boolean isPlaying() {
        return mState == VideoPlayState.PLAY;
    }

    public boolean isRecommendMode() {
        return mRecommendMode;
    }

    /** The list position of the playing video, -1 when none plays. */
    public int getPlayingPosition() {
        return mPlayingPosition;
    }

    /** The list position of the video played last, -1 before any. */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public VideoScreenMode getScreenMode() {
        return mScreenMode;
    }

    public VideoScreenMode getPreviousMode() {
        return mPreviousMode;
    }

    public boolean isFullScreen() {
        return mScreenMode == VideoScreenMode.FULL_SCREEN;
    }

    /** Full screen shows the player over the activity's content, normal mode back in its container. */
    public void setScreenMode(VideoScreenMode mode) {
        if (mode == mScreenMode) {
            return;
        }
        mPreviousMode = mScreenMode;
        mScreenMode = mode;
        if (mPlayerView != null) {
            moveTo(mode == VideoScreenMode.FULL_SCREEN
                    ? (ViewGroup) mActivity.findViewById(android.R.id.content) : mContainer);
        }
    }

    private void moveTo(ViewGroup parent) {
        ViewParent current = mPlayerView.getParent();
        if (current != null) {
            ((ViewGroup) current).removeView(mPlayerView);
        }
        if (parent != null) {
            parent.addView(mPlayerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}

// Stand-in for VideoActionListener of the video player SDK: the player's events, under both sets of names the app's listeners use; each listener overrides the ones it wants.
package com.video.player;

public abstract class VideoActionListener {

    public void onPlayStart() {
    }

    public void onPlayPause() {
    }

    public void onPlayStop() {
    }

    public void onPlayComplete() {
    }

    public void onPlayProgress(int percent) {
    }

    public void onPlayError() {
    }

    public void onRecommendShow(String fullType) {
    }

    public void onRecommendReady() {
    }

    public void onRecommendExpand() {
    }

    public void onStart() {
    }

    public void onPlayClick() {
    }

    public void onShare(String type) {
    }

    public void onSeek(int position) {
    }

    public void onReplay() {
    }

    public void onComplete() {
    }

    public void onError() {
    }

    public void onFinish() {
    }

    public void onClose() {
    }
}

// Stand-in for VideoPlayState of the video player SDK: the player's state.
package com.video.player;

public enum VideoPlayState {
    STOP, PREPARE_LOAD, LOADING, PLAY, PAUSE
}

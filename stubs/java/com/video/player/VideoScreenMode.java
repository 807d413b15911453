// Stand-in for VideoScreenMode of the video player SDK: in its container or over the whole window.
package com.video.player;

public enum VideoScreenMode {
    NORMAL, FULL_SCREEN
}

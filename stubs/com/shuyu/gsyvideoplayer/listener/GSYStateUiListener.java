package com.shuyu.gsyvideoplayer.listener;

/** Stand-in for GSYVideoPlayer's state listener: told every CURRENT_STATE_* change of the player. */
public interface GSYStateUiListener {
    void onStateChanged(int state);
}

package com.shuyu.gsyvideoplayer.listener;

/** Stand-in for GSYVideoPlayer's media listener: what the video manager tells the view that plays. */
public interface GSYMediaPlayerListener {
    void onPrepared();

    void onAutoCompletion();

    void onCompletion();

    void onSeekComplete();

    void onError(int what, int extra);

    void onVideoSizeChanged();

    void onBackFullscreen();

    void onVideoPause();

    void onVideoResume();
}

package com.shuyu.gsyvideoplayer.listener;

/** Stand-in for GSYVideoPlayer's VideoAllCallBack, with the callbacks the stand-in player makes. */
public interface VideoAllCallBack {
    default void onStartPrepared(String url, Object... objects) {}

    default void onPrepared(String url, Object... objects) {}

    default void onAutoComplete(String url, Object... objects) {}

    default void onEnterFullscreen(String url, Object... objects) {}

    default void onQuitFullscreen(String url, Object... objects) {}

    default void onPlayError(String url, Object... objects) {}
}

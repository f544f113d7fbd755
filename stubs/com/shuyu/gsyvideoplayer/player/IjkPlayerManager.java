package com.shuyu.gsyvideoplayer.player;

/** Stand-in for GSYVideoPlayer's IJK kernel (a clock, see {@link BasePlayerManager}). */
public class IjkPlayerManager extends BasePlayerManager {
}

package com.shuyu.gsyvideoplayer.player;

/** Stand-in for GSYVideoPlayer's player kernel interface. */
public interface IPlayerManager {
    void prepare(String url, float speed);

    /** The address the video was prepared with. */
    String getDataSource();

    void start();

    void pause();

    void seekTo(long time);

    void setSpeed(float speed);

    float getSpeed();

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    void release();
}

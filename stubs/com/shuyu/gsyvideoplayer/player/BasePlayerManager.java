package com.shuyu.gsyvideoplayer.player;

import android.os.SystemClock;

/**
 * Stand-in for GSYVideoPlayer's player kernels. It decodes nothing: every video is taken to run
 * {@link #NOMINAL_DURATION} and its position is kept by a clock that runs while it plays, at its speed.
 */
public abstract class BasePlayerManager implements IPlayerManager {
    public static final long NOMINAL_DURATION = 30 * 60 * 1000L;

    private long basePosition;
    private long startedAt;
    private boolean playing;
    private float speed = 1f;
    private String dataSource;

    @Override
    public void prepare(String url, float speed) {
        dataSource = url;
        basePosition = 0;
        playing = false;
        this.speed = speed;
    }

    @Override
    public String getDataSource() {
        return dataSource;
    }

    @Override
    public void start() {
        if (!playing) {
            startedAt = SystemClock.uptimeMillis();
            playing = true;
        }
    }

    @Override
    public void pause() {
        basePosition = getCurrentPosition();
        playing = false;
    }

    @Override
    public void seekTo(long time) {
        basePosition = Math.max(0, Math.min(time, getDuration()));
        startedAt = SystemClock.uptimeMillis();
    }

    @Override
    public void setSpeed(float speed) {
        basePosition = getCurrentPosition();
        startedAt = SystemClock.uptimeMillis();
        this.speed = speed;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getCurrentPosition() {
        if (!playing) return basePosition;
        return Math.min(getDuration(), basePosition + (long) ((SystemClock.uptimeMillis() - startedAt) * speed));
    }

    @Override
    public long getDuration() {
        return NOMINAL_DURATION;
    }

    /**
     * This only pauses and rewinds to 0, so the same object can still be used. The library's
     * kernel frees its native player on release.
     */
    @Override
    public void release() {
        pause();
        basePosition = 0;
    }
}

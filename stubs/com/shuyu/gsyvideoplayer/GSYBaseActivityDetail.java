package com.shuyu.gsyvideoplayer;

import androidx.appcompat.app.AppCompatActivity;

import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

/**
 * Stand-in for GSYVideoPlayer's GSYBaseActivityDetail: an activity with one player that it pauses and
 * resumes with itself, releases when it ends, and shows fullscreen from the player's fullscreen button
 * (back leaves fullscreen first).
 */
public abstract class GSYBaseActivityDetail<T extends GSYBaseVideoPlayer> extends AppCompatActivity implements VideoAllCallBack {
    protected boolean isPlay;
    protected boolean isPause;

    public abstract T getGSYVideoPlayer();

    public abstract GSYVideoOptionBuilder getGSYVideoOptionBuilder();

    public abstract void clickForFullScreen();

    /**
     * Nothing in this stub reads this value, and no orientation helper is kept, so the activity
     * never rotates with the sensor. The library's activity uses the value to enable its
     * orientation helper once the video is prepared.
     */
    public abstract boolean getDetailOrientationRotateAuto();

    public void initVideo() {
        if (getGSYVideoPlayer().getFullscreenButton() != null) {
            getGSYVideoPlayer().getFullscreenButton().setOnClickListener(v -> showFull());
        }
    }

    public void initVideoBuilderMode() {
        initVideo();
        getGSYVideoOptionBuilder().setVideoAllCallBack(this).build(getGSYVideoPlayer());
    }

    public void showFull() {
        clickForFullScreen();
        getGSYVideoPlayer().startWindowFullscreen(this, true, true);
    }

    @Override
    public void onPrepared(String url, Object... objects) {
        isPlay = true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (GSYVideoManager.backFromWindowFull(this)) return;
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getGSYVideoPlayer().getCurrentPlayer().onVideoPause();
        isPause = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getGSYVideoPlayer().getCurrentPlayer().onVideoResume();
        isPause = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isPlay) getGSYVideoPlayer().getCurrentPlayer().release();
    }
}

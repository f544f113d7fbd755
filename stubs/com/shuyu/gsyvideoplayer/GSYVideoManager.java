package com.shuyu.gsyvideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;
import com.shuyu.gsyvideoplayer.player.IPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;

import java.io.File;

/**
 * Stand-in for GSYVideoPlayer's GSYVideoManager: the one video the app plays, on the kernel that
 * {@link PlayerFactory} names. It decodes nothing. A video is "prepared" a moment after it is asked
 * for, with a nominal 1920x1080 picture, unless its address is blank or names a missing file (then
 * it reports an error); it ends when the kernel's clock reaches the kernel's duration.
 */
public class GSYVideoManager {
    public static final int FULLSCREEN_ID = View.generateViewId();
    private static GSYVideoManager videoManager;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IPlayerManager player = PlayerFactory.getPlayManager();
    private boolean prepared;
    /** A seek asked for before the video is prepared, applied once it is; -1 for none. */
    private long pendingSeek = -1;
    private GSYMediaPlayerListener listener;
    private final Runnable completion = () -> {
        player.pause();
        if (listener != null) listener.onAutoCompletion();
    };
    private GSYMediaPlayerListener lastListener;
    private int lastState;

    public static synchronized GSYVideoManager instance() {
        if (videoManager == null) videoManager = new GSYVideoManager();
        return videoManager;
    }

    public static Activity scanForActivity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Leaves the fullscreen copy if the activity shows one; true when it did. */
    public static boolean backFromWindowFull(Context context) {
        Activity activity = scanForActivity(context);
        if (activity == null || activity.findViewById(FULLSCREEN_ID) == null) return false;
        if (instance().lastListener() != null) instance().lastListener().onBackFullscreen();
        return true;
    }

    public static void releaseAllVideos() {
        if (instance().listener() != null) instance().listener().onCompletion();
        instance().releaseMediaPlayer();
    }

    public void prepare(final String url, float speed) {
        releaseMediaPlayer();
        final IPlayerManager kernel = PlayerFactory.getPlayManager();
        player = kernel;
        kernel.prepare(url, speed);
        handler.post(() -> {
            if (player != kernel || listener == null) return;
            boolean missingFile = url != null && url.startsWith("/") && !new File(url).exists();
            if (url == null || url.trim().isEmpty() || missingFile) {
                listener.onError(-1, -1);
            } else {
                prepared = true;
                if (pendingSeek >= 0) player.seekTo(pendingSeek);
                pendingSeek = -1;
                listener.onPrepared();
                listener.onVideoSizeChanged();
            }
        });
    }

    public void start() {
        if (!prepared) return;
        player.start();
        scheduleCompletion();
    }

    public void pause() {
        player.pause();
        handler.removeCallbacks(completion);
    }

    public void seekTo(long time) {
        if (!prepared) {
            pendingSeek = time;
            return;
        }
        player.seekTo(time);
        scheduleCompletion();
        handler.post(() -> {
            if (listener != null) listener.onSeekComplete();
        });
    }

    public void setSpeed(float speed) {
        player.setSpeed(speed);
        scheduleCompletion();
    }

    /**
     * The library reports completion when the kernel finishes playing. Here it is only a timer for
     * the time left at the current speed: with 10 minutes (600000 ms) left at speed 2, completion
     * is posted 300000 ms later.
     */
    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (player.isPlaying()) {
            handler.postDelayed(completion, (long) ((getDuration() - getCurrentPosition()) / player.getSpeed()));
        }
    }

    public void releaseMediaPlayer() {
        handler.removeCallbacks(completion);
        player.release();
        prepared = false;
        pendingSeek = -1;
    }

    public IPlayerManager getPlayer() {
        return player;
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getVideoWidth() {
        return prepared ? 1920 : 0;
    }

    public int getVideoHeight() {
        return prepared ? 1080 : 0;
    }

    public GSYMediaPlayerListener listener() {
        return listener;
    }

    public void setListener(GSYMediaPlayerListener listener) {
        this.listener = listener;
    }

    public GSYMediaPlayerListener lastListener() {
        return lastListener;
    }

    public void setLastListener(GSYMediaPlayerListener lastListener) {
        this.lastListener = lastListener;
    }

    public int getLastState() {
        return lastState;
    }

    public void setLastState(int lastState) {
        this.lastState = lastState;
    }
}

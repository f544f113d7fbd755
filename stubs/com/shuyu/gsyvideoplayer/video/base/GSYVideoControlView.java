/*
 * Drives the player's controls from the CURRENT_STATE_* value. setStateAndUi starts or stops a 300
 * ms progress poll and a hide-controls timer, which share one main-thread Handler, and hands the
 * look of each state to the subclass's changeUiTo* methods. Touches on the picture area go through
 * the GestureDetector. A confirmed single tap toggles the controls, and a double tap acts as the
 * start button once the video has played.
 */
package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;

import java.util.Locale;

/**
 * Stand-in for GSYVideoPlayer's GSYVideoControlView: the control views of the player's layout, the
 * progress and hide-controls timers, the lock, and the tap, double-tap and long-press gestures (the
 * library's swipes for position, volume and brightness are not part of the stand-in).
 */
public abstract class GSYVideoControlView extends GSYVideoView {
    protected int mDismissControlTime = 2500;
    /**
     * Nothing in this stub reads mSeekRatio or mIsTouchWiget, so setSeekRatio and setIsTouchWiget
     * change nothing here. In the library these fields scale swipe seeking and turn the swipe
     * gestures on or off.
     */
    protected float mSeekRatio = 1;
    protected boolean mChangeVolume;
    protected boolean mChangePosition;
    protected boolean mBrightness;
    protected boolean mIsTouchWiget = true;
    protected boolean mLockCurScreen;
    protected boolean mNeedLockFull;
    protected View mStartButton;
    protected View mLoadingProgressBar;
    protected SeekBar mProgressBar;
    protected ImageView mFullscreenButton;
    protected ImageView mBackButton;
    protected ImageView mLockScreen;
    protected TextView mCurrentTimeTextView;
    protected TextView mTotalTimeTextView;
    protected TextView mTitleTextView;
    protected ViewGroup mTopContainer;
    protected ViewGroup mBottomContainer;
    protected RelativeLayout mThumbImageViewLayout;
    protected GSYVideoProgressListener mGSYVideoProgressListener;
    protected GestureDetector gestureDetector = new GestureDetector(getContext().getApplicationContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    touchDoubleUp(e);
                    return super.onDoubleTap(e);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (!mChangePosition && !mChangeVolume && !mBrightness && mCurrentState != CURRENT_STATE_ERROR) {
                        onClickUiToggle(e);
                    }
                    return super.onSingleTapConfirmed(e);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    touchLongPress(e);
                }
            });

    private final Handler timers = new Handler(Looper.getMainLooper());
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE) {
                setTextAndProgress(0);
                timers.postDelayed(this, 300);
            }
        }
    };
    private final Runnable dismissTask = () -> {
        if (mCurrentState != CURRENT_STATE_NORMAL && mCurrentState != CURRENT_STATE_ERROR
                && mCurrentState != CURRENT_STATE_AUTO_COMPLETE) {
            hideAllWidget();
            setViewShowState(mLockScreen, GONE);
        }
    };

    public GSYVideoControlView(Context context) {
        super(context);
    }

    public GSYVideoControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GSYVideoControlView(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mStartButton = findViewById(idOf("start"));
        mTitleTextView = findViewById(idOf("title"));
        mBackButton = findViewById(idOf("back"));
        mFullscreenButton = findViewById(idOf("fullscreen"));
        mProgressBar = findViewById(idOf("progress"));
        mCurrentTimeTextView = findViewById(idOf("current"));
        mTotalTimeTextView = findViewById(idOf("total"));
        mBottomContainer = findViewById(idOf("layout_bottom"));
        mTopContainer = findViewById(idOf("layout_top"));
        mThumbImageViewLayout = findViewById(idOf("thumb"));
        mLockScreen = findViewById(idOf("lock_screen"));
        mLoadingProgressBar = findViewById(idOf("loading"));
        if (mStartButton != null) mStartButton.setOnClickListener(v -> clickStartIcon());
        if (mTextureViewContainer != null) mTextureViewContainer.setOnTouchListener((v, e) -> onSurfaceTouch(e));
        if (mThumbImageViewLayout != null) mThumbImageViewLayout.setVisibility(GONE);
        if (mLockScreen != null) {
            mLockScreen.setVisibility(GONE);
            mLockScreen.setOnClickListener(v -> {
                if (mCurrentState != CURRENT_STATE_AUTO_COMPLETE && mCurrentState != CURRENT_STATE_ERROR) {
                    lockTouchLogic();
                }
            });
        }
        if (mProgressBar != null) {
            mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // The empty body shows no time text while the bar is dragged, unlike the library,
                // which can show the drag position on the seek bar.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    cancelDismissControlViewTimer();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE) {
                        getGSYVideoManager().seekTo(seekBar.getProgress() * getDuration() / 100);
                    }
                    startDismissControlViewTimer();
                }
            });
        }
    }

    @Override
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        super.setUp(url, cacheWithPlay, title);
        if (title != null && mTitleTextView != null) mTitleTextView.setText(title);
        if (mFullscreenButton != null) {
            mFullscreenButton.setImageResource(mIfCurrentIsFullscreen ? getShrinkImageRes() : getEnlargeImageRes());
        }
        return true;
    }

    @Override
    protected void setStateAndUi(int state) {
        mCurrentState = state;
        switch (state) {
            case CURRENT_STATE_NORMAL:
                if (isCurrentMediaListener()) {
                    cancelProgressTimer();
                    getGSYVideoManager().releaseMediaPlayer();
                }
                changeUiToNormal();
                break;
            case CURRENT_STATE_PREPAREING:
                resetProgressAndTime();
                changeUiToPreparingShow();
                startDismissControlViewTimer();
                break;
            case CURRENT_STATE_PLAYING:
                startProgressTimer();
                changeUiToPlayingShow();
                startDismissControlViewTimer();
                break;
            case CURRENT_STATE_PAUSE:
                startProgressTimer();
                changeUiToPauseShow();
                cancelDismissControlViewTimer();
                break;
            case CURRENT_STATE_ERROR:
                cancelProgressTimer();
                if (isCurrentMediaListener()) getGSYVideoManager().releaseMediaPlayer();
                changeUiToError();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                cancelProgressTimer();
                if (mProgressBar != null) mProgressBar.setProgress(100);
                changeUiToCompleteShow();
                cancelDismissControlViewTimer();
                break;
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                break;
        }
        if (mGSYStateUiListener != null) mGSYStateUiListener.onStateChanged(state);
    }

    protected void clickStartIcon() {
        if (TextUtils.isEmpty(mUrl)) return;
        GSYVideoManager manager = getGSYVideoManager();
        if (mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR
                || mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
            prepareVideo();
        } else if (mCurrentState == CURRENT_STATE_PLAYING) {
            mCurrentPosition = manager.getCurrentPosition();
            manager.pause();
            setStateAndUi(CURRENT_STATE_PAUSE);
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            manager.start();
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    private boolean onSurfaceTouch(MotionEvent event) {
        if (gestureDetector != null) gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (mIfCurrentIsFullscreen && mLockCurScreen && mNeedLockFull) {
            if (action == MotionEvent.ACTION_UP) {
                onClickUiToggle(event);
                startDismissControlViewTimer();
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            mChangePosition = mChangeVolume = mBrightness = false;
        } else if (action == MotionEvent.ACTION_UP) {
            startDismissControlViewTimer();
            touchSurfaceUp();
            startProgressTimer();
        }
        return true;
    }

    protected void touchSurfaceUp() {
        dismissProgressDialog();
        dismissVolumeDialog();
        dismissBrightnessDialog();
    }

    protected void touchDoubleUp(MotionEvent e) {
        if (!mHadPlay) return;
        clickStartIcon();
    }

    protected void touchLongPress(MotionEvent e) {
    }

    protected void lockTouchLogic() {
        mLockCurScreen = !mLockCurScreen;
        if (mLockCurScreen) hideAllWidget();
    }

    protected void setTextAndProgress(int secProgress) {
        setTextAndProgress(secProgress, false);
    }

    protected void setTextAndProgress(int secProgress, boolean forceChange) {
        long position = getGSYVideoManager().getCurrentPosition();
        long duration = getDuration();
        int progress = (int) (position * 100 / (duration == 0 ? 1 : duration));
        if (mGSYVideoProgressListener != null && mCurrentState == CURRENT_STATE_PLAYING) {
            mGSYVideoProgressListener.onProgress(progress, secProgress, position, duration);
        }
        if (mProgressBar != null && (progress != 0 || forceChange)) mProgressBar.setProgress(progress);
        if (mTotalTimeTextView != null) mTotalTimeTextView.setText(stringForTime(duration));
        if (mCurrentTimeTextView != null && duration > 0) mCurrentTimeTextView.setText(stringForTime(position));
    }

    protected void resetProgressAndTime() {
        if (mProgressBar != null) mProgressBar.setProgress(0);
        if (mCurrentTimeTextView != null) mCurrentTimeTextView.setText(stringForTime(0));
        if (mTotalTimeTextView != null) mTotalTimeTextView.setText(stringForTime(0));
    }

    protected static String stringForTime(long ms) {
        long seconds = ms / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    protected void startProgressTimer() {
        cancelProgressTimer();
        timers.postDelayed(progressTask, 300);
    }

    protected void cancelProgressTimer() {
        timers.removeCallbacks(progressTask);
    }

    protected void startDismissControlViewTimer() {
        cancelDismissControlViewTimer();
        timers.postDelayed(dismissTask, mDismissControlTime);
    }

    protected void cancelDismissControlViewTimer() {
        timers.removeCallbacks(dismissTask);
    }

    protected void setViewShowState(View view, int visibility) {
        if (view != null) view.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelProgressTimer();
        cancelDismissControlViewTimer();
    }

    protected abstract void changeUiToNormal();

    protected abstract void changeUiToPreparingShow();

    protected abstract void changeUiToPlayingShow();

    protected abstract void changeUiToPauseShow();

    protected abstract void changeUiToError();

    protected abstract void changeUiToCompleteShow();

    protected abstract void changeUiToPlayingBufferingShow();

    protected abstract void hideAllWidget();

    protected abstract void onClickUiToggle(MotionEvent e);

    protected abstract void dismissVolumeDialog();

    protected abstract void showBrightnessDialog(float percent);

    protected abstract void dismissBrightnessDialog();

    protected abstract void dismissProgressDialog();

    /**
     * This stub returns a fixed 0, and getShrinkImageRes does the same, so setUp clears the
     * fullscreen button's image because setImageResource(0) sets no drawable. The library returns
     * its own enlarge or shrink icon unless one was set.
     */
    public int getEnlargeImageRes() {
        return 0;
    }

    public int getShrinkImageRes() {
        return 0;
    }

    public View getStartButton() {
        return mStartButton;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public void setDismissControlTime(int dismissControlTime) {
        mDismissControlTime = dismissControlTime;
    }

    public void setSeekRatio(float seekRatio) {
        mSeekRatio = seekRatio;
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    public void setNeedLockFull(boolean needLockFull) {
        mNeedLockFull = needLockFull;
    }
}

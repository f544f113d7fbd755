package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.GSYVideoManager;

/**
 * Stand-in for GSYVideoPlayer's GSYBaseVideoPlayer: the fullscreen copy. Going fullscreen builds a
 * second player of the same class with its (Context, Boolean) constructor over the activity's
 * content, copies the state to it with {@link #cloneParams} and hands it the video; coming back
 * copies the state back and removes it.
 */
public abstract class GSYBaseVideoPlayer extends GSYVideoControlView {
    /**
     * Both flags are copied to the fullscreen copy, but nothing here acts on them. The library
     * uses them to animate the change to fullscreen and to rotate with the sensor.
     */
    protected boolean mShowFullAnimation = true;
    protected boolean mRotateViewAuto = true;
    protected boolean mAutoFullWithSize;
    private int mOrientationBeforeFull = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public GSYBaseVideoPlayer(Context context) {
        super(context);
    }

    public GSYBaseVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GSYBaseVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    private ViewGroup contentView() {
        Activity activity = GSYVideoManager.scanForActivity(getContext());
        return activity == null ? null : activity.findViewById(Window.ID_ANDROID_CONTENT);
    }

    public GSYVideoPlayer getFullWindowPlayer() {
        ViewGroup content = contentView();
        View full = content == null ? null : content.findViewById(GSYVideoManager.FULLSCREEN_ID);
        return full instanceof GSYVideoPlayer ? (GSYVideoPlayer) full : null;
    }

    /** The fullscreen copy while it shows, else this player. */
    public GSYVideoPlayer getCurrentPlayer() {
        GSYVideoPlayer full = getFullWindowPlayer();
        return full != null ? full : (GSYVideoPlayer) this;
    }

    /**
     * The actionBar and statusBar arguments are ignored here, whereas the library hides the action
     * bar and the status bar when they are true.
     */
    public GSYBaseVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        Activity activity = GSYVideoManager.scanForActivity(context);
        ViewGroup content = contentView();
        View old = content.findViewById(GSYVideoManager.FULLSCREEN_ID);
        if (old != null) content.removeView(old);
        cancelProgressTimer();
        cancelDismissControlViewTimer();
        GSYBaseVideoPlayer full;
        try {
            full = getClass().getConstructor(Context.class, Boolean.class).newInstance(activity, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        full.setId(GSYVideoManager.FULLSCREEN_ID);
        full.setBackgroundColor(Color.BLACK);
        content.addView(full, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mOrientationBeforeFull = activity.getRequestedOrientation();
        boolean vertical = getCurrentVideoHeight() > getCurrentVideoWidth();
        if (!(mAutoFullWithSize && vertical)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        cloneParams(this, full);
        GSYVideoManager manager = getGSYVideoManager();
        manager.setLastListener(this);
        manager.setLastState(mCurrentState);
        manager.setListener(full);
        if (full.getFullscreenButton() != null) full.getFullscreenButton().setOnClickListener(v -> clearFullscreenLayout());
        if (full.getBackButton() != null) full.getBackButton().setOnClickListener(v -> clearFullscreenLayout());
        if (mVideoAllCallBack != null) mVideoAllCallBack.onEnterFullscreen(mOriginUrl, mTitle, full);
        return full;
    }

    @Override
    public void onBackFullscreen() {
        clearFullscreenLayout();
    }

    protected void clearFullscreenLayout() {
        ViewGroup content = contentView();
        if (content == null) return;
        View oldF = content.findViewById(GSYVideoManager.FULLSCREEN_ID);
        GSYVideoManager.scanForActivity(getContext()).setRequestedOrientation(mOrientationBeforeFull);
        resolveNormalVideoShow(oldF, content, oldF instanceof GSYVideoPlayer ? (GSYVideoPlayer) oldF : null);
    }

    protected void resolveNormalVideoShow(View oldF, ViewGroup vp, GSYVideoPlayer gsyVideoPlayer) {
        if (oldF != null) vp.removeView(oldF);
        if (gsyVideoPlayer != null) cloneParams(gsyVideoPlayer, this);
        GSYVideoManager manager = getGSYVideoManager();
        if (manager.lastListener() != null) manager.setListener(manager.lastListener());
        manager.setLastListener(null);
        setStateAndUi(mCurrentState);
        addTextureView();
        if (mVideoAllCallBack != null) mVideoAllCallBack.onQuitFullscreen(mOriginUrl, mTitle, this);
        mIfCurrentIsFullscreen = false;
        if (getFullscreenButton() != null) getFullscreenButton().setImageResource(getEnlargeImageRes());
    }

    protected void cloneParams(GSYBaseVideoPlayer from, GSYBaseVideoPlayer to) {
        to.mHadPlay = from.mHadPlay;
        to.mDismissControlTime = from.mDismissControlTime;
        to.mSeekRatio = from.mSeekRatio;
        to.mIsTouchWiget = from.mIsTouchWiget;
        to.mNeedLockFull = from.mNeedLockFull;
        to.mRotateViewAuto = from.mRotateViewAuto;
        to.mShowFullAnimation = from.mShowFullAnimation;
        to.mAutoFullWithSize = from.mAutoFullWithSize;
        to.mGSYVideoProgressListener = from.mGSYVideoProgressListener;
        to.mVideoAllCallBack = from.mVideoAllCallBack;
        to.mCurrentPosition = from.mCurrentPosition;
        to.setUp(from.mOriginUrl, from.mCache, from.mTitle);
        to.setSpeed(from.getSpeed());
        to.setStateAndUi(from.mCurrentState);
    }

    public void setAutoFullWithSize(boolean autoFullWithSize) {
        mAutoFullWithSize = autoFullWithSize;
    }

    public void setRotateViewAuto(boolean rotateViewAuto) {
        mRotateViewAuto = rotateViewAuto;
    }

    public void setShowFullAnimation(boolean showFullAnimation) {
        mShowFullAnimation = showFullAnimation;
    }
}

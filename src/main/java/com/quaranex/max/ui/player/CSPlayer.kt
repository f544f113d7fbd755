/*
 * Extends the base video player with a scrolling comment (danmaku) layer, side dialogs for
 * episode, source, speed, display ratio, comment and opening/closing-credits settings, a cast
 * overlay and ad gating. Shared settings live in MkvUtils (danmaku settings, the free-time
 * deadline and ad copy), and the host screen learns of user choices through nullable callbacks
 * such as onSelectedSource, onSelectedEpisode and onNextEpisode. Base-class playback events drive
 * the comment layer: each prepare, seek, buffer, play or pause restarts or pauses it at
 * gsyVideoManager's current position. Fullscreen runs in a second instance, so cloneParams and
 * resolveNormalVideoShow copy state between the two, and getCurrentPlayer returns whichever one is
 * active. Load steps and failures are logged into tvLoading, and a failure can start a
 * three-second countdown that moves playback to the next source.
 */
package com.quaranex.max.ui.player

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.bytedance.danmaku.render.engine.DanmakuView
import com.bytedance.danmaku.render.engine.control.DanmakuController
import com.bytedance.danmaku.render.engine.render.draw.text.TextData
import com.fondesa.recyclerviewdivider.DividerDecoration
import com.quaranex.max.R
import com.quaranex.max.data.local.eneity.Credits
import com.quaranex.max.data.local.eneity.PlayerHistory
import com.quaranex.max.entity.response.VideoDetailsBean
import com.quaranex.max.ext.expandTouchView
import com.quaranex.max.ext.isEnablePlayerAd
import com.quaranex.max.ext.isExpired
import com.quaranex.max.ui.adapter.DanmakuArgbAdapter
import com.quaranex.max.ui.adapter.EpisodeAdapter
import com.quaranex.max.ui.adapter.PlayerSourceAdapter
import com.quaranex.max.ui.adapter.ScaleAdapter
import com.quaranex.max.ui.adapter.SpeedAdapter
import com.quaranex.max.util.MkvUtils
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("SameParameterValue", "KDocUnresolvedReference")
class CSPlayer : StandardGSYVideoPlayer {

    companion object {
        private const val TAG = "CSPlayer"
    }

    /**
     * Host callbacks. They are plain fields, so cloneParams must copy each one or the fullscreen
     * instance silently loses it.
     */
    var onChangeCastClick: (() -> Unit)? = null
    var onExitCastClick: (() -> Unit)? = null
    var onScreenMirrorClick: (() -> Unit)? = null
    /**
     * When true, the current episode skips the ad overlays. adErrorPlayback sets it, and
     * completion, auto-completion and errors reset it to false.
     */
    var freeEpisode: Boolean = false
    var onDanmakuInputClick: (() -> Unit)? = null
    /**
     * When true, initLocalConfig hides the episode, source, next, credits and danmaku controls.
     */
    var localPlayer: Boolean = false
    /**
     * Row selected in the display-ratio dialog. It is handed to ScaleAdapter only when that dialog
     * is first built.
     */
    var scaleIndex: Int = 0
    /**
     * Assigned in every constructor body after super(...) returns, so it is usable only once
     * construction finishes. The listeners set up in init touch it only when they are clicked.
     */
    internal val danmaku: DanmakuView
    internal val speedView: View? by lazy { findViewById<View>(R.id.ll_speed) }
    /**
     * Reset to false by touchSurfaceUp, which then restores the normal speed and hides speedView.
     */
    internal var isLongPress: Boolean = false
    var onAdClick: (() -> Unit)? = null
    var onVideoSizeChanged: (() -> Unit)? = null
    var detailsBean: VideoDetailsBean? = null
    var onNextEpisode: (() -> Unit)? = null
    var onPictureInPictureClick: (() -> Unit)? = null
    var onSelectedSource: ((VideoDetailsBean.PlayerSource) -> Unit)? = null
    var onSelectedEpisode: ((Int) -> Unit)? = null
    private val tvVideoSize: TextView? by lazy { findViewById<TextView>(R.id.video_size) }
    private val llAd: View by lazy { findViewById<View>(R.id.ll_ad) }
    private val tvLoading: TextView by lazy { findViewById<TextView>(R.id.tv_loading) }
    private val rlError: View by lazy { findViewById<View>(R.id.rl_error) }
    private val tvRetry: View by lazy { findViewById<View>(R.id.tv_retry) }
    private val tvNextSource: TextView by lazy { findViewById<TextView>(R.id.tv_next_source) }
    private val clCast: View? by lazy { findViewById<View>(R.id.cl_cast) }
    private val tvTip: TextView? by lazy { findViewById<TextView>(R.id.tv_tip) }
    /**
     * Set when source analysis fails. The retry button then asks for the source again through
     * onSelectedSource instead of calling prepareVideo.
     */
    var isAnalysisError: Boolean = false
    /**
     * Adapter position of the playing episode. onPrepared compares it with
     * playerHistory.episodeIndex before resuming saved progress.
     */
    var episodeIndex: Int = 0
    var playerSource: VideoDetailsBean.PlayerSource? = null
    /**
     * Opening/closing-credits skip settings: onPrepared uses openingTime and progressListener uses
     * closingTime, both in seconds.
     */
    var onCreditsChange: ((Credits) -> Unit)? = null
    var credits: Credits? = null
    /**
     * Saved progress in milliseconds. onPrepared seeks to it only when its episodeIndex matches
     * episodeIndex.
     */
    var playerHistory: PlayerHistory? = null

    /**
     * All three constructors apply the same danmaku setup: a fixed 38f line margin, plus line
     * count, alpha and text size from the stored MkvUtils.danmakuConfig.
     */
    constructor(context: Context?) : super(context) {
        danmaku = findViewById(R.id.danmaku_view)
        val config = MkvUtils.danmakuConfig
        danmaku.controller.config.scroll.lineMargin = 38f
        danmaku.controller.config.scroll.lineCount = config.textLineCount
        danmaku.controller.config.common.alpha = config.textArgb
        danmaku.controller.config.text.size = config.textSize
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        danmaku = findViewById(R.id.danmaku_view)
        val config = MkvUtils.danmakuConfig
        danmaku.controller.config.scroll.lineMargin = 38f
        danmaku.controller.config.scroll.lineCount = config.textLineCount
        danmaku.controller.config.common.alpha = config.textArgb
        danmaku.controller.config.text.size = config.textSize
    }

    constructor(context: Context?, fullFlag: Boolean?) : super(context, fullFlag) {
        danmaku = findViewById(R.id.danmaku_view)
        val config = MkvUtils.danmakuConfig
        danmaku.controller.config.scroll.lineMargin = 38f
        danmaku.controller.config.scroll.lineCount = config.textLineCount
        danmaku.controller.config.common.alpha = config.textArgb
        danmaku.controller.config.text.size = config.textSize
    }

    /**
     * Runs super.init first so the views of the layout chosen by getLayoutId exist before the
     * lookups below. Every lookup uses ?. because the normal and fullscreen layouts need not
     * contain the same views.
     */
    override fun init(context: Context) {
        super.init(context)
        // Posted, so it runs on a later main-loop pass after construction and replaces whatever
        // gestureDetector holds at that point.
        post { gestureDetector = GestureDetector(this.context.applicationContext, CSPlayerGestureListener(this)) }
        // Adapts progressListener to the base class's four-argument progress callback: progress,
        // secondary progress, current position and duration.
        mGSYVideoProgressListener = GSYVideoProgressListener(::progressListener)
        findViewById<View>(R.id.episode)?.setOnClickListener { showEpisodeDialog() }
        findViewById<View>(R.id.source)?.setOnClickListener { showSourceDialog() }
        findViewById<View>(R.id.speed)?.setOnClickListener { showSpeedDialog() }
        findViewById<View>(R.id.head_tail)?.setOnClickListener { showCreditsDialog() }
        findViewById<View>(R.id.iv_danmu_setting)?.setOnClickListener { showDanmakuDialog() }
        findViewById<View>(R.id.iv_danmu_input)?.setOnClickListener { onDanmakuInputClick?.invoke() }
        findViewById<View>(R.id.next)?.setOnClickListener { onNextEpisode?.invoke() }
        findViewById<View>(R.id.pip)?.setOnClickListener { onPictureInPictureClick?.invoke() }
        // Ad copy is replaced only when the configured text is non-empty. Otherwise the layout's
        // own text stays.
        MkvUtils.commonConfig?.adConfig?.copywriting
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                findViewById<TextView?>(R.id.tv_ad_copywriting)
                    ?.text = it
            }
        // isOpen is the state before the tap. Every update in this listener uses the opposite
        // value, and the stored config is flipped last.
        findViewById<View?>(R.id.iv_danmu)?.setOnClickListener {
            val isOpen = MkvUtils.danmakuConfig.isOpen
            it.setBackgroundResource(getDanMuRes(!isOpen))
            findViewById<ImageView>(R.id.iv_danmu_setting).visibility = if (isOpen) View.INVISIBLE else View.VISIBLE
            findViewById<TextView>(R.id.iv_danmu_input).visibility = if (!isOpen) View.VISIBLE else View.INVISIBLE
            danmakuSwitch(!isOpen)
            // The object is mutated in place, but reassigning the property still runs the
            // MkvUtils.danmakuConfig setter.
            MkvUtils.danmakuConfig = MkvUtils.danmakuConfig.also { config -> config.isOpen = !isOpen }
        }
        findViewById<View?>(R.id.scale)?.setOnClickListener {
            showScaleDialog()
        }
        findViewById<View>(R.id.tv_ad_jump)?.setOnClickListener {
            onAdClick?.invoke()
        }
        findViewById<View>(R.id.tv_ad_action)?.setOnClickListener {
            onAdClick?.invoke()
        }
        findViewById<View?>(R.id.screen_mirror)?.setOnClickListener {
            // Leaves fullscreen first by clicking the fullscreen button, so the mirror callback
            // runs with the normal-size player.
            if (mIfCurrentIsFullscreen) {
                fullscreenButton.performClick()
            }
            onScreenMirrorClick?.invoke()
        }
        findViewById<View>(R.id.tv_exit)?.setOnClickListener {
            hideCast()
            onExitCastClick?.invoke()
        }
        findViewById<View>(R.id.tv_change)?.setOnClickListener {
            onChangeCastClick?.invoke()
        }
    }

    /**
     * Dialogs are built on first use, reused while attached, and dismissed and nulled in
     * onDetachedFromWindow.
     */
    private var creditsDialog: Dialog? = null

    /**
     * The base class inflates this layout, so the fullscreen instance gets player_full and the
     * normal one gets player_normal.
     */
    override fun getLayoutId(): Int {
        return if (mIfCurrentIsFullscreen) R.layout.player_full
        else R.layout.player_normal
    }

    /**
     * Marks the episode free, hides both the small and full-screen ad views, and resumes.
     * onVideoResume still does nothing while the cast overlay is visible.
     */
    fun adErrorPlayback() {
        freeEpisode = true
        llAd.visibility = View.INVISIBLE
        findViewById<View?>(R.id.ll_full_ad)?.visibility = View.INVISIBLE
        onVideoResume()
    }

    /**
     * Run on the target instance in cloneParams, so an episode already marked free does not show
     * ads again after switching screens.
     */
    fun keepPlayback() {
        if (freeEpisode) {
            llAd.visibility = View.INVISIBLE
            findViewById<View?>(R.id.ll_full_ad)?.visibility = View.INVISIBLE
        }
    }

    fun setCastName(deviceName: String) {
        tvTip?.text = deviceName
    }

    /**
     * The visibility of the cast overlay is the only cast state this class keeps.
     */
    fun isCast(): Boolean {
        return clCast?.visibility == View.VISIBLE
    }

    /**
     * While casting, local resume is blocked so the device and the local player do not both play.
     */
    override fun onVideoResume() {
        if (isCast()) {
            return
        }
        super.onVideoResume()
    }

    /**
     * The overlay must be hidden before onVideoResume, because onVideoResume returns early while
     * isCast() is true. Playback that never started (state NORMAL) begins with startPlayLogic
     * instead.
     */
    fun hideCast() {
        clCast?.visibility = View.INVISIBLE
        if (mCurrentState == CURRENT_STATE_NORMAL) {
            startPlayLogic()
        } else {
            onVideoResume()
        }
    }

    fun showCast() {
        clCast?.visibility = View.VISIBLE
    }

    fun getDanmakuController(): DanmakuController = danmaku.controller

    /**
     * Opening reloads the stored danmakuList and starts at the player's current position. Closing
     * stops the layer and also clears what is on screen.
     */
    fun danmakuSwitch(isOpen: Boolean) {
        if (isOpen) {
            danmaku.controller.setData(danmakuList)
            danmaku.controller.start(gsyVideoManager.player.currentPosition)
        } else {
            danmaku.controller.stop()
            danmaku.controller.clear()
        }
    }

    fun visDanmaku(isVisible: Boolean) {
        danmaku.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    var speedIndex: Int = 4

    var freeDuration: Long = MkvUtils.freeDuration

    /**
     * Sets the free-time deadline to now plus N hours. N is the user's freeDuration if positive,
     * else the ad config duration if positive, else 24. Example: a user value of 2 gives now +
     * 7,200,000 ms; null or 0 in both places gives now + 86,400,000 ms. The deadline is stored in
     * MkvUtils and freePlay resumes at once.
     */
    fun rewardArrived() {
        freeDuration = System.currentTimeMillis() + 3600 * 1000L * (MkvUtils.userInfo?.user?.freeDuration.takeUnless {
            it == null || it <= 0
        } ?: MkvUtils.commonConfig?.adConfig?.duration.takeUnless {
            it == null || it <= 0
        } ?: 24)
        MkvUtils.freeDuration = freeDuration
        freePlay()
    }

    /**
     * In fullscreen this returns the fullscreen instance. The cast throws if the current player is
     * some other type.
     */
    override fun getCurrentPlayer(): CSPlayer {
        return super.getCurrentPlayer() as CSPlayer
    }

    /**
     * Called on each progress tick with all values in milliseconds.
     */
    private fun progressListener(progress: Long, secProgress: Long, currentPosition: Long, duration: Long) {
        credits?.apply {
            // Example: closingTime 90 with duration 2,700,000 fires onNextEpisode once
            // currentPosition passes 2,610,000. It is checked on every tick while the condition
            // holds.
            if (isOpen && closingTime * 1000 > duration - currentPosition) {
                onNextEpisode?.invoke()
            }
        }
        // After five minutes without a valid free period, pause and show the full-screen ad
        if (!freeEpisode && isEnablePlayerAd() && isExpired(freeDuration) && currentPosition > 300 * 1000) {
            // Works on the active instance so the pause and the full-screen ad reach the visible
            // player. Skipping an already paused player keeps repeated ticks from pausing again.
            val player = getCurrentPlayer()
            if (player.currentState != CURRENT_STATE_PAUSE) {
                player.onVideoPause()
                player.findViewById<View?>(R.id.ll_full_ad)?.visibility = View.VISIBLE
            }
            // Copies the active instance's deadline into this one, so a reward granted there also
            // counts here.
            freeDuration = player.freeDuration
        }
    }

    /**
     * Only acts when freeDuration has not expired: it resumes the active instance, refreshes its
     * small ad strip and hides its full-screen ad.
     */
    private fun freePlay() {
        if (!isExpired(freeDuration)) {
            val player = getCurrentPlayer()
            player.onVideoResume()
            player.showAdWidget()
            player.findViewById<View?>(R.id.ll_full_ad)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Reads MkvUtils.freeDuration, the stored deadline, not this instance's field. When the
     * episode is free or player ads are off, llAd keeps its current visibility.
     */
    private fun showAdWidget() {
        if (!freeEpisode && isEnablePlayerAd()) {
            llAd.visibility = if (!isExpired(MkvUtils.freeDuration)) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * Used after cloneParams so a new instance shows the full-screen ad when the gate is already
     * past the five-minute mark. It never hides the ad.
     */
    private fun showAdLayout() {
        if (isEnablePlayerAd() && isExpired(MkvUtils.freeDuration) && gsyVideoManager.currentPosition > 300 * 1000) {
            findViewById<View?>(R.id.ll_full_ad)?.visibility = View.VISIBLE
        }
    }

    override fun setTextAndProgress(secProgress: Int) {
        super.setTextAndProgress(secProgress)
    }

    /**
     * After a long press, speedAdapter exists only if the speed dialog was opened once. Otherwise
     * the restored speed is 1f. Example: speed 1.5 gives danmaku playSpeed 150 and moveTime 8000 /
     * 1.5 = 5333 ms.
     */
    override fun touchSurfaceUp() {
        super.touchSurfaceUp()
        if (isLongPress) {
            val speed = speedAdapter?.getSpeed(speedIndex) ?: 1f
            setSpeed(speed)
            danmaku.controller.config.common.playSpeed = (100 * speed).toInt()
            danmaku.controller.config.scroll.moveTime = (8000 / speed).toLong()
            speedView?.visibility = View.INVISIBLE
            isLongPress = false
        }
    }

    /**
     * The episode control uses INVISIBLE and keeps its space. The other controls use GONE.
     */
    private fun initLocalConfig() {
        if (localPlayer) {
            findViewById<View>(R.id.next)?.visibility = View.GONE
            findViewById<View>(R.id.iv_danmu)?.visibility = View.GONE
            findViewById<View>(R.id.iv_danmu_setting)?.visibility = View.GONE
            findViewById<View>(R.id.iv_danmu_input)?.visibility = View.GONE
            findViewById<View>(R.id.head_tail)?.visibility = View.GONE
            findViewById<View>(R.id.source)?.visibility = View.GONE
            findViewById<View>(R.id.episode)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Kept so danmakuSwitch, configDanmakuWidget and cloneParams can reload the layer without
     * fetching the list again.
     */
    private var danmakuList: List<TextData> = emptyList()

    /**
     * The list is always handed to the controller. The layer restarts at the current position only
     * when video is playing and danmaku is on, so new comments line up with the video.
     */
    fun setDanmakuData(list: List<TextData>) {
        Log.w(TAG, "setDanmakuData: $this")
        danmakuList = list
        danmaku.controller.setData(list)
        if (gsyVideoManager.isPlaying && MkvUtils.danmakuConfig.isOpen) {
            danmaku.controller.pause()
            danmaku.controller.start(gsyVideoManager.currentPosition)
        }
    }

    /**
     * onNextEpisode runs before the layer is stopped and cleared, and the free flag is reset so
     * the next episode goes through ad gating again.
     */
    override fun onAutoCompletion() {
        super.onAutoCompletion()
        onNextEpisode?.invoke()
        danmaku.controller.stop()
        danmaku.controller.clear()
        freeEpisode = false
    }

    override fun onCompletion() {
        super.onCompletion()
        danmaku.controller.stop()
        danmaku.controller.clear()
        freeEpisode = false
    }

    /**
     * With credits on, openingTime (seconds) becomes milliseconds. Example: openingTime 85 gives
     * 85,000; saved progress of 60,000 is not past it, so playback seeks to 85,000, while saved
     * progress of 120,000 in the same episode resumes there. With credits off, only a matching
     * episode's saved progress is used.
     */
    override fun onPrepared() {
        super.onPrepared()
        val secondsToMilliseconds = 1000
        if (credits != null && credits!!.isOpen) {
            val time = credits!!.openingTime * secondsToMilliseconds
            if (playerHistory != null
                && playerHistory!!.playProgress > time
                && playerHistory!!.episodeIndex == episodeIndex
            ) {
                gsyVideoManager.seekTo(playerHistory!!.playProgress)
                // The layer is cleared and restarted at the resumed position; a seek to the
                // opening time leaves that to onSeekComplete.
                if (MkvUtils.danmakuConfig.isOpen) {
                    danmaku.controller.clear()
                    danmaku.controller.start(playerHistory!!.playProgress)
                }
            } else {
                gsyVideoManager.seekTo(time)
            }
        } else if (playerHistory != null && playerHistory!!.episodeIndex == episodeIndex
        ) {
            gsyVideoManager.seekTo(playerHistory!!.playProgress)
            if (MkvUtils.danmakuConfig.isOpen) {
                danmaku.controller.clear()
                danmaku.controller.start(playerHistory!!.playProgress)
            }
        }
    }

    override fun onVideoSizeChanged() {
        super.onVideoSizeChanged()
        setVideoSize()
        onVideoSizeChanged?.invoke()
    }

    /**
     * Shown only when both dimensions are positive and the size view exists in this layout. The
     * width and height go into R.string.video_size as strings.
     */
    private fun setVideoSize() {
        if (currentVideoWidth > 0 && currentVideoHeight > 0 && tvVideoSize != null) {
            tvVideoSize?.text =
                context.getString(R.string.video_size, currentVideoWidth.toString(), currentVideoHeight.toString())
        }
    }

    /**
     * After a seek, the size text is blanked and open danmaku restarts from the new position.
     * Otherwise comments keep playing from the old time.
     */
    override fun onSeekComplete() {
        super.onSeekComplete()
        tvVideoSize?.text = ""
        if (MkvUtils.danmakuConfig.isOpen) {
            danmaku.controller.clear()
            danmaku.controller.start(gsyVideoManager.currentPosition)
        }
    }

    /**
     * Copies this class's state and callbacks from one instance to the other, since the base class
     * knows nothing of them. Both players must be CSPlayer or the casts throw. Dialogs, adapters,
     * the error scope, inPIP, isLinkScroll and isLongPress are not copied, so the target builds
     * its own.
     */
    override fun cloneParams(from: GSYBaseVideoPlayer, to: GSYBaseVideoPlayer) {
        super.cloneParams(from, to)
        val fromPlayer = from as CSPlayer
        val toPlayer = to as CSPlayer
        toPlayer.speedIndex = fromPlayer.speedIndex
        toPlayer.detailsBean = fromPlayer.detailsBean
        toPlayer.playerSource = fromPlayer.playerSource
        toPlayer.episodeIndex = fromPlayer.episodeIndex
        toPlayer.onNextEpisode = fromPlayer.onNextEpisode
        toPlayer.onPictureInPictureClick = fromPlayer.onPictureInPictureClick
        toPlayer.onSelectedSource = fromPlayer.onSelectedSource
        toPlayer.onSelectedEpisode = fromPlayer.onSelectedEpisode
        toPlayer.danmakuList = fromPlayer.danmakuList
        toPlayer.credits = fromPlayer.credits
        toPlayer.onCreditsChange = fromPlayer.onCreditsChange
        toPlayer.playerHistory = fromPlayer.playerHistory
        toPlayer.localPlayer = fromPlayer.localPlayer
        toPlayer.scaleIndex = fromPlayer.scaleIndex
        toPlayer.freeDuration = fromPlayer.freeDuration
        toPlayer.isAnalysisError = fromPlayer.isAnalysisError
        toPlayer.onAdClick = fromPlayer.onAdClick
        toPlayer.onScreenMirrorClick = fromPlayer.onScreenMirrorClick
        toPlayer.onChangeCastClick = fromPlayer.onChangeCastClick
        toPlayer.onExitCastClick = fromPlayer.onExitCastClick
        toPlayer.onDanmakuInputClick = fromPlayer.onDanmakuInputClick
        toPlayer.freeEpisode = fromPlayer.freeEpisode
        toPlayer.onVideoSizeChanged = fromPlayer.onVideoSizeChanged
        // The source's layer is paused before the target restarts its own copy at the current
        // position in configDanmakuWidget.
        fromPlayer.danmaku.controller.pause()
        toPlayer.configDanmakuWidget()
        toPlayer.showAdWidget()
        toPlayer.showAdLayout()
        toPlayer.initLocalConfig()
        toPlayer.setVideoSize()
        toPlayer.keepPlayback()
        // In fullscreen the back button's touch area is widened with expandTouchView.
        if (toPlayer.isIfCurrentIsFullscreen) {
            toPlayer.backButton.expandTouchView()
        }
    }

    /**
     * Sets the pause state explicitly as well. progressListener checks currentState against
     * CURRENT_STATE_PAUSE to avoid pausing twice.
     */
    override fun onVideoPause() {
        super.onVideoPause()
        setStateAndUi(CURRENT_STATE_PAUSE)
    }

    /**
     * Rebuilds the danmaku icons and controller settings from the stored config. The settings and
     * input buttons are shown only while danmaku is on.
     */
    private fun configDanmakuWidget() {
        Log.w(TAG, "configDanmakuWidget: $this")
        val danmakuConfig = MkvUtils.danmakuConfig
        val isOpen = danmakuConfig.isOpen
        findViewById<ImageView?>(R.id.iv_danmu)?.setBackgroundResource(getDanMuRes(isOpen))
        findViewById<ImageView?>(R.id.iv_danmu_setting)?.visibility =
            if (isOpen) View.VISIBLE else View.INVISIBLE
        findViewById<TextView?>(R.id.iv_danmu_input)?.visibility = if (isOpen) View.VISIBLE else View.INVISIBLE
        with(danmaku) {
            controller.apply {
                setData(danmakuList)
                config.text.size = danmakuConfig.textSize
                config.common.alpha = danmakuConfig.textArgb
                config.scroll.lineCount = danmakuConfig.textLineCount
                if (danmakuConfig.isOpen) {
                    pause()
                    start(gsyVideoManager.currentPosition)
                }
            }
        }
    }

    private fun getDanMuRes(isOpen: Boolean): Int {
        return if (isOpen) {
            R.drawable.ic_danmu_open
        } else {
            R.drawable.ic_danmu_close
        }
    }

    /**
     * super toggles mLockCurScreen first, so the icon matches the new lock state.
     */
    override fun lockTouchLogic() {
        super.lockTouchLogic()
        mLockScreen.setImageResource(
            if (mLockCurScreen) {
                R.drawable.ic_screen_lock
            } else {
                R.drawable.ic_screen_unlock
            }
        )
    }

    // The gesture listener is another class, so these are opened to it.
    public override fun touchDoubleUp(e: MotionEvent?) = super.touchDoubleUp(e)

    /**
     * Widened to public so the gesture listener can call it.
     */
    public override fun onClickUiToggle(e: MotionEvent?) = super.onClickUiToggle(e)

    /**
     * False while a drag is changing position, volume or brightness, and in the error state.
     */
    internal fun canToggleUi() = !mChangePosition && !mChangeVolume && !mBrightness && mCurrentState != CURRENT_STATE_ERROR

    override fun touchLongPress(e: MotionEvent?) {
        super.touchLongPress(e)
        Log.w(
            TAG,
            "touchLongPress: $e"
        )
    }

    override fun getVolumeLayoutId(): Int {
        return R.layout.dialog_video_volume
    }

    private var speedAdapter: SpeedAdapter? = null

    override fun getBrightnessLayoutId(): Int {
        return R.layout.dialog_brightness_volume
    }

    override fun getBrightnessTextId(): Int {
        return R.id.brightness_progressbar
    }

    /**
     * The dialog's progress bar is set after super has created the dialog. Example: percent 0.37
     * gives progress 37.
     */
    override fun showBrightnessDialog(percent: Float) {
        Log.w(TAG, "showBrightnessDialog: $percent")
        super.showBrightnessDialog(percent)
        mBrightnessDialog.findViewById<ProgressBar>(getBrightnessTextId()).progress = (percent * 100).toInt()
    }

    /**
     * Changes the icon on the active instance's start button, but the danmaku calls act on this
     * instance's layer. Buffering start restarts the layer without changing the icon. Every other
     * state pauses it and shows the play icon.
     */
    override fun updateStartImage() {
        with(currentPlayer.startButton as? ImageView) {
            if (this == null) {
                return
            }
            val danmakuConfig = MkvUtils.danmakuConfig
            val isDanmakuOpen = danmakuConfig.isOpen
            when (mCurrentState) {
                CURRENT_STATE_PLAYING -> {
                    //显示暂停图标
                    setImageResource(R.drawable.ic_pause)
                    if (isDanmakuOpen) {
                        danmaku.controller.start(gsyVideoManager.currentPosition)
                    }
                }
                CURRENT_STATE_PLAYING_BUFFERING_START -> {
                    if (isDanmakuOpen) {
                        danmaku.controller.start(gsyVideoManager.currentPosition)
                    }
                }
                else -> {
                    danmaku.controller.pause()
                    //显示播放图标
                    setImageResource(R.drawable.ic_play)
                }
            }
        }
    }

    override fun getEnlargeImageRes(): Int {
        return R.drawable.ic_fullscreen
    }

    override fun getShrinkImageRes(): Int {
        return R.drawable.ic_normal_screen
    }

    private var isLinkScroll = false
    /**
     * With linked scrolling and the normal-size player, each intercepted event asks the parent not
     * to intercept, so a scrolling container cannot steal the player's drags.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (isLinkScroll) {
            if (!isIfCurrentIsFullscreen) {
                parent.requestDisallowInterceptTouchEvent(true)
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    private var inPIP = false

    /**
     * changeUiToPlayingShow checks inPIP, so the controls stay cleared while picture-in-picture
     * lasts. The danmaku layer is hidden on entry and shown again on exit.
     */
    fun enterPIP(isPIP: Boolean) {
        if (isPIP) {
            changeUiToPlayingClear()
        }
        inPIP = isPIP
        visDanmaku(!isPIP)
    }

    /**
     * Inside with, speedIndex, episodeIndex and playerSource read the fullscreen instance
     * gsyVideoPlayer, whose dialogs are dismissed. The values are copied back into this normal
     * instance before super swaps the views.
     */
    override fun resolveNormalVideoShow(oldF: View, vp: ViewGroup, gsyVideoPlayer: GSYVideoPlayer) {
        with(gsyVideoPlayer as CSPlayer) {
            dismissProgressDialog()
            dismissVolumeDialog()
            dismissBrightnessDialog()
            this@CSPlayer.speedIndex = speedIndex
            this@CSPlayer.episodeIndex = episodeIndex
            this@CSPlayer.playerSource = playerSource
        }
        super.resolveNormalVideoShow(oldF, vp, gsyVideoPlayer)
        Log.w(TAG, "resolveNormalVideoShow: $this $gsyVideoPlayer")
    }

    fun setLinkScroll(linkScroll: Boolean) {
        isLinkScroll = linkScroll
    }

    override fun changeUiToCompleteClear() {
        super.changeUiToCompleteClear()
        setTextAndProgress(0, true)
        Log.w(TAG, "changeUiToCompleteClear: ")
    }

    /**
     * Appends an error line to the load log, drops the free-episode flag, and shows the
     * retry/next-source panel.
     */
    override fun changeUiToError() {
        super.changeUiToError()
        Log.w(TAG, "changeUiToError: ")
        loadingStr.append("加载错误...\n")
        tvLoading.text = loadingStr
        freeEpisode = false
        changeSource()
    }

    private var scope: CoroutineScope? = null

    /**
     * Every call replaces scope, and hideErrorTip cancels the current scope, which also stops a
     * running countdown. With exactly one source, only retry is offered. Otherwise the label
     * counts down 3, 2, 1 at one-second steps, then the panel hides and nextSource runs, about
     * three seconds in all.
     */
    private fun changeSource() {
        scope = MainScope().apply {
            launch {
                rlError.visibility = VISIBLE
                tvRetry.setOnClickListener {
                    hideErrorTip()
                    if (isAnalysisError) {
                        isAnalysisError = false
                        playerSource?.let { onSelectedSource?.invoke(it) }
                    } else {
                        prepareVideo()
                    }
                }
                if (detailsBean?.playerSource?.size == 1) {
                    tvNextSource.visibility = GONE
                    return@launch
                }
                tvNextSource.setOnClickListener {
                    hideErrorTip()
                    nextSource()
                }
                tvNextSource.text = "切换源3s"
                (3 downTo 1).forEach {
                    tvNextSource.text = "切换源${it}s"
                    delay(1000)
                }
                hideErrorTip()
                nextSource()
            }
        }
    }

    /**
     * Moves to the next source in detailsBean, wrapping to 0. Example: with 3 sources and the
     * current at index 2, 3 >= 3 gives 0. A current source not in the list gives indexOf -1, so
     * index 0. An empty or missing list does nothing.
     */
    private fun nextSource() {
        detailsBean?.playerSource.takeUnless { it.isNullOrEmpty() }?.let {
            val currentSource = playerSource
            var index = it.indexOf(currentSource) + 1
            if (index >= it.size) {
                index = 0
            }
            val source = it[index]
            playerSource = source
            // playerSourceAdapter is null until the source dialog has been built once, so the
            // highlight is updated only after that.
            playerSourceAdapter?.notifyItem(source.sourceCode)
            onSelectedSource?.invoke(source)
        }
    }

    fun hideErrorTip() {
        scope?.cancel()
        rlError.visibility = INVISIBLE
    }

    override fun changeUiToCompleteShow() {
        super.changeUiToCompleteShow()
        setTextAndProgress(0, true)
    }

    /**
     * The log is cleared only when it was hidden, so lines from the same load sequence pile up.
     * Example: after Loading and Success, preparing shows three lines.
     */
    override fun changeUiToPreparingShow() {
        super.changeUiToPreparingShow()
        setViewShowState(mBottomContainer, View.INVISIBLE)
        loadingAnimation()
        when {
            tvLoading.visibility != View.VISIBLE -> {
                loadingStr.clear()
                tvLoading.visibility = View.VISIBLE
            }
        }
        loadingStr.append("加载视频...\n")
        tvLoading.text = loadingStr
    }

    /**
     * In picture-in-picture the controls stay cleared. Otherwise, once playing starts, the small
     * ad strip is refreshed and the load log is hidden and emptied.
     */
    override fun changeUiToPlayingShow() {
        if (inPIP) {
            changeUiToClear()
            return
        }
        super.changeUiToPlayingShow()
        showAdWidget()
        loadingAnimation()
        loadingStr.clear()
        tvLoading.text = ""
        tvLoading.visibility = View.INVISIBLE
    }

    /**
     * While buffering, an open danmaku layer is paused and restarted at the current position.
     */
    override fun changeUiToPlayingBufferingShow() {
        super.changeUiToPlayingBufferingShow()
        loadingAnimation()
        if (MkvUtils.danmakuConfig.isOpen) {
            danmaku.controller.pause()
            danmaku.controller.start(gsyVideoManager.currentPosition)
        }
    }

    private val loadingStr: StringBuilder by lazy { StringBuilder() }

    /**
     * Loading resets the video, clears danmaku, restarts the log and hides any error panel.
     * Success only appends a line. Error sets isAnalysisError and opens the retry/next-source
     * panel. The text view is refreshed from the log after every state.
     */
    @SuppressLint("SetTextI18n")
    fun setLoadingStr(state: AnalysisState) {
        when (state) {
            is AnalysisState.Success -> {
                loadingStr.append("解析成功...\n")
            }

            is AnalysisState.Loading -> {
                onVideoReset()
                danmaku.controller.clear()
                loadingStr.clear()
                loadingStr.append("解析视频...\n")
                if (tvLoading.visibility != VISIBLE) {
                    tvLoading.visibility = View.VISIBLE
                }
                if (rlError.visibility == VISIBLE) {
                    hideErrorTip()
                }
            }

            is AnalysisState.Error -> {
                isAnalysisError = true
                loadingStr.append("解析失败...\n")
                changeSource()
            }
        }
        tvLoading.text = loadingStr
    }

    /**
     * Plays only when the progress view is a LottieAnimationView. Otherwise nothing happens.
     */
    private fun loadingAnimation() {
        (mLoadingProgressBar as? LottieAnimationView)?.playAnimation()
    }

    private var danmakuDialog: Dialog? = null

    /**
     * The three font buttons each set the text size live and in the stored config: 36, 48 and 54.
     */
    private fun showDanmakuDialog() {
        if (danmakuDialog == null) {
            danmakuDialog = Dialog(context, R.style.video_function_dialog)
            val danmakuArgbAdapter = DanmakuArgbAdapter()
            danmakuDialog!!.apply {
                setContentView(R.layout.dialog_danmaku_settings)
                window?.setGravity(Gravity.END)
                window?.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                findViewById<ImageView>(R.id.iv_font_small).setOnClickListener {
                    danmaku.controller.config.text.size = 36.0f
                    MkvUtils.danmakuConfig = MkvUtils.danmakuConfig.also { it.textSize = 36.0f }
                }
                findViewById<ImageView>(R.id.iv_font_normal).setOnClickListener {
                    danmaku.controller.config.text.size = 48.0f
                    MkvUtils.danmakuConfig = MkvUtils.danmakuConfig.also { it.textSize = 48.0f }
                }
                findViewById<ImageView>(R.id.iv_font_large).setOnClickListener {
                    danmaku.controller.config.text.size = 54.0f
                    MkvUtils.danmakuConfig = MkvUtils.danmakuConfig.also { it.textSize = 54.0f }
                }
                findViewById<RecyclerView>(R.id.rv_scope).apply {
                    itemAnimator = null
                    layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    adapter = danmakuArgbAdapter
                    DividerDecoration.builder(context)
                        .colorRes(android.R.color.transparent)
                        .size(30, 1)
                        .showLastDivider()
                        .asSpace()
                        .build()
                        .addTo(this)
                    // Position 0 gives 4 lines, position 1 gives 8, and any other position gives
                    // 12. Each choice is applied live and stored.
                    danmakuArgbAdapter.setOnItemClickListener { adapter, view, position ->
                        val lineCount = when (position) {
                            0 -> {
                                4
                            }

                            1 -> {
                                8
                            }

                            else -> {
                                12
                            }
                        }
                        danmaku.controller.config.scroll.lineCount = lineCount
                        MkvUtils.danmakuConfig = MkvUtils.danmakuConfig.also { it.textLineCount = lineCount }
                    }
                }
                val textView = danmakuDialog!!.findViewById<TextView>(R.id.tv_argb_progress)
                val seekBar = danmakuDialog!!.findViewById<SeekBar>(R.id.sb_argb)
                // Alpha is stored on a 0–255 scale and shown as a percent. Example: 128 gives 128
                // / 255 * 100 = 50.19, shown as 50%.
                textView.text =
                    "${(MkvUtils.danmakuConfig.textArgb / 255f * 100).toInt()}%"
                seekBar.progress =
                    MkvUtils.danmakuConfig.textArgb
                seekBar.setOnSeekBarChangeListener(DanmakuAlphaSeekListener(textView, this@CSPlayer))
            }
        }

        if (!danmakuDialog!!.isShowing) {
            danmakuDialog!!.show()
        }
    }

    /**
     * The controls are filled from credits only when the dialog is first built; later shows keep
     * whatever the dialog last held.
     */
    private fun showCreditsDialog() {
        if (creditsDialog == null) {
            creditsDialog = Dialog(context, R.style.video_function_dialog)
            creditsDialog!!.apply {
                setContentView(R.layout.dialog_credits_settings)
                window?.setGravity(Gravity.END)
                window?.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                val switchOpen = findViewById<Switch>(R.id.switch_open)
                val tvOpeningTime = findViewById<TextView>(R.id.tv_opening_credits_time)
                val tvClosingTime = findViewById<TextView>(R.id.tv_closing_credits_time)
                val sbOpeningTime = findViewById<SeekBar>(R.id.sb_opening_credits)
                val sbClosingTime = findViewById<SeekBar>(R.id.sb_closing_credits)
                if (credits != null) {
                    switchOpen.isChecked = credits!!.isOpen
                    tvOpeningTime.text = context.getString(R.string.second, credits!!.openingTime.toString())
                    tvClosingTime.text = context.getString(R.string.second, credits!!.closingTime.toString())
                    sbOpeningTime.progress = credits!!.openingTime.toInt()
                    sbClosingTime.progress = credits!!.closingTime.toInt()
                }
                // With no credits yet, a new Credits is created, passed to onCreditsChange and
                // then kept. Existing credits are changed in place.
                switchOpen.setOnClickListener {
                    val draft = credits ?: Credits()
                    draft.isOpen = switchOpen.isChecked
                    onCreditsChange?.invoke(draft)
                    if (credits == null) {
                        credits = draft
                    }
                }
                val creditsSeekListener = CreditsSeekListener(tvOpeningTime, this, tvClosingTime, this@CSPlayer)
                sbOpeningTime.setOnSeekBarChangeListener(creditsSeekListener)
                sbClosingTime.setOnSeekBarChangeListener(creditsSeekListener)
            }
        }
        if (!creditsDialog!!.isShowing) {
            creditsDialog!!.show()
        }
    }

    private var playerSourceAdapter: PlayerSourceAdapter? = null
    private var sourceDialog: Dialog? = null

    /**
     * The adapter gets the current sourceCode only at first build. The list is submitted again on
     * each show so it follows detailsBean.
     */
    private fun showSourceDialog() {
        val sourceCode = playerSource?.sourceCode
        if (sourceDialog == null) {
            sourceDialog = Dialog(context, R.style.video_function_dialog)
            sourceDialog!!.apply {
                setContentView(R.layout.dialog_episode)
                playerSourceAdapter = PlayerSourceAdapter(sourceCode.orEmpty())
                val adapter = playerSourceAdapter!!
                window?.setGravity(Gravity.END)
                window?.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                // Picking a source stores it, tells the host and closes the dialog. Rows with a
                // null item are ignored.
                adapter.setOnItemClickListener { adapter, view, position ->
                    adapter.getItem(position)?.let {
                        playerSource = it
                        onSelectedSource?.invoke(it)
                        dismiss()
                    }
                }
                with(findViewById<RecyclerView>(R.id.rv_episode)) {
                    layoutManager = LinearLayoutManager(this.context)
                    this.adapter = adapter
                    itemAnimator = null
                }
                findViewById<View>(R.id.iv_icon).visibility = GONE
                findViewById<View>(R.id.tv_title).visibility = GONE
            }
        }
        if (!sourceDialog!!.isShowing) {
            playerSourceAdapter!!.submitList(detailsBean?.playerSource)
            sourceDialog!!.show()
        }
    }

    private var episodeDialog: Dialog? = null
    private var episodeAdapter: EpisodeAdapter? = null

    /**
     * episodes is read on every call. It is submitted on first build and again on each show, then
     * episodeIndex is highlighted after show.
     */
    private fun showEpisodeDialog() {
        val episodes = playerSource?.episodes
        if (episodeDialog == null) {
            episodeDialog = Dialog(context, R.style.video_function_dialog)
            var reversed = false
            episodeDialog!!.apply {
                setContentView(R.layout.dialog_episode)
                episodeAdapter = EpisodeAdapter().also {
                    it.submitList(episodes)
                }
                window?.setGravity(Gravity.END)
                window?.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                val llm = LinearLayoutManager(context)
                findViewById<RecyclerView>(R.id.rv_episode).run {
                    adapter = episodeAdapter
                    layoutManager = llm
                    itemAnimator = null
                    DividerDecoration.builder(context)
                        .colorRes(android.R.color.transparent)
                        .size(12, 1)
                        .showLastDivider()
                        .build()
                        .addTo(this)
                }
                // With reversed layout, position is still the adapter position, so episodeIndex
                // keeps the list's own order.
                episodeAdapter?.setOnItemClickListener { adapter, view, position ->
                    if (adapter.getItem(position) != null) {
                        episodeIndex = position
                        onSelectedEpisode?.invoke(position)
                    }
                }
                // The icon toggles reversed layout and turns 180° to show the order. The flag
                // lives only as long as this dialog.
                findViewById<ImageView>(R.id.iv_icon).apply {
                    setOnClickListener {
                        if (reversed) {
                            llm.reverseLayout = false
                            rotation = 0f
                        } else {
                            llm.reverseLayout = true
                            rotation = 180f
                        }
                        reversed = !reversed
                    }
                }
            }
        }
        if (!episodeDialog!!.isShowing) {
            episodeAdapter?.submitList(episodes)
            episodeDialog!!.show()
            episodeAdapter?.notifyItem(episodeIndex)
        }
    }

    private var speedDialog: Dialog? = null
    /**
     * speedAdapter is made from speedIndex only at first build, and touchSurfaceUp also reads it
     * to restore the speed after a long press.
     */
    private fun showSpeedDialog() {
        if (speedDialog == null) {
            speedDialog = Dialog(context, R.style.video_function_dialog)
            speedDialog!!.apply {
                setContentView(R.layout.dialog_episode)
                window?.setGravity(Gravity.END)
                window?.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                findViewById<TextView>(R.id.tv_title).text = "倍速"
                findViewById<ImageView>(R.id.iv_icon).let {
                    it.setImageResource(R.drawable.ic_close_white)
                    it.setOnClickListener { dismiss() }
                }
                findViewById<RecyclerView>(R.id.rv_episode).run {
                    itemAnimator = null
                    layoutManager = LinearLayoutManager(context)
                    speedAdapter = SpeedAdapter(speedIndex)
                    adapter = speedAdapter
                    DividerDecoration.builder(context)
                        .colorRes(android.R.color.transparent)
                        .size(10, 1)
                        .showLastDivider()
                        .asSpace()
                        .build()
                        .addTo(this)
                }
                // Example: speed 2.0 gives playSpeed 200 and moveTime 8000 / 2.0 = 4000 ms, so
                // comments scroll faster to match the video.
                speedAdapter?.setOnItemClickListener { adapter, view, position ->
                    val speed = speedAdapter!!.getSpeed(position)
                    setSpeed(speed)
                    speedIndex = position
                    danmaku.controller.config.common.playSpeed = (100 * speed).toInt()
                    danmaku.controller.config.scroll.moveTime = (8000 / speed).toLong()
                }
            }
        }
        if (!speedDialog!!.isShowing) {
            speedDialog!!.show()
        }
    }

    private var scaleDialog: Dialog? = null

    private fun showScaleDialog() {
        if (scaleDialog == null) {
            scaleDialog = Dialog(context, R.style.video_function_dialog)
            val adapter = ScaleAdapter(scaleIndex)
            scaleDialog!!.apply {
                setContentView(R.layout.dialog_episode)
                window?.setGravity(Gravity.END)
                window?.setLayout(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                findViewById<TextView>(R.id.tv_title).text = "显示比例"
                findViewById<ImageView>(R.id.iv_icon).let {
                    it.setImageResource(R.drawable.ic_close_white)
                    it.setOnClickListener { dismiss() }
                }
                findViewById<RecyclerView>(R.id.rv_episode).run {
                    itemAnimator = null
                    layoutManager = LinearLayoutManager(context)
                    this.adapter = adapter
                    DividerDecoration.builder(context)
                        .colorRes(android.R.color.transparent)
                        .size(10, 1)
                        .showLastDivider()
                        .asSpace()
                        .build()
                        .addTo(this)
                }
                // setShowType changes a global display type held by GSYVideoType.
                // changeTextureViewShowType and requestLayout then apply it to this player's
                // surface.
                adapter.setOnItemClickListener { adapter, view, position ->
                    adapter.getItem(position)?.let {
                        scaleIndex = position
                        GSYVideoType.setShowType(it.scale)
                        changeTextureViewShowType()
                        mTextureView?.requestLayout()
                    }
                }
            }
        }
        if (!scaleDialog!!.isShowing) {
            scaleDialog!!.show()
        }
    }

    /**
     * Dismisses and drops every dialog so none outlives the view, then stops and clears danmaku
     * and cancels any source countdown.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        speedDialog?.dismiss()
        episodeDialog?.dismiss()
        sourceDialog?.dismiss()
        creditsDialog?.dismiss()
        danmakuDialog?.dismiss()
        scaleDialog?.dismiss()
        sourceDialog = null
        speedDialog = null
        episodeDialog = null
        creditsDialog = null
        danmakuDialog = null
        scaleDialog = null
        danmaku.controller.stop()
        danmaku.controller.clear()
        scope?.cancel()
        Log.w(TAG, "onDetachedFromWindow: ")
    }
}

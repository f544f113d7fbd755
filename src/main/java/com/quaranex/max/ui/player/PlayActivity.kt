/*
 * Plays one video, identified by the vodId intent extra, and keeps a Compose details view, DLNA
 * casting, picture-in-picture and reward ads in step with it. onCreate builds the layout, requests
 * details and favorite state, then wires listeners and player callbacks. Data flows from the view
 * model's flows into the player: a successful analysis result gives the URL that is played
 * locally, or sent to the connected renderer while casting. Player callbacks send source, episode,
 * credits and danmaku choices back to the view model. The cast listener and the exit handler
 * update castDevice, deviceControl, isConnectCast and castProgress together.
 */
package com.quaranex.max.ui.player

import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.widget.RelativeLayout
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.android.cast.dlna.dmc.DLNACastManager
import com.android.cast.dlna.dmc.control.DeviceControl
import com.android.cast.dlna.dmc.control.OnDeviceControlListener
import com.android.cast.dlna.dmc.control.ServiceActionCallback
import com.bytedance.danmaku.render.engine.render.draw.text.TextData
import com.common.ad.ad.AdConfig
import com.common.ad.ad.RewardListener
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.quaranex.max.R
import com.quaranex.max.data.local.eneity.PlayerHistory
import com.quaranex.max.ext.isEnablePlayerAd
import com.quaranex.max.ext.toast
import com.quaranex.max.ui.dialog.CastDialogFragment
import com.quaranex.max.ui.dialog.DanmakuData
import com.quaranex.max.ui.dialog.FullScreenDanmakuDialog
import com.quaranex.max.ui.dialog.LoadingDialog
import com.quaranex.max.ui.theme.SeeVideoTheme
import com.quaranex.max.util.MkvUtils
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.support.lastchange.EventedValue
import org.fourthline.cling.support.model.PositionInfo
import org.fourthline.cling.support.model.TransportState

/**
 * Hilt generates Hilt_PlayActivity as a subclass of BasePlayer, which is what lets viewModels()
 * supply an injected view model here.
 */
@AndroidEntryPoint(BasePlayer::class)
class PlayActivity : Hilt_PlayActivity<StandardGSYVideoPlayer>(), RewardListener {
    private val viewModel: PlayerViewModel by viewModels()

    private val rootView by lazy { findViewById<RelativeLayout>(R.id.play_root) }
    val player by lazy { findViewById<CSPlayer>(R.id.gsy_player) }
    private val composeView by lazy { findViewById<ComposeView>(R.id.compose_content) }
    val loadingDialog by lazy { LoadingDialog(this) }

    private val fullScreenDanmakuDialog by lazy { FullScreenDanmakuDialog(this) }

    private val castDialog by lazy { CastDialogFragment() }
    /**
     * Set when a renderer reports connected, and cleared together with deviceControl when casting
     * ends or another device replaces it.
     */
    private var castDevice: Device<*, *, *>? = null
    var deviceControl: DeviceControl? = null

    // Created on first access when no history was loaded yet
    var playerHistory: PlayerHistory? = null
        get() {
            // The apply binds only to the newly created instance, so a history that already exists
            // keeps its own create and update times.
            return field ?: PlayerHistory().also { field = it }.apply {
                this.createTime = System.currentTimeMillis()
                this.updateTime = System.currentTimeMillis()
            }
        }
    /**
     * Set from picture-in-picture changes and read in onStop to decide whether stopping should
     * finish the activity.
     */
    private var isInPip = false
    private var isConnectCast = false
    private var isRewardArrived = false
    /**
     * Last position reported by the renderer, in milliseconds; null until the first report and
     * reset after it is used to seek locally.
     */
    var castProgress: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing plus the insets listener below pads the root so the player stays
        // clear of the status and navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.Black.toArgb())
        )
        setContentView(R.layout.activity_play)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        initVideoBuilderMode()
        composeView.setContent {
            SeeVideoTheme {
                // The details screen gets the same player instance the activity controls, so both
                // act on one playback.
                VideoDetails(viewModel, player)
            }
        }
        getData()
        initListener()
        initPlayer()
    }

    /**
     * Records the mode for onStop, lets the player adjust its UI, and resumes video so playback
     * carries on in the small window and after returning.
     */
    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isInPip = isInPictureInPictureMode
        player.currentPlayer.enterPIP(isInPictureInPictureMode)
        player.currentPlayer.onVideoResume()
    }

    override fun onStart() {
        super.onStart()
        // Binding here keeps device discovery and control available while the screen is visible;
        // it is unbound in onDestroy.
        DLNACastManager.bindCastService(this)
    }

    /**
     * While casting, local playback stays paused because the renderer is playing; otherwise a
     * player still in its normal state is started from scratch, and any other state resumes.
     */
    override fun onRestart() {
        super.onRestart()
        if (!player.currentPlayer.isCast()) {
            if (player.currentState == GSYVideoView.CURRENT_STATE_NORMAL) {
                player.startPlayLogic()
            } else {
                player.currentPlayer.onVideoResume()
            }
        }
    }

    /**
     * Closing the picture-in-picture window stops the activity, so in that mode stopping ends the
     * screen instead of leaving it paused in the background.
     */
    override fun onStop() {
        super.onStop()
        player.onVideoPause()
        if (isInPip) {
            finish()
        }
    }

    /**
     * The player is released before the cast service is unbound and before the base class tears
     * down.
     */
    override fun onDestroy() {
        player.release()
        DLNACastManager.unbindCastService(this)
        super.onDestroy()
    }


    private fun initPlayer() {
        player.setAutoFullWithSize(true)
        player.backButton.setOnClickListener { finish() }
        player.onDanmakuInputClick = {
            fullScreenDanmakuDialog.show()
        }
        // With 10 episodes at index 9, nextIndex is 10, which is not below 10, so the last-episode
        // toast shows; with no source loaded the size is 0 and the toast always shows.
        player.onNextEpisode = {
            val episodesSize =
                viewModel.playerSource.value?.episodes?.size
                    ?: 0
            val nextIndex = viewModel.episodesIndex.value + 1
            if (nextIndex < episodesSize) {
                viewModel.setEpisodesIndex(nextIndex)
            } else {
                toast("本集已是最后一集！")
            }
        }
        player.onSelectedSource = {
            viewModel.setPlayerSource(it)
        }
        player.onSelectedEpisode = {
            viewModel.setEpisodesIndex(it)
        }
        // Only the already-granted branch calls enterPIP(true) directly; after a fresh grant, the
        // player learns of the mode through onPictureInPictureModeChanged.
        player.onPictureInPictureClick = {
            if (!XXPermissions.isGrantedPermission(
                    this, PermissionLists.getPictureInPicturePermission()
                )
            ) {
                XXPermissions.with(this)
                    .permission(PermissionLists.getPictureInPicturePermission())
                    .request { _, never ->
                        if (never.isNotEmpty()) {
                            XXPermissions.isDoNotAskAgainPermissions(this, never)
                        } else {
                            val params = PictureInPictureParams.Builder().build()
                            enterPictureInPictureMode(params)
                        }
                    }

            } else {
                player.currentPlayer.enterPIP(true)
                val params = PictureInPictureParams.Builder().build()
                enterPictureInPictureMode(params)

            }
        }
        // Credits are stamped with the vodId from the intent (0 if the extra is missing) before
        // the view model stores them.
        player.onCreditsChange = {
            Log.w(TAG, "onCreditsChange: ")
            it.vodId = intent.getIntExtra("vodId", 0)
            viewModel.updateCredits(it)
        }
        // Only a pause saves history; the playing and buffering states are just logged.
        player.setGSYStateUiListener {
            when (it) {
                GSYVideoView.CURRENT_STATE_PLAYING -> {
                    Log.w(TAG, "onStateChanged: 播放中")
                }

                GSYVideoView.CURRENT_STATE_PAUSE -> {
                    Log.w(TAG, "onStateChanged: 暂停中")
                    savePlayHistory()
                }

                GSYVideoView.CURRENT_STATE_PLAYING_BUFFERING_START -> {
                    Log.w(TAG, "onStateChanged: 缓冲中")
                }
            }
        }
        // The loading dialog stays up until onVideoAdLoadSuccess or onVideoAdLoadError dismisses
        // it; the ad id falls back to an empty string when the config has none.
        player.onAdClick = {
            if (isEnablePlayerAd()) {
                // 播放广告
                lifecycleScope.launch {
                    loadingDialog.show()
                    AdConfig.loadRewardVideoAd(
                        this@PlayActivity,
                        MkvUtils.commonConfig?.adConfig?.player.orEmpty(), this@PlayActivity
                    )
                }
            }
        }
        // Local playback pauses while the device picker is open; the picker's dismiss and device
        // callbacks are set in initListener.
        player.onScreenMirrorClick = {
            castDialog.show(supportFragmentManager, this@PlayActivity::class.java.name)
            player.currentPlayer.onVideoPause()
        }
        // Clearing isConnectCast also ends the polling loop in getCastProgress; the last reported
        // renderer position is then applied locally so playback resumes where the renderer was.
        player.onExitCastClick = {
            deviceControl?.stop()
            castDevice?.let { DLNACastManager.disconnectDevice(it) }
            castDevice = null
            deviceControl = null
            isConnectCast = false
            player.setCastName("")
            castProgress?.let {
                castProgress = null
                player.seekTo(it)
            }
        }
        player.onChangeCastClick = {
            castDialog.show(supportFragmentManager, this@PlayActivity::class.java.name)
        }
        // The title joins the details name with the current episode's name, or with an empty
        // string when no episode name is available.
        player.onVideoSizeChanged = {
            viewModel.detailsState.value.let {
                val name = (it as? VideoUiState.Success)?.videoDetailsBean?.name
                val episodeName =
                    viewModel.playerSource.value?.episodes?.get(
                        viewModel.episodesIndex.value
                    )?.episodeName ?: ""
                player.titleTextView.text = "$name $episodeName"
            }
        }
    }

    /**
     * The playerHistory getter never returns null, so a pause always records current position,
     * duration and update time and passes them to the view model.
     */
    private fun savePlayHistory() {
        playerHistory?.run {
            playProgress = player.gsyVideoManager.currentPosition
            totalProgress = player.gsyVideoManager.duration
            updateTime = System.currentTimeMillis()
            viewModel.updateHistory(this)
        }
    }

    /**
     * Polls once a second for as long as a renderer is connected; each result arrives
     * asynchronously and is converted from seconds to milliseconds, so 75 seconds becomes 75000.
     */
    private fun getCastProgress() {
        lifecycleScope.launch {
            while (isConnectCast) {
                deviceControl?.getPositionInfo(object : ServiceActionCallback<PositionInfo> {
                    override fun onFailure(msg: String) {
                        Log.e(TAG, "onFailure: $msg")
                    }

                    override fun onSuccess(result: PositionInfo) {
                        castProgress = result.trackElapsedSeconds * 1000
                    }
                })
                delay(1000L)
            }
        }
    }

    private fun initListener() {
        // Only transport-state and connection events act here; the volume and generic event
        // overrides just defer to the interface defaults.
        val listener = object : OnDeviceControlListener {
            override fun onEventChanged(value: EventedValue<*>) {
                super.onEventChanged(value)
            }

            override fun onRendererVolumeChanged(volume: Int) {
                super.onRendererVolumeChanged(volume)
            }

            override fun onRendererVolumeMuteChanged(mute: Boolean) {
                super.onRendererVolumeMuteChanged(mute)
            }

            // On PLAYING the renderer is moved to the local position so the cast starts where
            // local playback stopped; a STOPPED state while casting counts as the local video
            // completing.
            override fun onAvTransportStateChanged(state: TransportState) {
                super.onAvTransportStateChanged(state)
                if (state == TransportState.PLAYING) {
                    val position = player.gsyVideoManager.currentPosition
                    deviceControl?.seek(position)
                }
                if (state == TransportState.STOPPED && player.isCast()) {
                    player.currentPlayer.onAutoCompletion()
                }
            }

            // If a URL was already analysed, it is sent to the new renderer right away with the
            // details name as its title, and progress polling starts.
            override fun onConnected(device: Device<*, *, *>) {
                super.onConnected(device)
                castDevice = device
                isConnectCast = true
                player.setCastName(device.details.friendlyName)
                castDialog.dismiss()
                (viewModel.analysis.value as? AnalysisState.Success)?.url?.let {
                    val name = (viewModel.detailsState.value as? VideoUiState.Success)?.videoDetailsBean?.name
                    deviceControl?.setAVTransportURI(it, name ?: "")
                }
                getCastProgress()
            }

            override fun onDisconnected(device: Device<*, *, *>) {
                super.onDisconnected(device)
                isConnectCast = false
            }
        }

        // The cast controls are hidden only when no connection exists and no control object is
        // pending; otherwise they stay visible.
        castDialog.setOnDismissRequest {
            if (!isConnectCast && deviceControl == null) {
                player.hideCast()
            } else {
                player.showCast()
            }
        }

        // A different control means a new device, so the old renderer is stopped and disconnected
        // before the new control is kept; castDevice is only set again once onConnected fires.
        // Picking the current device just closes the dialog.
        castDialog.setOnDeviceRequest {
            val newDeviceControl = DLNACastManager.connectDevice(it, listener)
            if (newDeviceControl != deviceControl) {
                deviceControl?.stop()
                castDevice?.let {
                    DLNACastManager.disconnectDevice(device = it)
                    castDevice = null
                }
                deviceControl = newDeviceControl
            } else {
                castDialog.dismiss()
            }
        }

        // The loading text follows every analysis state, but only a success sets up playback; with
        // collect, each value is fully handled, including the cast wait, before the next one is
        // taken.
        lifecycleScope.launch {
            viewModel.analysis.collect {
                player.setLoadingStr(it)
                if (it !is AnalysisState.Success) {
                    return@collect
                }
                val url = it.url
                val name =
                    (viewModel.detailsState.value as? VideoUiState.Success)?.videoDetailsBean?.name
                val episodeName =
                    viewModel.playerSource.value?.episodes?.get(
                        viewModel.episodesIndex.value
                    )?.episodeName
                player.currentPlayer.setUp(url, true, "$name ${episodeName ?: ""}")
                // The URL is always set up on the local player, but while casting it is not played
                // locally; after a 1.5 second wait it goes to the renderer instead.
                if (!player.currentPlayer.isCast()) {
                    player.currentPlayer.startPlayLogic()
                } else {
                    delay(1500)
                    deviceControl?.setAVTransportURI(url, "$name ${episodeName ?: ""}")
                }
            }
        }
        // On success the player gets the details together with the current source and episode
        // index at that moment.
        lifecycleScope.launch {
            viewModel.detailsState.collectLatest {
                (it as? VideoUiState.Success)?.let {
                    player.detailsBean = it.videoDetailsBean
                    player.playerSource = viewModel.playerSource.value
                    player.episodeIndex = viewModel.episodesIndex.value
                }
            }
        }
        lifecycleScope.launch {
            viewModel.episodesIndex.collectLatest {
                player.currentPlayer.episodeIndex = it
            }
        }
        lifecycleScope.launch {
            viewModel.playerSource.collectLatest {
                player.hideErrorTip()
                player.playerSource = it
            }
        }
        // Keeping the emitted history in the field means the getter only creates a fresh one when
        // the flow emits null.
        lifecycleScope.launch {
            viewModel.history.collectLatest {
                playerHistory = it
                player.playerHistory = playerHistory
            }
        }
        lifecycleScope.launch {
            viewModel.danmakuList.collectLatest {
                player.currentPlayer.setDanmakuData(it)
            }
        }
        lifecycleScope.launch {
            // Null credits are ignored, so the player keeps whatever credits it had before.
            viewModel.credits.collectLatest {
                if (it != null) {
                    Log.w(TAG, "credits: $it")
                    player.credits = it
                }
            }
        }
        // The message appears on screen at once as a local entry, then goes to the view model with
        // the current playback position in milliseconds.
        fullScreenDanmakuDialog.setOnSendClickListener { message, color ->
            val danmakuController = player.currentPlayer.getDanmakuController()
            danmakuController.addFakeData(
                TextData().apply {
                    textColor = color
                    text = "我:$message"
                    textStrokeWidth = 2f
                    textSize = 54f
                    layerType = 1001
                }
            )
            val danmakuData = DanmakuData(
                danmaku = message,
                color = Color(color),
                position = player.gsyVideoManager.currentPosition,
                playerPos = null
            )
            viewModel.sendDanmaku(danmakuData)
        }
    }

    /**
     * A missing extra gives vodId 0, which is still passed to both requests.
     */
    private fun getData() {
        val vodId = intent.getIntExtra("vodId", 0)
        viewModel.getVideoDetails(vodId)
        viewModel.getFavoriteState(vodId)
    }

    /**
     * Controls hide after 3500 ms, playback caches while streaming, and a locked fullscreen is
     * available.
     */
    override fun getGSYVideoOptionBuilder(): GSYVideoOptionBuilder {
        return GSYVideoOptionBuilder()
            .setDismissControlTime(3500)
            .setCacheWithPlay(true)
            .setIsTouchWiget(true)
            .setRotateViewAuto(false)
            .setShowFullAnimation(false)
            .setNeedLockFull(true)
            .setSeekRatio(10F)
    }

    override fun getGSYVideoPlayer(): CSPlayer {
        return player
    }

    override fun getDetailOrientationRotateAuto(): Boolean {
        return true
    }

    override fun onVideoRewarded() {
        isRewardArrived = true
    }

    override fun onVideoAdLoadSuccess() {
        loadingDialog.dismiss()
    }

    override fun onVideoAdClosed() {
        // A reward counts only if onVideoRewarded fired before this ad closed, and only once.
        // Closing early grants no ad-free time.
        if (isRewardArrived) {
            isRewardArrived = false
            toast("获得免广告时长奖励")
            player.currentPlayer.rewardArrived()
            player.freeDuration = player.currentPlayer.freeDuration
        }
    }

    /**
     * Dismissing the loading dialog and calling adErrorPlayback lets playback go on even though
     * the ad did not load.
     */
    override fun onVideoAdLoadError(message: String?) {
        toast("加载广告失败：$message")
        loadingDialog.dismiss()
        player.adErrorPlayback()
    }

    override fun clickForFullScreen() {
    }

    companion object {
        private const val TAG = "PlayActivity"

        /**
         * The only entry point shown that puts the vodId extra that getData and onCreditsChange
         * read.
         */
        fun start(context: Context, vodId: Int) {
            context.startActivity(Intent(context, PlayActivity::class.java).apply {
                putExtra("vodId", vodId)
            })
        }
    }
}

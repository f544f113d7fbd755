/*
 * Plays a video file named in the launching intent and lets the user cast it to a DLNA renderer or
 * watch a reward ad for ad-free time. onCreate sets up edge-to-edge insets, picks the Exo2 player
 * manager, starts playback and wires the player's click callbacks to picture-in-picture, the
 * reward ad and the cast dialog. Choosing a device in the dialog connects through DLNACastManager,
 * and the listener then records the device, starts the local HTTP server and sends the media URI.
 * castDevice, deviceControl and isConnectCast are shared by the listener, the dialog callbacks and
 * exitCast. The reward callbacks set and clear isRewardArrived.
 */
package com.quaranex.max.ui.player

import android.app.PictureInPictureParams
import android.os.Bundle
import android.util.Log
import android.widget.RelativeLayout
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.android.cast.dlna.dmc.DLNACastManager
import com.android.cast.dlna.dmc.control.DeviceControl
import com.android.cast.dlna.dmc.control.OnDeviceControlListener
import com.android.cast.dlna.dmc.control.ServiceActionCallback
import com.common.ad.ad.AdConfig
import com.common.ad.ad.RewardListener
import com.quaranex.max.R
import com.quaranex.max.ext.isEnablePlayerAd
import com.quaranex.max.ext.toast
import com.quaranex.max.ui.dialog.CastDialogFragment
import com.quaranex.max.ui.dialog.LoadingDialog
import com.quaranex.max.util.MkvUtils
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.coroutines.launch
import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.support.model.TransportState
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager

@AndroidEntryPoint(BasePlayer::class)
class LocalPlayActivity : Hilt_LocalPlayActivity<StandardGSYVideoPlayer>(), RewardListener{

    /**
     * Set only by onConnected, and cleared when another device is chosen or casting is exited.
     */
    private var castDevice: Device<*, *, *>? = null
    /**
     * Assigned as soon as the dialog connects a different device, before onConnected fires, so the
     * dismiss handler already treats a pending connection as casting.
     */
    private var deviceControl : DeviceControl? = null

    /**
     * True from onConnected until onDisconnected or exitCast.
     */
    private var isConnectCast = false

    /**
     * Set by onVideoRewarded and consumed in onVideoAdClosed.
     */
    private var isRewardArrived = false

    private val rootView by lazy { findViewById<RelativeLayout>(R.id.play_root) }
    /**
     * Looked up as CSPlayer even though the base class is typed on StandardGSYVideoPlayer;
     * getGSYVideoPlayer returns this same view.
     */
    private val player by lazy { findViewById<CSPlayer>(R.id.gsy_player) }
    private val castDialog by lazy { CastDialogFragment() }

    internal val loadingDialog by lazy { LoadingDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(Color.Black.toArgb()))
        setContentView(R.layout.activity_local_play)
        // Pads the root by the system bar insets so the controls stay clear of the bars under
        // edge-to-edge, and passes the insets on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        initVideoBuilderMode()

        // The block runs even when the path extra is missing, so setUp and the cast code below can
        // receive a null path.
        intent.getStringExtra("path").also { path ->
            val title = intent.getStringExtra("title")
            val url = intent.getStringExtra("url")
            // Set before startPlayLogic so that playback uses the Exo2 manager.
            PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)

            player.localPlayer = true
            player.setUp(path,false, title)
            player.startPlayLogic()

            player.backButton.setOnClickListener {
                finish()
            }

            player.onPictureInPictureClick = {
                val params = PictureInPictureParams.Builder().build()
                enterPictureInPictureMode(params)
            }

            player.onAdClick = {
                if ( isEnablePlayerAd() ) {
                    // The loading dialog stays up until onVideoAdLoadSuccess or onVideoAdLoadError
                    // dismisses it; a missing ad id is passed on as an empty string.
                    lifecycleScope.launch {
                        loadingDialog.show()
                        AdConfig.loadRewardVideoAd(this@LocalPlayActivity, MkvUtils.commonConfig?.adConfig?.player ?: "", this@LocalPlayActivity)
                    }
                }
            }

            // Local playback is paused here and resumed by the dismiss handler only if no cast is
            // active or pending.
            player.onScreenMirrorClick = {
                player.onVideoPause()
                castDialog.show(supportFragmentManager, this@LocalPlayActivity.javaClass.name)
            }
            player.onChangeCastClick = {
                castDialog.show(supportFragmentManager, this@LocalPlayActivity.javaClass.name)
            }
            player.onExitCastClick = {
                exitCast()
            }

            val onDeviceControlListener = object : OnDeviceControlListener {
                override fun onConnected(device: Device<*, *, *>) {
                    super.onConnected(device)
                    castDevice = device
                    isConnectCast = true
                    player.setCastName(device.details.friendlyName)
                    castDialog.dismiss()
                    // For a path such as /sdcard/a.mp4 the URI is the server base URL plus that
                    // path and the title is /sdcard/a. A path containing .m3u8 falls back to the
                    // url extra and the title extra. The call goes through the deviceControl field
                    // set in the device callback below.
                    DLNACastManager.startLocalHttpServer()
                    // Local files are served over the local HTTP server; m3u8 streams use the original url
                    deviceControl?.setAVTransportURI( if (path != null && !path.contains(".m3u8")) DLNACastManager.localServer?.baseUrl + path else (url?: ""), if (path != null && !path.contains(".m3u8")) path.substringBeforeLast(".") else ( title ?: "" ), object : ServiceActionCallback<Unit> {
                        override fun onSuccess(result: Unit) {
                            Log.w(TAG, "onSuccess: ")
                        }
                        override fun onFailure(msg: String) {
                            Log.w(TAG, "onFailure: $msg")
                        }
                    })
                }

                override fun onDisconnected(device: Device<*, *, *>) {
                    super.onDisconnected(device)
                    isConnectCast = false
                }

                override fun onAvTransportStateChanged(state: TransportState) {
                    super.onAvTransportStateChanged(state)
                    // Runs on every transition to PLAYING, so the renderer is moved to the local
                    // position each time it resumes.
                    if (state == TransportState.PLAYING) {
                        val progress = player.gsyVideoManager.currentPosition
                        deviceControl?.seek(progress)// 同步进度
                    }
                }

            }

            // Keeps the cast controls visible while a device is connected or pending. Otherwise it
            // hides them and resumes local playback.
            castDialog.setOnDismissRequest {
                if ( isConnectCast || deviceControl != null){
                    player.showCast()
                }else {
                    player.hideCast()
                    player.onVideoResume()
                }
            }
            castDialog.setOnDeviceRequest { device ->
                val newDeviceControl = DLNACastManager.connectDevice(device, onDeviceControlListener)
                if (newDeviceControl != deviceControl) {
                    deviceControl?.stop()
                    castDevice?.let { DLNACastManager.disconnectDevice(it) }
                    castDevice = null
                    deviceControl = newDeviceControl

                } else {
                    castDialog.dismiss()
                }
            }

        }
    }

    /**
     * Releases the current device in the same order as switching devices, and also clears the
     * connected flag and the cast name shown by the player.
     */
    private fun exitCast(){
        deviceControl?.stop()
        castDevice?.let { DLNACastManager.disconnectDevice(it) }
        castDevice = null
        deviceControl = null
        isConnectCast = false
        player.setCastName("")
    }

    override fun onStart() {
        super.onStart()
        DLNACastManager.bindCastService(this)
    }

    override fun onDestroy() {
        // Unbinds before super.onDestroy, while the activity context is still valid.
        DLNACastManager.unbindCastService(this)
        super.onDestroy()
    }

    override fun getGSYVideoOptionBuilder(): GSYVideoOptionBuilder {
        // Builds the options for this player: caching during playback, touch gestures, fixed
        // orientation, no fullscreen animation and a fullscreen lock.
        return GSYVideoOptionBuilder()
            .setCacheWithPlay(true)
            .setIsTouchWiget(true)
            .setRotateViewAuto(false)
            .setShowFullAnimation(false)
            .setNeedLockFull(true)
            .setSeekRatio(10f) // 调大进度条，在全屏状态下可滑动精细控制进度
    }
    override fun getGSYVideoPlayer(): CSPlayer {
        return player
    }

    override fun onVideoRewarded() {
        isRewardArrived = true
    }

    override fun onVideoAdLoadSuccess() {
        loadingDialog.dismiss()
    }

    override fun onVideoAdClosed() {
        // The free-duration reward is granted only if onVideoRewarded fired before this ad closed,
        // and only once.
        if (isRewardArrived) {
            // Cleared before granting, so a later ad closed without a reward grants nothing.
            isRewardArrived = false
            toast("获得免广告时长奖励")
            player.currentPlayer.rewardArrived()
            // The reward is applied on currentPlayer, which may be a fullscreen instance, and its
            // free duration is then copied back to the activity's player.
            player.freeDuration = player.currentPlayer.freeDuration
        }
    }

    override fun onVideoAdLoadError(error: String?) {
        toast("加载广告失败：$error")
        loadingDialog.dismiss()
        // A failed load dismisses the loading dialog and hands control back to the player through
        // adErrorPlayback.
        player.adErrorPlayback()
    }

    /**
     * Left empty, so this activity adds nothing when fullscreen is requested.
     */
    override fun clickForFullScreen() {}

    override fun getDetailOrientationRotateAuto(): Boolean {
        return true
    }
    companion object {
        private const val TAG = "LocalPlayActivity"
    }
}

/*
 * Wraps the TTAdSdk ad SDK: it starts the SDK, then loads and shows splash, rewarded-video and
 * full-screen interstitial ads on an Activity. Start-up and the splash and reward loaders are
 * suspending functions that turn the SDK's listener callbacks into coroutine results, so callers
 * can await them in order. A reward runs in two steps: initReward suspends until the ad loads or
 * fails, then loadRewardVideoAd attaches an interaction listener, shows the ad and passes events
 * to a RewardListener. Interstitials run in the background: a successful load shows the ad at
 * once, and a failure is only logged.
 */
package com.common.ad.ad

import android.app.Activity
import android.app.Application
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no state besides TAG, so calls share only the SDK's own global state, and every loader
 * builds a fresh TTAdNative.
 */
object AdConfig {

    private const val TAG = "AdConfig"

    /**
     * 构建配置
     */
    private fun buildConfig(appId: String): TTAdConfig {
        // useMediation(true) turns on the SDK's mediation layer, which the MediationAdSlot
        // settings in the reward and interstitial slots then configure.
        return TTAdConfig.Builder()
            .appId(appId)
            .appName("jxf")
            .debug(true)
            .useMediation(true)
            .build()
    }

    /**
     * 初始化SDK
     */
    suspend fun initAdSdk(
        context: Application,
        appId: String
    ) = withTimeoutOrNull(5 * 1000L) {
        // The outer withTimeoutOrNull gives three results: true or false from the start callback,
        // or null if neither callback arrives within 5 seconds, which also cancels this inner
        // coroutine.
        suspendCancellableCoroutine<Boolean> { coroutine ->
            try {
                // init has to run before start, and start reports its outcome only through the
                // callback object.
                TTAdSdk.init(context, buildConfig(appId))
                TTAdSdk.start(object : TTAdSdk.Callback {
                    override fun success() {
                        Log.w(TAG, "start success: ")
                        coroutine.resume(true)
                    }

                    override fun fail(code: Int, msg: String?) {
                        Log.w(TAG, "start fail: $code $msg")
                        coroutine.resume(false)
                    }
                })
            } catch (e: Throwable) {
                // Any throw from building the config, init or start turns into false instead of
                // reaching the caller.
                coroutine.resume(false)
            }
        }
    }

    /**
     * Suspends until the splash is closed, not merely loaded. True means it was shown and
     * dismissed. False means loading or rendering failed.
     */
    suspend fun loadSplashAd(activity: Activity, splashId: String) = suspendCancellableCoroutine<Boolean> { coroutine ->
        val ttAdListener = object : TTAdNative.CSJSplashAdListener {
            // A successful load does not resume the coroutine yet; it resumes only when showSplash
            // reports that the splash was closed.
            override fun onSplashLoadSuccess(splashAd: CSJSplashAd) {
                Log.w(TAG, "onSplashLoadSuccess: ")
                showSplash(activity, splashAd) {
                    coroutine.resume(true)
                }
            }

            override fun onSplashLoadFail(splashError: CSJAdError?) {
                Log.w(TAG, "onSplashLoadFail: ${splashError?.msg}")
                coroutine.resume(false)
            }

            override fun onSplashRenderSuccess(splashAd: CSJSplashAd?) {
                Log.w(TAG, "onSplashRenderSuccess: ")
            }

            override fun onSplashRenderFail(splashAd: CSJSplashAd?, renderError: CSJAdError?) {
                Log.e(TAG, "onSplashRenderFail: ${renderError?.msg}")
                // A splash that fails to render never closes, so the caller goes on here.
                if (coroutine.isActive) coroutine.resume(false)
            }
        }
        // The whole display size in pixels is the accepted image size, for example 1080 by 2340 on
        // such a screen.
        val metrics = activity.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val adSlot = AdSlot.Builder().setCodeId(splashId).setImageAcceptedSize(width, height).build()
        val ttAdNative = TTAdSdk.getAdManager().createAdNative(activity)
        // The 5_000 passed here goes to the SDK call; this coroutine has no timeout of its own and
        // waits for one of the listener callbacks.
        ttAdNative.loadSplashAd(adSlot, ttAdListener, 5_000)
    }

    private fun showSplash(
        activity: Activity, csjSplashAd: CSJSplashAd, onClose: () -> Unit
    ) {
        // Because the container is added over android.R.id.content, the splash covers the
        // activity's content area without touching the activity's own layout.
        val contentView = activity.findViewById<View>(android.R.id.content) as ViewGroup
        val container = FrameLayout(activity)
        csjSplashAd.setSplashAdListener(object : CSJSplashAd.SplashAdListener {
            override fun onSplashAdShow(csjSplashAd: CSJSplashAd?) {

            }

            override fun onSplashAdClose(csjSplashAd: CSJSplashAd?, closeType: Int) {
                // The parent check means a container that has already been detached is not removed
                // again; the view is removed before onClose, so the caller resumes with the splash
                // already gone.
                val parentView = container.parent
                if (parentView is ViewGroup) {
                    parentView.removeView(container)
                }
                onClose()
            }

            override fun onSplashAdClick(csjSplashAd: CSJSplashAd?) {

            }
        })
        // The white background fills any part of the full-size container that the splash view
        // leaves uncovered.
        container.setBackgroundColor(Color.WHITE)
        contentView.addView(
            container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The close listener is set and the container is attached before the splash view goes in,
        // so the close path can always find the container's parent.
        container.addView(csjSplashAd.splashView)
    }

    private suspend fun initReward(
        activity: Activity,
        rewardedId: String,
        rewardListener: RewardListener
    ): TTRewardVideoAd? {
        // suspendCoroutine is not cancellable, so the caller stays suspended until onError or
        // onRewardVideoAdLoad fires, and each of them tells rewardListener before it resumes.
        return suspendCoroutine { coroutine ->
            val adSlot = AdSlot.Builder()
                .setCodeId(rewardedId)
                .setOrientation(1)
                .setUserID("用户id")
                .setMediationAdSlot(
                    MediationAdSlot.Builder()
                        .setBidNotify(true)
                        .setExtraObject("pangle", "额外信息")
                        .setExtraObject("gdt", "额外信息")
                        .setExtraObject("ks", "额外信息")
                        .setExtraObject("baidu", "额外信息")
                        .setExtraObject("#", "额外信息")
                        .setExtraObject("tt_gdt_developer_view", "额外信息")
                        .setExtraObject("tt_gdt_developer_view_logo", "额外信息")
                        .setExtraObject("tt_gdt_developer_view_logo", "额外信息")
                        .setExtraObject("gromoreExtra", "额外信息")
                        .build()
                )
                .build()
            val ttAdNative = TTAdSdk.getAdManager().createAdNative(activity)
            ttAdNative.loadRewardVideoAd(adSlot, object : TTAdNative.RewardVideoAdListener {
                override fun onError(code: Int, message: String?) {
                    Log.w(TAG, "激励视频-加载失败 code = $code, msg = $message")
                    // A null SDK message reaches the listener as an empty string, and the null
                    // result tells loadRewardVideoAd to show nothing.
                    rewardListener.onVideoAdLoadError(message ?: "")
                    coroutine.resume(null)
                }

                override fun onRewardVideoAdLoad(ttRewardVideoAd: TTRewardVideoAd?) {
                    Log.w(TAG, "激励视频-加载成功")
                    rewardListener.onVideoAdLoadSuccess()
                    // The SDK may pass a null ad here; it is returned as is, and the safe calls in
                    // loadRewardVideoAd then skip both the listener and the show.
                    coroutine.resume(ttRewardVideoAd)
                }

                override fun onRewardVideoCached() {

                }

                override fun onRewardVideoCached(ttRewardVideoAd: TTRewardVideoAd?) {
                    Log.w(TAG, "激励视频-缓存成功")
                }
            })
        }
    }

    suspend fun loadRewardVideoAd(
        activity: Activity,
        rewardedId: String,
        rewardListener: RewardListener
    ) {
        // Without a ready SDK, the listener gets an error and no load is started.
        if (!TTAdSdk.isSdkReady()) {
            rewardListener.onVideoAdLoadError("请先初始化SDK")
            return
        }
        // This suspends until the load finishes; rewardListener has already heard about load
        // success or failure by the time it returns.
        val ad = initReward(activity, rewardedId, rewardListener)
        ad?.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
            override fun onAdShow() {
                Log.w(TAG, "激励视频-展示")
            }

            override fun onAdVideoBarClick() {
                Log.w(TAG, "激励视频-点击")
            }

            override fun onAdClose() {
                Log.w(TAG, "激励视频-关闭")
                rewardListener.onVideoAdClosed()
            }

            override fun onVideoComplete() {
                Log.w(TAG, "激励视频-播放完成")
            }

            // Playback errors use the same onVideoAdLoadError callback as load failures, so the
            // listener can tell them apart only by the message text.
            override fun onVideoError() {
                Log.w(TAG, "激励视频-播放错误")
                rewardListener.onVideoAdLoadError("播放错误")
            }

            // This is only logged; the listener is told about rewards in onRewardArrived instead.
            override fun onRewardVerify(
                rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?
            ) {
                Log.w(
                    TAG, "激励视频-奖励认证：$rewardVerify"
                )
            }

            override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                Log.w(TAG, "激励视频-奖励到达：$isRewardValid")
                // Only a valid reward counts.
                if (isRewardValid) rewardListener.onVideoRewarded()
            }

            override fun onSkippedVideo() {
                Log.w(TAG, "激励视频-跳过视频")
            }
        })
        // The listener is attached before showRewardVideoAd so no early show or close event is
        // missed. The function returns once the show starts, not when the ad closes, and a null ad
        // does nothing.
        ad?.showRewardVideoAd(activity)
    }

    // ---------------------------------------------------------------------------------------------
    //                                  插屏
    // ---------------------------------------------------------------------------------------------

    fun loadInterstitial(activity: Activity, interstitialId: String) {
        // The mediation slot asks for the video to be muted.
        val fullScreenSlot = AdSlot.Builder().setCodeId(interstitialId).setOrientation(1)
            .setMediationAdSlot(MediationAdSlot.Builder().setMuted(true).build()).build()
        val ttAdNative = TTAdSdk.getAdManager().createAdNative(activity)
        ttAdNative.loadFullScreenVideoAd(fullScreenSlot, object : TTAdNative.FullScreenVideoAdListener {
            override fun onFullScreenVideoAdLoad(ttFullScreenVideoAd: TTFullScreenVideoAd) {
                Log.w(TAG, "插屏-加载成功")
                // The ad is shown as soon as it loads and is never stored for later use.
                showInterstitialAd(activity, ttFullScreenVideoAd)
            }

            override fun onFullScreenVideoCached() {

            }

            override fun onFullScreenVideoCached(ttFullScreenVideoAd: TTFullScreenVideoAd?) {

            }

            // A failed load is only logged; the caller gets no signal and nothing is shown.
            override fun onError(code: Int, message: String?) {
                Log.w(TAG, "插屏-加载失败 code = $code , msg = $message")
            }
        })
    }

    private fun showInterstitialAd(activity: Activity, fullScreenVideoAd: TTFullScreenVideoAd) {
        // Every interaction callback here only logs, so the caller cannot learn when the
        // interstitial closes.
        fullScreenVideoAd.setFullScreenVideoAdInteractionListener(object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
            override fun onAdShow() {
                Log.w(TAG, "插屏-显示")
            }

            override fun onAdVideoBarClick() {
                Log.w(TAG, "插屏-点击")
            }

            override fun onAdClose() {
                Log.w(TAG, "插屏-关闭")
            }

            override fun onVideoComplete() {
                Log.w(TAG, "插屏-播放完成")
            }

            override fun onSkippedVideo() {
                Log.w(TAG, "插屏-跳过")
            }
        })
        fullScreenVideoAd.showFullScreenVideoAd(activity)
    }

}

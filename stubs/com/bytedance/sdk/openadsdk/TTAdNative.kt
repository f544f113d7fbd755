// Stand-in for the Pangle (CSJ) ad SDK's ad loader, com.bytedance.sdk.openadsdk.TTAdNative: each
// load answers "no ad" unless TTAdSdk.deliverNextAd() was called, then it delivers a stand-in ad.
package com.bytedance.sdk.openadsdk

import android.content.Context

interface TTAdNative {
    fun loadSplashAd(adSlot: AdSlot, listener: CSJSplashAdListener, timeout: Int)
    fun loadRewardVideoAd(adSlot: AdSlot, listener: RewardVideoAdListener)
    fun loadFullScreenVideoAd(adSlot: AdSlot, listener: FullScreenVideoAdListener)

    interface CSJSplashAdListener {
        fun onSplashLoadSuccess(splashAd: CSJSplashAd)
        fun onSplashLoadFail(splashError: CSJAdError?)
        fun onSplashRenderSuccess(splashAd: CSJSplashAd?)
        fun onSplashRenderFail(splashAd: CSJSplashAd?, renderError: CSJAdError?)
    }

    interface RewardVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onRewardVideoAdLoad(ad: TTRewardVideoAd?)
        fun onRewardVideoCached()
        fun onRewardVideoCached(ad: TTRewardVideoAd?)
    }

    interface FullScreenVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd)
        fun onFullScreenVideoCached()
        fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?)
    }
}

internal class StandInAdNative(private val context: Context) : TTAdNative {

    /**
     * The slot and the timeout are ignored, and every callback runs on the calling thread before
     * this method returns; the SDK loads the slot's ad over the network and answers later.
     */
    override fun loadSplashAd(adSlot: AdSlot, listener: TTAdNative.CSJSplashAdListener, timeout: Int) {
        if (!TTAdSdk.takeAd()) return listener.onSplashLoadFail(CSJAdError(NO_AD, NO_AD_MSG))
        val ad = StandInSplashAd(context, !TTAdSdk.cutShort)
        listener.onSplashLoadSuccess(ad)
        if (TTAdSdk.cutShort) listener.onSplashRenderFail(ad, CSJAdError(RENDER_FAIL, RENDER_FAIL_MSG))
        else listener.onSplashRenderSuccess(ad)
    }

    override fun loadRewardVideoAd(adSlot: AdSlot, listener: TTAdNative.RewardVideoAdListener) {
        if (!TTAdSdk.takeAd()) return listener.onError(NO_AD, NO_AD_MSG)
        val ad = StandInRewardVideoAd(!TTAdSdk.cutShort)
        listener.onRewardVideoAdLoad(ad)
        listener.onRewardVideoCached()
        listener.onRewardVideoCached(ad)
    }

    override fun loadFullScreenVideoAd(adSlot: AdSlot, listener: TTAdNative.FullScreenVideoAdListener) {
        if (!TTAdSdk.takeAd()) return listener.onError(NO_AD, NO_AD_MSG)
        val ad = StandInFullScreenVideoAd()
        listener.onFullScreenVideoAdLoad(ad)
        listener.onFullScreenVideoCached()
        listener.onFullScreenVideoCached(ad)
    }

    private companion object {
        /** The SDK's code for "no ad to fill the slot". */
        const val NO_AD = 20001
        const val NO_AD_MSG = "暂无广告"
        const val RENDER_FAIL = 40000
        const val RENDER_FAIL_MSG = "渲染失败"
    }
}

// Stand-in for the Pangle (CSJ) ad SDK, com.bytedance.sdk.openadsdk: no ad service is reached.
// Every load answers "no ad" through its error callback, unless a test has called
// TTAdSdk.deliverNextAd(): the next load then delivers an ad that shows and closes, or, when cut
// short, a splash that fails to render or a rewarded video whose reward is not valid.
package com.bytedance.sdk.openadsdk

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

object TTAdSdk {
    private var config: TTAdConfig? = null
    private var ready = false
    private val deliverNext = AtomicBoolean(false)
    @Volatile internal var cutShort = false

    interface Callback {
        fun success()
        fun fail(code: Int, msg: String?)
    }

    @JvmStatic
    fun init(context: Context, config: TTAdConfig) {
        this.config = config
    }

    /** Succeeds once [init] has been given an app id. */
    @JvmStatic
    fun start(callback: Callback) {
        ready = !config?.appId.isNullOrEmpty()
        if (ready) callback.success() else callback.fail(4000, "init with an app id first")
    }

    @JvmStatic
    fun isSdkReady() = ready

    @JvmStatic
    fun getAdManager(): TTAdManager = AdManager

    /** Test hook: the next load of any kind delivers an ad instead of answering "no ad". */
    @JvmStatic
    fun deliverNextAd(cutShort: Boolean = false) {
        this.cutShort = cutShort
        deliverNext.set(true)
    }

    internal fun takeAd() = deliverNext.getAndSet(false)

    private object AdManager : TTAdManager {
        override fun createAdNative(context: Context): TTAdNative = StandInAdNative(context)
    }
}

interface TTAdManager {
    fun createAdNative(context: Context): TTAdNative
}

class TTAdConfig private constructor(val appId: String?) {
    class Builder {
        private var appId: String? = null
        fun appId(appId: String) = apply { this.appId = appId }
        fun appName(appName: String) = this
        fun debug(debug: Boolean) = this
        fun useMediation(useMediation: Boolean) = this
        fun build() = TTAdConfig(appId)
    }
}

class AdSlot private constructor() {
    class Builder {
        fun setCodeId(codeId: String) = this
        fun setImageAcceptedSize(width: Int, height: Int) = this
        fun setOrientation(orientation: Int) = this
        fun setUserID(userId: String) = this
        fun setMediationAdSlot(slot: com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot) = this
        fun build() = AdSlot()
    }
}

// Stand-in for the Pangle (CSJ) ad SDK's splash ad, com.bytedance.sdk.openadsdk.CSJSplashAd: a
// blank view that reports it was shown once attached and closes when its countdown is over; one
// that did not render shows nothing and never closes.
package com.bytedance.sdk.openadsdk

import android.content.Context
import android.view.View

interface CSJSplashAd {
    val splashView: View
    fun setSplashAdListener(listener: SplashAdListener)

    interface SplashAdListener {
        fun onSplashAdShow(csjSplashAd: CSJSplashAd?)
        fun onSplashAdClose(csjSplashAd: CSJSplashAd?, closeType: Int)
        fun onSplashAdClick(csjSplashAd: CSJSplashAd?)
    }
}

class CSJAdError(val code: Int, val msg: String?)

internal class StandInSplashAd(context: Context, rendered: Boolean) : CSJSplashAd {
    private var listener: CSJSplashAd.SplashAdListener? = null

    override val splashView = View(context).apply {
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (!rendered) return
                listener?.onSplashAdShow(this@StandInSplashAd)
                v.postDelayed({ listener?.onSplashAdClose(this@StandInSplashAd, COUNT_DOWN_OVER) }, COUNT_DOWN_MS)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    override fun setSplashAdListener(listener: CSJSplashAd.SplashAdListener) {
        this.listener = listener
    }

    private companion object {
        const val COUNT_DOWN_MS = 5_000L
        /** The SDK's close type for a splash whose countdown ran out. */
        const val COUNT_DOWN_OVER = 2
    }
}

// Stand-in for the Pangle (CSJ) ad SDK's full-screen (interstitial) video, com.bytedance.sdk
// .openadsdk.TTFullScreenVideoAd: showing it plays nothing; it reports shown, watched and closed.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.os.Handler
import android.os.Looper

interface TTFullScreenVideoAd {
    fun setFullScreenVideoAdInteractionListener(listener: FullScreenVideoAdInteractionListener)
    fun showFullScreenVideoAd(activity: Activity)

    interface FullScreenVideoAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onSkippedVideo()
    }
}

internal class StandInFullScreenVideoAd : TTFullScreenVideoAd {
    private var listener: TTFullScreenVideoAd.FullScreenVideoAdInteractionListener? = null

    override fun setFullScreenVideoAdInteractionListener(
        listener: TTFullScreenVideoAd.FullScreenVideoAdInteractionListener
    ) {
        this.listener = listener
    }

    /**
     * The activity is unused; all three callbacks arrive back to back in one main-thread post,
     * with no playback time between them.
     */
    override fun showFullScreenVideoAd(activity: Activity) {
        Handler(Looper.getMainLooper()).post {
            listener?.run {
                onAdShow()
                onVideoComplete()
                onAdClose()
            }
        }
    }
}

// Stand-in for the Pangle (CSJ) ad SDK's rewarded video, com.bytedance.sdk.openadsdk
// .TTRewardVideoAd: showing it plays nothing; it reports shown, watched, rewarded (valid or not)
// and closed.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper

interface TTRewardVideoAd {
    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener)
    fun showRewardVideoAd(activity: Activity)

    interface RewardAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onVideoError()
        fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?)
        fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?)
        fun onSkippedVideo()
    }
}

internal class StandInRewardVideoAd(private val valid: Boolean) : TTRewardVideoAd {
    private var listener: TTRewardVideoAd.RewardAdInteractionListener? = null

    override fun setRewardAdInteractionListener(listener: TTRewardVideoAd.RewardAdInteractionListener) {
        this.listener = listener
    }

    /**
     * The activity is unused and all callbacks come in one main-thread post; the reward amount of
     * 1 and the null reward name are fixed values here.
     */
    override fun showRewardVideoAd(activity: Activity) {
        Handler(Looper.getMainLooper()).post {
            listener?.run {
                onAdShow()
                onVideoComplete()
                onRewardVerify(valid, 1, null, 0, null)
                onRewardArrived(valid, 0, Bundle())
                onAdClose()
            }
        }
    }
}

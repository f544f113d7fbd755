/*
 * Callbacks that report a video ad's load success or error, its reward and its closing.
 */
package com.common.ad.ad

interface RewardListener {
    fun onVideoRewarded()
    fun onVideoAdClosed()
    fun onVideoAdLoadSuccess()
    fun onVideoAdLoadError(message: String?)
}

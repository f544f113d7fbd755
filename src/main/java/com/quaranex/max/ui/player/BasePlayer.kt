package com.quaranex.max.ui.player

import com.shuyu.gsyvideoplayer.GSYBaseActivityDetail
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer

/**
 * The base of the player activities: one GSY player that pauses, resumes and is released with the
 * activity and goes fullscreen from its fullscreen button.
 */
abstract class BasePlayer<T : GSYBaseVideoPlayer> : GSYBaseActivityDetail<T>()

/*
 * Carries one danmaku entry in mutable fields; only color may be null.
 */
package com.quaranex.max.entity.request

data class DanmakuRequest (
    var videoId: String ="",
    var videoTime: Long = 0L,
    var episodeIndex: Int = 0,
    var content: String = "",
    var color: String? = null
)

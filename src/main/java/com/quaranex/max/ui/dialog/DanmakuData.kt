package com.quaranex.max.ui.dialog

import androidx.compose.ui.graphics.Color

/**
 * A danmaku the user sends: its text, colour and the playback position (ms) it belongs to.
 */
data class DanmakuData(
    val danmaku: String,
    val color: Color?,
    val position: Long,
    val playerPos: Int? = null
)

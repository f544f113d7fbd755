package com.quaranex.max.util

/**
 * The player's danmaku settings: shown or not, text size in px, text alpha (0..255) and the
 * number of lines. Change a copy from MkvUtils.danmakuConfig and assign it back to keep it.
 */
data class DanmakuSetting(
    var isOpen: Boolean = true,
    var textSize: Float = 48f,
    var textArgb: Int = 255,
    var textLineCount: Int = 4
)

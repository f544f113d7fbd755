package com.quaranex.max.entity.response

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization accepts input with any of these keys
 * missing.
 */
@Serializable
data class DanmakuBean(
    val color: String = "",
    val content: String = "",
    val fontSize: Int = 0,
    val videoTime: Long = 0L
)

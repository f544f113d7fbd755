package com.quaranex.max.entity.response

import com.alibaba.fastjson2.annotation.JSONCreator
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization accepts input with any of these keys
 * missing.
 */
@Serializable
data class DanmakuBean @JSONCreator constructor(
    val color: String = "",
    val content: String = "",
    val fontSize: Int = 0,
    val videoTime: Long = 0L
)

package com.quaranex.max.entity.response

import com.alibaba.fastjson2.JSONReader
import com.alibaba.fastjson2.annotation.JSONType
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization accepts input with any of these keys
 * missing. fastjson2 fills the fields themselves: the defaults give the class more than one
 * constructor, and which one it would pick is not fixed.
 */
@Serializable
@JSONType(deserializeFeatures = [JSONReader.Feature.FieldBased])
data class DanmakuBean(
    val color: String = "",
    val content: String = "",
    val fontSize: Int = 0,
    val videoTime: Long = 0L
)

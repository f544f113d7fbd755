/*
 * Immutable holder pairing a count and duration with a VIP level string.
 */
package com.quaranex.max.entity.response

data class UserLevelBean(
    val count: Int,
    val duration: Int,
    val vipLevel: String
)

/*
 * Pairs an id and a name with the VideoBean entries listed under them.
 */
package com.quaranex.max.entity.response

data class RecommendedBean(
    val id: Int,
    val name: String,
    val videos: List<VideoBean>,
)

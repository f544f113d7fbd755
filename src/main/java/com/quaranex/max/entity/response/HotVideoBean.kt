/*
 * Carries one video's listing details, including its score, year, picture and blurb.
 */
package com.quaranex.max.entity.response

/**
 * Only actor is a var, so it is the one field that can change after parsing.
 */
data class HotVideoBean(
    val id: Int,
    val area: String,
    val classify: String,
    val language: String,
    var actor: String,
    val name: String,
    val remarks: String,
    val score: Double,
    val typeId: Int,
    val videoPic: String,
    val year: String,
    val blurb: String,
)

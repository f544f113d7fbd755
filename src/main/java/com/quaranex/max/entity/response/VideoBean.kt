/*
 * Data holder for one video; only actor can be reassigned after construction.
 */
package com.quaranex.max.entity.response

data class VideoBean(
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
    val videoPicSlide: String?,
    val year: String
)

/*
 * Holds a danmaku reply, with every field nullable and entries stored as untyped lists.
 */
package com.quaranex.max.entity.response

data class DanmukuResponse(
    val code: Int?,
    val danmuku: List<List<Any?>>?,
    val danum: Int?,
    val name: String?,
    val msg: String?
)

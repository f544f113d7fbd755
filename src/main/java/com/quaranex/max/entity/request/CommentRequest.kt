/*
 * Carries one comment's values; both reply fields default to null when omitted.
 */
package com.quaranex.max.entity.request

data class CommentRequest(
    val aid: Int = 0, val cid: Int = 0, val context: String = "",
    val replyUid: Int? = null, val replyUser: String? = null
)

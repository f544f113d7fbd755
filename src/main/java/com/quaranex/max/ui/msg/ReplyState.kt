/*
 * Reply target data: user, reply id and cid; defaults empty or zero.
 */
package com.quaranex.max.ui.msg

data class ReplyState(
    val replyUser: String = "",
    val replyId: Int = 0,
    val cid: Int = 0
)

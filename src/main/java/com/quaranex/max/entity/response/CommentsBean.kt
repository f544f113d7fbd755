/*
 * Describes one comment as parsed from JSON by fastjson2, with each property bound to the JSON key
 * of the same name.
 */
package com.quaranex.max.entity.response

import com.alibaba.fastjson2.annotation.JSONField

/**
 * childCount is the only var, so a holder can update the count in place after parsing; because it
 * is a data class property, such a change also changes the results of equals and hashCode.
 */
data class CommentsBean(
    @JSONField(name = "aid")
    val aid: Int,
    @JSONField(name = "cid")
    val cid: Int,
    @JSONField(name = "context")
    val context: String,
    @JSONField(name = "createTime")
    val createTime: Long,
    @JSONField(name = "id")
    val id: Int,
    @JSONField(name = "readState")
    val readState: Int,
    @JSONField(name = "replyUid")
    val replyUid: Int,
    @JSONField(name = "replyUser")
    val replyUser: String,
    @JSONField(name = "state")
    val state: Int,
    @JSONField(name = "uid")
    val uid: Int,
    @JSONField(name = "userPic")
    val userPic: String,
    @JSONField(name = "childCount")
    var childCount: Int,
    @JSONField(name = "username")
    val username: String
)

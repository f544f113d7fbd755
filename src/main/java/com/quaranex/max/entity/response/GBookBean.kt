/*
 * Holds one entry with its content, reply, reply time and read status, parsed from a JSON
 * response.
 */
package com.quaranex.max.entity.response

import com.alibaba.fastjson2.annotation.JSONField

/**
 * Only id, state and createdAt are renamed. They are read from the JSON keys gbookId, gbookStatus
 * and gbookTime.
 */
data class GBookBean (
    @param:JSONField(name = "gbookId")
    val id: Int,
    @param:JSONField(name = "gbookStatus")
    val state: Int,
    @param:JSONField(name = "gbookTime")
    val createdAt: Long,
    val reply: String,
    val replyTime: Long,
    val content: String,
    val readStatus: Int,
)

/*
 * Describes one banner as parsed from JSON by fastjson2, with each property bound to the JSON key
 * of the same name.
 */
package com.quaranex.max.entity.response

import com.alibaba.fastjson2.annotation.JSONField

/**
 * Unlike AnnouncementBean, it has no Room table or Parcelable support, and its createdAt and
 * updatedAt are Int rather than Long.
 */
data class BannerBean(
    @JSONField(name = "content")
    val content: String,
    @JSONField(name = "correlation")
    val correlation: Int,
    @JSONField(name = "createdAt")
    val createdAt: Int,
    @JSONField(name = "id")
    val id: Int,
    @JSONField(name = "link")
    val link: String,
    @JSONField(name = "pic")
    val pic: String,
    @JSONField(name = "sort")
    val sort: Int,
    @JSONField(name = "state")
    val state: Int,
    @JSONField(name = "title")
    val title: String,
    @JSONField(name = "type")
    val type: Int,
    @JSONField(name = "updatedAt")
    val updatedAt: Int
)

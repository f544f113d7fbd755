/*
 * Maps a tab JSON object into TabBean through fastjson2, with its extra attributes in the nested
 * Extend; each JSONField binds a property to its JSON key.
 */
package com.quaranex.max.entity.response

import com.alibaba.fastjson2.annotation.JSONField

data class TabBean(
    @JSONField(name = "id")
    val id: Int,
    @JSONField(name = "extend")
    val extend: Extend,
    @JSONField(name = "name")
    val name: String,
    @JSONField(name = "sort")
    val sort: Int,
    @JSONField(name = "state")
    val state: Int
) {
    /**
     * Every Extend value, year included, is a String. The JSON key class is bound to classify
     * because class is a Kotlin keyword.
     */
    data class Extend(
        @JSONField(name = "area")
        val area: String,

        @JSONField(name = "class")
        val classify: String,

        @JSONField(name = "director")
        val director: String,

        @JSONField(name = "lang")
        val lang: String,

        @JSONField(name = "star")
        val star: String,

        @JSONField(name = "state")
        val state: String,

        @JSONField(name = "version")
        val version: String,

        @JSONField(name = "year")
        val year: String
    )
}

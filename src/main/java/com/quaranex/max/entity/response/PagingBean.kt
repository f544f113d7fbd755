/*
 * Holds one page of a generic list result together with its paging counters.
 */
package com.quaranex.max.entity.response

data class PagingBean<T>(
    val limit: Int,
    val page: Int,
    val totalCount: Int,
    val totalPage: Int,
    val list: List<T>,
)

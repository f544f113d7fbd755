/*
 * Wraps a single TabBean as the response payload.
 */
package com.quaranex.max.entity.response

data class HomeDataBean(
    val tabBean: TabBean,
)

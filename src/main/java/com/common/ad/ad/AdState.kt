/*
 * Immutable ad result holding a flag, numeric code, optional message and untyped payload, all
 * defaulted.
 */
package com.common.ad.ad

data class AdState (
    val isInt:Boolean = false,

    val code :Int = 0,
    val msg :String? ="",
    val objects:Any? = null
)

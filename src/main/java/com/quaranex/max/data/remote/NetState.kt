package com.quaranex.max.data.remote

/**
 * The state of a request as the screens show it: loading (with or without a visible loader),
 * its result, or its error.
 */
sealed class NetState {
    data class Loading(val isShow: Boolean) : NetState()
    data class Success<out T>(val data: T) : NetState()
    data class Error(val exception: Throwable) : NetState()
}

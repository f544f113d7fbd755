package com.quaranex.max.data.remote

/**
 * The server's wrapper around every answer: code 200 is success, 10200 means a captcha is
 * required or was wrong; msg tells why otherwise.
 */
data class BaseResponse<T>(
    val code: Int = 0,
    val msg: String? = null,
    val data: T? = null
)

package com.quaranex.max.exception

/** The server asks for a captcha, or the one sent was wrong. */
class CaptchaException(message: String?) : Exception(message)

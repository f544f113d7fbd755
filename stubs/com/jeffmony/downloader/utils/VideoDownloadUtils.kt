// Replacement for the JeffMony video downloader (com.jeffmony.downloader): its size formatting.
package com.jeffmony.downloader.utils

import java.text.DecimalFormat

object VideoDownloadUtils {
    private const val KB = 1024L

    /** 0B, 512B, 1.50KB, 15.00MB, 1.20GB. */
    @JvmStatic
    fun getSizeStr(size: Long): String {
        val format = DecimalFormat("0.00")
        return when {
            size >= KB * KB * KB -> format.format(size.toDouble() / (KB * KB * KB)) + "GB"
            size >= KB * KB -> format.format(size.toDouble() / (KB * KB)) + "MB"
            size >= KB -> format.format(size.toDouble() / KB) + "KB"
            else -> "${size.coerceAtLeast(0)}B"
        }
    }
}

package com.quaranex.max.manager

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 下载结果: one answer per url from [CustomDownloadManager], true once the download is accepted
 * (pending, or already finished), false when it fails. Each listener hears it once.
 */
object DownloadManager {
    private val listeners = ConcurrentHashMap<String, MutableList<(Boolean) -> Unit>>()

    fun addListener(url: String, listener: (success: Boolean) -> Unit) {
        listeners.computeIfAbsent(url) { CopyOnWriteArrayList() }.add(listener)
    }

    internal fun onResult(url: String, success: Boolean) {
        listeners.remove(url)?.forEach { it(success) }
    }
}

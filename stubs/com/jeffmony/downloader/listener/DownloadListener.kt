// Replacement for the JeffMony video downloader (com.jeffmony.downloader): the global listener,
// called on the main thread with the task whose state changed.
package com.jeffmony.downloader.listener

import com.jeffmony.downloader.model.VideoTaskItem

abstract class DownloadListener {
    open fun onDownloadPending(item: VideoTaskItem) {}
    open fun onDownloadStart(item: VideoTaskItem) {}
    open fun onDownloadProgress(item: VideoTaskItem) {}
    open fun onDownloadSpeed(item: VideoTaskItem) {}
    open fun onDownloadPause(item: VideoTaskItem) {}
    open fun onDownloadError(item: VideoTaskItem) {}
    open fun onDownloadSuccess(item: VideoTaskItem) {}
}

// Replacement for the JeffMony video downloader (com.jeffmony.downloader): answer to
// VideoDownloadManager.fetchDownloadItems.
package com.jeffmony.downloader.listener

import com.jeffmony.downloader.model.VideoTaskItem

fun interface IDownloadInfosCallback {
    fun onDownloadInfos(items: List<VideoTaskItem>?)
}

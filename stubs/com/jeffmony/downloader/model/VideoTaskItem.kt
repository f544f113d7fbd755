// Replacement for the JeffMony video downloader (com.jeffmony.downloader): one download task, with
// the fields the app reads. The task list lives in VideoDownloadManager.
package com.jeffmony.downloader.model

import com.jeffmony.downloader.utils.VideoDownloadUtils

class VideoTaskItem(val url: String, val coverUrl: String, val title: String, val groupName: String) {
    var taskState = VideoTaskState.DEFAULT
    var filePath: String? = null
    var totalSize = 0L
    var downloadSize = 0L
    /** Bytes a second over the last report. */
    var speed = 0f
    var percent = 0f

    val isCompleted get() = taskState == VideoTaskState.SUCCESS
    val downloadSizeString: String get() = VideoDownloadUtils.getSizeStr(downloadSize)
    val speedString get() = VideoDownloadUtils.getSizeStr(speed.toLong()) + "/s"
}

/** The library's task states. */
object VideoTaskState {
    const val DEFAULT = 0
    const val PENDING = -1
    const val START = 2
    const val DOWNLOADING = 3
    const val SUCCESS = 5
    const val ERROR = 6
    const val PAUSE = 7
}

package com.quaranex.max.ui.download

import com.jeffmony.downloader.model.VideoTaskItem
import com.jeffmony.downloader.utils.VideoDownloadUtils
import com.quaranex.max.manager.CustomDownloadManager
import kotlinx.coroutines.flow.Flow
import com.jeffmony.downloader.model.VideoTaskState as TaskState

/** A task's state as the download page shows it. */
enum class VideoTaskState { DEFAULT, PENDING, PARSING, DOWNLOADING, SUCCESS, ERROR, PAUSE }

/** What happens to one task while the page watches it. */
sealed class DownloadEvent {
    data object Add : DownloadEvent()
    data object Error : DownloadEvent()
    data object Pause : DownloadEvent()
    /** [progress] in percent, [formatString] as "1.00MB/4.00MB". */
    data class Progress(val progress: Float, val formatString: String) : DownloadEvent()
    data object Success : DownloadEvent()
}

val VideoTaskItem.status: VideoTaskState
    get() = when (taskState) {
        TaskState.PENDING -> VideoTaskState.PENDING
        TaskState.START -> VideoTaskState.PARSING
        TaskState.DOWNLOADING -> VideoTaskState.DOWNLOADING
        TaskState.SUCCESS -> VideoTaskState.SUCCESS
        TaskState.ERROR -> VideoTaskState.ERROR
        TaskState.PAUSE -> VideoTaskState.PAUSE
        else -> VideoTaskState.DEFAULT
    }

/** Bytes downloaded so far. */
val VideoTaskItem.cacheSize get() = downloadSize

val VideoTaskItem.downloadEventFlow: Flow<DownloadEvent>? get() = CustomDownloadManager.event(url)

/** The task's speed, e.g. "1.20MB/s". */
val VideoTaskItem.speedFlow: Flow<String>? get() = CustomDownloadManager.speed(url)

/** 0B, 512B, 1.50KB, 15.00MB, 1.20GB. */
fun Long.formatFileSize(): String = VideoDownloadUtils.getSizeStr(this)

/*
 * Wraps the VideoDownloadManager singleton and turns its callbacks into flows the download page
 * can collect. init must run before anything else: it sets the cache folder, installs the one
 * global listener and asks for the first task list. Each state callback goes through changed. That
 * can answer DownloadManager's per-url listeners, emits a per-url event, refreshes the speed,
 * fetches the whole task list again into tasks and announces the url on changedUrl. Per-url event
 * and speed flows are made on first use and shared, so the UI and the listener reach the same
 * instance whichever comes first.
 */
package com.quaranex.max.manager

import android.content.Context
import com.jeffmony.downloader.VideoDownloadManager
import com.jeffmony.downloader.listener.DownloadListener
import com.jeffmony.downloader.listener.IDownloadInfosCallback
import com.jeffmony.downloader.model.VideoTaskItem
import com.quaranex.max.MainApplication
import com.quaranex.max.ui.download.DownloadEvent
import com.quaranex.max.ui.download.formatFileSize
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/**
 * 视频下载管理: runs the downloads on [VideoDownloadManager] and keeps, for the download page, the
 * task list and each task's events and speed as flows; answers [DownloadManager]'s listeners.
 */
object CustomDownloadManager {
    /**
     * A getter, so each use calls getInstance() again instead of holding the instance in a field.
     */
    private val downloader get() = VideoDownloadManager.getInstance()

    // Every task, finished or not, as the downloader last handed it over.
    private val tasks = MutableSharedFlow<List<VideoTaskItem>>(replay = 1)
    /**
     * Each fetch answer replaces the replayed list, with a null list stored as empty; all() reads
     * the newest one back from the replay cache.
     */
    private val taskListCallback = IDownloadInfosCallback { tasks.tryEmit(it.orEmpty()) }
    /**
     * Keyed by url; entries are created by event() and never removed.
     */
    private val events = ConcurrentHashMap<String, MutableSharedFlow<DownloadEvent>>()
    /**
     * Keyed by url like events; speed() creates an entry on first use.
     */
    private val speeds = ConcurrentHashMap<String, MutableStateFlow<String>>()

    /** The url of each task whose state changed. */
    val changedUrl = MutableSharedFlow<String>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Pending and success answer DownloadManager with true and error with false; start and pause
     * leave its listeners waiting. Start sends no event but still refreshes speed, list and
     * changedUrl.
     */
    private val listener = object : DownloadListener() {
        override fun onDownloadPending(item: VideoTaskItem) = changed(item, DownloadEvent.Add, true)
        override fun onDownloadStart(item: VideoTaskItem) = changed(item, null, null)
        override fun onDownloadPause(item: VideoTaskItem) = changed(item, DownloadEvent.Pause, null)
        override fun onDownloadError(item: VideoTaskItem) = changed(item, DownloadEvent.Error, false)
        override fun onDownloadSuccess(item: VideoTaskItem) = changed(item, DownloadEvent.Success, true)

        override fun onDownloadSpeed(item: VideoTaskItem) {
            // A StateFlow keeps only the latest speed text, and an equal value does not reach
            // collectors again.
            speed(item.url).value = item.speedString
        }

        override fun onDownloadProgress(item: VideoTaskItem) {
            // Progress carries the percent and a "downloaded/total" size text; unlike state
            // changes it does not fetch the task list again.
            val size = "${item.downloadSize.formatFileSize()}/${item.totalSize.formatFileSize()}"
            event(item.url).tryEmit(DownloadEvent.Progress(item.percent, size))
        }
    }

    /** Downloads go to the app's files/video folder. */
    fun init(context: Context) {
        // Finished and partial files live under filesDir/video.
        downloader.initConfig(
            VideoDownloadManager.Build(context).setCacheRoot(File(context.filesDir, "video").path).buildConfig()
        )
        downloader.setGlobalDownloadListener(listener)
        downloader.fetchDownloadItems(taskListCallback)
    }

    /**
     * A null accepted means no answer yet, and a null event means nothing goes to the event flow;
     * the speed, list and url steps run on every call.
     */
    private fun changed(item: VideoTaskItem, event: DownloadEvent?, accepted: Boolean?) {
        accepted?.let { DownloadManager.onResult(item.url, it) }
        event?.let { event(item.url).tryEmit(it) }
        speed(item.url).value = item.speedString
        // Fetching again is what moves a task between the unfinished and finished lists once its
        // state changes.
        downloader.fetchDownloadItems(taskListCallback)
        // The 64-slot extra buffer with DROP_OLDEST lets tryEmit always succeed; under a burst,
        // the oldest urls are dropped first.
        changedUrl.tryEmit(item.url)
    }

    /**
     * No replay, so a collector sees only later events; 16 extra slots with DROP_OLDEST keep
     * progress updates from the listener from ever suspending.
     */
    fun event(url: String) = events.computeIfAbsent(url) {
        MutableSharedFlow(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    }

    /**
     * Shows "-" until the first speed or state callback for that url.
     */
    fun speed(url: String) = speeds.computeIfAbsent(url) { MutableStateFlow("-") }

    fun startDownload(item: VideoTaskItem) = downloader.startDownload(item)

    fun pauseDownloadTask(url: String) = downloader.pauseDownloadTask(url)

    fun resumeDownload(url: String) = downloader.resumeDownload(url)

    fun pauseAllDownloadTasks() = downloader.pauseAllDownloadTasks()

    fun fetchDownloadItems(callback: IDownloadInfosCallback) = downloader.fetchDownloadItems(callback)

    fun removeDownloadInfosCallback(callback: IDownloadInfosCallback) = downloader.removeDownloadInfosCallback(callback)

    /** Removes every download, finished or not, with its file. */
    fun deleteAllVideoFiles() {
        downloader.deleteAllVideoFiles(MainApplication.instance)
        // Without this fetch the replayed list would still hold the deleted tasks.
        downloader.fetchDownloadItems(taskListCallback)
    }

    /**
     * Before the first fetch answer the replay cache is empty, so this gives an empty list.
     */
    private fun all() = tasks.replayCache.firstOrNull().orEmpty()

    /**
     * A snapshot at call time; getAllDownloadTasks gives the same split as a flow.
     */
    fun getAllDownTaskList() = all().filterNot { it.isCompleted }

    fun getAllComTaskList() = all().filter { it.isCompleted }

    /**
     * Each new list from tasks is filtered again, so collectors follow every fetch.
     */
    fun getAllDownloadTasks(): Flow<List<VideoTaskItem>> = tasks.map { list -> list.filterNot { it.isCompleted } }

    fun getAllDownloadCompleteTasks(): Flow<List<VideoTaskItem>> = tasks.map { list -> list.filter { it.isCompleted } }
}

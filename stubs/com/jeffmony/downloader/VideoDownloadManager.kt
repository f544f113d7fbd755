// Replacement for the JeffMony video downloader (com.jeffmony.downloader): downloads each task's URL
// to one file in the configured folder over HTTP with OkHttp (three at a time, resuming a paused
// file with a Range request), reports the changes to the global listener on the main thread and
// keeps its task list in tasks.json in that folder, so tasks survive a restart.
package com.jeffmony.downloader

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.jeffmony.downloader.listener.DownloadListener
import com.jeffmony.downloader.listener.IDownloadInfosCallback
import com.jeffmony.downloader.model.VideoTaskItem
import com.jeffmony.downloader.model.VideoTaskState
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class VideoDownloadConfig(val cacheRoot: String)

class VideoDownloadManager private constructor() {

    class Build(context: Context) {
        private var cacheRoot = File(context.filesDir, "video").path

        fun setCacheRoot(path: String) = apply { cacheRoot = path }
        fun buildConfig() = VideoDownloadConfig(cacheRoot)
    }

    /** One running download; [stopped] once paused or deleted. */
    private class Job(val item: VideoTaskItem) {
        @Volatile var stopped = false
        @Volatile var call: Call? = null

        fun stop() {
            stopped = true
            call?.cancel()
        }
    }

    private val client = OkHttpClient()
    private val pool = Executors.newFixedThreadPool(3) { Thread(it, "video-download").apply { isDaemon = true } }
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "video-progress").apply { isDaemon = true } }
    private val tasks = LinkedHashMap<String, VideoTaskItem>()
    private val jobs = ConcurrentHashMap<String, Job>()
    private val infoCallbacks = CopyOnWriteArrayList<IDownloadInfosCallback>()
    private var handler = Handler(Looper.getMainLooper())
    private var listener: DownloadListener? = null
    private lateinit var root: File

    private val taskFile get() = File(root, "tasks.json")

    /** Reads the task list of config's folder; a task that was running when the app ended is paused. */
    fun initConfig(config: VideoDownloadConfig) {
        jobs.values.forEach { it.stop() }
        jobs.clear()
        handler = Handler(Looper.getMainLooper())
        root = File(config.cacheRoot).apply { mkdirs() }
        synchronized(tasks) {
            tasks.clear()
            val saved = taskFile.takeIf { it.exists() }?.let { JSONArray(it.readText()) } ?: JSONArray()
            for (i in 0 until saved.length()) {
                val item = saved.getJSONObject(i).toItem()
                if (item.taskState != VideoTaskState.SUCCESS && item.taskState != VideoTaskState.ERROR) {
                    item.taskState = VideoTaskState.PAUSE
                    item.downloadSize = File(item.filePath!!).length()
                }
                tasks[item.url] = item
            }
        }
    }

    fun setGlobalDownloadListener(listener: DownloadListener) {
        this.listener = listener
    }

    /**
     * Adds the task (a known URL keeps its task) and starts it. A finished task reports success
     * again, a running one pending again; a URL that is not http(s) reports an error and is not kept.
     */
    fun startDownload(item: VideoTaskItem) {
        if (item.url.toHttpUrlOrNull() == null) {
            item.taskState = VideoTaskState.ERROR
            notify { onDownloadError(item) }
            return
        }
        val task = synchronized(tasks) {
            tasks.getOrPut(item.url) { item.apply { filePath = File(root, fileName(url)).path } }
        }
        if (task.isCompleted) {
            notify { onDownloadSuccess(task) }
            return
        }
        if (jobs[task.url] == null) {
            task.taskState = VideoTaskState.PENDING
            save()
            val job = Job(task)
            jobs[task.url] = job
            pool.execute { run(job) }
        }
        notify { onDownloadPending(task) }
    }

    fun resumeDownload(videoUrl: String) {
        synchronized(tasks) { tasks[videoUrl] }?.let { startDownload(it) }
    }

    fun pauseDownloadTask(videoUrl: String) {
        val job = jobs.remove(videoUrl) ?: return
        synchronized(job) {
            job.stop()
            job.item.taskState = VideoTaskState.PAUSE
            job.item.speed = 0f
        }
        save()
        notify { onDownloadPause(job.item) }
    }

    fun pauseAllDownloadTasks() {
        jobs.keys.toList().forEach { pauseDownloadTask(it) }
    }

    /** Hands every task, finished or not, to each registered callback on the main thread. */
    fun fetchDownloadItems(callback: IDownloadInfosCallback) {
        infoCallbacks.add(callback)
        handler.post {
            val items = synchronized(tasks) { tasks.values.toList() }
            infoCallbacks.forEach { it.onDownloadInfos(items) }
        }
    }

    fun removeDownloadInfosCallback(callback: IDownloadInfosCallback) {
        infoCallbacks.remove(callback)
    }

    /** Stops every download and removes the folder's files and the task list. */
    fun deleteAllVideoFiles(context: Context) {
        jobs.values.forEach { it.stop() }
        jobs.clear()
        synchronized(tasks) {
            tasks.clear()
            root.deleteRecursively()
            root.mkdirs()
        }
    }

    private fun run(job: Job) = synchronized(job.item) {
        val item = job.item
        if (job.stopped) return@synchronized
        val file = File(item.filePath!!)
        var ticker: ScheduledFuture<*>? = null
        try {
            val done = file.length()
            val request = Request.Builder().url(item.url)
                .apply { if (done > 0) header("Range", "bytes=$done-") }
                .build()
            client.newCall(request).also { job.call = it }.execute().use { response ->
                // 416: the file already holds every byte (paused just as it ended).
                if (response.code == 416 && done > 0) return@use
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val append = response.code == 206
                val body = response.body!!
                item.downloadSize = if (append) done else 0
                item.totalSize = if (body.contentLength() < 0) 0 else item.downloadSize + body.contentLength()
                item.taskState = VideoTaskState.START
                save()
                notify { onDownloadStart(item) }
                // Progress and speed every 200 ms, also while the server sends nothing.
                var reportedSize = item.downloadSize
                ticker = timer.scheduleAtFixedRate({
                    val size = item.downloadSize
                    item.speed = (size - reportedSize) * 5f
                    reportedSize = size
                    progress(job)
                }, 200, 200, TimeUnit.MILLISECONDS)
                FileOutputStream(file, append).use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(8192)
                        while (!job.stopped) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            item.downloadSize += read
                        }
                    }
                }
            }
            ticker?.cancel(false)
            if (job.stopped) return@synchronized
            item.downloadSize = file.length()
            if (item.totalSize < item.downloadSize) item.totalSize = item.downloadSize
            progress(job)
            item.speed = 0f
            item.taskState = VideoTaskState.SUCCESS
            jobs.remove(item.url, job)
            save()
            notify { onDownloadSuccess(item) }
        } catch (e: IOException) {
            ticker?.cancel(false)
            if (job.stopped) return@synchronized
            item.taskState = VideoTaskState.ERROR
            item.speed = 0f
            jobs.remove(item.url, job)
            save()
            notify { onDownloadError(item) }
        }
    }

    /** Reports the job's progress unless it is paused by the time the main thread gets it. */
    private fun progress(job: Job) {
        val item = job.item
        synchronized(job) {
            if (job.stopped) return
            item.taskState = VideoTaskState.DOWNLOADING
            item.percent = if (item.totalSize > 0) item.downloadSize * 100f / item.totalSize else 0f
        }
        notify {
            if (!job.stopped) {
                onDownloadSpeed(item)
                onDownloadProgress(item)
            }
        }
    }

    private fun notify(event: DownloadListener.() -> Unit) {
        handler.post { listener?.event() }
    }

    /** The URL's MD5 with the extension of its last path segment (mp4 when it has none). */
    private fun fileName(url: String): String {
        val md5 = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val extension = url.toHttpUrlOrNull()?.pathSegments?.last()?.substringAfterLast('.', "")
        return "$md5.${extension?.takeIf { it.isNotEmpty() } ?: "mp4"}"
    }

    private fun save() = synchronized(tasks) {
        if (!root.exists()) return@synchronized
        val array = JSONArray()
        tasks.values.forEach { array.put(it.toJson()) }
        taskFile.writeText(array.toString())
    }

    private fun VideoTaskItem.toJson() = JSONObject()
        .put("url", url).put("coverUrl", coverUrl).put("title", title).put("groupName", groupName)
        .put("taskState", taskState).put("filePath", filePath).put("totalSize", totalSize)
        .put("downloadSize", downloadSize)

    private fun JSONObject.toItem() =
        VideoTaskItem(getString("url"), getString("coverUrl"), getString("title"), getString("groupName")).also {
            it.taskState = getInt("taskState")
            it.filePath = getString("filePath")
            it.totalSize = getLong("totalSize")
            it.downloadSize = getLong("downloadSize")
        }

    companion object {
        private val instance = VideoDownloadManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

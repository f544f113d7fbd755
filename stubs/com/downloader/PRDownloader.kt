// Replacement for PRDownloader (com.downloader, MindorksOpenSource): downloads a URL to a file
// over HTTP with OkHttp, reports progress and the end on the main thread, and can be cancelled.
package com.downloader

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads start without any initialize call, unlike the library, which expects
 * PRDownloader.initialize(context) before the first download.
 */
object PRDownloader {
    internal val client by lazy { OkHttpClient() }
    internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    internal val running = ConcurrentHashMap<Int, DownloadRequest>()
    private val ids = AtomicInteger()

    @JvmStatic
    fun download(url: String?, dirPath: String, fileName: String) =
        DownloadRequestBuilder(url, dirPath, fileName)

    /** Stops the download; its listener hears nothing more and the partial file is removed. */
    @JvmStatic
    fun cancel(downloadId: Int) {
        running[downloadId]?.cancel()
    }

    @JvmStatic
    fun cancelAll() {
        running.values.forEach { it.cancel() }
    }

    /**
     * Ids count up from 1, one per start, so the same URL, folder and file name started twice get
     * two ids; the library derives the id from those three values instead.
     */
    internal fun nextId() = ids.incrementAndGet()
}

class DownloadRequestBuilder(
    private val url: String?, private val dirPath: String, private val fileName: String
) {
    fun build() = DownloadRequest(url, dirPath, fileName)
}

class DownloadRequest(
    private val url: String?, private val dirPath: String, private val fileName: String
) {
    private var progressListener: OnProgressListener? = null
    private var call: Call? = null
    @Volatile private var cancelled = false
    private var downloadId = 0

    fun setOnProgressListener(listener: OnProgressListener) = apply { progressListener = listener }

    /** Starts the download and answers its id for [PRDownloader.cancel]. */
    fun start(listener: OnDownloadListener): Int {
        downloadId = PRDownloader.nextId()
        PRDownloader.running[downloadId] = this
        val request = url?.toHttpRequest()
        if (request == null) {
            finish { listener.onError(Error(connectionException = IOException("bad url: $url"))) }
            return downloadId
        }
        call = PRDownloader.client.newCall(request).also {
            it.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    finish { listener.onError(Error(connectionException = e)) }
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use { save(it, listener) }
                }
            })
        }
        return downloadId
    }

    private fun String.toHttpRequest() = runCatching { Request.Builder().url(this).build() }.getOrNull()

    private fun save(response: Response, listener: OnDownloadListener) {
        if (!response.isSuccessful) {
            finish { listener.onError(Error(response.code, response.message)) }
            return
        }
        val body = response.body!!
        val total = body.contentLength()
        val file = File(dirPath, fileName)
        val temp = File(dirPath, "$fileName.temp")
        try {
            File(dirPath).mkdirs()
            var current = 0L
            var reported = 0L
            temp.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (!cancelled) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        current += read
                        // At most one progress report per 100 ms, and one at the end.
                        val now = System.currentTimeMillis()
                        if (now - reported >= 100) {
                            reported = now
                            report(current, total)
                        }
                    }
                }
            }
            if (cancelled) {
                temp.delete()
                return
            }
            report(current, total)
            file.delete()
            if (!temp.renameTo(file)) throw IOException("cannot write $file")
            finish { listener.onDownloadComplete() }
        } catch (e: IOException) {
            temp.delete()
            finish { listener.onError(Error(connectionException = e)) }
        }
    }

    private fun report(current: Long, total: Long) {
        val listener = progressListener ?: return
        PRDownloader.mainHandler.post { if (!cancelled) listener.onProgress(Progress(current, total)) }
    }

    private fun finish(callback: () -> Unit) {
        PRDownloader.mainHandler.post {
            PRDownloader.running.remove(downloadId)
            if (!cancelled) callback()
        }
    }

    internal fun cancel() {
        cancelled = true
        call?.cancel()
        PRDownloader.running.remove(downloadId)
    }
}

fun interface OnProgressListener {
    fun onProgress(progress: Progress)
}

interface OnDownloadListener {
    fun onDownloadComplete()
    fun onError(error: Error?)
}

class Progress(val currentBytes: Long, val totalBytes: Long)

/** A failed download: the server's answer ([isServerError]) or the connection's fault. */
class Error(
    val responseCode: Int = 0,
    val serverErrorMessage: String? = null,
    val connectionException: Throwable? = null,
) {
    val isServerError get() = connectionException == null
    val isConnectionError get() = connectionException != null
}

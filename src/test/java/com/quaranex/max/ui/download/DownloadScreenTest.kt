/*
 * Drives the download page of OfflineActivity through CustomDownloadManager. The first test feeds
 * it a loopback server that holds its answers, so progress, pause, resume and completion can each
 * be seen at a set byte count. The second downloads a stub-server file and re-initialises the
 * manager as a new start would. It then opens the finished item.
 */
package com.quaranex.max.ui.download

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import com.jeffmony.downloader.model.VideoTaskItem
import com.quaranex.max.StubServer
import com.quaranex.max.manager.CustomDownloadManager
import com.quaranex.max.ui.player.LocalPlayActivity
import com.quaranex.max.ui.splash.OfflineActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadScreenTest {

    @get:Rule
    val compose = createAndroidComposeRule<OfflineActivity>()

    /**
     * Unlike await, this does not move the main looper's clock; it only polls the semantics tree
     * for up to 5 seconds.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun downloadingListShowsProgressPausesResumesAndMovesToCompleted() {
        // 16 KB with two held answers: the first gives 8 KB, and the resumed second gives half of
        // the remaining 8 KB.
        val server = HeldServer(16 * 1024, holds = 2)
        CustomDownloadManager.startDownload(VideoTaskItem(server.url, "", "片名 第1集", "线路一"))
        // 8.00KB of 16.00KB is what the first held answer sends.
        waitFor("8.00KB/16.00KB")
        compose.onNodeWithText("下载中").assertExists()
        waitFor("B/s", substring = true)

        // Tapping a downloading item pauses it; tapping again resumes with a Range request from
        // 8192.
        compose.onNodeWithText("第1集").performClick()
        waitFor("暂停")
        compose.onNodeWithText("第1集").performClick()
        // The second held answer sends 4 KB more: 8192 + 4096 = 12288 of 16384.
        waitFor("12.00KB/16.00KB")
        compose.onNodeWithText("全部暂停").performClick()
        waitFor("暂停")
        // holds is now 0, so the next resume gets the remaining 4 KB in full and the task
        // completes.
        compose.onNodeWithText("开始全部").performClick()

        compose.onNodeWithText("已完成").performClick()
        waitFor("16.00KB")
        compose.onNodeWithText("第1集").assertExists()
        compose.waitUntil { compose.onAllNodesWithText("开始全部").fetchSemanticsNodes().isEmpty() }
        // close releases any exchanges still held, then stops the server.
        server.close()
    }

    @Test
    fun completedDownloadSurvivesARestartAndOpensLocalPlayActivity() {
        StubServer.start()
        CustomDownloadManager.startDownload(VideoTaskItem(StubServer.base + "media/1/1.mp4", "", "星海行者 正片", "直连"))
        // The stub file is 16408 bytes, shown as 16408 / 1024 ≈ 16.02KB.
        waitFor("16.02KB")
        // The next start reads the task list back from the downloader's folder.
        CustomDownloadManager.init(compose.activity.application)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("星海行者 正片"), CustomDownloadManager.getAllComTaskList().map { it.title })

        compose.onNodeWithText("已完成").performClick()
        compose.onNodeWithText("16.02KB").performClick()
        // The tap starts LocalPlayActivity with the title and the local file path as extras.
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(LocalPlayActivity::class.java.name, started.component!!.className)
        assertEquals("星海行者 正片", started.getStringExtra("title"))
        assertEquals(16408L, File(started.getStringExtra("path")!!).length())
    }

    /**
     * Serves size bytes on loopback: the first [holds] answers send half of what is asked and then
     * stay open until [close], so the page sees a download in progress; "bytes=N-" gets a 206.
     */
    private class HeldServer(private val size: Int, private var holds: Int) {
        /**
         * Held answers wait on this latch, and close counts it down once for all of them.
         */
        private val release = CountDownLatch(1)
        /**
         * Port 0 takes a free port, which is read back into url.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A cached pool gives each exchange its own thread, so a held answer does not block
            // the resumed request.
            executor = Executors.newCachedThreadPool()
            createContext("/video.mp4") { exchange ->
                val from = exchange.requestHeaders.getFirst("Range")?.removeSurrounding("bytes=", "-")?.toInt() ?: 0
                // Under the lock, the first holds requests get true and later ones false. For
                // example, with holds = 2 the third request is sent whole.
                val hold = synchronized(this@HeldServer) { holds-- > 0 }
                if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${size - 1}/$size")
                // The declared length is the full remainder, size - from, even on a held answer
                // that writes only half.
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, (size - from).toLong())
                // A failure while writing or waiting is caught, so the handler thread just ends.
                runCatching {
                    exchange.responseBody.write(ByteArray(if (hold) (size - from) / 2 else size - from))
                    exchange.responseBody.flush()
                    // Keeps the connection open with only half sent, so the page shows a download
                    // in progress.
                    if (hold) release.await()
                    exchange.close()
                }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/video.mp4"

        fun close() {
            release.countDown()
            server.stop(0)
        }
    }
}

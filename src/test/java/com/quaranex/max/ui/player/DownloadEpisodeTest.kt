/*
 * Calls PlayerViewModel.download with no activity and reads the outcome from the latest toast and
 * from CustomDownloadManager's task lists. The view model is built from the app's network and
 * database factories on a Room database named max.db. A stub server started before each test
 * supplies the video details. That server can be reconfigured to give a line whose address cannot
 * be downloaded.
 */
package com.quaranex.max.ui.player

import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.quaranex.max.MainApplication
import com.quaranex.max.StubServer
import com.quaranex.max.data.local.AppDatabase
import com.quaranex.max.di.NetworkModule
import com.quaranex.max.manager.CustomDownloadManager
import com.quaranex.max.util.RequestUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The details page's download (PlayerViewModel.download) against the stub server. */
@RunWith(RobolectricTestRunner::class)
class DownloadEpisodeTest {

    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    private val db = Room.databaseBuilder(app, AppDatabase::class.java, "max.db").build()
    /**
     * requestUtils is assigned after construction, so download can use it.
     */
    private val viewModel = PlayerViewModel(
        NetworkModule.provideApiService(NetworkModule.provideOkHttpClient()), db.creditsDao(), db.playerHistoryDao()
    ).apply { requestUtils = RequestUtils() }

    @Before
    fun setUp() = StubServer.start()

    /**
     * Polls every 20 ms, idling the main looper so that posted work and LiveData updates run, and
     * throws after 10 s.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Opens video 5 (长安密卷) on its first source and downloads episode index 1, waiting for the toast. */
    private fun download(): String {
        // JUnit makes a new instance for each test, so details load on the first call and a second
        // call within that test reuses the chosen source.
        if (viewModel.playerSource.value == null) {
            viewModel.getVideoDetails(5)
            waitUntil { viewModel.playerSource.value != null }
        }
        // Reset so the wait sees only this download's toast.
        ShadowToast.reset()
        viewModel.download(1)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun downloadsAnEpisodeAndRefusesItAgain() {
        assertEquals("正在下载", download())
        waitUntil { CustomDownloadManager.getAllComTaskList().isNotEmpty() }
        val task = CustomDownloadManager.getAllComTaskList().single()
        // The title joins video, line name and the episode number, which is one more than the
        // index: index 1 gives 第2集.
        assertEquals("长安密卷 极速线路 第2集", task.title)
        assertEquals(16408L, File(task.filePath!!).length())

        // The same episode again is refused because a task for it exists.
        assertEquals("已存在下载", download())
    }

    @Test
    fun anAddressThatCannotBeDownloadedFails() {
        // One direct line whose address template is rtmp; download fails and no task is left
        // pending.
        StubServer.admin("test/set", """{"sources": [{"sourceCode": "direct", "sourceName": "极速线路", "state": 1, "parse": 0,
            "direct": 1, "download": 1, "parseClient": 0, "parseUrl": "", "kernel": "exo", "ua": "", "header": "",
            "playerCode": "rtmp://{id}/{ep}"}]}""")
        assertEquals("下载失败", download())
        assertTrue(CustomDownloadManager.getAllDownTaskList().isEmpty())
    }
}

/*
 * Runs the history sync worker through a WorkManager made for the test application. It then checks
 * both the local Room table and the stub server's list. logIn stores the user as the app does, and
 * sync enqueues the unique work and idles the main looper until the work finishes. localIds and
 * remoteIds read the vodIds on each side.
 */
package com.quaranex.max.manager

import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.alibaba.fastjson2.JSON
import com.quaranex.max.MainApplication
import com.quaranex.max.StubServer
import com.quaranex.max.data.local.AppDatabase
import com.quaranex.max.data.local.eneity.PlayerHistory
import com.quaranex.max.entity.response.UserBean
import com.quaranex.max.util.MkvUtils
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncWorkManagerTest {

    private val app = ApplicationProvider.getApplicationContext<MainApplication>()
    /**
     * A separate Room instance on the database file max.db, built on first use, which comes after
     * setUp.
     */
    private val dao by lazy { Room.databaseBuilder(app, AppDatabase::class.java, "max.db").build().playerHistoryDao() }

    @Before
    fun setUp() {
        StubServer.start()
        // WorkManager is one per process: this test's application gets its own, configured by it.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))
        // Cleared so that a test starts with no stored user until it calls logIn.
        MkvUtils.userInfo = null
    }

    /** Stores user "test" (two histories on the server: vodId 6 and 10) as the app does after login. */
    private fun logIn() {
        // admin posts JSON, so it also serves to call the login endpoint; the answer holds the
        // user under data.
        val answer = StubServer.admin("api/user/login", """{"userName": "test", "userPwd": "123456"}""")
        MkvUtils.userInfo = JSON.parseObject(answer).getJSONObject("data").to(UserBean::class.java)
    }

    /** Enqueues the sync as the splash does and waits for its end. */
    private fun sync(): WorkInfo.State {
        enqueueHistorySync(app)
        // Idling the main looper on each pass lets tasks posted to it run. The loop ends once the
        // unique work is SUCCEEDED, FAILED or CANCELLED.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            // single() requires exactly one work under the unique name sync_history.
            val state = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync_history").get().single().state
            if (state.isFinished) return state
            Thread.sleep(20)
        }
    }

    private fun localIds() = runBlocking { dao.getAllHistories().map { it.vodId }.toSet() }

    private fun remoteIds(): Set<Int> {
        // The server's list is read with the stored user's token, apart from the worker.
        val request = Request.Builder().url(StubServer.base + "api/history/list").header("Authorization", MkvUtils.userInfo!!.token).build()
        val answer = OkHttpClient().newCall(request).execute().use { it.body!!.string() }
        return JSON.parseObject(answer).getJSONArray("data").map { (it as Map<*, *>)["vodId"] as Int }.toSet()
    }

    @Test
    fun uploadsLocalOnlyRowsAndInsertsRemoteOnlyRows() {
        logIn()
        runBlocking {
            dao.insertHistory(PlayerHistory(vodId = 6, vodName = "城市微光", flag = 1))
            dao.insertHistory(PlayerHistory(vodId = 3, vodName = "极速追击", flag = 1))
        }
        assertEquals(WorkInfo.State.SUCCEEDED, sync())
        // vodId 3 was uploaded, 10 was brought down, and 6 was already on both sides.
        assertEquals(setOf(3, 6, 10), localIds())
        assertEquals(setOf(3, 6, 10), remoteIds())
        // vodId 6 stays a single row rather than gaining a copy from the server.
        assertEquals(1, runBlocking { dao.getAllHistories() }.count { it.vodId == 6 })
    }

    @Test
    fun failsWithoutStoredUserOrOnAnErrorAnswer() {
        runBlocking { dao.insertHistory(PlayerHistory(vodId = 3, flag = 1)) }
        // No user is stored yet, so the work fails and the local row is left as it was.
        assertEquals(WorkInfo.State.FAILED, sync())
        assertEquals(setOf(3), localIds())

        logIn()
        // The list call answers 500, so even with a user the sync fails and inserts nothing.
        StubServer.admin("test/set", """{"fail": ["api/history/list"]}""")
        assertEquals(WorkInfo.State.FAILED, sync())
        assertEquals(setOf(3), localIds())
    }
}

/*
 * Checks the player history DAO against a Room database built the way the app builds it, made for
 * each test and closed after each. One test walks through insert, replace, update, lookups and
 * deletes, checking the ids and row counts they return. The other collects the newest-first Flow
 * on another thread into a channel and checks the list after each change.
 */
package com.quaranex.max.data.local.dao

import com.quaranex.max.data.local.eneity.PlayerHistory
import com.quaranex.max.di.DatabaseModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The given PlayerHistoryDao_Impl, as the app's database hands it out. */
@RunWith(RobolectricTestRunner::class)
class PlayerHistoryDaoTest {

    private val db = DatabaseModule.provideDatabase(RuntimeEnvironment.getApplication())
    private val dao = DatabaseModule.providePlayerHistoryDao(db)

    @After
    fun close() = db.close()

    @Test
    fun insertReplaceUpdateLookUpAndDelete() = runBlocking {
        // insertHistory returns the new row id as a Long. Ids a and b are used later for the
        // replace, the lookups and the deletes.
        val a = dao.insertHistory(PlayerHistory(vodId = 7, flag = 0x01, vodName = "A", updateTime = 100)).toInt()
        val b = dao.insertHistory(PlayerHistory(vodId = 8, flag = 0x10, updateTime = 200)).toInt()
        // Inserting a stored id replaces that row.
        dao.insertHistory(PlayerHistory(id = a, vodId = 7, flag = 0x11, vodName = "A2", updateTime = 300))
        // a, replaced with updateTime 300, lists before b at 200.
        assertEquals(listOf(a, b), dao.getAllHistories().map { it.id })
        assertEquals("A2", dao.getHistoryById(a)?.vodName)
        // queryFavoriteState gives vodId 7's stored flag, which holds both bits after the replace.
        assertEquals(0x11, dao.queryFavoriteState(7))

        val row = dao.getHistoryByVodId(8)!!.apply { playProgress = 5000; episodeName = null }
        // One row is changed; an id that is not stored, such as 999 below, changes none.
        assertEquals(1, dao.updateHistory(row))
        assertEquals(row, dao.getHistoryById(b))
        assertEquals(0, dao.updateHistory(PlayerHistory(id = 999)))
        assertNull(dao.getHistoryByVodId(99))
        assertNull(dao.getHistoryById(999))

        assertEquals(0, dao.deleteHistoryById(999))
        assertEquals(1, dao.deleteHistoryByVodId(7))
        assertEquals(0, dao.deleteHistoryByVodId(7))
        // Left in place so that deleteAllHistories has a row to remove.
        dao.insertHistory(PlayerHistory(vodId = 9))
        assertEquals(1, dao.deleteHistoryById(b))
        dao.deleteAllHistories()
        assertEquals(emptyList<PlayerHistory>(), dao.getAllHistories())
    }

    @Test
    fun flowListsNewestFirstAndEmitsAgainOnChange() = runBlocking {
        val lists = Channel<List<PlayerHistory>>(Channel.UNLIMITED)
        // Collected on IO, so Room's emissions arrive while the runBlocking thread runs the
        // inserts.
        val job = launch(Dispatchers.IO) { dao.getAllHistoriesFlow().collect { lists.send(it) } }
        // Room can emit lists in between, such as after the first of two inserts. next skips lists
        // until the predicate holds, and fails after 5 seconds.
        suspend fun next(until: (List<Int>) -> Boolean) = withTimeout(5000) {
            var vodIds: List<Int>
            do vodIds = lists.receive().map { it.vodId } while (!until(vodIds))
            vodIds
        }
        // The first emission is the empty table.
        assertEquals(emptyList<Int>(), next { true })
        dao.insertHistory(PlayerHistory(vodId = 1, updateTime = 10))
        dao.insertHistory(PlayerHistory(vodId = 2, updateTime = 20))
        assertEquals(listOf(2, 1), next { it.size == 2 })
        dao.updateHistory(dao.getHistoryByVodId(1)!!.apply { updateTime = 30 })
        // Raising vodId 1's updateTime to 30 moves it ahead of vodId 2 at 20.
        assertEquals(listOf(1, 2), next { it.first() == 1 })
        dao.deleteHistoryByVodId(1)
        assertEquals(listOf(2), next { it.size == 1 })
        // Without cancel, the endless collect would keep runBlocking from returning.
        job.cancel()
    }
}

/*
 * Calls RequestUtils.get against the stub server's parse endpoints. It checks that danmaku and
 * play-address JSON decode into the requested types, and that an unknown path throws
 * IllegalStateException.
 */
package com.quaranex.max.util

import com.quaranex.max.StubServer
import com.quaranex.max.entity.response.DanmukuResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestUtilsTest {

    private val requestUtils = RequestUtils()
    private val base = StubServer.base

    @Before
    fun setUp() = StubServer.start()

    @Test
    fun parsesDanmakuAndPlayAddressAnswers() = runBlocking {
        val danmaku = requestUtils.get<DanmukuResponse>("${base}api/parse/danmaku?url=${base}media/5/1.mp4", emptyMap())
        assertEquals(3, danmaku.danum)
        // PlayerViewModel reads [seconds as Int, position, colour, size, text]
        assertEquals(listOf(1, "right", "#FFFFFF", "25", "第一！"), danmaku.danmuku!!.first())

        // The code cp-5-2 resolves to video 5, episode 2; the user-agent header is sent as given.
        val play = requestUtils.get<Map<String, Any?>>("${base}api/parse/url?code=cp-5-2", mapOf("user-agent" to "Max"))
        assertEquals("${base}media/5/2.mp4", play["url"])

        // The inner runBlocking is needed because assertThrows takes a plain, non-suspending
        // lambda.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { requestUtils.get<Map<String, Any?>>("${base}api/none", emptyMap()) }
        }
        // Makes the runBlocking body, and so the test method, return Unit as JUnit requires.
        Unit
    }
}

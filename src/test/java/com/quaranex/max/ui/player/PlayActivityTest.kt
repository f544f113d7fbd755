/*
 * Opens PlayActivity for video 5 through PlayerTests.open against the stub server. It checks how
 * each kind of source resolves, fallback after a failed resolve, history saving and resume,
 * favourites, episode and source switching, and a late parse answer. setUpServer runs before each
 * test and tearDown after. awaitNewVideo wraps each click meant to switch the video. advance moves
 * time on, and manager exposes the active player and its data source. Source lists are replaced by
 * editing PlayerTests.SOURCES as text and sending it through StubServer.admin.
 */
package com.quaranex.max.ui.player

import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.recyclerview.widget.RecyclerView
import com.quaranex.max.R
import com.quaranex.max.StubServer
import com.quaranex.max.ui.player.PlayerTests.advance
import com.quaranex.max.ui.player.PlayerTests.await
import com.quaranex.max.ui.player.PlayerTests.awaitNewVideo
import com.quaranex.max.ui.player.PlayerTests.base
import com.quaranex.max.ui.player.PlayerTests.database
import com.quaranex.max.ui.player.PlayerTests.manager
import com.quaranex.max.ui.player.PlayerTests.open
import com.quaranex.max.ui.player.PlayerTests.view
import com.quaranex.max.ui.player.PlayerTests.viewModel
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager

@RunWith(RobolectricTestRunner::class)
class PlayActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = PlayerTests.setUpServer()

    @After
    fun tearDown() = PlayerTests.tearDown()

    @Test
    fun opensTheVideoAndResolvesEverySourceKind() {
        // Opening starts on the first line, which plays media/5/1.mp4 with the Exo2 manager.
        val player = open(5).get().player
        compose.onNodeWithText("长安密卷").assertExists()
        // 极速线路 is direct, 解析线路 is resolved by the server, 备用线路 by the client's parse address
        assertEquals("${base}media/5/1.mp4", manager.player.dataSource)
        assertTrue(PlayerFactory.getPlayManager() is Exo2PlayerManager)
        // The player kind follows the source: the server-resolved line plays with the Ijk manager.
        awaitNewVideo(player) { compose.onNodeWithText("解析线路").performScrollTo().performClick() }
        assertEquals("${base}media/6/1.mp4", manager.player.dataSource)
        assertTrue(PlayerFactory.getPlayManager() is IjkPlayerManager)
        awaitNewVideo(player) { compose.onNodeWithText("备用线路").performScrollTo().performClick() }
        assertEquals("${base}media/7/1.mp4", manager.player.dataSource)
        // The title joins the video name and the episode.
        assertEquals("长安密卷 第1集", player.titleTextView.text)
    }

    @Test
    fun aFailedResolveShowsTheErrorAndMovesToTheNextSource() {
        val activity = open(5).get()
        // Failing the analysis endpoint makes 解析线路 fail; the error panel counts down 3 s to the
        // next source.
        StubServer.admin("test/set", """{"fail": ["api/video/analysis"]}""")
        compose.onNodeWithText("解析线路").performScrollTo().performClick()
        await("the error shows") { activity.player.view<View>(R.id.rl_error).visibility == View.VISIBLE }
        assertEquals("切换源3s", activity.player.view<TextView>(R.id.tv_next_source).text)
        assertTrue(activity.player.view<TextView>(R.id.tv_loading).text.contains("解析失败"))
        // 3.5 s is past the 3 s countdown, so the next line, 备用线路, takes over and plays
        // media/7/1.mp4.
        advance(3_500)
        await("the next source plays") { PlayerTests.playing(activity.player) }
        assertEquals("${base}media/7/1.mp4", manager.player.dataSource)
    }

    @Test
    fun pausingSavesOneHistoryRowThatTheNextOpenResumes() {
        // A var, because the video is opened a second time after the first activity is destroyed.
        var controller = open(5)
        val player = controller.get().player
        awaitNewVideo(player) { compose.onNodeWithText("解析线路").performScrollTo().performClick() }
        // 第3集 is index 2, which the reopened activity must restore together with the server line.
        awaitNewVideo(player) { compose.onNodeWithText("第3集").performScrollTo().performClick() }
        // 60 s of playback before pausing, so the saved progress should be at least 60_000 ms;
        // while no row exists, it counts as 0.
        advance(60_000)
        controller.pause()
        val dao = database.playerHistoryDao()
        await("the history is saved") { runBlocking { dao.getHistoryByVodId(5) }?.playProgress ?: 0 >= 60_000L }
        assertEquals(0x01, runBlocking { dao.getHistoryByVodId(5) }!!.flag)
        // The first activity is fully stopped and destroyed before the video is opened again.
        controller.stop().destroy()

        controller = open(5)
        // 解析线路 has the source code server.
        assertEquals("server", controller.get().viewModel.playerSource.value?.sourceCode)
        assertEquals(2, controller.get().viewModel.episodesIndex.value)
        assertTrue(manager.currentPosition >= 60_000)
        // both writes of the first leave hit the same row
        assertEquals(1, runBlocking { dao.getAllHistories() }.count { it.vodId == 5 })
    }

    @Test
    fun favouriteTogglesItsBitAndTheEmptyRowGoes() {
        // Favouriting sets the flag to 0x10; unfavouriting leaves no bit set, so the row is
        // deleted rather than kept.
        open(5)
        val dao = database.playerHistoryDao()
        compose.onNodeWithContentDescription("收藏").performClick()
        await("the favourite is saved") { runBlocking { dao.getHistoryByVodId(5) }?.flag == 0x10 }
        compose.onNodeWithContentDescription("取消收藏").performClick()
        await("the row is removed") { runBlocking { dao.getHistoryByVodId(5) } == null }
        assertNull(runBlocking { dao.getHistoryByVodId(5) })
    }

    @Test
    fun episodesAndSourcesFromThePanelsAndTheNextButtonEndingWithAToast() {
        // 解析线路 lists three episodes here
        StubServer.admin("test/set", PlayerTests.SOURCES.replace("\"server\",", "\"server\", \"episodes\": 3,"))
        val activity = open(5).get()
        // After 第11集, next plays the 12th, media/5/12.mp4, and next again only toasts that this is
        // the last one.
        awaitNewVideo(activity.player) { compose.onNodeWithText("第11集").performScrollTo().performClick() }
        activity.player.view<View>(R.id.fullscreen).performClick()
        // In full screen currentPlayer is a separate player, whose controls are used from here on.
        val full = activity.player.currentPlayer
        awaitNewVideo(activity.player) { full.view<View>(R.id.next).performClick() }
        assertEquals("${base}media/5/12.mp4", manager.player.dataSource)
        full.view<View>(R.id.next).performClick()
        assertEquals("本集已是最后一集！", ShadowToast.getTextOfLatestToast())
        // The episode panel is a dialog; clickInDialog taps row 1 of its list, setting
        // episodesIndex to 1.
        awaitNewVideo(activity.player) { full.view<View>(R.id.episode).performClick(); PlayerTests.clickInDialog(R.id.rv_episode, 1).dismiss() }
        assertEquals(1, activity.viewModel.episodesIndex.value)
        // The source panel reuses the rv_episode list; row 1 is 解析线路, and index 1 carries over,
        // giving media/6/2.mp4.
        awaitNewVideo(activity.player) { full.view<View>(R.id.source).performClick(); PlayerTests.clickInDialog(R.id.rv_episode, 1) }
        assertEquals("${base}media/6/2.mp4", manager.player.dataSource)
        full.view<View>(R.id.episode).performClick()
        // The panel now lists the server line's three episodes.
        assertEquals(3, ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_episode).adapter!!.itemCount)
    }

    @Test
    fun onlyTheEpisodeChosenLastPlaysWhenAnEarlierResolveAnswersLater() {
        // the client line's parse address answers for its first episode a moment late
        val parser = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Takes the code after code=; a code ending in -1 waits 1.5 s, and the part after the
            // last '-' names the file, e.g. ...-3 gives media/7/3.mp4.
            createContext("/") { exchange ->
                val code = exchange.requestURI.query.substringAfter("code=")
                if (code.endsWith("-1")) Thread.sleep(1_500)
                val body = """{"url": "${base}media/7/${code.substringAfterLast('-')}.mp4"}""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            // A thread pool serves the delayed request and the later one at the same time.
            executor = Executors.newCachedThreadPool()
            start()
        }
        // Port 0 lets the system pick a free port; the parse address is built from the bound
        // address.
        val parseUrl = "http://${parser.address.hostString}:${parser.address.port}/?code="
        StubServer.admin("test/set", PlayerTests.SOURCES.replace("{base}api/parse/url?code=", parseUrl))
        try {
            val player = open(5).get().player
            // Choosing 备用线路 requests episode 1, whose answer is delayed; 第3集 is chosen before it
            // arrives.
            compose.onNodeWithText("备用线路").performScrollTo().performClick()
            awaitNewVideo(player) { compose.onNodeWithText("第3集").performScrollTo().performClick() }
            // 2 s outlasts the 1.5 s delay, so the late answer has arrived; once idle, the player
            // must still be on episode 3.
            Thread.sleep(2_000)
            PlayerTests.idle()
            assertEquals("${base}media/7/3.mp4", manager.player.dataSource)
        } finally {
            // Stops the parse server even when an assertion fails, freeing its port.
            parser.stop(0)
        }
    }
}

/*
 * Drives the fullscreen player of video 5 under Robolectric through its speed, ratio, danmaku and
 * credits controls. It checks the effects on the shared GSYVideoManager player, MkvUtils settings,
 * the credits DAO and the stub server. Each test opens the screen with PlayerTests.open, then
 * switches to fullscreen before touching anything, because the controls are looked up on the
 * player that fullscreen returns. Time moves only through idle, advance and await on the main
 * looper, so long presses and end-of-video checks depend on those calls rather than on wall time.
 */
package com.quaranex.max.ui.player

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Switch
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.bytedance.danmaku.render.engine.render.draw.text.TextData
import com.quaranex.max.R
import com.quaranex.max.ui.player.PlayerTests.advance
import com.quaranex.max.ui.player.PlayerTests.api
import com.quaranex.max.ui.player.PlayerTests.await
import com.quaranex.max.ui.player.PlayerTests.awaitNewVideo
import com.quaranex.max.ui.player.PlayerTests.clickInDialog
import com.quaranex.max.ui.player.PlayerTests.database
import com.quaranex.max.ui.player.PlayerTests.idle
import com.quaranex.max.ui.player.PlayerTests.manager
import com.quaranex.max.ui.player.PlayerTests.open
import com.quaranex.max.ui.player.PlayerTests.view
import com.quaranex.max.ui.player.PlayerTests.viewModel
import com.quaranex.max.util.MkvUtils
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {

    // Compose runs (the details page) under the rule's clock in every player test.
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Before each test this starts the server, sets the sources and config, initialises the ad SDK
     * and opens the database that the credits test reads.
     */
    @Before
    fun setUp() = PlayerTests.setUpServer()

    /**
     * Destroys each opened activity that is still alive and closes the database, so no playback or
     * request carries into the next test.
     */
    @After
    fun tearDown() = PlayerTests.tearDown()

    /**
     * Clicks the inline player's fullscreen button and runs queued main-looper work so the switch
     * completes. It then returns what activity.player.currentPlayer reports, and the tests find
     * the fullscreen controls on that player.
     */
    private fun fullscreen(activity: PlayActivity): CSPlayer {
        activity.player.view<View>(R.id.fullscreen).performClick()
        idle()
        return activity.player.currentPlayer
    }

    /**
     * Sends one event at (100, 100) with down time and event time both now. A long press is built
     * as a DOWN, then advancing the looper clock, then an UP.
     */
    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100f, 100f, 0))
    }

    /**
     * Speed list item 2 gives 1.5x and ratio list item 1 gives 16:9. A held press then raises the
     * speed and shows ll_speed, and the release returns to the chosen 1.5x rather than to 1x.
     */
    @Test
    fun speedAndRatioPanelsAndTheLongPressSpeedUp() {
        val full = fullscreen(open(5).get())
        full.view<View>(R.id.speed).performClick()
        clickInDialog(R.id.rv_episode, 2)
        assertEquals(1.5f, manager.player.speed)
        full.view<View>(R.id.scale).performClick()
        clickInDialog(R.id.rv_episode, 1)
        assertEquals(GSYVideoType.SCREEN_TYPE_16_9, GSYVideoType.getShowType())

        val surface = full.view<View>(R.id.surface_container)
        touch(surface, MotionEvent.ACTION_DOWN)
        // 800 ms of looper time with the finger down is enough for the long-press speed-up to
        // fire.
        advance(800)
        // the direct source plays on Exo, which speeds up three times
        assertEquals(3f, manager.player.speed)
        assertEquals(View.VISIBLE, full.view<View>(R.id.ll_speed).visibility)
        touch(surface, MotionEvent.ACTION_UP)
        assertEquals(1.5f, manager.player.speed)
    }

    /**
     * The five danmaku of video 5 merge the parsed and server lists in time order. The toggle
     * flips danmakuConfig.isOpen, and the settings dialog writes line count, text size and alpha.
     * A sent line shows locally, trimmed and prefixed, and reaches the server.
     */
    @Test
    fun danmakuMergeSwitchSettingsAndSending() {
        val activity = open(5).get()
        val full = fullscreen(activity)
        // A lambda, so each call reads the items currently in the fullscreen danmaku controller.
        val items = { full.getDanmakuController().items.map { (it as TextData).text } }
        await("the danmaku arrive") { items().size == 5 }
        // parsed at 1 s, 4 s, 9 s and the server's at 3 s, 8 s
        assertEquals(listOf("第一！", "开播啦", "高能预警", "这个开头好看", "弹幕护体"), items())

        // The first click turns danmaku off and the second turns it back on, so isOpen is true
        // again when the settings are checked below.
        full.view<View>(R.id.iv_danmu).performClick()
        assertFalse(MkvUtils.danmakuConfig.isOpen)
        full.view<View>(R.id.iv_danmu).performClick()
        full.view<View>(R.id.iv_danmu_setting).performClick()
        // Scope item 1 is expected to give 8 text lines in the assertion below.
        val dialog = clickInDialog(R.id.rv_scope, 1)
        dialog.findViewById<View>(R.id.iv_font_large).performClick()
        val alpha = dialog.findViewById<SeekBar>(R.id.sb_argb).apply { progress = 128 }
        // Setting progress alone does not commit. onStopTrackingTouch is called by hand, as a
        // user's release would, so that 128 is saved.
        shadowOf(alpha).onSeekBarChangeListener.onStopTrackingTouch(alpha)
        with(MkvUtils.danmakuConfig) {
            assertTrue(isOpen)
            assertEquals(8, textLineCount)
            assertEquals(54f, textSize)
            assertEquals(128, textArgb)
        }

        full.view<View>(R.id.iv_danmu_input).performClick()
        // The input dialog is the newest one shown, so it is taken from ShadowDialog.
        val input = ShadowDialog.getLatestDialog()
        // The padding spaces check trimming: both the local item and the server record carry only
        // "好看".
        input.findViewById<EditText>(R.id.et_dm).setText("  好看  ")
        input.findViewById<View>(R.id.btn_send_dm).performClick()
        assertTrue("我:好看" in items())
        // The send reaches the server asynchronously, so page 0 of video 5's danmaku is polled
        // until it holds the content.
        await("the server has it") { runBlocking { api.getDanmakuList(5, 0) }.data!!.any { it.content == "好看" } }
    }

    /**
     * Sets 30 s opening and 60 s closing credits for video 5 with the switch on. A reopen must
     * then start at or past 30 s, and a seek to 50 s before the end must move to episode index 1.
     * With the switch off, the same seek stays on index 1.
     */
    @Test
    fun creditsAreStoredPerVideoAndSkipOnPrepareAndNearTheEndOnlyWhenSwitchedOn() {
        // ad-free time, so that the five-minute ad wall does not stop the next episode
        MkvUtils.freeDuration = System.currentTimeMillis() + 3_600_000
        // Declared var because the activity is reopened below to read the stored credits back.
        var controller = open(5)
        val full = fullscreen(controller.get())
        full.view<View>(R.id.head_tail).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The switch is turned on before the bars move, so the saved row has isOpen true.
        dialog.findViewById<Switch>(R.id.switch_open).performClick()
        // Each bar's progress is in seconds. onStopTrackingTouch commits it, and a closing value
        // of 60 is stored as closingTime 60.
        for ((id, seconds) in listOf(R.id.sb_opening_credits to 30, R.id.sb_closing_credits to 60)) {
            val bar = dialog.findViewById<SeekBar>(id).apply { progress = seconds }
            shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        }
        val dao = database.creditsDao()
        // The save is not done on return, so the row is polled until its closing time reads 60.
        await("the credits are saved") { runBlocking { dao.getCreditsBy(5) }?.closingTime == 60L }
        // The first activity is fully closed, so the second open starts from the stored row and
        // not from a live player.
        controller.pause().stop().destroy()

        controller = open(5)
        assertTrue(runBlocking { dao.getCreditsBy(5) }!!.isOpen)
        // The opening credits are skipped on prepare, so playback begins at 30 000 ms or later.
        assertTrue(manager.currentPosition >= 30_000)
        // Seeking to 50 s before the end lands inside the 60 s closing credits. One second of
        // looper time lets the skip fire and the next episode start.
        awaitNewVideo(controller.get().player) { manager.seekTo(manager.duration - 50_000); advance(1_000) }
        assertEquals(1, controller.get().viewModel.episodesIndex.value)

        // switched off, the closing credits play on
        fullscreen(controller.get()).view<View>(R.id.head_tail).performClick()
        // Turns the switch off for the episode now playing.
        ShadowDialog.getLatestDialog().findViewById<Switch>(R.id.switch_open).performClick()
        manager.seekTo(manager.duration - 50_000)
        advance(1_000)
        // Without the switch, the same seek and second of time leave the episode index at 1.
        assertEquals(1, controller.get().viewModel.episodesIndex.value)
    }
}

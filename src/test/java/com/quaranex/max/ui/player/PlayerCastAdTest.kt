/*
 * Tests three PlayActivity features on video 5: casting to a DLNA renderer, picture-in-picture,
 * and the ad wall with rewarded ads. Casting picks the device shown as 模拟电视, and the test queries
 * it through the activity's deviceControl. Ads come from TTAdSdk: until deliverNextAd is called,
 * loading one fails. Time moves on through PlayerTests.advance, and idle runs pending work between
 * steps.
 */
package com.quaranex.max.ui.player

import android.content.res.Configuration
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.android.cast.dlna.dmc.control.ServiceActionCallback
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.quaranex.max.R
import com.quaranex.max.ui.player.PlayerTests.advance
import com.quaranex.max.ui.player.PlayerTests.await
import com.quaranex.max.ui.player.PlayerTests.base
import com.quaranex.max.ui.player.PlayerTests.idle
import com.quaranex.max.ui.player.PlayerTests.manager
import com.quaranex.max.ui.player.PlayerTests.open
import com.quaranex.max.ui.player.PlayerTests.playing
import com.quaranex.max.ui.player.PlayerTests.view
import com.quaranex.max.util.MkvUtils
import org.fourthline.cling.support.model.PositionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerCastAdTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = PlayerTests.setUpServer()

    @After
    fun tearDown() = PlayerTests.tearDown()

    @Test
    fun castToTheRendererThenChangeDeviceAndExitAtItsPosition() {
        val activity = open(5).get()
        val player = activity.player
        player.view<View>(R.id.screen_mirror).performClick()
        compose.onNodeWithText("模拟电视").performClick()
        await("the renderer is connected") { player.isCast() }
        assertEquals("模拟电视", player.view<TextView>(R.id.tv_tip).text)
        var info: PositionInfo? = null
        // The renderer is asked for its position; the callback runs only after idle, and its track
        // must be the first line's address.
        activity.deviceControl!!.getPositionInfo(object : ServiceActionCallback<PositionInfo> {
            override fun onSuccess(result: PositionInfo) { info = result }
            override fun onFailure(msg: String) = Unit
        })
        idle()
        assertEquals("${base}media/5/1.mp4", info!!.trackURI)
        advance(5_000)
        // 5 s of cast time must move castProgress to at least 4 s.
        assertTrue(activity.castProgress!! >= 4_000)

        // Changing device and choosing the same renderer keeps the cast going.
        player.view<View>(R.id.tv_change).performClick()
        compose.onNodeWithText("模拟电视").performClick()
        idle()
        assertTrue(player.isCast())

        advance(3_000)
        val castAt = activity.castProgress!!
        // Exiting returns to local playback at or after the cast position read just before.
        player.view<View>(R.id.tv_exit).performClick()
        idle()
        assertFalse(player.isCast())
        assertTrue(playing(player))
        assertTrue(manager.currentPosition >= castAt)
    }

    @Test
    fun pictureInPictureEntersAndClosingItFinishesButNotAfterExpanding() {
        val controller = open(5)
        val activity = controller.get()
        activity.player.view<View>(R.id.pip).performClick()
        // Entering PiP hides the danmaku view; the mode-change callbacks are invoked directly.
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(View.INVISIBLE, activity.player.view<View>(R.id.danmaku_view).visibility)
        activity.onPictureInPictureModeChanged(true, Configuration())
        // expanded back to full screen, going to the background only pauses
        activity.onPictureInPictureModeChanged(false, Configuration())
        // After expanding, pausing and stopping leave the activity alive.
        controller.pause().stop()
        assertFalse(activity.isFinishing)
        controller.restart().resume()
        activity.player.view<View>(R.id.pip).performClick()
        activity.onPictureInPictureModeChanged(true, Configuration())
        // Stopping while still in PiP finishes the activity.
        controller.pause().stop()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun freeTimeWallThenNoAdPlaysOnAndEachValidRewardExtendsTheFreeTimeOnce() {
        val player = open(5).get().player
        assertEquals(View.VISIBLE, player.view<View>(R.id.ll_ad).visibility)
        // 301 s of playback brings up the full-screen wall and stops playback.
        advance(301_000)
        assertEquals(View.VISIBLE, player.view<View>(R.id.ll_full_ad).visibility)
        assertFalse(playing(player))

        player.view<View>(R.id.tv_ad_action).performClick()
        // With no ad queued, loading fails: a toast says so, the wall hides and playback resumes.
        await("the ad fails") { ShadowToast.getTextOfLatestToast()?.startsWith("加载广告失败") == true }
        assertTrue(playing(player))
        assertEquals(View.INVISIBLE, player.view<View>(R.id.ll_full_ad).visibility)

        // A queued ad is delivered, and skipping it still grants the reward.
        TTAdSdk.deliverNextAd()
        player.view<View>(R.id.tv_ad_jump).performClick()
        await("the reward arrives") { ShadowToast.getTextOfLatestToast() == "获得免广告时长奖励" }
        // the ad config's duration is in hours: one hour here
        assertEquals(3_600_000.0, (MkvUtils.freeDuration - System.currentTimeMillis()).toDouble(), 60_000.0)

        // a later ad whose reward is not valid grants nothing, and the earlier reward is spent
        MkvUtils.freeDuration = 0
        // cutShort delivers an ad whose reward is not valid; with freeDuration at 0, neither it
        // nor the spent earlier reward adds time.
        TTAdSdk.deliverNextAd(cutShort = true)
        player.view<View>(R.id.tv_ad_jump).performClick()
        idle()
        assertEquals(0L, MkvUtils.freeDuration)
    }
}

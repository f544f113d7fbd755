package com.quaranex.max

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.quaranex.max.entity.response.AnnouncementBean
import com.quaranex.max.entity.response.ConfigBean
import com.quaranex.max.util.MkvUtils
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * Opens MainActivity as the splash leaves it: the config's common part stored, the upgrade flag
 * and the dialog announcement as given.
 */
fun launchMain(
    livePage: Int = 1,
    searchVerify: Int = 0,
    upgrade: Boolean = false,
    announcement: AnnouncementBean? = null
): MainActivity {
    MkvUtils.commonConfig = ConfigBean(
        null, null, ConfigBean.CommonConfig(StubServer.base, "分享文案", null, searchVerify, livePage)
    )
    MkvUtils.upgradeFlag = upgrade
    MkvUtils.announcement = announcement
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * Waits for [condition] while the main looper's clock moves on, so the app's delays pass.
 */
fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(10_000) {
    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    condition()
}

/** Nodes on screen: a main page or a category page out of view is clipped away. */
val shown = SemanticsMatcher("shown") { !it.boundsInWindow.isEmpty }

/** Controls without a word on them, such as icons and banners. */
val untitled = SemanticsMatcher("untitled") { SemanticsProperties.Text !in it.config }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = await {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}

/*
 * Opens the 热播 page in MainActivity and checks the ranking order on two tabs by on-screen
 * position. It then checks that the share control sends the share text stored in the config.
 */
package com.quaranex.max.ui.hot

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.quaranex.max.StubServer
import com.quaranex.max.launchMain
import com.quaranex.max.shown
import com.quaranex.max.untitled
import com.quaranex.max.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HotVideoScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StubServer.start()

    /**
     * The top of the visible node with this text; a smaller value means higher up the list.
     */
    private fun top(name: String) = compose.onNode(hasText(name) and shown).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun tabsShowTheirRankingAndShareSendsTheConfigText() {
        val main = launchMain(livePage = 0)
        compose.onNode(hasText("热播") and hasClickAction()).performClick()
        compose.waitForText("极速追击")
        assertTrue(top("极速追击") < top("星海行者"))
        compose.onNode(hasText("电视剧") and hasClickAction() and shown).performClick()
        compose.waitForText("长安密卷")
        assertTrue(top("长安密卷") < top("城市微光"))

        // The untitled clickable node that is on screen opens a chooser, which wraps the send
        // intent in EXTRA_INTENT.
        compose.onNode(hasClickAction() and untitled and shown).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // 分享文案 is the share text launchMain stores in the common config.
        assertEquals("分享文案", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}

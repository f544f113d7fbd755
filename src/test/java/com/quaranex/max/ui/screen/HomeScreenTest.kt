/*
 * Launches the main screen against the stub server and checks the home page through Compose
 * semantics. Posters start the player with their vodId, sections open their category tab, and a
 * pull to refresh picks up server changes. Category filters replace their lists, and each banner
 * type acts differently. Started activities are read from the Robolectric shadow of the main
 * activity, not run.
 */
package com.quaranex.max.ui.screen

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.quaranex.max.StubServer
import com.quaranex.max.await
import com.quaranex.max.launchMain
import com.quaranex.max.shown
import com.quaranex.max.untitled
import com.quaranex.max.waitForText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Matches a clickable node that is untitled and shown, so only the banner page currently on
     * screen is clicked.
     */
    private val banner = hasClickAction() and untitled and shown

    @Before
    fun setUp() = StubServer.start()

    @Test
    fun postersPlaySectionsOpenTheirTabAndPullRefreshes() {
        val main = launchMain()
        compose.waitForText("完整")
        compose.onNode(hasText("星海行者") and shown).performClick()
        // The poster's intent must carry vodId 1; 0 is the default when the extra is absent.
        assertEquals(1, shadowOf(main).nextStartedActivity.getIntExtra("vodId", 0))
        // The first section, 电影, opens the 电影 page with its filters
        compose.onAllNodesWithText("完整").onFirst().performClick()
        // "香港" appearing among shown nodes is taken as the opened tab's filters.
        compose.await { compose.onAllNodes(hasText("香港") and shown).fetchSemanticsNodes().isNotEmpty() }

        compose.onNode(hasText("推荐") and shown).performClick()
        // The recommended list is changed on the server before the swipe, so "新片速递" can only
        // appear if the refresh reloads it.
        StubServer.admin("test/set", """{"recommended": [{"id": 9, "name": "新片速递", "videoIds": [9]}]}""")
        // The swipe goes on the parent of the first "完整" node, the scrolling container that takes
        // the pull.
        compose.onAllNodesWithText("完整").onFirst().onParent().performTouchInput { swipeDown() }
        compose.waitForText("新片速递")
    }

    @Test
    fun aCategoryTabShowsItsFilteredPages() {
        launchMain(livePage = 0)
        compose.waitForText("完整")
        compose.onNode(hasText("综艺") and hasClickAction() and shown).performClick()
        compose.waitForText("乐队的夏天")
        compose.onNode(hasText("韩国") and shown).performClick()
        // The filter click must first remove the old title, then the filtered title is awaited.
        compose.await { compose.onAllNodesWithText("乐队的夏天").fetchSemanticsNodes().isEmpty() }
        compose.await { compose.onAllNodes(hasText("出发吧旅人") and shown).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun eachBannerTypeActs() {
        val main = launchMain()
        compose.waitForText("完整")
        compose.onNode(banner).performClick()
        assertEquals(5, shadowOf(main).nextStartedActivity.getIntExtra("vodId", 0))
        // 6 500 ms on the Compose clock moves the banner on. Each round meets a different type: a
        // vodId, then an ACTION_VIEW of the server base, then one that shows "新版本上线".
        compose.mainClock.advanceTimeBy(6_500)
        compose.onNode(banner).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to StubServer.base, open.action to open.dataString)
        compose.mainClock.advanceTimeBy(6_500)
        compose.onNode(banner).performClick()
        compose.waitForText("新版本上线")
    }
}

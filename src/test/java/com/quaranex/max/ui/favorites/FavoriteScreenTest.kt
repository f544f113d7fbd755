/*
 * Checks the favourites page of MainActivity with a logged-in user. Rows are put into the app's
 * database and the page is opened from the bar. All listed rows are then selected and deleted, and
 * the stub server's list and the local table are both compared afterwards.
 */
package com.quaranex.max.ui.favorites

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quaranex.max.StubServer
import com.quaranex.max.await
import com.quaranex.max.data.local.eneity.PlayerHistory
import com.quaranex.max.di.DatabaseModule
import com.quaranex.max.di.NetworkModule
import com.quaranex.max.launchMain
import com.quaranex.max.shown
import com.quaranex.max.untitled
import com.quaranex.max.util.MkvUtils
import com.quaranex.max.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavoriteScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val api = NetworkModule.provideApiService(NetworkModule.provideOkHttpClient())
    private val dao = DatabaseModule.providePlayerHistoryDao(DatabaseModule.provideDatabase(RuntimeEnvironment.getApplication()))

    @Before
    fun setUp() = StubServer.start()

    @Test
    fun selectAllAndDeleteClearTheHistoryBitHereAndOnTheServer() = runBlocking {
        // Logging in through the API stores the user, whose server-side list is checked at the
        // end.
        MkvUtils.userInfo = api.login(mapOf("userName" to "test", "userPwd" to "123456")).data
        dao.insertHistory(PlayerHistory(vodId = 6, flag = 0x01, vodName = "城市微光"))
        dao.insertHistory(PlayerHistory(vodId = 10, flag = 0x11, vodName = "少年剑心"))
        // Only 0x10 is set, and this row stays off the page, as the checks below show.
        dao.insertHistory(PlayerHistory(vodId = 5, flag = 0x10, vodName = "长安密卷"))
        launchMain(livePage = 0)
        // shown leaves out the same text on pages that are clipped out of view.
        compose.onNode(hasText("收藏") and hasClickAction() and shown).performClick()
        compose.waitForText("城市微光")
        compose.onNode(hasText("长安密卷") and shown).assertDoesNotExist()

        compose.onNodeWithText("编辑").performClick()
        compose.onNodeWithText("删除").performClick()
        // Deleting with nothing selected only shows this toast.
        assertEquals("请选择需要删除的记录", ShadowToast.getTextOfLatestToast())
        // The one untitled clickable control on screen selects every listed row, two here.
        compose.onNode(hasClickAction() and untitled and shown).performClick()
        compose.await { compose.onAllNodes(hasContentDescription("已选")).fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("是否删除选中的2条记录").assertExists()
        compose.onNodeWithText("确定").performClick()

        // Polled until the server's list is just vodId 10 with 0x10: its 0x01 bit is cleared, and
        // vodId 6 is gone.
        compose.await { runBlocking { api.getHistoryList() }.data!!.map { it.vodId to it.flag } == listOf(10 to 0x10) }
        // Locally, vodId 6 (0x01 only) is removed, 10 drops to 0x10, and 5 is untouched.
        assertEquals(listOf(10 to 0x10, 5 to 0x10), dao.getAllHistories().map { it.vodId to it.flag })
    }
}

/*
 * Drives MainActivity end to end under Robolectric against the stub server. Each test first stores
 * what the splash would leave through launchMain, then taps Compose nodes. It waits for texts with
 * waitForText or await, which move the main looper's clock so that delays and downloads can
 * finish. One upgrade bean is shared, and tests copy it to change its download address or upgrade
 * type. MkvUtils.upgrade is set before launchMain in each upgrade test.
 */
package com.quaranex.max

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import com.quaranex.max.entity.response.AnnouncementBean
import com.quaranex.max.entity.response.UpgradeBean
import com.quaranex.max.util.MkvUtils
import com.quaranex.max.viewmodel.HomeViewModel
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * An empty rule, because launchMain builds the activity itself; the rule only finds and drives
     * its Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Requiring a click action keeps plain texts with the same words from matching, so only a
     * tappable item is found.
     */
    private val barItem = { title: String -> hasText(title) and hasClickAction() }
    /**
     * Its download address lies under the stub server's base, and its site address is the base
     * itself, which the site button's intent is checked against.
     */
    private val upgrade = UpgradeBean(
        "Max", "${StubServer.base}download/max-1.1.0.apk", StubServer.base, "1. 新增弹幕设置", 1, "1.1.0"
    )
    // The upgrade dialog's close button: the one control without a word on it
    private val close = hasClickAction() and hasAnyAncestor(isDialog()) and untitled

    /**
     * start also posts test/reset, so a fail list set by one test does not reach the next.
     */
    @Before
    fun setUp() = StubServer.start()

    @Test
    fun bottomBarSwitchesPagesAndTheHistoryEventOpensFavourites() {
        // livePage 0 leaves the 直播 tab out of the bar, as the next checks show.
        val main = launchMain(livePage = 0)
        compose.waitForText("热剧搜索")
        compose.onNodeWithText("直播").assertDoesNotExist()
        compose.onNode(barItem("热播")).performClick()
        compose.onNodeWithText("排行榜").assertIsDisplayed()

        // Calls the view model's event directly rather than tapping. With no history rows, the
        // page shows 暂无记录 and its 编辑 button.
        ViewModelProvider(main)[HomeViewModel::class.java].toHistoryPage()
        compose.waitForText("暂无记录")
        compose.onNodeWithText("编辑").assertIsDisplayed()

        // The first back press only shows the toast; the second, straight after it, finishes the
        // activity.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun livePageShowsWithLivePageOneAndRetriesAfterAnError() {
        // The stub answers api/live/list with code 500, so the first load fails and shows the
        // retry text.
        StubServer.admin("test/set", """{"fail": ["api/live/list"]}""")
        launchMain(livePage = 1)
        compose.onNode(barItem("直播")).performClick()
        compose.waitForText("加载失败，点我重试")
        // Clearing the fail list before the tap lets the retry's request succeed.
        StubServer.admin("test/set", """{"fail": []}""")
        compose.onNodeWithText("加载失败，点我重试").performClick()
        compose.waitForText("乐队的夏天")
    }

    @Test
    fun upgradeDialogOpensTheSiteAndHandsTheDownloadedApkToTheInstaller() {
        MkvUtils.upgrade = upgrade
        val main = launchMain(upgrade = true)
        compose.waitForText("新版本:1.1.0")
        compose.onNodeWithText("1. 新增弹幕设置").assertExists()
        compose.onNodeWithText("官网更新").performClick()
        // 官网更新 starts a view of the bean's site address, which here is StubServer.base.
        assertEquals(StubServer.base, shadowOf(main).nextStartedActivity.dataString)

        compose.onNodeWithText("立即更新").performClick()
        // The looper's clock moves until the download ends and an ACTION_VIEW intent is queued.
        // Peeking leaves that intent for nextStartedActivity below.
        compose.await { shadowOf(main).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(main).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The apk is written to the app's external apk folder and named after the version.
        assertTrue(File(main.getExternalFilesDir("apk"), "1.1.0.apk").length() > 0)
        compose.onNode(close).performClick()
        compose.onNodeWithText("新版本:1.1.0").assertDoesNotExist()
    }

    @Test
    fun aTapOnTheStatusWhileTheApkDownloadsInstallsNothing() {
        // a download address that takes the connection and never answers
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            MkvUtils.upgrade = upgrade.copy(downloadUrl = "http://${silent.inetAddress.hostAddress}:${silent.localPort}/max.apk")
            val main = launchMain(upgrade = true)
            compose.onNodeWithText("立即更新").performClick()
            // The status line takes the button's place while the connection hangs.
            compose.waitForText("文件下载中,请稍候...")
            // the dialog's fixed height clips the line, so it is clicked as accessibility does
            compose.onNodeWithText("文件下载中,请稍候...").performSemanticsAction(SemanticsActions.OnClick)
            // Nothing is started: a tap during the download hands no apk to the installer.
            assertNull(shadowOf(main).peekNextStartedActivity())
            // The dialog is closed inside use, before the socket closes.
            compose.onNode(close).performClick()
        }
    }

    @Test
    fun aForcedUpgradeHasNoCloseAndTheAnnouncementStaysUntilDismissed() {
        // upgradeType 2 makes the dialog forced, with no control that matches close.
        MkvUtils.upgrade = upgrade.copy(upgradeType = 2)
        val notice = AnnouncementBean(2, 1, 0, "<p>弹幕设置来了</p>", 0, 0, 0, 0, 1, "新版本上线", 0, 0)
        launchMain(upgrade = true, announcement = notice)
        compose.waitForText("新版本:1.1.0")
        compose.onAllNodes(close).assertCountEquals(0)
        // The notice's content is HTML, so its words are matched as part of the rendered text.
        compose.onNodeWithText("弹幕设置来了", substring = true).assertExists()
        compose.onNodeWithText("我知道了").performClick()
        compose.onNodeWithText("新版本上线").assertDoesNotExist()
    }
}

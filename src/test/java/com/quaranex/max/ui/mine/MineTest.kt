/*
 * Drives the mine page of MainActivity under Robolectric against the stub server, covering login
 * failure and registration, profile editing, the password change with logout, the invitation page,
 * the history strip and the function cells. Every test begins with startMain, either logged out or
 * logged in as test, sometimes with a setup block that runs before launch, and then reaches the
 * page with openMine. Nodes are found by their visible text. Server behaviour is switched mid-test
 * through StubServer.admin. Results are checked on screen and in the values MkvUtils stores.
 */
package com.quaranex.max.ui.mine

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.quaranex.max.StubServer
import com.quaranex.max.await
import com.quaranex.max.data.local.eneity.PlayerHistory
import com.quaranex.max.di.DatabaseModule
import com.quaranex.max.shown
import com.quaranex.max.ui.player.PlayActivity
import com.quaranex.max.ui.theme.ThemeType
import com.quaranex.max.util.MkvUtils
import com.quaranex.max.viewmodel.HomeViewModel
import com.quaranex.max.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MineTest {

    /**
     * The empty rule launches nothing itself: startMain starts MainActivity and the rule finds
     * that activity's compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so the application is read on each access while a test runs rather than once at
     * construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun wrongPasswordIsReportedThenRegisterLogsIn() {
        // No user is passed, so MkvUtils.userInfo is null at launch and the page shows the login
        // prompt.
        startMain()
        compose.openMine()
        compose.onNodeWithText("当前版本：1.0.0").assertExists()
        compose.onNodeWithText("请登录").performClick()
        // The server refuses the wrong password; waitForToast polls without moving the clock on,
        // so the brief error toast is still caught.
        compose.loginInDialog("test", "wrong")
        compose.waitForToast("用户名或密码错误")

        compose.onNodeWithText("请登录").performClick()
        // The register link in the login dialog switches it to the registration form with its four
        // fields.
        compose.onNodeWithText("没有账号？去注册").performClick()
        compose.input("请输入用户名", "newbie")
        compose.input("请输入密码", "abcdef")
        compose.input("请输入昵称", "新人")
        compose.input("邀请码（选填）", "TEST01")
        compose.onNodeWithText("注册").performClick()
        // Registering is expected to log the new user in: the nickname replaces the prompt, and
        // the stored user carries the new user name.
        compose.waitForText("新人")
        assertEquals("newbie", MkvUtils.userInfo?.user?.userName)
    }

    @Test
    fun editNicknameAndAvatar() {
        val main = startMain("test")
        compose.openMine()
        // Tapping the logged-in user's nickname opens the profile editor.
        compose.onNodeWithText("测试用户").performClick()
        compose.onNodeWithText("选择头像").performClick()
        // An 8 by 8 PNG is written to the cache dir so there is a real file for the activity to
        // upload.
        val picture = File(app.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // No picker runs: the intent the activity started for a result is read from the shadow and
        // answered with RESULT_OK and the file URI.
        val request = shadowOf(main).peekNextStartedActivityForResult().intent
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // onNode needs exactly one match, so this also checks that the editor has a single text
        // field.
        compose.onNode(hasSetTextAction()).performTextReplacement("新昵称")
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("新昵称")
        // The uploaded avatar is expected back as a server path under /upload/avatar/, saved in
        // the stored user.
        assertTrue(MkvUtils.userInfo!!.user.userPortrait.startsWith("/upload/avatar/"))
    }

    @Test
    fun changePasswordThenLogOutAndLogInWithIt() {
        startMain("test")
        compose.openMine()
        // Index 0 is the settings icon, in the order mineIcon gives.
        compose.mineIcon(0).performClick()
        compose.onNodeWithText("修改密码").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("654321")
        compose.onNodeWithText("确定").performClick()
        // Polls the server itself until the new password logs in, so the change is known to have
        // landed before logging out.
        compose.await { login("test", "654321") != null }

        compose.onNodeWithText("退出登录").performClick()
        compose.onNodeWithText("是否退出登录？").assertExists()
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("请登录")
        compose.onNodeWithText("请登录").performClick()
        compose.loginInDialog("test", "654321")
        // Logging in with the changed password brings the nickname back.
        compose.waitForText("测试用户")
    }

    @Test
    fun invitationShowsCodeCountLevelAndCountsDown() {
        // freeDuration is set 90 s ahead, so the countdown starts at 00:01:30; the invitation
        // endpoint fails from the start.
        startMain("test") {
            MkvUtils.freeDuration = System.currentTimeMillis() + 90_000
            StubServer.admin("test/set", """{"fail": ["api/user/invitation"]}""")
        }
        // The level rules text in the cached config is replaced so the page shows a known string.
        MkvUtils.commonConfig = MkvUtils.commonConfig!!.let {
            it.copy(commonConfig = it.commonConfig!!.copy(userLevelRules = "每邀请1位好友得1小时免广告"))
        }
        compose.openMine()
        compose.onNodeWithText("邀请好友，升级会员").performClick()
        // The failed load shows a busy message; after the fail list is cleared, tapping that
        // message loads again.
        compose.waitForText("服务器繁忙", substring = true)
        StubServer.admin("test/set", """{"fail": []}""")
        compose.onNodeWithText("服务器繁忙", substring = true).performClick()

        compose.waitForText("TEST01")
        compose.onNodeWithText("1人").assertExists()
        compose.onNodeWithText("LV1").assertExists()
        compose.onNodeWithText("每邀请1位好友", substring = true).assertExists()
        // Reads the countdown node's text; the 00:01: prefix matches while between 60 and 119
        // seconds remain.
        fun left() = compose.onNode(hasText("00:01:", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        val before = left()
        compose.mainClock.advanceTimeBy(3_000)
        // Equal-width HH:MM:SS strings compare lexically in time order, e.g. 00:01:27 < 00:01:30,
        // so the countdown must have ticked after 3 s.
        assertTrue("$before then ${left()}", left() < before)
    }

    @Test
    fun historyStripShowsTheDatabaseAndItsArrowOpensHistory() {
        startMain {
            // A history row for vodId 6 goes in through the app's own database provider before
            // launch; this handle is closed afterwards.
            val db = DatabaseModule.provideDatabase(app)
            runBlocking {
                db.playerHistoryDao().insertHistory(
                    PlayerHistory(vodId = 6, flag = 1, vodName = "城市微光", episodeName = "第3集",
                        playProgress = 60_000, totalProgress = 2_520_000, updateTime = 1)
                )
            }
            db.close()
        }
        compose.openMine()
        compose.waitForText("城市微光")
        // The title shows in more than one node and onNode needs a single match, so only the shown
        // one is taken.
        compose.onNode(hasText("城市微光") and shown).performClick()
        // The tap is expected to start PlayActivity with the row's vodId, 6.
        val play = shadowOf(app).nextStartedActivity
        assertEquals(PlayActivity::class.java.name, play.component?.className)
        assertEquals(6, play.getIntExtra("vodId", 0))

        // Index 2 is the history arrow; the history page is recognised by its 已看 text.
        compose.mineIcon(2).performClick()
        compose.waitForText("已看", substring = true)
    }

    @Test
    fun functionCells() {
        // A file under filesDir/video is created before launch so that clearing the cache has
        // something to delete.
        val cached = File(app.filesDir, "video/1/1.mp4")
        val main = startMain { cached.parentFile!!.mkdirs(); cached.writeText("x") }
        val config = MkvUtils.commonConfig!!.commonConfig!!
        compose.openMine()
        compose.onNodeWithText("分享好友").performClick()
        // Sharing goes through a chooser; the wrapped intent's EXTRA_TEXT must equal the config's
        // share text.
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val text = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertEquals(config.share, text)
        compose.onNodeWithText("官方网站").performClick()
        assertEquals(config.website, shadowOf(app).nextStartedActivity.dataString)

        // Clearing asks for confirmation first; both the toast and the deleted file show it ran.
        compose.onNodeWithText("清除缓存").performClick()
        compose.onNodeWithText("是否清理缓存文件").assertExists()
        compose.onNodeWithText("确定").performClick()
        compose.waitForToast("清理完成")
        assertFalse(cached.exists())

        compose.onNodeWithText("切换主题").performClick()
        compose.onNodeWithText("深色").performClick()
        assertEquals(ThemeType.DARK.id, MkvUtils.globalTheme)
        // ViewModelProvider on the activity returns its existing HomeViewModel, so the theme must
        // reach the live state as well as the stored id.
        assertEquals(ThemeType.DARK, ViewModelProvider(main)[HomeViewModel::class.java].theme.value)

        compose.onNodeWithText("我的下载").performClick()
        compose.waitForText("已完成")
        main.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("消息中心")
        compose.onNodeWithText("消息中心").performClick()
        compose.waitForText("全部已读")
        // singleOrNull is non-null only for exactly one match, so the mine page's cell of that
        // name must be gone once the message page is open.
        assertNotNull(compose.onAllNodesWithText("消息中心").fetchSemanticsNodes().singleOrNull())
    }
}

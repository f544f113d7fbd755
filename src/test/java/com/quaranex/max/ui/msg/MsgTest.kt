/*
 * Tests the message centre reached from the mine page: announcements, comments under an
 * announcement and feedback. openMessages launches logged out and opens the centre. unread polls a
 * tab's state description, and replyUnread asks the stub server directly over HTTP with the stored
 * token. Server failures are switched on and off through StubServer.admin between steps. Logging
 * in happens only when an action demands it.
 */
package com.quaranex.max.ui.msg

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.alibaba.fastjson2.JSON
import com.quaranex.max.StubServer
import com.quaranex.max.await
import com.quaranex.max.ui.mine.loginInDialog
import com.quaranex.max.ui.mine.openMine
import com.quaranex.max.ui.mine.startMain
import com.quaranex.max.ui.mine.waitForToast
import com.quaranex.max.util.MkvUtils
import com.quaranex.max.waitForText
import java.net.URL
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MsgTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun openMessages() {
        startMain()
        compose.openMine()
        compose.onNodeWithText("消息中心").performClick()
        compose.waitForText("全部已读")
    }

    /** Waits until [tab] tells [count] unread items (none: no state). */
    private fun unread(tab: String, count: Int) = compose.await {
        // runCatching turns a failed assertion into false, so await keeps polling instead of
        // failing at once; count 3 expects 3条未读, and 0 expects no state description at all.
        runCatching {
            compose.onNodeWithText(tab).assert(
                if (count > 0) SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "${count}条未读")
                else SemanticsMatcher.keyNotDefined(SemanticsProperties.StateDescription)
            )
        }.isSuccess
    }

    /** Whether the server still counts a feedback reply unread for the stored user. */
    private fun replyUnread() = URL(StubServer.base + "api/gbook/unread").openConnection().run {
        // Needs the token from a login, so it may only be called once a user is stored.
        setRequestProperty("Authorization", MkvUtils.userInfo!!.token)
        // The response is JSON whose data field holds the unread flag.
        JSON.parseObject(getInputStream().use { it.reader().readText() }).getBooleanValue("data")
    }

    private fun back() = compose.onNodeWithContentDescription("返回").performClick()

    @Test
    fun announcementsShowPinnedAndUnreadAndAreMarkedRead() {
        openMessages()
        compose.waitForText("欢迎使用")
        // The pinned marker is an icon found by its content description.
        compose.onNodeWithContentDescription("置顶").assertExists()
        // Three announcements start unread; opening one should bring it to 2, and 全部已读 should
        // clear the count.
        unread("公告", 3)
        compose.onNodeWithText("服务器维护通知").performClick()
        compose.waitForText("凌晨2点", substring = true)
        back()
        compose.waitForText("欢迎使用")
        unread("公告", 2)
        compose.onNodeWithText("全部已读").performClick()
        unread("公告", 0)
    }

    @Test
    fun commentsExpandCollapseAndAskForLoginThenAddACommentAndAReply() {
        openMessages()
        compose.waitForText("欢迎使用")
        compose.onNodeWithText("欢迎使用").performClick()
        compose.waitForText("支持一下！")
        // Several announcements offer 展开2条评论, so the first is taken.
        compose.onAllNodesWithText("展开2条评论")[0].performClick()
        compose.waitForText("每周都会更新")
        // performScrollTo brings the collapse link into view; after it the replies fold and the
        // link is gone.
        compose.onNodeWithText("收起").performScrollTo().performClick()
        compose.onNodeWithText("收起").assertDoesNotExist()

        // Commenting while logged out shows a toast and the login dialog, which is filled in at
        // once.
        compose.onNodeWithText("评论").performClick()
        compose.waitForToast("请先登录")
        compose.loginInDialog("test", "123456")
        // The login completes asynchronously, so the test waits for the stored user before
        // commenting again.
        compose.await { MkvUtils.userInfo != null }

        compose.onNodeWithText("评论").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("写得好")
        compose.onNodeWithText("发送").performClick()
        compose.waitForText("写得好")
        // Tapping one's own comment starts a reply addressed to its author, 测试用户.
        compose.onNodeWithText("写得好").performClick()
        compose.onNodeWithText("回复 测试用户").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("同意")
        compose.onNodeWithText("发送").performClick()
        // The reply appears as a collapsed count under that comment until it is expanded.
        compose.waitForText("展开1条评论")
        compose.onNodeWithText("展开1条评论").performClick()
        compose.waitForText("同意")
    }

    @Test
    fun feedbackIsRefusedEmptyAsksForLoginThenListsAndShowsTheReply() {
        openMessages()
        compose.onNodeWithText("反馈").performClick()
        compose.onNodeWithText("我要反馈").performClick()
        // Empty content is refused with a toast before login is asked for.
        compose.onNodeWithText("提交").performClick()
        compose.waitForToast("请输入反馈内容")
        compose.onNode(hasSetTextAction()).performTextInput("希望支持投屏")
        // With text but no user, submitting brings up the login dialog.
        compose.onNodeWithText("提交").performClick()
        compose.loginInDialog("test", "123456")
        compose.await { MkvUtils.userInfo != null }
        // The add endpoint fails once to show the error toast, then is restored for the submission
        // that succeeds.
        StubServer.admin("test/set", """{"fail": ["api/gbook/add"]}""")
        compose.onNodeWithText("提交").performClick()
        compose.waitForToast("提交失败")
        StubServer.admin("test/set", """{"fail": []}""")
        compose.onNodeWithText("提交").performClick()

        compose.waitForText("希望支持投屏")
        // after the finished submit, the next visit stays open
        compose.onNodeWithText("我要反馈").performClick()
        compose.waitForText("提交")
        // Idling before the second check catches a form that opens and then closes itself.
        compose.waitForIdle()
        compose.onNodeWithText("提交").assertExists()
        back()
        // One seeded feedback has an unread reply; opening it shows the reply, and the server's
        // unread flag is polled until it clears.
        unread("反馈", 1)
        compose.onNodeWithText("希望增加倍速播放").performClick()
        compose.waitForText("已支持长按倍速，感谢反馈")
        compose.await { !replyUnread() }
        back()
        compose.waitForText("希望支持投屏")
        unread("反馈", 0)
    }
}

/*
 * Runs searches from the home screen's search entry against the stub server. Type tabs narrow the
 * results, history chips run a search again, and "清空" removes them. With search_verify on, a
 * captcha dialog must be passed first, and a wrong code is reported by toast. Each wait goes
 * through await or waitForText on the Compose rule.
 */
package com.quaranex.max.ui.search

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.quaranex.max.StubServer
import com.quaranex.max.await
import com.quaranex.max.launchMain
import com.quaranex.max.util.MkvUtils
import com.quaranex.max.waitForText
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The search field outside any dialog, so it is never confused with the captcha field shown
     * inside one.
     */
    private val field = hasSetTextAction() and !hasAnyAncestor(isDialog())

    @Before
    fun setUp() = StubServer.start()

    /**
     * Waits for the "热剧搜索" entry, opens search, types the keyword and presses "搜索".
     */
    private fun search(keyword: String) {
        compose.waitForText("热剧搜索")
        compose.onNodeWithText("热剧搜索").performClick()
        compose.onNode(field).performTextInput(keyword)
        compose.onNodeWithText("搜索").performClick()
    }

    /**
     * Waits until no node with the text exists at all, shown or not.
     */
    private fun gone(text: String) = compose.await { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun resultsPageTypesNarrowAndHistoryChipsSearchAgainAndClear() {
        // Stored history is cleared, so the only chip later is the keyword typed in this test.
        MkvUtils.searchHistory = emptySet()
        launchMain(livePage = 0)
        search("的")
        compose.waitForText("乐队的夏天")
        compose.waitForText("小镇的猫")
        compose.onNodeWithText("动漫").performClick()
        gone("乐队的夏天")

        compose.onNode(field).performTextClearance()
        // With the field empty, the history chip "的" shows, and clicking it searches again.
        compose.onNodeWithText("的").performClick()
        compose.waitForText("乐队的夏天")
        compose.onNode(field).performTextClearance()
        compose.onNodeWithText("清空").performClick()
        gone("的")
    }

    @Test
    fun withSearchVerifyTheCaptchaComesFirstAndAWrongCodeIsReported() {
        StubServer.admin("test/set", """{"config": {"commonConfig": {"search_verify": 1}}}""")
        // Both the server config and the launch set search_verify to 1.
        launchMain(livePage = 0, searchVerify = 1)
        search("的")
        compose.waitForText("安全验证")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("wrong")
        compose.onNodeWithText("确定").performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "验证码错误" }

        // After the failed code the retry text remains, and clicking it brings the captcha dialog
        // back.
        compose.onNodeWithText("加载失败，点我重试").performClick()
        compose.waitForText("安全验证")
        // StubServer.captcha() gives the current code, which passes and lets the results load.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(StubServer.captcha()!!)
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("乐队的夏天")
    }
}

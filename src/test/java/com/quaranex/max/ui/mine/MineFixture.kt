package com.quaranex.max.ui.mine

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.alibaba.fastjson2.JSON
import com.quaranex.max.MainActivity
import com.quaranex.max.StubServer
import com.quaranex.max.entity.response.UserBean
import com.quaranex.max.launchMain
import com.quaranex.max.shown
import com.quaranex.max.untitled
import com.quaranex.max.util.MkvUtils
import com.quaranex.max.waitForText
import org.robolectric.shadows.ShadowToast

/**
 * MainActivity against a fresh stub server, logged in as [user] (password 123456) or logged out;
 * [setup] runs before the activity starts.
 */
fun startMain(user: String? = null, setup: () -> Unit = {}): MainActivity {
    StubServer.start()
    MkvUtils.userInfo = user?.let { login(it, "123456") }
    setup()
    // As on a phone: in touch mode no button takes focus, which would scroll the main pager to it
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    return launchMain()
}

/** The user the server logs in, null when it refuses. */
fun login(name: String, password: String): UserBean? =
    JSON.parseObject(StubServer.admin("api/user/login", """{"userName":"$name","userPwd":"$password"}"""))
        .getObject("data", UserBean::class.java)

/**
 * Waits without moving the looper's clock on, so a state shown for a moment (the login error) is
 * composed before the app's delay replaces it.
 */
fun ComposeTestRule.waitForToast(text: String) =
    waitUntil(10_000) { waitForIdle(); ShadowToast.getTextOfLatestToast()?.contains(text) == true }

/** Types into the field that shows [hint]. */
fun ComposeTestRule.input(hint: String, text: String) =
    onNode(hasSetTextAction() and hasText(hint)).performTextInput(text)

fun ComposeTestRule.loginInDialog(name: String, password: String) {
    input("请输入用户名", name)
    input("请输入密码", password)
    onNodeWithText("登录").performClick()
}

/** Opens the mine page from the bottom bar. */
fun ComposeTestRule.openMine() {
    waitForText("我的")
    onNodeWithText("我的").performClick()
    waitForText("常用功能")
}

/** The mine page's icon-only buttons in order: settings, avatar, then the history arrow. */
fun ComposeTestRule.mineIcon(index: Int) = onAllNodes(
    SemanticsMatcher.keyIsDefined(SemanticsActions.OnClick) and untitled and shown and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and hasAnySibling(hasText("常用功能"))
)[index]

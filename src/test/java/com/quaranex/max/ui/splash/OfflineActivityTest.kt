/*
 * With the server stopped, the splash shows its network error. Confirming it starts
 * OfflineActivity and finishes the splash. The offline page, built from that intent, shows "已完成"
 * and finishes on its back button.
 */
package com.quaranex.max.ui.splash

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quaranex.max.StubServer
import com.quaranex.max.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun offlineModeFromTheNetworkErrorOpensTheDownloadPage() {
        StubServer.stop()
        // setup() runs the activity up to resumed, which starts the config load that fails here.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        compose.waitForText("网络错误")
        compose.onNodeWithText("确定").performClick()
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(OfflineActivity::class.java.name, intent.component!!.className)
        assertTrue(splash.isFinishing)

        // Built from the very intent the splash started, so its extras match a real launch.
        val offline = Robolectric.buildActivity(OfflineActivity::class.java, intent).setup().get()
        compose.onNodeWithText("已完成").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        assertTrue(offline.isFinishing)
    }
}

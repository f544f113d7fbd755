/*
 * Builds SplashActivity under Robolectric and waits until it starts MainActivity in three cases:
 * after a good config load, after a splash ad that is cut short, and after a retry once a stopped
 * server is back.
 */
package com.quaranex.max.ui.splash

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.quaranex.max.MainActivity
import com.quaranex.max.StubServer
import com.quaranex.max.await
import com.quaranex.max.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * peek leaves the intent queued, so repeated checks by compose.await keep seeing it.
     */
    private fun awaitMain(splash: SplashActivity) = compose.await {
        shadowOf(splash).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name
    }

    @Test
    fun loadsTheConfigAndMovesOnToMain() {
        StubServer.start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        compose.waitForText("加载成功")
        awaitMain(splash)
    }

    @Test
    fun aSplashAdThatFailsToRenderStillMovesOnToMain() {
        StubServer.start()
        // The next ad the SDK delivers is cut short, so the ad path ends early yet the splash must
        // still move on.
        TTAdSdk.deliverNextAd(cutShort = true)
        awaitMain(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
    }

    @Test
    fun aServerThatDoesNotAnswerShowsTheNetworkErrorAndRetryLoads() {
        StubServer.stop()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        compose.waitForText("网络错误")
        compose.onNodeWithText("加载失败").assertExists()
        // The server is restarted before the click, so the retry can succeed.
        StubServer.start()
        compose.onNodeWithText("立即刷新").performClick()
        awaitMain(splash)
    }
}

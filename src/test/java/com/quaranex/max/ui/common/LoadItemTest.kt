package com.quaranex.max.ui.common

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadItemTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun loadErrorShowsItsMessageAndCallsBack() {
        var clicks = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            LoadError(message = "加载失败，点我重试") { clicks++ }
            LoadingAnimation()
        }
        compose.onNodeWithText("加载失败，点我重试").assertExists().performClick()
        compose.runOnIdle { assertEquals(1, clicks) }
    }
}

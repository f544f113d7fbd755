/*
 * Renders the shared loading composables in a bare ComponentActivity. One test checks LoadError's
 * message and click callback. The other checks PagingLoadingState's end-of-data row, which must
 * appear only once paging has loaded the last page.
 */
package com.quaranex.max.ui.common

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.collectAsLazyPagingItems
import com.quaranex.max.await
import com.quaranex.max.data.remote.source.PagingDataSource
import com.quaranex.max.entity.response.PagingBean
import com.quaranex.max.waitForText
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
        // The empty compose rule finds this activity's content once setContent has run.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            LoadError(message = "加载失败，点我重试") { clicks++ }
            LoadingAnimation()
        }
        compose.onNodeWithText("加载失败，点我重试").assertExists().performClick()
        // runOnIdle reads the counter only after the click has been handled.
        compose.runOnIdle { assertEquals(1, clicks) }
    }

    @Test
    fun theEndOfDataRowWaitsForTheLastPage() {
        var reachEnd by mutableStateOf(false)
        lateinit var pages: LazyPagingItems<String>
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            pages = remember {
                // One item per page with a prefetch distance of 1, so pages load one at a time as
                // items are read.
                Pager(PagingConfig(pageSize = 1, prefetchDistance = 1, initialLoadSize = 1)) {
                    // PagingDataSource asks the lambda for each page, and each page holds one
                    // label. The source ends after page 2, as the count check below shows.
                    PagingDataSource { page -> PagingBean(1, page, 2, 2, listOf("第${page}页")) }
                }.flow
            }.collectAsLazyPagingItems()
            // reading the last item loaded asks for the page after it
            if (reachEnd) Text(pages[pages.itemCount - 1] ?: "")
            PagingLoadingState(pages)
        }
        // Waits until exactly the first page is in and the refresh is done, before any append.
        compose.await { pages.itemCount == 1 && pages.loadState.refresh is LoadState.NotLoading }
        compose.onNodeWithText("没有更多数据啦~").assertDoesNotExist()
        // Reading the last item makes paging append page 2, after which the end row appears.
        reachEnd = true
        compose.waitForText("没有更多数据啦~")
        assertEquals(2, pages.itemCount)
    }
}

/*
 * Shows a centered, full-width 12 sp message row as a lazy-list item for paged VideoBean data, and
 * calls retry on the held LazyPagingItems when the row or its text is tapped. Content extends
 * LazyItemScope, so it runs only inside a lazy list's item block.
 */
package com.quaranex.max.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.LazyPagingItems
import com.quaranex.max.entity.response.VideoBean

class VideosLoadErrorItem(private val dataItems: LazyPagingItems<VideoBean>) {
    @Composable
    fun LazyItemScope.Content() {
        // The row spans the list's width with 8 dp above and below, so the whole strip is a tap
        // target for retry.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp)
                .clickable { dataItems.retry() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "加载失败，点我重试",
                modifier = Modifier.clickable { dataItems.retry() },
                fontSize = 12.sp
            )
        }
    }
}

/*
 * Shows a centered, full-width row with one fixed 12 sp message as a lazy-list item for paged
 * VideoBean data, and a tap on the row or the text calls retry on the held paging items. Content
 * extends LazyItemScope, so it can only run inside a lazy list's item block.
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

class VideosEndOfListItem(private val dataItems: LazyPagingItems<VideoBean>) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp)
                .clickable { dataItems.retry() },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text has its own clickable, so a tap on the text starts the same retry as a tap
            // elsewhere on the row.
            Text(
                text = "没有更多数据啦~",
                modifier = Modifier.clickable { dataItems.retry() },
                fontSize = 12.sp
            )
        }
    }
}

/*
 * Shows one category as filter rows for area, type and year, plus a sort row, above a three-column
 * grid of paged videos. The filters live in one VideoRequest. A tap copies it with one field
 * changed, and that new request fetches another paging flow from VideoViewModel, which reloads the
 * grid. Tapping a video opens the player.
 */
package com.quaranex.max.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import coil3.compose.AsyncImage
import com.quaranex.max.R
import com.quaranex.max.cache.ImageCache
import com.quaranex.max.entity.request.VideoRequest
import com.quaranex.max.entity.response.TabBean
import com.quaranex.max.entity.response.VideoBean
import com.quaranex.max.ui.common.PagingLoadingState
import com.quaranex.max.ui.player.PlayActivity
import com.quaranex.max.viewmodel.VideoViewModel

// 排序：最新、最热、评分
private val sorts = listOf("最新" to "time", "最热" to "hits", "评分" to "score")

/**
 * 分类页：分类的地区、类型、年份筛选和排序，下面是分页的影片
 */
@Composable
fun VideoScreen(tab: TabBean, viewModel: VideoViewModel) {
    // Keyed on tab.id, so switching category drops the filters chosen here and goes back to the
    // first sort, "time".
    var request by remember(tab.id) { mutableStateOf(VideoRequest(typeId = tab.id, sortBy = sorts.first().second)) }
    // Keyed on the request, so videos is not called on every recomposition. VideoViewModel also
    // keeps one flow per equal request, so going back to an earlier filter set shows its loaded
    // pages again.
    val videos = remember(request) { viewModel.videos(request) }.collectAsLazyPagingItems()
    val extend = tab.extend

    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The filter header spans all three columns, as the loading footer does after the last
        // video.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An empty extend field gives an empty options list, and FilterRow then draws
                // nothing, so a category without areas has no area row.
                FilterRow(options(extend.area), request.area) { request = request.copy(area = it) }
                FilterRow(options(extend.classify), request.classify) { request = request.copy(classify = it) }
                FilterRow(options(extend.year), request.year) { request = request.copy(year = it) }
                // Sort values are never null, so this row has no "全部" chip and one sort is always
                // highlighted.
                FilterRow(sorts, request.sortBy) { request = request.copy(sortBy = it) }
            }
        }
        // Video ids are the keys, which the grid needs to be unique among the loaded items. An
        // item not yet loaded is null and leaves its cell empty.
        items(videos.itemCount, key = videos.itemKey { it.id }) { index ->
            videos[index]?.let { VideoCell(it) }
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            PagingLoadingState(videos)
        }
    }
}

// "全部" (no filter) and the extend's comma list; an empty list gives no row.
private fun options(values: String): List<Pair<String, String?>> =
    values.split(",").filter { it.isNotBlank() }.map { it to it }
        .let { if (it.isEmpty()) it else listOf("全部" to null) + it }

/**
 * Draws one chip per option in a horizontal scroll, highlighting the chip whose value equals
 * selected. With request.area null, the "全部" chip (value null) is lit. For "大陆,,香港", options gives
 * 全部, 大陆 and 香港, because the blank entry is dropped.
 */
@Composable
private fun FilterRow(options: List<Pair<String, String?>>, selected: String?, onSelect: (String?) -> Unit) {
    if (options.isEmpty()) return
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(options) { (name, value) ->
            val isSelected = value == selected
            Text(
                name,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(if (isSelected) Color(0x1AEA394D) else Color.Transparent)
                    .clickable { onSelect(value) }
                    .padding(vertical = 4.dp, horizontal = 10.dp),
                color = if (isSelected) colorResource(R.color.first_color) else Color(0xFF777777),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Tapping a cell opens PlayActivity with the video's id.
 */
@Composable
private fun VideoCell(bean: VideoBean) {
    val context = LocalContext.current
    Column(Modifier.clickable { PlayActivity.start(context, bean.id) }) {
        Box {
            // The cover fills the cell width, and its height follows 107:129: a 107dp cell gets a
            // 129dp cover. Crop fills that box without stretching, and the placeholder shows while
            // loading and after a failure.
            AsyncImage(
                model = ImageCache.transformedImage(context, bean.videoPic),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(107f / 129f)
                    .clip(RoundedCornerShape(8.dp)),
                error = painterResource(R.drawable.ic_image_placeholder),
                placeholder = painterResource(R.drawable.ic_image_placeholder),
                contentScale = ContentScale.Crop
            )
            Text(
                bean.remarks,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp, 6.dp),
                color = Color.White,
                fontSize = 12.sp
            )
        }
        // The name stays on one line and is cut with an ellipsis, so a long name does not wrap.
        Text(
            bean.name,
            modifier = Modifier.padding(top = 6.dp),
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

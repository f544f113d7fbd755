/*
 * Shows the live page: a fixed title over a centred area that follows the view model's netState.
 * Loading shows an animation. An error shows a tappable message that asks the view model to load
 * again. Success hands the data to a two-column grid, where each tile opens the player for its
 * video id.
 */
package com.quaranex.max.ui.live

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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import coil3.compose.AsyncImage
import com.quaranex.max.R
import com.quaranex.max.cache.ImageCache
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.entity.response.VideoBean
import com.quaranex.max.ui.common.LoadError
import com.quaranex.max.ui.common.LoadingAnimation
import com.quaranex.max.ui.player.PlayActivity

/**
 * 直播：加载中、出错时点我重试、直播列表，点一项播放
 */
@Composable
fun LiveScreen(paddingValues: PaddingValues, viewModel: LiveViewModel = hiltViewModel()) {
    // Collected as state, so each change of netState recomposes the when below.
    val state by viewModel.netState.collectAsState()
    // Only the top inset from paddingValues is applied; the grid runs to the bottom edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(top = paddingValues.calculateTopPadding())
    ) {
        Text(
            "直播",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = 10.dp, bottom = 12.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        // fillMaxSize with centre alignment puts the animation and the error text in the middle of
        // the space under the title.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Success data is cast to List<*> and narrowed with filterIsInstance, so entries that
            // aren't VideoBean are dropped rather than shown.
            when (val s = state) {
                is NetState.Loading -> LoadingAnimation()
                is NetState.Error -> LoadError(message = "加载失败，点我重试") { viewModel.getLiveVideos() }
                is NetState.Success<*> -> LiveList((s.data as List<*>).filterIsInstance<VideoBean>())
            }
        }
    }
}

@Composable
private fun LiveList(list: List<VideoBean>) {
    val context = LocalContext.current
    // Two fixed columns share the width, with 10dp between them and 12dp between rows. There is no
    // vertical content padding, so the first row starts right under the title.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keyed by id so tiles are matched across updates; the whole tile is the tap target.
        items(list, key = { it.id }) { video ->
            Column(Modifier.clickable { PlayActivity.start(context, video.id) }) {
                // The slide picture is preferred, and videoPic is used only when it is null. The
                // image keeps 16:9 at the column's width and is cropped to fill.
                AsyncImage(
                    model = ImageCache.transformedImage(context, video.videoPicSlide ?: video.videoPic),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(bottom = 6.dp)
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(8.dp)),
                    error = painterResource(R.drawable.ic_image_placeholder),
                    placeholder = painterResource(R.drawable.ic_image_placeholder),
                    contentScale = ContentScale.Crop
                )
                // The name is kept to one line with an ellipsis, so a long name doesn't wrap.
                Text(video.name, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/*
 * Builds a ranked video screen: a title bar with a share icon, a row of tabs, a caption, and a
 * horizontal pager with one scrolling video list per tab. The tab list comes from the
 * activity-scoped HomeViewModel. The outer HotVideoScreen owns one PagerState, shared by the tab
 * row and the pager so that tapping and swiping stay in step, plus one LazyListState per tab. Each
 * page is the inner HotVideoScreen overload, which loads its tab's videos through
 * HotVideoViewModel.loadVideos. That call reports a refreshing flag and the loaded list back
 * through a callback. Tapping a row opens PlayActivity for that video.
 */
package com.quaranex.max.ui.hot

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.quaranex.max.R
import com.quaranex.max.cache.ImageCache
import com.quaranex.max.entity.response.HotVideoBean
import com.quaranex.max.entity.response.TabBean
import com.quaranex.max.ext.componentActivity
import com.quaranex.max.ext.shareText
import com.quaranex.max.ui.player.PlayActivity
import com.quaranex.max.ui.widget.CustomTabRow
import com.quaranex.max.ui.widget.TabRowDefaults
import com.quaranex.max.util.MkvUtils
import com.quaranex.max.viewmodel.HomeViewModel
import kotlinx.coroutines.launch

@Composable
fun HotVideoScreen(paddingValues: PaddingValues) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(top = paddingValues.calculateTopPadding()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The component activity is passed as the ViewModelStoreOwner, so the instance and its
        // tabData belong to that activity rather than to this composable.
        val homeViewModel = viewModel<HomeViewModel>(componentActivity())
        val tabData = homeViewModel.tabData.collectAsState()
        val videoViewModel: HotVideoViewModel = hiltViewModel()
        // The page count lambda reads tabData.value when the pager asks for it, so the pager
        // follows the tab list as it changes.
        val pagerState = rememberPagerState { tabData.value.size }
        val scope = rememberCoroutineScope()

        Header()
        // Until the first non-empty tab list arrives, only the header is shown, so the tab row and
        // pager never run with zero pages.
        if (tabData.value.isNotEmpty()) {
            // one list state per tab so each page keeps its own scroll position
            val states = tabData.value.map { rememberLazyListState() }
            // scrollToPage jumps straight to the tapped tab without animating through the pages in
            // between.
            TabItem(pagerState, tabData.value) { index ->
                scope.launch { pagerState.scrollToPage(index) }
            }
            HotTip()
            HotPage(states, pagerState, tabData.value, videoViewModel)
        }
    }
}

@Composable
private fun HotPage(
    states: List<LazyListState>,
    pagerState: PagerState,
    tabData: List<TabBean>,
    videoViewModel: HotVideoViewModel
) {
    // Pages are indexed into states and tabData with the same index, and the pager's count comes
    // from that same tab list. beyondViewportPageCount = 1 keeps one neighbouring page composed on
    // each side, so its initial load starts before the user swipes to it.
    HorizontalPager(
        pagerState,
        modifier = Modifier.fillMaxSize(),
        beyondViewportPageCount = 1
    ) { page ->
        HotVideoScreen(states[page], tabData[page], videoViewModel)
    }
}

@Composable
private fun HotTip() {
    // Fixed caption placed between the tab row and the pager.
    Text(
        "根据实时观看热点更新",
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .padding(top = 12.dp)
            .padding(bottom = 16.dp),
        color = Color(0xFF777777),
        fontSize = 12.sp
    )
}

@Composable
private fun TabItem(pagerState: PagerState, tabData: List<TabBean>, onItemClick: (Int) -> Unit) {
    // The selected tab follows the pager's settled current page, not the drag position.
    val currentPage = pagerState.currentPage
    CustomTabRow(
        currentPage,
        modifier = Modifier
            .padding(top = 22.dp)
            .fillMaxWidth(),
        containerColor = Color.Transparent,
        edgePadding = 0.dp,
        indicator = { tabPositions ->
            Image(
                painter = painterResource(R.mipmap.ic_tab_indicator),
                contentDescription = null,
                modifier = with(TabRowDefaults) {
                    // The indicator image moves to the position of the current page's tab, so it
                    // updates when the pager settles on a page.
                    Modifier.tabIndicatorOffset(tabPositions[pagerState.currentPage])
                }
            )
        },
        divider = {},
        tabs = {
            tabData.forEachIndexed { index, tab ->
                Tab(
                    selected = pagerState.currentPage == index,
                    onClick = { onItemClick(index) },
                    modifier = Modifier.height(32.dp),
                    text = { Text(tab.name) },
                    selectedContentColor = MaterialTheme.colorScheme.onBackground,
                    unselectedContentColor = Color(0xFF777777)
                )
            }
        }
    )
}

@Composable
private fun Header() {
    // The title is centred across the full width, and the share icon is aligned to the end on top
    // of the same box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
    ) {
        Text(
            "排行榜",
            modifier = Modifier.align(Alignment.Center),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        val context = LocalContext.current
        Icon(
            painter = painterResource(R.drawable.ic_share),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 15.dp)
                .size(18.dp)
                .clickable {
                    // Sharing happens only when both nested config levels are non-null; otherwise
                    // the tap does nothing.
                    MkvUtils.commonConfig?.commonConfig?.let { context.shareText(it.share) }
                },
            tint = MaterialTheme.colorScheme.onBackground
        )
    }
}

/**
 * A single tab's page, keeping its refresh flag and video list in local remembered state. This
 * state is filled only by the load callbacks.
 */
@Composable
fun HotVideoScreen(
    listState: LazyListState,
    tab: TabBean,
    viewModel: HotVideoViewModel
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var isRefreshing by remember { mutableStateOf(false) }
    var videos by remember { mutableStateOf(emptyList<HotVideoBean>()) }

    // Keyed on viewModel, so the initial load runs when the page enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(viewModel) {
        launch {
            // The first argument is false for the initial load. Each callback invocation
            // overwrites both the refresh flag and the list, which triggers recomposition.
            viewModel.loadVideos(false, tab, context) { refreshing, loaded ->
                isRefreshing = refreshing
                videos = loaded
            }
        }
    }

    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            scope.launch {
                // The flag is set before the call so the indicator shows at once. The callback
                // then sets it back, typically to false, when loading ends. This call passes true
                // and leaves out the context argument.
                isRefreshing = true
                viewModel.loadVideos(true, tab, onRefreshStateChanged = { refreshing, loaded ->
                    isRefreshing = refreshing
                    videos = loaded
                })
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        // The list state comes from the parent, so this tab's scroll position survives while the
        // page is out of composition.
        VideoList(listState, videos)
    }
}

@Composable
private fun VideoList(state: LazyListState, videos: List<HotVideoBean>) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp),
        state = state,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Items are keyed by bean.id. Ids must be unique within one tab's list, because LazyColumn
        // rejects duplicate keys.
        itemsIndexed(videos, key = { _, bean -> bean.id }) { index, bean ->
            VideoItem(bean, index)
        }
        // The end-of-list footer appears only when there is at least one video.
        if (videos.isNotEmpty()) item { BottomTip() }
    }
}

@Composable
private fun VideoItem(bean: HotVideoBean, index: Int) {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The player receives the video id under the "vodId" extra.
                val intent = Intent(context, PlayActivity::class.java)
                intent.putExtra("vodId", bean.id)
                context.startActivity(intent)
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Box {
            // The same placeholder is shown while loading and on error. The image is cropped to
            // fill a fixed 75×101 dp card.
            AsyncImage(
                model = ImageCache.transformedImage(context, bean.videoPic),
                contentDescription = null,
                modifier = Modifier
                    .clip(RoundedCornerShape(5.dp))
                    .size(75.dp, 101.dp)
                    .background(Color(0xFFFDFFFF)),
                placeholder = painterResource(R.drawable.ic_image_placeholder),
                error = painterResource(R.drawable.ic_image_placeholder),
                contentScale = ContentScale.Crop,
            )
            // rank badge for the top three entries
            if (index < 3) Text(
                (index + 1).toString(),
                modifier = Modifier
                    .size(16.dp, 20.dp)
                    .clip(RoundedCornerShape(topStart = 5.dp, bottomEnd = 5.dp))
                    .background(index.sortColor()),
                color = Color.White,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
        Spacer(Modifier.width(8.dp))
        Column(
            modifier = Modifier.padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                bean.name,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 14.sp
            )
            // Leading whitespace is dropped, then the text is cut to two lines with an ellipsis.
            Text(
                bean.blurb.trimStart(),
                color = Color(0xFF777777),
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // Commas in classify become slashes, so a year Y with classify "a,b" displays as
            // "Y/a/b".
            Text(
                "${bean.year}/${bean.classify.replace(",", "/")}",
                color = Color(0xFF777777),
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun BottomTip() {
    Text(
        "到底啦~",
        modifier = Modifier.fillMaxWidth(),
        fontSize = 11.sp,
        textAlign = TextAlign.Center
    )
}

/**
 * Maps a zero-based rank to its badge colour. Ranks 0, 1 and 2 get distinct colours and anything
 * else gets white. VideoItem calls this only for index < 3.
 */
fun Int.sortColor(): Color {
    return when (this) {
        0 -> Color(0xFFFF003A)
        1 -> Color(0xFFFF5900)
        2 -> Color(0xFFFF8D00)
        else -> Color.White
    }
}

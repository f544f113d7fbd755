/*
 * Builds the home screen: a header with search and message entry points, then a tab row and a
 * swipeable pager of video categories. HomeScreen gets the activity-scoped HomeViewModel, turns
 * its unread flow into local state for the header, and passes the tab list to Videos. Videos puts
 * an extra first tab in front of the tabs from the view model. Page 0 shows the Recommended
 * content: a banner plus rows of video cards that refresh through pull-to-refresh. Every other
 * page shows VideoScreen for its tab, and all those pages share one VideoViewModel.
 */
package com.quaranex.max.ui.screen

import android.content.Context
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil3.compose.AsyncImage
import com.example.banner.BannerPager
import com.example.banner.utils.HorizontalPagerIndicator
import com.quaranex.max.R
import com.quaranex.max.cache.ImageCache
import com.quaranex.max.entity.item.HomeScreenItem
import com.quaranex.max.entity.response.BannerBean
import com.quaranex.max.entity.response.RecommendedBean
import com.quaranex.max.entity.response.TabBean
import com.quaranex.max.entity.response.VideoBean
import com.quaranex.max.ext.componentActivity
import com.quaranex.max.ext.openUrl
import com.quaranex.max.ui.common.LoadingAnimation
import com.quaranex.max.ui.player.PlayActivity
import com.quaranex.max.ui.widget.CustomTabRow
import com.quaranex.max.ui.widget.TabRowDefaults
import com.quaranex.max.viewmodel.HomeViewModel
import com.quaranex.max.viewmodel.VideoViewModel
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(navController: NavHostController, innerPadding: PaddingValues) {

    //用于展示影视数据
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.background)
            .padding(top = innerPadding.calculateTopPadding())
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Passing componentActivity() as the owner means other screens that ask for HomeViewModel
        // the same way get this same instance and its flows.
        val viewModel = viewModel<HomeViewModel>(componentActivity())
        val tabData by viewModel.tabData.collectAsState()
        val isUnread = remember { mutableStateOf(false) }

        // Keyed on the view model, so collection starts once and restarts only if a different
        // instance is returned. Each unread emission updates isUnread and recomposes Header.
        LaunchedEffect(viewModel) {
            launch {
                viewModel.unread.collect {
                    isUnread.value = it
                }
            }
        }

        // Header is always drawn, but Videos draws nothing until tabData holds at least one tab.
        Header(navController, isUnread.value)
        Videos(tabData, viewModel, navController)
    }
}

//Tab列表、VideoPager
@Composable
private fun Videos(
    list: List<TabBean>?,
    viewModel: HomeViewModel,
    navController: NavHostController
) {
    // A null or empty tab list returns before any pager state is created, so the tab row and pager
    // are skipped entirely.
    if (list.isNullOrEmpty()) return
    // The copy is put at index 0, so the server tabs move up by one. For server tabs [A, B],
    // listFull is [recommended copy of A, A, B], and pager page n shows listFull[n].
    val listFull = list.toMutableList().also {
        it.add(0, list.first().copy(name = "推荐"))
    }
    // The pager's page count always matches listFull, so page indices, tab indices and listFull
    // indices line up.
    val pageState = rememberPagerState { listFull.size }
    val coroutineScope = rememberCoroutineScope()
    // This one VideoViewModel is passed to every non-recommended page rather than one per tab.
    val videoViewModel = hiltViewModel<VideoViewModel>()
    //跳转到与推荐分类同名的Tab,找不到时回到第一页
    val onMoreClick: (RecommendedBean) -> Unit = { bean ->
        val lastIndex = listFull.indexOf(listFull.findLast { it.name == bean.name })
            .coerceAtLeast(0)
        coroutineScope.launch {
            // Worked example with listFull [recommended, A, B]: a bean named "B" matches index 2.
            // A bean named "C" matches nothing, so indexOf(null) gives -1, which is coerced to 0.
            pageState.animateScrollToPage(lastIndex)
        }
    }

    // The selected tab follows pageState.currentPage, so swiping the pager also moves the
    // highlighted tab.
    CustomTabRow(
        selectedTabIndex = pageState.currentPage,
        modifier = Modifier.fillMaxWidth(),
        containerColor = Color.Transparent,
        edgePadding = 0.dp,
        indicator = { tabPositions ->
            Image(
                painter = painterResource(R.mipmap.ic_tab_indicator),
                contentDescription = null,
                modifier = with(TabRowDefaults) {
                    // The indicator image is offset to the tab position at currentPage. This index
                    // is valid because the tab row has exactly listFull.size tabs.
                    Modifier.tabIndicatorOffset(tabPositions[pageState.currentPage])
                }
            )
        },
        divider = { }
    ) {
        listFull.forEachIndexed { index, tabBean ->
            val selected = pageState.currentPage == index
            // Tapping a tab animates the pager to that tab's index inside the remembered coroutine
            // scope. The selected flag then updates from the pager state.
            Tab(
                selected = selected,
                onClick = {
                    coroutineScope.launch {
                        pageState.animateScrollToPage(index)
                    }
                },
                modifier = Modifier.height(36.dp),
                text = {
                    Text(tabBean.name)
                },
                selectedContentColor = MaterialTheme.colorScheme.onBackground,
                unselectedContentColor = Color(0xFF777777)
            )
        }
    }
    Spacer(Modifier.height(6.dp))
    Box(modifier = Modifier.fillMaxSize()) {
        // beyondViewportPageCount = 1 keeps one extra page composed on each side of the visible
        // one, so neighbouring tabs are prepared before they are swiped in.
        HorizontalPager(
            state = pageState,
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            beyondViewportPageCount = 1
        ) { pageIndex ->
            //首页Tab
            if (pageIndex == 0) {
                // Gets the activity-scoped HomeViewModel and the callback that moves the pager to
                // the matching tab.
                Recommended(viewModel, navController, onMoreClick)
            } else {
                Column {
                    // listFull[pageIndex] is the server tab for this page, because index 0 never
                    // reaches this branch.
                    VideoScreen(listFull[pageIndex], videoViewModel)
                }
            }
        }
    }
}

//首页Tab: 广告、推荐
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Recommended(
    viewModel: HomeViewModel,
    navController: NavHostController,
    onMoreClick: (RecommendedBean) -> Unit
) {
    // Both states are remembered per composition of this page, so they reset if the page leaves
    // composition.
    val isRefreshing = remember { mutableStateOf(false) }
    val data = remember { mutableStateOf<HomeScreenItem?>(null) }

    // Every homeData emission clears the refreshing flag and replaces the data. The spinner stops
    // only when the view model emits again.
    LaunchedEffect(viewModel) {
        launch {
            viewModel.homeData.collect {
                isRefreshing.value = false
                data.value = it
            }
        }
    }

    // isRefreshing starts as false, so the full-screen loading animation appears only while a
    // refresh runs before any data has arrived.
    if (data.value == null && isRefreshing.value) {
        LoadingAnimation(
            Modifier.fillMaxSize()
        )
    }

    // A pull sets isRefreshing and asks the view model for recommended data. The result comes back
    // through the homeData collector above.
    PullToRefreshBox(
        isRefreshing = isRefreshing.value,
        onRefresh = {
            isRefreshing.value = true
            viewModel.getRecommended()
        },
    ) {
        if (data.value != null) {
            // The null check just above allows the non-null assertion. The lambda passes each
            // title's "more" click up to the pager callback.
            Recommended(data.value!!, navController) { bean -> onMoreClick(bean) }
        }
    }
}

/**
 * Lays out the loaded data as one lazy list: the banner first, then one title and horizontal video
 * row per recommended group.
 */
@Composable
private fun Recommended(
    item: HomeScreenItem,
    controller: NavHostController,
    onMoreClick: (RecommendedBean) -> Unit
) {
    val context = LocalContext.current
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 18.dp)
    ) {
        val banner = item.banner
        val recommended = item.recommended

        //推荐页面广告
        item {
            BannerContent(banner, context, controller)
        }

        // Keys come from bean.id. Compose requires keys to be unique within a lazy list, so
        // duplicate group ids would fail at runtime.
        itemsIndexed(
            recommended,
            key = { _, bean -> bean.id }) { _, bean ->

            RecommendedTitle(bean) { onMoreClick(bean) }
            // Each group gets its own nested LazyRow of cards built from that group's videos.
            LazyRow {
                items(bean.videos) { video ->
                    VideoCard(video)
                }
            }
        }
    }
}

/**
 * The name takes the remaining width through weight(1f). The trailing label is the only clickable
 * part, and clicking it calls onMoreClick.
 */
@Composable
private fun RecommendedTitle(
    bean: RecommendedBean,
    onMoreClick: () -> Unit = {}
) {
    Row(
        modifier = Modifier.padding(bottom = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = bean.name,
            modifier = Modifier.weight(1f),
            fontSize = 12.sp
        )
        Text(
            text = "完整",
            modifier = Modifier
                .padding(start = 12.dp)
                .clickable { onMoreClick() },
            color = Color(0xFF777777),
            fontSize = 12.sp
        )
    }
}

/**
 * Shows the banners in a fixed-height pager with a dot indicator in the bottom-end corner. The
 * indicator's page count is the size of the banner list.
 */
@Composable
private fun BannerContent(
    banners: List<BannerBean>,
    context: Context,
    controller: NavHostController
) {
    // imageUrl reads each banner's pic field. onItemClick chooses an action by type.
    BannerPager(
        modifier = Modifier
            .padding(vertical = 10.dp)
            .height(127.dp),
        items = banners,
        indicator = { pagerState ->
            HorizontalPagerIndicator(
                pagerState = pagerState,
                pageCount = banners.size,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
                activeColor = Color(0x61FFFFFF),
                inactiveColor = Color(0x1AFFFFFF),
                indicatorWidth = 6.dp,
                indicatorHeight = 6.dp
            )
        },
        imageUrl = { it.pic },
        onItemClick = { item ->
            when (item.type) {
                // Type 1 opens PlayActivity with correlation passed as the "vodId" extra, the same
                // extra key VideoCard uses.
                1 -> {
                    val intent = Intent(context, PlayActivity::class.java)
                    intent.putExtra("vodId", item.correlation)
                    context.startActivity(intent)
                }

                // Type 2 builds the route by concatenation; for example, correlation 42 gives
                // "message_details/42". Any type other than 1, 2 or 3 does nothing.
                2 -> controller.navigate("message_details/" + item.correlation)
                // Type 3 hands the banner's link to the openUrl extension on the context.
                3 -> context.openUrl(item.link)
            }
        }
    )
}

/**
 * A fixed-width card. Tapping anywhere on it starts PlayActivity with the video's id as "vodId".
 */
@Composable
private fun VideoCard(bean: VideoBean) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .width(110.dp)
            .clickable {
                val intent = Intent(context, PlayActivity::class.java)
                intent.putExtra("vodId", bean.id)
                context.startActivity(intent)
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box {
            // The model comes from ImageCache.transformedImage. The same placeholder drawable is
            // shown while loading and on error. Crop fills the 107x129 dp box inside the rounded
            // clip.
            AsyncImage(
                model = ImageCache.transformedImage(context, bean.videoPic),
                contentDescription = null,
                modifier = Modifier
                    .size(107.dp, 129.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFFDFFFF)),
                error = painterResource(R.drawable.ic_image_placeholder),
                placeholder = painterResource(R.drawable.ic_image_placeholder),
                contentScale = ContentScale.Crop
            )
            // The remarks text sits over the bottom-start corner of the poster inside the same
            // Box.
            Text(
                text = bean.remarks,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp, 10.dp),
                color = Color.White,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.height(9.dp))
        // The name is limited to one line and cut off with an ellipsis if it is longer than the
        // 110 dp card width.
        Text(
            text = bean.name,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium
        )
    }
}

/**
 * A search pill that takes the remaining width sits next to a messages entry. The unread flag only
 * decides whether a badge is drawn over the message icon.
 */
@Composable
private fun Header(
    controller: NavHostController,
    unread: Boolean
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .height(34.dp)
                .background(
                    color = MaterialTheme.colorScheme.secondary,
                    shape = RoundedCornerShape(18.dp)
                )
                .clickable {
                    // The whole pill is clickable and goes to the "search" route. The text inside
                    // is only a hint and is not an input field.
                    controller.navigate("search")
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                imageVector = ImageVector
                    .vectorResource(R.drawable.ic_bar_search),
                contentDescription = "",
                modifier = Modifier
                    .padding(start = 15.dp, end = 9.dp)
                    .size(14.dp)
            )

            Text(
                text = "热剧搜索",
                fontSize = 12.sp,
                color = Color(0xFFB7B7B7),
            )
        }

        Row(
            modifier = Modifier
                .padding(start = 15.dp)
                .clickable {
                    // The icon and label form one clickable row that goes to the "message" route.
                    controller.navigate("message")
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box {
                Image(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_msg),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(end = 9.dp)
                        .size(18.dp)
                )
                // The badge is aligned to the top-end of the Box around the message icon, so it
                // overlaps the icon's corner.
                if (unread) {
                    Image(
                        painterResource(R.drawable.ic_unread), null,
                        Modifier
                            .padding(end = 5.dp)
                            .align(Alignment.TopEnd)
                            .size(10.dp))
                }
            }
            Text(
                text = "消息",
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onBackground,
            )
        }
    }
}

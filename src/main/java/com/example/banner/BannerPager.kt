package com.example.banner

import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import com.example.banner.ui.BannerCard
import kotlinx.coroutines.delay

/**
 * 自动轮播的 Banner：每页一个 [BannerCard]，页数等于 items.size，
 * 每 3 秒翻到下一页，最后一页之后回到第一页；手指拖动时暂停。
 */
@Composable
fun <T> BannerPager(
    modifier: Modifier = Modifier,
    items: List<T>,
    indicator: @Composable BoxScope.(PagerState) -> Unit = {},
    imageUrl: (T) -> Any?,
    onItemClick: (T) -> Unit = {}
) {
    val pagerState = rememberPagerState { items.size }
    val dragged by pagerState.interactionSource.collectIsDraggedAsState()
    LaunchedEffect(dragged, items.size) {
        if (dragged || items.size < 2) return@LaunchedEffect
        while (true) {
            delay(3000)
            pagerState.animateScrollToPage((pagerState.currentPage + 1) % items.size)
        }
    }
    Box(modifier = modifier) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxWidth()) { page ->
            val item = items[page]
            BannerCard(
                imageUrl(item),
                contentScale = ContentScale.Crop,
                onBannerClick = { onItemClick(item) }
            )
        }
        indicator(pagerState)
    }
}

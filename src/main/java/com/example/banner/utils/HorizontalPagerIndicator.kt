package com.example.banner.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * 分页指示器：pageCount 个 inactiveColor 圆点，activeColor 圆点随翻页滑动
 */
@Composable
fun HorizontalPagerIndicator(
    pagerState: PagerState,
    pageCount: Int,
    modifier: Modifier = Modifier,
    activeColor: Color,
    inactiveColor: Color,
    indicatorWidth: Dp,
    indicatorHeight: Dp = indicatorWidth,
    spacing: Dp = indicatorWidth,
    indicatorShape: Shape = CircleShape
) {
    Box(modifier = modifier, contentAlignment = Alignment.CenterStart) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.CenterVertically
        ) {
            repeat(pageCount) {
                Box(
                    Modifier
                        .size(indicatorWidth, indicatorHeight)
                        .background(inactiveColor, indicatorShape)
                )
            }
        }
        if (pageCount > 0) {
            Box(
                Modifier
                    .offset {
                        val position = (pagerState.currentPage + pagerState.currentPageOffsetFraction)
                            .coerceIn(0f, (pageCount - 1).toFloat())
                        IntOffset(((indicatorWidth + spacing).toPx() * position).roundToInt(), 0)
                    }
                    .size(indicatorWidth, indicatorHeight)
                    .background(activeColor, indicatorShape)
            )
        }
    }
}

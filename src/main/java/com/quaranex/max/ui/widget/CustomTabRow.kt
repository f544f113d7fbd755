/*
 * A horizontally scrollable tab row laid out by hand, an animated indicator modifier and a flat
 * progress bar. CustomTabRow subcomposes the tabs, places them end to end after edgePadding, turns
 * their pixel offsets into TabPosition values, and then subcomposes the divider and indicator
 * against those positions. After layout it passes the selected tab's left edge and width to a
 * TabScroller, which scrolls once for each newly selected index to bring that tab to the middle.
 */
package com.quaranex.max.ui.widget

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 一个 Tab 在 [CustomTabRow] 中的位置（material3 的 TabPosition 不能在库外创建）
 */
@Immutable
class TabPosition(val left: Dp, val width: Dp)

object TabRowDefaults {
    /**
     * 指示器跟随选中的 Tab：动画移到它的左边并取它的宽度，贴在 TabRow 底部
     */
    fun Modifier.tabIndicatorOffset(currentTabPosition: TabPosition): Modifier = composed {
        // Width and left share the same 250ms easing so the indicator slides and resizes together;
        // on first composition each starts at its target, so nothing animates.
        val width by animateDpAsState(
            currentTabPosition.width, tween(250, easing = FastOutSlowInEasing), label = "width"
        )
        val left by animateDpAsState(
            currentTabPosition.left, tween(250, easing = FastOutSlowInEasing), label = "left"
        )
        // The indicator box is measured at the row's full size; wrapContentSize pins it
        // bottom-start, offset moves it to the tab's left and width narrows it to the tab.
        fillMaxWidth()
            .wrapContentSize(Alignment.BottomStart)
            .offset { IntOffset(left.roundToPx(), 0) }
            .width(width)
    }
}

/**
 * 可横向滚动的 TabRow：Tab 靠左排列，宽度随内容（没有 ScrollableTabRow 的 90dp 最小宽度），
 * 两端留出 edgePadding；选中的 Tab 变化时滚动到视图中间。
 */
@Composable
fun CustomTabRow(
    selectedTabIndex: Int,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.background,
    contentColor: Color = MaterialTheme.colorScheme.onBackground,
    edgePadding: Dp = 16.dp,
    indicator: @Composable (tabPositions: List<TabPosition>) -> Unit = { tabPositions ->
        tabPositions.getOrNull(selectedTabIndex)?.let {
            // A selectedTabIndex outside the tabs makes getOrNull return null, so no indicator is
            // drawn.
            Box(
                with(TabRowDefaults) { Modifier.tabIndicatorOffset(it) }
                    .height(2.dp)
                    .background(contentColor)
            )
        }
    },
    divider: @Composable () -> Unit = {},
    tabs: @Composable () -> Unit
) {
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // Remembered per scroll state and scope so the scroller's last handled index survives
    // recomposition.
    val scroller = remember(scrollState, scope) { TabScroller(scrollState, scope) }
    Surface(modifier = modifier, color = containerColor, contentColor = contentColor) {
        // Subcomposition lets the divider and indicator be composed only after the tab widths are
        // known.
        SubcomposeLayout(
            Modifier
                .fillMaxWidth()
                .wrapContentSize(Alignment.CenterStart)
                .horizontalScroll(scrollState)
                .selectableGroup()
                .clipToBounds()
        ) { constraints ->
            val padding = edgePadding.roundToPx()
            // horizontalScroll leaves the width unbounded and the minimums are zeroed, so each tab
            // takes its content width.
            val tabPlaceables = subcompose("tabs", tabs).map {
                it.measure(constraints.copy(minWidth = 0, minHeight = 0))
            }
            // Example: edgePadding 16dp at density 2 is 32px; tabs of 100, 80 and 120px give 32 *
            // 2 + 300 = 364px.
            val layoutWidth = padding * 2 + tabPlaceables.sumOf { it.width }
            val layoutHeight = tabPlaceables.maxOfOrNull { it.height } ?: 0
            layout(layoutWidth, layoutHeight) {
                var left = padding
                val lefts = tabPlaceables.map { placeable ->
                    placeable.placeRelative(left, 0)
                    // also returns the left edge before it advances, so with the example the lefts
                    // are 32, 132 and 212.
                    left.also { left += placeable.width }
                }
                val positions = tabPlaceables.mapIndexed { i, placeable ->
                    TabPosition(lefts[i].toDp(), placeable.width.toDp())
                }
                subcompose("divider", divider).forEach {
                    // The divider is stretched to the full layout width and its bottom aligned
                    // with the row's bottom.
                    val placeable = it.measure(Constraints.fixedWidth(layoutWidth))
                    placeable.placeRelative(0, layoutHeight - placeable.height)
                }
                subcompose("indicator") { indicator(positions) }.forEach {
                    it.measure(Constraints.fixed(layoutWidth, layoutHeight)).placeRelative(0, 0)
                }
                // Skipped when the selected index is out of range, so the scroller is never told
                // about a missing tab.
                tabPlaceables.getOrNull(selectedTabIndex)?.let {
                    scroller.onLaidOut(layoutWidth, lefts[selectedTabIndex], it.width, selectedTabIndex)
                }
            }
        }
    }
}

private class TabScroller(val scrollState: ScrollState, val scope: CoroutineScope) {
    private var selected: Int? = null

    fun onLaidOut(totalWidth: Int, tabLeft: Int, tabWidth: Int, index: Int) {
        // Later layout passes for the same selection return here, so a relayout does not undo the
        // user's own scrolling.
        if (selected == index) return
        selected = index
        scope.launch {
            // Runs after this layout pass, when the scroll container has updated maxValue.
            val visibleWidth = totalWidth - scrollState.maxValue
            // Example: total 364px with maxValue 164 leaves 200px visible; the third tab gives 212
            // - (200 - 120) / 2 = 172, clamped to 164.
            val target = (tabLeft - (visibleWidth - tabWidth) / 2)
                .coerceIn(0, scrollState.maxValue.coerceAtLeast(0))
            if (target != scrollState.value) {
                scrollState.animateScrollTo(target, tween(250, easing = FastOutSlowInEasing))
            }
        }
    }
}

/**
 * 圆角、没有间隙和终点圆点的进度条
 */
@Composable
fun CSLinearProgressIndicator(
    progress: () -> Float,
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.primary,
    trackColor: Color = MaterialTheme.colorScheme.secondary
) {
    // Butt caps, no gap and an empty stop indicator leave one plain bar; its rounded ends come
    // only from the clip.
    LinearProgressIndicator(
        progress = progress,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp)),
        color = color,
        trackColor = trackColor,
        strokeCap = StrokeCap.Butt,
        gapSize = 0.dp,
        drawStopIndicator = {}
    )
}

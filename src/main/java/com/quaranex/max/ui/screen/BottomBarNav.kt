/*
 * Draws the bottom navigation bar with one equal-width cell per item, and keeps which index is
 * selected. Taps and HomeViewModel events both go through `select`, which marks the index and
 * passes it to onItemClick, so the highlight and the page shown move together.
 */
package com.quaranex.max.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quaranex.max.R
import com.quaranex.max.entity.item.BottomBarItem
import com.quaranex.max.ext.componentActivity
import com.quaranex.max.viewmodel.HomeEvent
import com.quaranex.max.viewmodel.HomeViewModel

/**
 * 底部导航栏：点一项把它的位置交给 onItemClick；其他页面要看观看历史时切到收藏页
 */
@Composable
fun BottomBarNav(pageItems: List<BottomBarItem>, onItemClick: (Int) -> Unit) {
    // rememberSaveable keeps the selection when the activity is recreated; it starts on the first
    // item.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    val select = { index: Int ->
        selected = index
        onItemClick(index)
    }
    // Scoped to the activity, so this is the same HomeViewModel that other pages send their events
    // through.
    val homeViewModel = viewModel<HomeViewModel>(componentActivity())
    // Keyed only on the view model, so this collector starts once and is not restarted on
    // recomposition. Events is a SharedFlow without replay, so an event sent before this collector
    // runs is missed.
    LaunchedEffect(homeViewModel) {
        homeViewModel.events.collect { event ->
            val favorites = pageItems.indexOfFirst { it.id == 3 }
            if (event is HomeEvent.SelectEvent && favorites >= 0) select(favorites)
        }
    }
    // navigationBarsPadding comes before height, so the 58dp holds the content and the bar grows
    // by the system inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .navigationBarsPadding()
            .height(58.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        pageItems.forEachIndexed { index, item ->
            val isSelected = index == selected
            // weight(1f) splits the width evenly: with four items, each takes a quarter.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { select(index) },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(if (isSelected) item.selectedIcon else item.unselectedIcon),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp)
                )
                Text(
                    text = item.title,
                    modifier = Modifier.padding(top = 3.dp),
                    color = if (isSelected) colorResource(R.color.first_color) else Color(0xFF777777),
                    fontSize = 11.sp
                )
            }
        }
    }
}

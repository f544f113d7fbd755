/*
 * Search page helpers: an interstitial ad gated by the stored config, a collector that turns
 * history-keyword events into submitted searches, and the loading, error and end-of-list rows of
 * the paged video list. The error and footer rows both take the same LazyPagingItems and render a
 * wrapper item's Content inside the list's item scope.
 */
package com.quaranex.max.ui.search

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.paging.compose.LazyPagingItems
import com.common.ad.ad.AdConfig
import com.quaranex.max.entity.response.VideoBean
import com.quaranex.max.util.MkvUtils

/**
 * 搜索页插屏广告：配置开启搜索页广告时加载并展示
 */
fun loadSearchInterstitial(activity: Activity) {
    // When MkvUtils holds no common config, the function returns and no ad is loaded.
    val adConfig = MkvUtils.commonConfig?.adConfig ?: return
    // All three must hold: the search-page flag equals exactly 1, and both the app id and the
    // interstitial id are non-empty; any other flag value counts as off.
    if (adConfig.searchPageEnable == 1 && adConfig.appid.isNotEmpty() && adConfig.interstitial.isNotEmpty()) {
        AdConfig.loadInterstitial(activity, adConfig.interstitial)
    }
}

/**
 * Searches each keyword a history chip sends: it goes into the field, the keyboard closes and
 * the search runs. Collects until the caller's scope ends.
 */
suspend fun searchOnSubmit(
    viewModel: SearchViewModel,
    focusManager: FocusManager,
    onSearchClick: (String) -> Unit,
    value: MutableState<String>
) {
    viewModel.historyKeyword.collect {
        // The field is set before focus is cleared and the search callback runs, so the text box
        // already shows the keyword being searched.
        value.value = it
        focusManager.clearFocus()
        onSearchClick(it)
    }
}

/**
 * Centred label with an 18dp spinner 6dp to its right, in an 8dp-padded row.
 */
@Composable
fun LazyItemScope.videoListLoading() {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        Arrangement.Center,
        Alignment.CenterVertically
    ) {
        Text(text = "加载中...", fontSize = 12.sp)
        CircularProgressIndicator(
            modifier = Modifier
                .padding(start = 6.dp)
                .size(18.dp), strokeWidth = 3.dp
        )
    }
}

/**
 * with makes the new wrapper the receiver so its Content() is called; a fresh wrapper is built on
 * every recomposition.
 */
@Composable
fun LazyItemScope.videoListError(dataItems: LazyPagingItems<VideoBean>) =
    with(VideosLoadErrorItem(dataItems)) { Content() }

/**
 * Same pattern as the error row, for the end of the list.
 */
@Composable
fun LazyItemScope.videoListFooter(dataItems: LazyPagingItems<VideoBean>) =
    with(VideosEndOfListItem(dataItems)) { Content() }

/*
 * Shared Compose widgets for loading feedback: a footer row that follows a paging list's load
 * states, a looping hourglass animation, a tappable error placeholder and a blocking loading
 * dialog. PagingLoadingState reads the LazyPagingItems load states on each recomposition, shows at
 * most one of three rows, and passes taps to the list's retry(). The other three widgets take no
 * paging input. The animation and the dialog both loop the same raw Lottie resource forever.
 */
package com.quaranex.max.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.quaranex.max.R

@Composable
fun <T : Any> PagingLoadingState(
    dataItems: LazyPagingItems<T>,
) {
    // The branch order sets priority: a load in progress on any side wins over an error, and an
    // error wins over the end-of-list row. When no condition holds, nothing is emitted.
    if (dataItems.loadState.refresh is LoadState.Loading
        || dataItems.loadState.append is LoadState.Loading
        || dataItems.loadState.prepend is LoadState.Loading
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            Arrangement.Center,
            Alignment.CenterVertically
        ) {
            Text(
                text = "加载中...", fontSize = 12.sp
            )
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(start = 6.dp)
                    .size(18.dp), strokeWidth = 3.dp
            )
        }
    } else if (dataItems.loadState.refresh is LoadState.Error
        || dataItems.loadState.append is LoadState.Error
        || dataItems.loadState.prepend is LoadState.Error
    ) {
        //加载错误或加载更多错误
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .clickable {
                    // A tap anywhere on the row re-runs the failed load through retry(). The Text
                    // below has its own clickable, so a tap on the text is handled there instead,
                    // with the same effect.
                    dataItems.retry()
                },
            Arrangement.Center, Alignment.CenterVertically
        ) {
            Text(
                text = "加载失败，点我重试", modifier = Modifier.clickable {
                    dataItems.retry()
                }, fontSize = 12.sp
            )
        }
    } else if (dataItems.loadState.refresh is LoadState.NotLoading && dataItems.loadState.append.endOfPaginationReached
        || dataItems.loadState.append is LoadState.Error && !dataItems.loadState.refresh.endOfPaginationReached
        || dataItems.loadState.prepend is LoadState.Error && !dataItems.loadState.refresh.endOfPaginationReached
    ) {
        //到底提示
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .clickable {
                    dataItems.retry()
                }, Arrangement.Center, Alignment.CenterVertically
        ) {
            // This row appears once refresh has finished and append reports
            // endOfPaginationReached, for example after the last page has loaded. Taps here also
            // call retry().
            Text(
                text = "没有更多数据啦~", modifier = Modifier.clickable {
                    dataItems.retry()
                }, fontSize = 12.sp
            )
        }
    }
}

@Composable
fun LoadingAnimation(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // rememberLottieComposition loads asynchronously, so its value is null at first and
        // nothing is drawn until the resource is parsed. The fixed 48 dp size keeps the slot
        // steady in the meantime.
        LottieAnimation(
            composition =
            rememberLottieComposition(spec = LottieCompositionSpec.RawRes(R.raw.loading_hourglass))
                .value,
            modifier = Modifier.size(48.dp),
            iterations = LottieConstants.IterateForever
        )
    }
}

/**
 * The whole column is the click target, so onClick fires from the icon, the text or the space
 * between them. By default it does nothing.
 */
@Composable
fun LoadError(modifier: Modifier = Modifier, message: String? = "出错啦！", onClick: () -> Unit = {}) {
    Column(
        modifier = modifier.clickable(onClick = { onClick() }),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_load_error),
            contentDescription = "error",
            modifier = Modifier.size(60.dp)
        )
        // A null message renders as an empty string, so the icon still shows with no caption.
        Text(
            text = message ?: "",
            fontSize = 12.sp
        )
    }
}

@Composable
fun LoadingDialog(tip: String = "加载中...") {
    // The dismiss callback is empty, so back presses and outside taps do not close the dialog. It
    // stays until the caller stops composing LoadingDialog.
    Dialog(onDismissRequest = { }) {
        Column(
            modifier = Modifier
                .size(120.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.secondary),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This uses the same hourglass resource as LoadingAnimation, drawn at 60 dp inside the
            // 120 dp box to leave room for the tip text below.
            LottieAnimation(
                composition =
                rememberLottieComposition(spec = LottieCompositionSpec.RawRes(R.raw.loading_hourglass))
                    .value,
                modifier = Modifier.size(60.dp),
                iterations = LottieConstants.IterateForever
            )
            Text(
                text = tip, fontSize = 12.sp
            )
        }
    }

}

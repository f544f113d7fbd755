package com.quaranex.max.ui.mine

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil3.compose.AsyncImage
import com.quaranex.max.R
import com.quaranex.max.cache.ImageCache
import com.quaranex.max.data.local.eneity.PlayerHistory
import com.quaranex.max.entity.item.FunctionItem
import com.quaranex.max.ui.player.PlayActivity
import com.quaranex.max.viewmodel.HomeViewModel

/**
 * 刷新未读标识（公告或反馈回复），并把之后的变化交给 unread
 */
suspend fun checkUnread(homeViewModel: HomeViewModel, unread: MutableState<Boolean>) {
    homeViewModel.unread()
    homeViewModel.unread.collect { unread.value = it }
}

/**
 * 观看历史的一项：海报、片名、集数和观看进度，点击继续播放
 */
@Composable
fun playHistoryItem(list: List<PlayerHistory>, context: Context, index: Int) {
    val history = list[index]
    Column(
        modifier = Modifier
            .width(100.dp)
            .clickable { PlayActivity.start(context, history.vodId) }
    ) {
        AsyncImage(
            model = ImageCache.transformedImage(context, history.vodPic.orEmpty()),
            contentDescription = null,
            modifier = Modifier
                .size(100.dp, 60.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color(0xFFDDDDDD)),
            contentScale = ContentScale.Crop
        )
        if (history.totalProgress > 0) {
            LinearProgressIndicator(
                progress = { history.playProgress.toFloat() / history.totalProgress },
                modifier = Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth()
                    .height(2.dp),
                color = colorResource(R.color.first_color),
                gapSize = 0.dp,
                drawStopIndicator = {}
            )
        }
        Text(
            text = history.vodName.orEmpty(),
            modifier = Modifier.padding(top = 4.dp),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(text = history.episodeName.orEmpty(), fontSize = 10.sp, color = Color(0xFF999999), maxLines = 1)
    }
}

/**
 * 常用功能的一格。下载和消息在这里直接打开各自的页面，其余交给 onItemClick；
 * 消息一格在有未读时带红点
 */
@Composable
fun functionItemCell(
    items: List<FunctionItem>,
    index: Int,
    onItemClick: (FunctionItem) -> Unit,
    navController: NavHostController,
    isUnread: Boolean
) {
    val item = items[index]
    Column(
        modifier = Modifier.clickable {
            when (item.id) {
                3 -> navController.navigate("download")
                5 -> navController.navigate("message")
                else -> onItemClick(item)
            }
        },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box {
            Image(
                painter = painterResource(item.icon),
                contentDescription = null,
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .size(24.dp)
            )
            if (item.id == 5 && isUnread) {
                Image(
                    painter = painterResource(R.drawable.ic_unread),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(8.dp)
                )
            }
        }
        Text(text = item.title, modifier = Modifier.padding(top = 6.dp), fontSize = 12.sp)
    }
}

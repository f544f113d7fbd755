/*
 * Shows stored viewing records as one scrolling list in two flavours, history and bookmarks, which
 * differ only in the flag bit they filter on. Both collect every record from the view model and
 * filter during composition, so a record whose flag holds both bits shows in both. Edit mode
 * replaces playback on tap with selection, kept as ids in the view model's checkFlow.
 */
package com.quaranex.max.ui.favorites

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.quaranex.max.R
import com.quaranex.max.cache.ImageCache
import com.quaranex.max.ui.player.PlayActivity

/**
 * 历史记录：flag 含 0x01 的记录
 */
@Composable
fun HistoryScreen(viewModel: HistoryViewModel, isEdit: Boolean) = Records(viewModel, isEdit, 0x01)

/**
 * 收藏：flag 含 0x10 的记录
 */
@Composable
fun BookmarkScreen(viewModel: HistoryViewModel, isEdit: Boolean) = Records(viewModel, isEdit, 0x10)

/**
 * The records holding [bit]. Outside edit mode a tap plays the video; in edit mode it selects or
 * deselects the record.
 */
@Composable
private fun Records(viewModel: HistoryViewModel, isEdit: Boolean, bit: Int) {
    val context = LocalContext.current
    // Remembered per view model so recomposition doesn't fetch a new flow. Until the first
    // emission the list is empty, so 暂无记录 shows briefly.
    val all by remember(viewModel) { viewModel.getAllHistories() }.collectAsState(initial = emptyList())
    val checked by viewModel.checkFlow.collectAsState()
    // A masked test: flag 0x11 and 0x01 gives 0x01, so that record is in history. Flag 0x01 and
    // 0x10 gives 0, so that record is left out of bookmarks.
    val list = all.filter { it.flag and bit != 0 }
    if (list.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂无记录", color = Color(0xFF777777), fontSize = 12.sp)
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(15.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keyed by id so rows keep their identity when the filtered list changes.
        items(list, key = { it.id }) { history ->
            val isChecked = history.id in checked
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Outside edit mode, a tap opens playback by vodId. In edit mode it
                        // toggles this id and tells the view model how many records this filtered
                        // list holds.
                        when {
                            !isEdit -> PlayActivity.start(context, history.vodId)
                            isChecked -> viewModel.removeSetListener(history.id, list.size)
                            else -> viewModel.addSetListener(history.id, list.size)
                        }
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The check icon shows only in edit mode; its image and description follow whether
                // the id is in checked.
                if (isEdit) {
                    Image(
                        painter = painterResource(if (isChecked) R.drawable.ic_checked else R.drawable.ic_unchecked),
                        contentDescription = if (isChecked) "已选" else "未选",
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .size(18.dp)
                    )
                }
                // A missing picture is passed as an empty string, and the same placeholder covers
                // both loading and a failed load.
                AsyncImage(
                    model = ImageCache.transformedImage(context, history.vodPic.orEmpty()),
                    contentDescription = null,
                    modifier = Modifier
                        .size(120.dp, 68.dp)
                        .clip(RoundedCornerShape(6.dp)),
                    error = painterResource(R.drawable.ic_image_placeholder),
                    placeholder = painterResource(R.drawable.ic_image_placeholder),
                    contentScale = ContentScale.Crop
                )
                Column(modifier = Modifier.padding(start = 10.dp)) {
                    // A null name shows as empty, and a long one is cut to a single line with an
                    // ellipsis.
                    Text(
                        history.vodName.orEmpty(),
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Guarded so a zero or negative total reads 0% instead of dividing: 1500 of
                    // 6000 gives 25.
                    val percent = if (history.totalProgress > 0) history.playProgress * 100 / history.totalProgress else 0
                    Text(
                        "${history.episodeName.orEmpty()} 已看$percent%",
                        modifier = Modifier.padding(top = 6.dp),
                        color = Color(0xFF777777),
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

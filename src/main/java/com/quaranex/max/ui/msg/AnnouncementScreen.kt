package com.quaranex.max.ui.msg

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.alibaba.fastjson2.JSON
import com.quaranex.max.R
import com.quaranex.max.entity.response.AnnouncementBean
import com.quaranex.max.ext.toDateString
import kotlinx.coroutines.launch

@Composable
fun Announcement(
    controller: NavHostController,
    model: MsgViewModel
) {
    // Keyed on the model, so loading runs once per model instance and not again on each
    // recomposition.
    LaunchedEffect(model) {
        launch {
            announcementLoad(model)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        val list by model.announcementList.collectAsState()
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The id is the item key, so ids must be unique within the list. LazyColumn throws on
            // a duplicate key.
            items(list, key = { it.id }) { item ->
                ContentItem(item, controller)
            }
        }
    }
}

@Composable
internal fun Unread(count: Int) {
    // A count of zero or below draws nothing, so no space is reserved for the dot.
    if (count > 0) Image(
        painter = painterResource(R.drawable.ic_unread),
        contentDescription = null,
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .size(12.dp)
    )
}

@Composable
internal fun ContentItem(
    bean: AnnouncementBean,
    controller: NavHostController
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape = RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.background)
            .padding(vertical = 10.dp, horizontal = 12.dp)
            .clickable {
                val json = JSON.toJSONString(bean)
                // The whole bean travels inside the route as JSON. Encoding is needed because
                // characters such as '/', '?' and '&' in the JSON would otherwise break route
                // matching or be read as query syntax.
                controller.navigate("message_details/${Uri.encode(json)}")
            },
    ) {
        Spacer(modifier = Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(bean.title, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Only the value 1 shows the pinned icon. Any other value is treated as not pinned.
            if (bean.isTop == 1) {
                Spacer(modifier = Modifier.width(2.dp))
                Image(
                    painter = painterResource(R.drawable.ic_zd),
                    contentDescription = "置顶"
                )
            }
            Unread(bean.unread)
        }
        Spacer(modifier = Modifier.height(6.dp))
        // This strips the common leading indentation and the blank first and last lines before the
        // HTML is parsed.
        val content = bean.content.trimIndent()
        Text(
            AnnotatedString.fromHtml(
                content,
                linkStyles = TextLinkStyles(style = SpanStyle(color = Color.Blue))
            ),
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Spacer(modifier = Modifier.height(8.dp))
        // For example, this renders as "2024-03-05 14:07" (24-hour clock, no seconds).
        val time = bean.updatedAt.toDateString("yyyy-MM-dd HH:mm")
        Text(time, color = Color(0xFF999999), fontSize = 11.sp)
    }
}

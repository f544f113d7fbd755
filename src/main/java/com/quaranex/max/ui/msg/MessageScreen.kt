package com.quaranex.max.ui.msg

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.quaranex.max.R
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.entity.response.GBookBean
import com.quaranex.max.ext.toDateString
import com.quaranex.max.ui.common.LoadError
import com.quaranex.max.ui.common.LoadingAnimation
import com.quaranex.max.util.MkvUtils

/**
 * 消息中心：公告和我的反馈两页
 */
@Composable
fun MessageScreen(navController: NavHostController) {
    Scaffold { innerPadding ->
        val msgViewModel = hiltViewModel<MsgViewModel>()
        val feedbackViewModel = hiltViewModel<FeedbackViewModel>()
        val announcements by msgViewModel.announcementList.collectAsState()
        val feedbackUnread by feedbackViewModel.unread.collectAsState()
        var page by rememberSaveable { mutableIntStateOf(0) }

        // Runs again on each return to this page, e.g. after a submit or a read reply
        LaunchedEffect(feedbackViewModel) {
            // 反馈需要登录
            if (MkvUtils.userInfo != null) {
                feedbackViewModel.getListGBook()
                feedbackViewModel.unread()
            }
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.secondary)
                .padding(top = innerPadding.calculateTopPadding())
        ) {
            Header(navController, page) {
                if (page == 0) msgViewModel.readAll() else navController.navigate("add_gbook")
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                Tab("公告", announcements.count { it.unread > 0 }, page == 0) { page = 0 }
                Tab("反馈", if (feedbackUnread) 1 else 0, page == 1) { page = 1 }
            }
            if (page == 0) {
                Announcement(navController, msgViewModel)
            } else {
                FeedbackList(navController, feedbackViewModel)
            }
        }
    }
}

@Composable
private fun Tab(title: String, unread: Int, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .semantics { if (unread > 0) stateDescription = "${unread}条未读" }
            .padding(start = 24.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            color = if (selected) colorResource(R.color.first_color) else MaterialTheme.colorScheme.onBackground,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
        // Keeps the titles in place whether the dot shows or not
        if (unread > 0) Unread(unread) else Spacer(Modifier.size(36.dp, 12.dp))
    }
}

@Composable
private fun FeedbackList(navController: NavHostController, model: FeedbackViewModel) {
    val state by model.netState.collectAsState()
    when (val s = state) {
        is NetState.Loading -> if (s.isShow) LoadingAnimation(Modifier.fillMaxSize())
        is NetState.Error -> LoadError(Modifier.fillMaxSize(), s.exception.message) { model.getListGBook() }
        is NetState.Success<*> -> {
            val list = (s.data as? List<*>)?.filterIsInstance<GBookBean>().orEmpty()
            LazyColumn(
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(list, key = { it.id }) { item ->
                    FeedbackItem(item) { navController.navigate("fb_details/${item.id}") }
                }
            }
        }
    }
}

@Composable
private fun FeedbackItem(bean: GBookBean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.background)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp, horizontal = 12.dp)
    ) {
        Text(bean.content, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(modifier = Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(bean.createdAt.toDateString(), color = Color(0xFF999999), fontSize = 11.sp)
            Spacer(modifier = Modifier.weight(1f))
            val replied = bean.reply.isNotEmpty()
            // 官方已回复但还没看
            if (replied && bean.readStatus == 0) Unread(1)
            Text(
                if (replied) "已回复" else "待回复",
                color = if (replied) colorResource(R.color.first_color) else Color(0xFF999999),
                fontSize = 11.sp
            )
        }
    }
}

@Composable
private fun Header(navController: NavHostController, page: Int, onAction: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(15.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_arrow_left),
            contentDescription = "返回",
            modifier = Modifier
                .size(15.dp)
                .clickable { navController.popBackStack() },
            tint = MaterialTheme.colorScheme.onBackground
        )
        Text(
            text = "消息中心",
            modifier = Modifier.align(Alignment.Center),
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp
        )
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .clickable(onClick = onAction),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(if (page == 0) R.drawable.ic_mark__read else R.drawable.ic_add_msg),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(14.dp)
            )
            Text(if (page == 0) "全部已读" else "我要反馈", fontSize = 12.sp)
        }
    }
}

/*
 * Renders one feedback entry, looked up by id, on a full-screen page. FBDetailsScreen asks
 * FeedbackViewModel for the details and collects its netState into two local states: the loaded
 * GBookBean and a loading flag. The private composables below lay out the header with its back
 * arrow, the entry's content and creation time, a divider band and, when present, the official
 * reply.
 */
package com.quaranex.max.ui.msg

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.quaranex.max.R
import com.quaranex.max.entity.response.GBookBean
import com.quaranex.max.ext.toDateString
import com.quaranex.max.ui.common.LoadingAnimation
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

@Composable
fun FBDetailsScreen(id: Int, navController: NavHostController) {
    Scaffold { innerPadding ->
        val vm = hiltViewModel<FeedbackViewModel>()
        // The bean is null until a successful load arrives, so the body below the header stays
        // empty until then.
        var bean by remember { mutableStateOf<GBookBean?>(null) }
        var isLoading by remember { mutableStateOf(false) }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(top = innerPadding.calculateTopPadding())
        ) {
            // Keyed on vm, so recomposition does not repeat the request or add a second collector.
            // The collector launched inside is a child of this effect and is cancelled with it
            // when the screen leaves composition.
            LaunchedEffect(vm) {
                // The request is issued before the collector is started in the child coroutine.
                vm.getDetails(id)
                launch {
                    // Mirror the view model's network state into the loading flag and the loaded bean
                    vm.netState.collectLatest {
                        // collectNetState takes one callback for loading changes and a trailing
                        // one for the loaded data.
                        collectNetState(it, { loading -> isLoading = loading }) { data ->
                            bean = data
                        }
                    }
                }
            }

            Header("反馈详情", navController)
            // Content, divider and reply appear together, and only once a bean has been loaded.
            bean?.let {
                Content(it)
                SpaceItem()
                Reply(it)
            }
        }
        // Drawn after the opaque column, so it shows over it.
        if (isLoading) {
            LoadingAnimation(Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun Reply(bean: GBookBean) {
    // With an empty reply nothing is drawn, and the divider above is left as the last item.
    if (bean.reply.isNotEmpty()) {
        Row(
            modifier = Modifier
                .padding(top = 10.dp)
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.Top,
        ) {
            UserInfo()
            Spacer(modifier = Modifier.width(4.dp))
            Column(
                modifier = Modifier
                    .clickable { }
            ) {
                // Turning off includeFontPadding keeps this name line snug against the reply text
                // under it.
                Text(
                    "示例官方",
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
                // The reply text uses the theme's onBackground color; the name and time lines use
                // a fixed grey.
                Text(bean.reply, color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp)
                Text(
                    bean.replyTime.toDateString(),
                    color = Color(0xFF999999),
                    fontSize = 10.sp
                )
            }
        }
    }
}

@Composable
private fun Content(bean: GBookBean) {
    // The 10dp bottom padding separates the content block from the divider band that follows it.
    Column(
        modifier = Modifier
            .padding(horizontal = 15.dp)
            .padding(bottom = 10.dp)
    ) {
        Text(bean.content, fontSize = 13.sp)
        Text(bean.createdAt.toDateString(), color = Color(0xFF999999), fontSize = 10.sp)
    }
}

@Composable
private fun SpaceItem() {
    // A 10dp full-width band in the theme's secondary color that divides the content from the
    // reply.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .background(MaterialTheme.colorScheme.secondary)
    )
}

@Composable
private fun UserInfo() {
    // The clip radius of 14dp is half of the 28dp size, so the launcher icon is drawn as a circle.
    Image(
        painterResource(R.mipmap.ic_launcher),
        null,
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(14.dp))
    )
}

@Composable
private fun Header(title: String, navController: NavHostController) {
    // CenterStart places the back icon at the left edge. The title overrides this with its own
    // Center alignment, so it stays centred across the full width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(15.dp),
        contentAlignment = Alignment.CenterStart,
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
            title,
            modifier = Modifier.align(Alignment.Center),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

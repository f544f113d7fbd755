/*
 * Renders a two-tab download manager: one page lists tasks from CustomDownloadManager with live
 * progress, the other lists finished tasks that open in LocalPlayActivity. DownloadScreen builds
 * the header, tab row and HorizontalPager, and creates one DownViewModel that both pages receive.
 * Each page keeps its own snapshot list and replaces its whole contents whenever the manager's
 * task flow emits, or when the view model's changedUrlFlow emits a non-null value. Downloading
 * rows combine the task's stored status with events from its downloadEventFlow and speedFlow.
 * Tapping a row pauses or resumes that task by its URL.
 */
package com.quaranex.max.ui.download

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import coil3.compose.AsyncImage
import com.jeffmony.downloader.model.VideoTaskItem
import com.quaranex.max.R
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.ext.toast
import com.quaranex.max.manager.CustomDownloadManager
import com.quaranex.max.ui.common.LoadingDialog
import com.quaranex.max.ui.player.LocalPlayActivity
import com.quaranex.max.ui.widget.CSLinearProgressIndicator
import com.quaranex.max.ui.widget.CustomTabRow
import com.quaranex.max.ui.widget.TabRowDefaults.tabIndicatorOffset
import kotlinx.coroutines.launch

private const val TAG = "DownloadScreen"

/**
 * 下载管理界面
 */
@Composable
fun DownloadScreen(
    controller: NavHostController = rememberNavController(),
    onBackClick: (() -> Unit)? = null
) {

    // Top padding comes from the Scaffold and bottom padding comes straight from the system bar
    // insets. This keeps the content clear of the navigation bar even though the Scaffold has no
    // bottom bar.
    Scaffold { innerPadding ->
        Column(modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(top = innerPadding.calculateTopPadding())
            .padding(
                bottom = WindowInsets.systemBars.asPaddingValues().calculateBottomPadding()
            )) {

            // 定义 Tab 数据
            val pagerData = listOf("下载", "已完成")
            // The page count is read from pagerData, so there are two pages, 0 and 1, and they
            // match the when branches below. A tab added to pagerData without a matching branch
            // would show an empty page.
            val pagerState = rememberPagerState {
                pagerData.size
            }
            val coroutineScope = rememberCoroutineScope()
            // One ViewModel instance is passed to both pages, so their changedUrlFlow
            // collectors share the same source.
            val viewModel: DownViewModel = hiltViewModel()
            // 头部
            Header(controller, onBackClick)
            // The tab row is given currentPage, so its indicator also follows swipes. scrollToPage
            // is a suspend function, which is why the click launches it in the remembered
            // coroutine scope.
            TabItem(pagerState.currentPage, pagerData) { index, _ ->
                coroutineScope.launch {
                    pagerState.scrollToPage(index) // 不带动画滚动
                }
            }

            // A value of 5 is more than the other page needs, so both pages stay composed. Their
            // collectors and lists therefore keep running while the other tab is shown.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxSize(),
                beyondViewportPageCount = 5
            ) { page ->
                when (page) {
                    0 -> DownloadingScreen(viewModel)
                    1 -> CompleteScreen(viewModel)
                }
            }
        }
    }

}

@Composable
fun DownloadingScreen(viewModel: DownViewModel) {

    Column(modifier = Modifier.fillMaxSize()) {
        // The list is remembered per page and is never patched: every source below clears it and
        // refills it from a full snapshot.
        val downloadList = remember {
            mutableStateListOf<VideoTaskItem>()
        }
        // The effect is keyed on the view model, so both collectors restart only when a different
        // instance is passed in. Each one runs in its own child coroutine because collect suspends
        // and would otherwise block the second. Both write the same list, and the latest emission
        // wins.
        LaunchedEffect(viewModel) {
            // 监听下载中的TS回调
            launch {
                // If changedUrlFlow is null, this coroutine finishes at once. Null emissions are
                // ignored. The emitted value serves only as a trigger, and the list is re-read
                // from the manager.
                viewModel.changedUrlFlow?.collect {
                    if (it != null) {
                        val allDownTaskList = CustomDownloadManager.getAllDownTaskList()
                        downloadList.clear()
                        // 全部任务
                        downloadList.addAll(allDownTaskList)
                    }
                }
            }

            // 监听正在下载的任务
            launch {
                CustomDownloadManager.getAllDownloadTasks().collect {
                    downloadList.clear()
                    // 全部任务
                    downloadList.addAll(it)
                }
            }
        }

        DisposableEffect(viewModel) {
            onDispose {
            }
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(start = 15.dp, end = 15.dp, bottom = 15.dp, top = 0.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows are keyed by URL, so each row's remembered status, speed, size and progress
            // stay with the same task when the list is refilled. LazyColumn requires distinct
            // keys, so URLs must be unique within the list.
            items(downloadList.size, key = { index ->
                downloadList[index].url
            }) {
                val item = downloadList[it]
                // Codes used by DownItem are -1 waiting, 1 pending, 2 parsing, 3 downloading, 5
                // done, 6 error and 7 paused; 4 is not used.
                var status by remember {
                    mutableIntStateOf(-1)
                }
                var speed by remember {
                    mutableStateOf("-")
                }
                var size by remember {
                    mutableStateOf("")
                }
                var progress by remember {
                    mutableFloatStateOf(0f)
                }

                // Reapplied on each composition of the row from the task's stored state. For
                // example, PAUSE maps to 7, which DownItem shows as 暂停.
                status = when (item.status) {
                    VideoTaskState.DEFAULT -> -1
                    VideoTaskState.PENDING -> 1
                    VideoTaskState.PARSING -> 2
                    VideoTaskState.DOWNLOADING -> 3
                    VideoTaskState.SUCCESS -> 5
                    VideoTaskState.ERROR -> 6
                    VideoTaskState.PAUSE -> 7
                }

                // 下载进度监听
                LaunchedEffect(item) {
                    launch {
                        // 设置初始进度值
                        if (item.status == VideoTaskState.DOWNLOADING || item.status == VideoTaskState.PAUSE) {
                            try {
                                val cacheSize = item.cacheSize
                                val totalSize = item.totalSize
                                progress = if (totalSize > 0) {
                                    cacheSize.toFloat() / totalSize.toFloat()
                                } else {
                                    0f
                                }
                                size = "${cacheSize.formatFileSize()}/${totalSize.formatFileSize()}"
                            } catch (e: Exception) {
                            }
                        }
                        // Events override the mapped status: Error sets 6, Pause sets 7 and
                        // Progress sets 3, so a progress event makes the next tap pause.
                        // event.progress is a percentage, so 42 becomes 0.42. A value of 0 or less
                        // keeps the earlier fraction rather than resetting the bar.
                        item.downloadEventFlow?.collect { event ->
                            when (event) {
                                is DownloadEvent.Add -> {
                                }

                                is DownloadEvent.Error -> {
                                    status = 6
                                }

                                is DownloadEvent.Pause -> {
                                    status = 7
                                }

                                is DownloadEvent.Progress -> {
                                    if (event.progress > 0) {
                                        progress = event.progress / 100f
                                    }
                                    size = event.formatString
                                    status = 3
                                }

                                is DownloadEvent.Success -> {
                                }
                            }
                        }
                    }

                    // Speed is collected in a separate coroutine because the event collect above
                    // suspends indefinitely. When speedFlow is null, the text stays "-".
                    launch {
                        item.speedFlow?.collect { value ->
                            speed = value
                        }
                    }
                }

                DownItem(item, status, speed, size, progress) {}
            }
        }

        // The start/pause bar appears only while the list has tasks. "Start all" calls
        // startDownload for every task currently listed, while "pause all" is a single manager
        // call.
        ShowEditBottom(downloadList.isNotEmpty(),
            onStartListener = {

                downloadList.forEach { task ->
                    CustomDownloadManager.startDownload(task)
                }

            }, onStopListener = {
                CustomDownloadManager.pauseAllDownloadTasks()
            })

    }
}


@Composable
private fun ShowEditBottom(
    visibleState: Boolean = false,
    onStartListener: (() -> Unit)? = null,
    onStopListener: (() -> Unit)? = null
) {
    // The row slides in when the first task arrives and out when the list becomes empty.
    AnimatedVisibility(visible = visibleState) {
        Row(
            modifier = Modifier
                .padding(horizontal = 15.dp, vertical = 10.dp)
                .fillMaxWidth()
                .height(38.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {

            Button(
                onClick = {
                    onStartListener?.invoke()
                },
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                Text(text = "开始全部")
            }

            Button(
                onClick = {
                    onStopListener?.invoke()
                },
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondary
                )
            ) {
                Text(text = "全部暂停")
            }
        }
    }
}


/**
 * The title is split at its first space: "Movie EP01" shows "Movie" above "EP01". substringBefore
 * and substringAfter both return the whole string when there is no space, so a title without a
 * space appears on both lines. A tap pauses only when status is 3 and resumes in every other case,
 * including 6 and 7.
 */
@Composable
private fun DownItem(
    item: VideoTaskItem,
    status: Int,
    speed: String,
    size: String,
    progress: Float,
    onLongClick: () -> Unit
) {
    Row(
        modifier = Modifier.combinedClickable(onLongClick = {
            onLongClick()
        }, onClick = {
            // 下载中则暂停，否则继续下载
            if (status == 3) {
                CustomDownloadManager.pauseDownloadTask(item.url)
            } else {
                CustomDownloadManager.resumeDownload(item.url)
            }
        }),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        AsyncImage(
            model = item.coverUrl,
            contentDescription = null,
            modifier = Modifier
                .size(width = 75.dp, height = 101.dp)
                .clip(RoundedCornerShape(5.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(10.dp))

        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Text(
                text = item.title.substringBefore(" "),
                fontSize = 12.sp
            )

            Text(
                text = item.title.substringAfter(" "),
                color = Color(0XFF777777),
                fontSize = 12.sp
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Codes 2 and 3 share the same label. Any code outside the mapping, such as 4,
                // shows 未知. The fixed 48dp width keeps the progress bars aligned across rows.
                Text(
                    text = if (status == -1) "等待中"
                    else if (status == 1) "准备中"
                    else if (status == 2 || status == 3) "下载中"
                    else if (status == 5) "完成"
                    else if (status == 6) "失败"
                    else if (status == 7) "暂停"
                    else "未知",
                    color = Color(0XFF777777),
                    fontSize = 12.sp,
                    modifier = Modifier
                        .width(48.dp)
                        .align(Alignment.Bottom)
                )

                Column {
                    // Speed is drawn at the start of the box and the size text at its end, so the
                    // two share one line.
                    Box(modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = speed,
                            color = Color(0XFF777777),
                            fontSize = 11.sp
                        )
                        Text(
                            text = size,
                            color = Color(0XFF777777),
                            fontSize = 11.sp,
                            modifier = Modifier.align(Alignment.CenterEnd)
                        )
                    }

                    // progress is a fraction from 0 to 1, as computed in DownloadingScreen.
                    CSLinearProgressIndicator(
                        progress = { progress },
                        color = Color(0XFFFF0040),
                        trackColor = Color(0XB3777777)
                    )
                }
            }
        }
    }
}


/**
 * 已经完成的
 */
@Composable
fun CompleteScreen(viewModel: DownViewModel = hiltViewModel()) {
    // The default view model is used only when the caller passes none. DownloadScreen passes its
    // shared instance.
    Box(modifier = Modifier.fillMaxSize()) {
        val context = LocalContext.current
        val completeList = remember { mutableStateListOf<VideoTaskItem>() }
        val scope = rememberCoroutineScope()

        // Save results drive the UI below: Loading shows a dialog for as long as it lasts, while
        // Error and Success each show a single toast.
        val saveState by viewModel.uiState.collectAsState()

        // This mirrors the downloading page's collectors, but reads completed tasks instead.
        LaunchedEffect(viewModel) {
            launch {
                // 监听下载中的TS回调
                viewModel.changedUrlFlow?.collect {
                    if (it != null) {
                        // 获取已下载完成的列表
                        val completedTaskList = CustomDownloadManager.getAllComTaskList()
                        completeList.clear()
                        // 全部任务
                        completeList.addAll(completedTaskList)
                    }
                }
            }

            launch {
                CustomDownloadManager.getAllDownloadCompleteTasks().collect {
                    completeList.clear()
                    // 全部任务
                    completeList.addAll(it)
                }
            }
        }

        DisposableEffect(viewModel) {
            onDispose {
            }
        }

        // 状态监听
        when (saveState) {
            is NetState.Loading -> {
                // 显示加载对话框
                LoadingDialog(tip = "正在保存...")
            }

            // Once per result, not on every recomposition of the page.
            is NetState.Error -> {
                LaunchedEffect(saveState) { context.toast("保存失败") }
            }

            is NetState.Success<*> -> {
                LaunchedEffect(saveState) { context.toast("保存成功") }

            }

            else -> {
            }
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 15.dp, end = 15.dp, bottom = 10.dp, top = 0.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows have no key, so they are tracked by position.
            items(completeList.size) {
                val item = completeList[it]
                VideoItem(context, item) {}
            }
        }

    }
}

/**
 * A tap opens LocalPlayActivity, passing the task's file path, title and URL as the "path",
 * "title" and "url" extras. A long press is forwarded to onLongClick. The text layout follows
 * DownItem, with the size string in place of the progress row.
 */
@Composable
private fun VideoItem(context: Context, item: VideoTaskItem, onLongClick: () -> Unit) {
    Row(
        modifier = Modifier.combinedClickable(onLongClick = {

            onLongClick.invoke()

        }, onClick = {
            context.startActivity(Intent(context, LocalPlayActivity::class.java).apply {
                putExtra("path", item.filePath)
                putExtra("title", item.title)
                putExtra("url", item.url)
            })
        }),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        AsyncImage(
            model = item.coverUrl,
            contentDescription = null,
            modifier = Modifier
                .size(width = 75.dp, height = 101.dp)
                .clip(RoundedCornerShape(5.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(10.dp))

        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            Text(
                text = item.title.substringBefore(" "),
                fontSize = 12.sp
            )

            Text(
                text = item.title.substringAfter(" "),
                color = Color(0XFF777777),
                fontSize = 12.sp
            )

            Text(
                text = item.downloadSizeString,
                color = Color(0XFF777777),
                fontSize = 12.sp
            )

        }
    }
}

/**
 * The indicator image is positioned under the selected tab with tabIndicatorOffset, so
 * selectedIndex must fall within tabPositions. The empty divider lambda removes the divider line.
 * A click reports both the index and the tab label.
 */
@Composable
private fun TabItem(selectedIndex: Int, items: List<String>, onItemClick: (Int, String) -> Unit) {
    CustomTabRow(
        selectedTabIndex = selectedIndex,
        containerColor = Color.Transparent,
        edgePadding = 0.dp,
        indicator = { tabPositions ->
            Image(
                painter = painterResource(R.mipmap.ic_tab_indicator),
                contentDescription = null,
                modifier = Modifier.tabIndicatorOffset(tabPositions[selectedIndex])
            )
        },
        divider = {}
    ) {
        items.forEachIndexed { index, item ->
            Tab(
                selected = selectedIndex == index,
                onClick = {
                    onItemClick(index, item)
                },
                modifier = Modifier.height(32.dp),
                text = {
                    Text(text = item)
                },
                selectedContentColor = MaterialTheme.colorScheme.onBackground,
                unselectedContentColor = Color(0XFF777777)
            )
        }
    }
}

/**
 * A supplied onBackClick takes precedence, and popBackStack is used only when it is null. The
 * title is centred in the Box while the back icon sits at the start.
 */
@Composable
private fun Header(
    controller: NavHostController,
    onBackClick: (() -> Unit)?
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(15.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_arrow_left),
            contentDescription = "返回",
            modifier = Modifier
                .size(15.dp)
                .clickable {
                    if (onBackClick != null) {
                        onBackClick.invoke()
                    } else {
                        controller.popBackStack()
                    }
                },
            tint = MaterialTheme.colorScheme.onBackground
        )

        Text(
            text = "下载",
            modifier = Modifier.align(Alignment.Center),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

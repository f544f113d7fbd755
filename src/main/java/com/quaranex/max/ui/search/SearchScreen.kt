/*
 * Builds the search page: a header text field, a saved-history panel, and a paged result list with
 * tab filters. Text typed in Header stays local until it is submitted through Done, the search
 * button or clear. The submitted text becomes SearchScreen's keyword, which both History and
 * SearchResult read. An empty keyword shows the history chips and hides the results; a non-empty
 * one does the reverse. SearchViewModel supplies the paging flow for each keyword and tab pair,
 * plus the captcha text. The tab list comes from HomeViewModel.tabData.
 */
package com.quaranex.max.ui.search

import android.app.Activity
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import androidx.paging.compose.LazyPagingItems
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.quaranex.max.R
import com.quaranex.max.entity.response.TabBean
import com.quaranex.max.entity.response.VideoBean
import com.quaranex.max.exception.CaptchaException
import com.quaranex.max.ext.toast
import com.quaranex.max.ui.common.clearFocusOnKeyboardDismiss
import com.quaranex.max.ui.dialog.CodeDialog
import com.quaranex.max.ui.player.PlayActivity
import com.quaranex.max.util.MkvUtils
import com.quaranex.max.viewmodel.HomeViewModel
import kotlinx.coroutines.launch

@Composable
fun SearchScreen(navController: NavHostController, homeViewModel: HomeViewModel) {
    Scaffold { innerPadding ->
        val context = LocalContext.current as Activity
        val searchViewModel = hiltViewModel<SearchViewModel>()
        // Holds only the submitted keyword, not every keystroke, so results reload only on submit
        // or when the field is cleared.
        val keyword = remember { mutableStateOf("") }
        val tabs = homeViewModel.tabData.collectAsState()

        // Keyed on the view model instance, so the interstitial load starts once for that instance
        // and is not repeated on recomposition.
        LaunchedEffect(searchViewModel) { loadSearchInterstitial(context) }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(innerPadding)
        ) {
            // --------------------------搜索框-------------------------
            Header(viewModel = searchViewModel, onBack = { navController.popBackStack() }) {
                // Receives an empty string when the field is cleared, which switches the page back
                // to history.
                keyword.value = it
            }
            // --------------------------历史搜索-------------------------
            History(keyword = keyword.value, viewModel = searchViewModel)
            // --------------------------搜索结果-------------------------
            SearchResult(keyword = keyword.value, tabs = tabs.value, searchViewModel)
        }
    }
}

@Composable
fun SearchResult(
    keyword: String,
    tabs: List<TabBean>,
    viewModel: SearchViewModel
) {
    // With no keyword nothing below is composed, so no paging flow is created or collected.
    if (keyword.isEmpty()) return
    Column(
        Modifier
            .padding(top = 16.dp)
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
    ) {
        // Null means no tab filter; it is the value searchVideos receives for the "全部" tab.
        val currentTabId = remember { mutableStateOf<Int?>(null) }
        val isRefreshing = remember { mutableStateOf(false) }
        // 展示验证码对话框
        val showCaptcha = viewModel.showCaptcha.collectAsState()
        // Keyed on the tabs list, so the derived list is rebuilt only when HomeViewModel emits a
        // new list. For example, [A(id 3), B(id 5)] becomes [全部(-1), A, B].
        val newTabs = remember(tabs) {
            derivedStateOf {
                val list = tabs.toMutableList()
                // Prepends a synthetic "全部" tab with id -1, copied from the first real tab; with no
                // tabs loaded yet there is no tab row. Id -1 is the sentinel that the click handler
                // maps back to null.
                tabs.firstOrNull()?.let { list.add(0, it.copy(id = -1, name = "全部")) }
                list
            }
        }
        // A new paging flow is created only when the keyword or the tab id changes. For example,
        // keyword "x" followed by a tap on tab 5 calls searchVideos("x", 5), and the old pages are
        // dropped.
        val videoFlow = remember(keyword, currentTabId.value) {
            viewModel.searchVideos(keyword, currentTabId.value)
        }
        val searchResult = videoFlow.collectAsLazyPagingItems()

        // Tapping the tab with id 5 stores 5, while tapping id -1 stores null.
        if (newTabs.value.isNotEmpty()) TabList(tabs = newTabs.value) {
            currentTabId.value = if (it.id == -1) null else it.id
        }
        // Runs when the refresh state changes. The pull indicator stops once refresh leaves
        // Loading, whether it ended in NotLoading or Error.
        LaunchedEffect(searchResult.loadState.refresh) {
            // Only a pull sets isRefreshing, so loads started by a keyword or tab change never
            // show the pull indicator.
            if (isRefreshing.value && searchResult.loadState.refresh !is LoadState.Loading) {
                isRefreshing.value = false
            }
        }
        // Any non-empty captcha text opens the dialog. Its callbacks submit the entered code,
        // request a new captcha, and send an empty code.
        if (showCaptcha.value.isNotEmpty()) {
            CodeDialog(showCaptcha.value,
                { viewModel.inputCode(it) },
                { viewModel.getCaptcha() },
                { viewModel.inputCode("") })
        }

        // The pull gesture reloads the current flow through refresh() rather than building a new
        // one.
        PullToRefreshBox(
            isRefreshing.value,
            onRefresh = {
                isRefreshing.value = true
                searchResult.refresh()
            },
        ) {
            Videos(searchResult)
        }
    }
}

/**
 * Keeps its own selection, starting at the first tab's id. The list must not be empty, because
 * first() throws; SearchResult only calls it with a non-empty list. The state has no key, so it
 * survives changes to tabs.
 */
@Composable
private fun TabList(tabs: List<TabBean>, onTabClick: (TabBean) -> Unit) {

    val currentTab = remember { mutableIntStateOf(tabs.first().id) }
    val state = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    LazyRow(
        state = state,
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 17.dp),
        horizontalArrangement = Arrangement.Absolute.spacedBy(10.dp)
    ) {
        // Tab ids serve as item keys and must be unique, because duplicate keys in a lazy list
        // throw at runtime.
        itemsIndexed(tabs, key = { _, item -> item.id }) { index, item ->
            val selected = currentTab.intValue == item.id
            TabItem(selected, item) { tab ->
                if (selected) return@TabItem
                currentTab.intValue = tab.id
                // The scroll runs in its own coroutine, so onTabClick fires right away without
                // waiting for the animation.
                coroutineScope.launch {
                    // 确保当前选中的 Item 在中间
                    val viewportWidth = state.layoutInfo.viewportSize.width
                    val itemInfo = state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
                    if (itemInfo != null) {
                        // The scroll distance is the gap between the item's centre and the
                        // viewport's centre. For example, offset 300, size 80 and viewport width
                        // 400 give 340 − 200, so the row scrolls by 140 px.
                        val itemCenter = itemInfo.offset + itemInfo.size / 2
                        val viewportCenter = viewportWidth / 2
                        val offset = itemCenter - viewportCenter
                        state.animateScrollBy(offset.toFloat())
                    } else {
                        // 如果目标 Item 不可见，先滚动到该 Item
                        state.animateScrollToItem(index, 2)
                    }
                }
                onTabClick(tab)
            }
        }
    }
}


/**
 * Renders the paged results, then appends at most one trailing status row built from the refresh,
 * append and prepend states.
 */
@Composable
private fun Videos(paging: LazyPagingItems<VideoBean>) {
    val listState = rememberLazyListState()
    val loadState = paging.loadState
    LazyColumn(
        Modifier.padding(top = 12.dp), listState,
        verticalArrangement = Arrangement.Absolute.spacedBy(12.dp),
    ) {
        // Reading paging[index] is what lets Paging load further pages as the user scrolls. Null
        // placeholders render nothing.
        items(
            paging.itemCount,
            paging.itemKey { it.id }
        ) { index ->
            paging[index]?.let { VideoItem(it) }
        }
        when {
            // Branch order matters: loading in any direction beats an error, and an error beats
            // the footer, so only one status row is shown.
            loadState.refresh is LoadState.Loading || loadState.append is LoadState.Loading || loadState.prepend is LoadState.Loading -> item { videoListLoading() }
            loadState.refresh is LoadState.Error || loadState.append is LoadState.Error || loadState.prepend is LoadState.Error -> item { videoListError(paging) }
            // The footer appears only when the refresh has finished and append has reached the end
            // of pagination.
            loadState.refresh is LoadState.NotLoading && loadState.append.endOfPaginationReached || loadState.append is LoadState.Error && !loadState.refresh.endOfPaginationReached || loadState.prepend is LoadState.Error && !loadState.refresh.endOfPaginationReached -> item { videoListFooter(paging) }
        }
    }
    // A captcha failure in any of the three load directions counts.
    val isCaptcha =
        (loadState.refresh as? LoadState.Error)?.error is CaptchaException
                || (loadState.append as? LoadState.Error)?.error is CaptchaException
                || (loadState.prepend as? LoadState.Error)?.error is CaptchaException
    // The toast is raised once each time the error state begins.
    if (isCaptcha) {
        val context = LocalContext.current
        LaunchedEffect(Unit) { context.toast("验证码错误") }
    }

}

/**
 * Stateless chip whose background and text colour depend only on selected.
 */
@Composable
fun TabItem(selected: Boolean, tab: TabBean, onClick: (TabBean) -> Unit) {
    // The clickable modifier comes after padding, so only the area inside the 6 dp by 12 dp
    // padding responds to taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            // 根据选中状态选择背景色
            .background(if (selected) Color(0x1AEA394D) else MaterialTheme.colorScheme.secondary)
            .padding(vertical = 6.dp, horizontal = 12.dp)
            .clickable {
                onClick(tab)
            },
    ) {
        Text(
            tab.name,
            color = if (selected) colorResource(R.color.first_color) else Color(
                0xFF777777
            ),
            fontSize = 12.sp
        )
    }
}

/**
 * One result row. Tapping anywhere on it opens PlayActivity with the video's id.
 */
@Composable
internal fun VideoItem(video: VideoBean) {
    val context = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 17.dp)
            .clickable { PlayActivity.start(context, video.id) },
        verticalAlignment = Alignment.Top,
    ) {
        val request = ImageRequest
            .Builder(LocalContext.current)
            .data(video.videoPic)
            .crossfade(true)
            .build()

        // The poster is fixed at 110 by 155 dp and cropped to fill, so every row keeps the same
        // height whatever the image's aspect ratio.
        AsyncImage(
            contentDescription = video.name,
            modifier = Modifier
                .size(width = 110.dp, height = 155.dp)
                .clip(RoundedCornerShape(8.dp)),
            model = request,
            contentScale = ContentScale.Crop
        )

        Spacer(Modifier.width(6.dp))

        Column(modifier = Modifier.fillMaxWidth()) {
            // The title and the long type and cast lines are limited to one line with an ellipsis,
            // so they cannot push the row taller than the poster.
            Text(
                video.name,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            Spacer(Modifier.height(4.dp))
            Text("上映年份：${video.year}", fontSize = 12.sp)
            Text("地区：${video.area}", fontSize = 12.sp)
            Text(
                "类型：${video.classify}",
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                "主演：${video.actor}", fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("评分：", fontSize = 12.sp)
                // The score is shown through toString() with no rounding or formatting.
                Text(video.score.toString(), color = Color(0xFFFF9800), fontSize = 12.sp)
            }
        }
    }
}

/**
 * Reads MkvUtils.searchHistory on each composition. It is not observed state, so new entries
 * appear only when something else recomposes this function.
 */
@Composable
fun History(keyword: String, viewModel: SearchViewModel) {
    val isClear = remember { mutableStateOf(false) }
    val searchHistory = MkvUtils.searchHistory
    // History shows only when no keyword is submitted, saved entries exist, and no clear is
    // pending in this composition.
    if (keyword.isEmpty() && searchHistory.isNotEmpty() && !isClear.value) {
        Log.w("TAG", "History: 重组")
        Column(
            Modifier
                .padding(top = 24.dp)
                .fillMaxSize()
                .padding(horizontal = 18.dp)
        ) {
            // The clear writes an empty set to storage and sets isClear. That state change forces
            // a recomposition, in which the now-empty history hides the panel.
            HistoryTitle {
                // 清空历史记录
                MkvUtils.searchHistory = emptySet()
                isClear.value = true
            }
            FlowRow(
                modifier = Modifier.padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                searchHistory.forEach {
                    SearchItem(keyword = it) {
                        // A chip tap hands its text to the view model rather than changing
                        // SearchScreen's keyword directly.
                        viewModel.setHistoryKeyword(it)
                    }
                }
            }
        }
    }
    // Runs after every successful composition and resets isClear to false. After a clear, the next
    // composition already reads the empty stored set, so the panel stays hidden.
    SideEffect {
        Log.w("TAG", "History: SideEffect")
        isClear.value = false
    }
}

@Composable
private fun HistoryTitle(onClear: () -> Unit = {}) {
    // The left text takes the remaining width through weight, which pushes the clear action to the
    // right edge.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            "更多福利Q群1234567",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        // Only this word is clickable, not the whole title row.
        Text(
            "清空",
            Modifier.clickable(onClick = onClear),
            color = colorResource(R.color.first_color), // 清空
            fontSize = 13.sp
        )
    }
}

/**
 * Tapping calls onClick with this chip's own keyword. As in TabItem, the tap area excludes the
 * padding.
 */
@Composable
private fun SearchItem(keyword: String, onClick: (String) -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.secondary)
            .padding(vertical = 6.dp, horizontal = 12.dp)
            .clickable { onClick(keyword) }
    ) {

        Text(
            text = keyword,
            modifier = Modifier,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 12.sp
        )
    }
}

/**
 * 头部搜索框
 */
@Composable
fun Header(
    viewModel: SearchViewModel,
    onBack: () -> Unit = {},
    onSearchClick: (String) -> Unit = {},
) {

    // The typed text lives here and reaches the screen only through onSearchClick.
    Row(
        Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .height(38.dp)
            .padding(horizontal = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // value is the live field text, separate from SearchScreen's keyword; isFocused controls
        // whether the clear icon is shown.
        val value = remember { mutableStateOf("") }
        val isFocused = remember { mutableStateOf(false) }
        val focusRequester = remember { FocusRequester() }
        val focusManager = LocalFocusManager.current
        // Keyed on the view model, so searchOnSubmit starts once with the focus manager, the
        // callback and the text state, and is cancelled when this header leaves composition.
        LaunchedEffect(viewModel) {
            launch {
                searchOnSubmit(viewModel, focusManager, onSearchClick, value)
            }
        }

        BackIcon(onBack)
        Row(
            Modifier
                .padding(start = 12.dp)
                .fillMaxWidth()
                .height(34.dp)
                .clip(RoundedCornerShape(19.dp))
                .background(MaterialTheme.colorScheme.secondary),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Emptying the field by deleting text also sends an empty search, which hides the
            // results without a submit.
            BasicTextField(
                value = value.value,
                onValueChange = {
                    value.value = it
                    if (it.isEmpty())
                        onSearchClick(it)
                },
                modifier = Modifier
                    .clearFocusOnKeyboardDismiss()
                    .focusRequester(focusRequester)
                    .onFocusChanged { isFocused.value = it.isFocused }
                    .background(MaterialTheme.colorScheme.secondary, CircleShape)
                    .weight(1f),
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 12.sp
                ),
                keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    focusManager.clearFocus()
                    onSearchClick(value.value)
                }),
                maxLines = 1,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.onBackground),
                decorationBox = { innerTextField ->
                    val prefixPadding = 15.dp
                    Row(
                        modifier = Modifier.padding(start = prefixPadding),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.CenterStart
                        ) {
                            // The hint is drawn behind the inner field only while the text is
                            // empty; the cursor still comes from innerTextField.
                            if (value.value.isEmpty()) {
                                Text(
                                    text = "输入搜索关键词",
                                    color = Color(0xFFA3A5A7),
                                    fontSize = 12.sp
                                )
                            }
                            innerTextField()
                        }
                    }
                }
            )

            // The clear icon appears only while there is text and the field has focus.
            val isClear = value.value.isNotEmpty() && isFocused.value
            SearchWidget(isClear, onClear = {
                value.value = ""
                onSearchClick("")
            }) {
                // The button clears focus first, which closes the keyboard, and then submits the
                // current text, the same as the Done key.
                focusManager.clearFocus()
                onSearchClick(value.value)
            }
        }
    }
}


@Composable
private fun BackIcon(onBack: () -> Unit) {
    Icon(
        painter = painterResource(id = R.drawable.ic_back_left),
        contentDescription = "back",
        modifier = Modifier
            .size(20.dp)
            .clickable(onClick = onBack)
    )
}

/**
 * Places the optional clear icon before the search button, so the button keeps its position when
 * the icon is hidden.
 */
@Composable
private fun SearchWidget(isShow: Boolean, onClear: () -> Unit, onSearch: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (isShow) {
            Image(
                painter = painterResource(id = R.drawable.ic_close), contentDescription = "clear",
                modifier = Modifier
                    .padding(end = 12.dp)
                    .size(16.dp).clickable(onClick = onClear)
            )
        }
        SearchBottom(onSearch)
    }
}

@Composable
private fun SearchBottom(onClick: () -> Unit) {
    Box(
        Modifier
            .padding(end = 4.dp)
            .size(width = 52.dp, height = 28.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(colorResource(R.color.first_color))
            .clickable(onClick = onClick)
    ) {
        // Turning off font padding lets the label sit centred in the 28 dp pill without extra
        // space above and below.
        Text(
            text = "搜索", color = Color.White, fontSize = 12.sp, modifier = Modifier.align(
                Alignment.Center
            ),
            style = TextStyle(
                platformStyle = PlatformTextStyle(
                    includeFontPadding = false
                )
            )
        )
    }
}

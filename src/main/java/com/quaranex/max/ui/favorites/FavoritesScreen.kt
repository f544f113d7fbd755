/*
 * Builds a two-page history and bookmarks screen whose header switches between page tabs and an
 * edit mode for selecting and deleting records. FavoriteScreen holds the UI state (edit mode,
 * select-all flag, delete dialog, loading) and passes it to Header and the pager as values and
 * callbacks. The selected records live in HistoryViewModel: the screen calls addAllSet and
 * clearAllSet and reads removeSet before deleting, while that view model's checklist and loading
 * flows are copied back into local state. Events from an activity-scoped HomeViewModel can also
 * switch the page.
 */
package com.quaranex.max.ui.favorites

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.quaranex.max.R
import com.quaranex.max.ext.componentActivity
import com.quaranex.max.ext.toast
import com.quaranex.max.ui.common.LoadingDialog
import com.quaranex.max.ui.dialog.TipDialog
import com.quaranex.max.ui.widget.CustomTabRow
import com.quaranex.max.ui.widget.TabRowDefaults
import com.quaranex.max.viewmodel.HomeEvent
import com.quaranex.max.viewmodel.HomeViewModel
import kotlinx.coroutines.launch

/**
 * 历史和收藏页面
 */
@Composable
fun FavoriteScreen(
    navController: NavHostController,
    innerPadding: PaddingValues,
    viewModel: HistoryViewModel = hiltViewModel(),
    homeViewModel: HomeViewModel = viewModel(componentActivity())
) {
    // Only the top inset from innerPadding is applied; the pager below takes the rest of the
    // height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(top = innerPadding.calculateTopPadding()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val context = LocalContext.current
        val list = listOf("历史", "收藏")
        // The page count comes from the title list, so page index, tab index and list index are
        // the same number (0 history, 1 bookmarks).
        val pagerState = rememberPagerState { list.size }
        val coroutineScope = rememberCoroutineScope()
        val isEdit = remember {
            mutableStateOf(false)
        }

        val showDeleteDialog = remember {
            mutableStateOf(false)
        }

        // The select-all flag has two writers: the header toggle, and every value emitted by
        // viewModel.checklist. Whichever writes last decides the icon tint.
        val isChecklist = remember {
            mutableStateOf(false)
        }

        // While true, a LoadingDialog is drawn over the screen.
        val isLoading = remember {
            mutableStateOf(false)
        }

        // This handler is only active while editing. Back then leaves edit mode, clearing the
        // selection as the edit button does, and does not leave the screen.
        BackHandler(isEdit.value) {
            //返回键点击事件
            isEdit.value = false
            isChecklist.value = false
            viewModel.clearAllSet()
        }

        //监听事件

        LaunchedEffect(viewModel) {
            // Each collect suspends until its flow ends, so the two collectors need separate child
            // coroutines. In one coroutine, the second collect would never start.
            launch {
                viewModel.checklist.collect {
                    isChecklist.value = it
                }
            }
            
            launch {
                viewModel.loading.collect {
                    if (it) {
                        isLoading.value = true
                    } else {
                        isLoading.value = false
                    }
                }
            }
        }

        // homeViewModel is scoped to the activity, so it is the same instance any other composable
        // gets with that owner, and events it sends arrive here.
        LaunchedEffect(homeViewModel) {
            launch {
                homeViewModel.events.collect {
                    when (it) {

                        is HomeEvent.SelectEvent -> {
                            val type = it.type
                            // A type of -1 leaves the page unchanged. Any other value is used
                            // directly as the target page, e.g. 1 scrolls to bookmarks.
                            if (type != -1) {
                                // The scroll animation runs in the composition's scope, not the
                                // collector's, so collecting carries on while the pager animates.
                                coroutineScope.launch {
                                    pagerState.animateScrollToPage(type)
                                }
                            }
                        }

                        else -> {

                        }
                    }
                }
            }
        }

        //构建页面
        Header(list, isEdit.value, isChecklist.value, pagerState, { index, title ->
            coroutineScope.launch {
                // Tapping the tab that is already shown does nothing.
                if (pagerState.currentPage == index) return@launch
                pagerState.animateScrollToPage(index)
            }
        }, {
            // EditItem passes true, and Header always passes false for the done button. Leaving
            // edit mode also resets select-all and empties the selection.
            isEdit.value = it
            if (!isEdit.value) {
                isChecklist.value = false
                viewModel.clearAllSet()
            }
        }, {
            // Turning select-all on adds every record of the visible page only: on page 1 it adds
            // bookmarks, not history. Turning it off empties the whole selection.
            isChecklist.value = !isChecklist.value
            if (isChecklist.value) {
                viewModel.addAllSet(pagerState.currentPage)
            } else {
                viewModel.clearAllSet()
            }
        }, {
            // The confirmation dialog opens only when at least one record is selected; otherwise a
            // toast asks the user to pick records.
            if (viewModel.removeSet.isEmpty()) {
                toast(context, "请选择需要删除的记录")
            } else {
                showDeleteDialog.value = true
            }
        })

        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { index ->
            when (index) {
                // Page 0 must stay history and page 1 bookmarks, because deleteHistory receives
                // the page index.
                0 -> {
                    //历史记录
                    HistoryScreen(viewModel, isEdit.value)
                }

                1 -> {
                    //收藏
                    BookmarkScreen(viewModel, isEdit.value)
                }

                else -> {

                }
            }
        }

        // The count in the message is read from removeSet on each recomposition. confirm only
        // closes the dialog; confirmAction deletes the current page's selection and then closes
        // it.
        TipDialog(
            showDeleteDialog.value,
            message = "是否删除选中的" + viewModel.removeSet.size + "条记录",
            cancel = {
                showDeleteDialog.value = false
            },
            confirm = {
                showDeleteDialog.value = false
            },
            confirmAction = {
                viewModel.deleteHistory(page = pagerState.currentPage)
                showDeleteDialog.value = false
            }
        )

        if (isLoading.value) {
            LoadingDialog()
        }
    }
}

/**
 * Draws a 32dp bar. The start holds the tab row normally and the select-all icon in edit mode.
 * EditItem and OptionItem share the bottom-end slot, but each renders in only one mode, so only
 * one is shown at a time.
 */
@Composable
private fun Header(
    list: List<String>,
    isEdit: Boolean,
    isChecklist: Boolean,
    pagerState: PagerState,
    onItemClick: (Int, String) -> Unit,
    onEditChange: (Boolean) -> Unit,
    onChecklist: () -> Unit,
    onDelete: () -> Unit,
) {
    Box(
        modifier = Modifier
            .padding(top = 10.dp)
            .height(32.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.CenterStart
    ) {
        //tabRow
        if (isEdit) {
            Checklist(isChecklist = isChecklist) {
                onChecklist()
            }
        } else {
            TabItem(pagerState.currentPage, list, onItemClick = { index, title ->
                onItemClick(index, title)
            })
        }

        //编辑按钮
        EditItem(isEdit, Modifier.align(Alignment.BottomEnd), onEditChange = {
            onEditChange(true)
        })

        //操作按钮
        OptionItem(modifier = Modifier.align(Alignment.BottomEnd), isEdit, {
            // OptionItem reports true when done is tapped, but that value is ignored here: false
            // is always passed up, so done leaves edit mode.
            onEditChange(false)
        }) {
            onDelete()
        }
    }
}

@Composable
private fun Checklist(isChecklist: Boolean, onClick: () -> Unit) {
    // The icon uses the app accent colour while everything is selected and grey otherwise.
    val tint = if (isChecklist) colorResource(id = R.color.first_color) else Color(0xFF777777)
    Icon(
        painter = painterResource(id = R.drawable.ic_checklist),
        contentDescription = null,
        modifier = Modifier
            .padding(horizontal = 15.dp)
            .clickable { onClick() },
        tint = tint
    )
}

@Composable
private fun OptionItem(
    modifier: Modifier = Modifier,
    isEdit: Boolean,
    onEditChange: (Boolean) -> Unit,
    onDelete: () -> Unit
) {
    // Outside edit mode this composable emits nothing.
    if (isEdit) {
        Row(
            modifier = modifier.padding(end = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "删除",
                modifier = Modifier
                    .padding(end = 16.dp)
                    .clickable {
                        onDelete()
                    },
                color = colorResource(id = R.color.first_color),
                fontSize = 12.sp
            )

            // The true passed here is dropped by Header, which turns done into leaving edit mode.
            Text(text = "完成", modifier = Modifier.clickable {
                onEditChange(true)
            }, color = Color(0xFF777777), fontSize = 12.sp)
        }

    }
}

@Composable
private fun EditItem(
    isEdit: Boolean,
    modifier: Modifier = Modifier,
    onEditChange: (Boolean) -> Unit
) {
    // Hidden during edit mode; the whole row, icon and label together, is one click target.
    if (!isEdit) {
        Row(
            modifier = modifier
                .padding(end = 15.dp)
                .clickable {
                    onEditChange(true)
                },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_edit),
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .size(14.dp)
            )

            Text(text = "编辑", color = Color(0xFF777777), fontSize = 12.sp)
        }
    }
}

@Composable
private fun TabItem(
    selectedTabIndex: Int,
    list: List<String>,
    onItemClick: (Int, String) -> Unit,
) {
    // The indicator image is moved to the selected tab's position. This needs selectedTabIndex to
    // be in range for tabPositions, which holds because the pager's page count equals the list
    // size.
    CustomTabRow(
        selectedTabIndex,
        containerColor = Color.Transparent,
        edgePadding = 0.dp,
        indicator = { tabPositions ->
            Image(
                painter = painterResource(id = R.mipmap.ic_tab_indicator),
                contentDescription = null,
                modifier = with(TabRowDefaults) {
                    Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex])
                }
            )
        },
        divider = {}
    ) {
        // One Tab per title. A click reports both index and title, but FavoriteScreen uses only
        // the index.
        list.forEachIndexed { index, item ->
            Tab(
                selected = selectedTabIndex == index,
                onClick = {
                    onItemClick(index, item)
                },
                text = {
                    Text(text = item)
                },
                selectedContentColor = MaterialTheme.colorScheme.onBackground,
                unselectedContentColor = Color(0xFF777777),
                modifier = Modifier.height(32.dp)
            )
        }
    }
}

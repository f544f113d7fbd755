/*
 * Builds the account tab as one column: settings button, user header, membership banner, watch
 * history row, function grid and version footer. MineScreen owns remembered flags for the login,
 * edit-user, clear-cache and theme dialogs, plus an unread flag. The child composables only report
 * clicks through callbacks, and MineScreen flips those flags. Each dialog's confirm lambda clears
 * its flag before calling a view model. User data arrives as a NetState from UserViewModel, and
 * history arrives as a flow from HistoryViewModel. A LaunchedEffect refreshes the user and starts
 * the unread check once per UserViewModel instance.
 */
package com.quaranex.max.ui.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil3.compose.AsyncImage
import com.quaranex.max.R
import com.quaranex.max.cache.ImageCache
import com.quaranex.max.data.local.eneity.PlayerHistory
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.di.NetworkModule
import com.quaranex.max.entity.item.FunctionItem
import com.quaranex.max.entity.response.UserBean
import com.quaranex.max.ext.componentActivity
import com.quaranex.max.ext.getAppVersion
import com.quaranex.max.ext.openUrl
import com.quaranex.max.ext.shareText
import com.quaranex.max.ext.toast
import com.quaranex.max.manager.CustomDownloadManager
import com.quaranex.max.ui.common.LoadingDialog
import com.quaranex.max.ui.dialog.EditUserDialog
import com.quaranex.max.ui.dialog.LoginDialog
import com.quaranex.max.ui.dialog.ThemeDialog
import com.quaranex.max.ui.dialog.TipDialog
import com.quaranex.max.ui.dialog.ThemeItem
import com.quaranex.max.ui.favorites.HistoryViewModel
import com.quaranex.max.util.MkvUtils
import com.quaranex.max.viewmodel.HomeViewModel
import kotlinx.coroutines.launch

/**
 * 我的
 */
@Composable
fun MineScreen(paddingValues: PaddingValues, navController: NavHostController) {
    val context = LocalContext.current
    // hiltViewModel scopes this to the nearest ViewModelStoreOwner. HomeViewModel is instead
    // scoped to the activity, so PlayHistory, which asks for it the same way, gets the same
    // instance.
    val userViewModel = hiltViewModel<UserViewModel>()
    val homeViewModel = viewModel<HomeViewModel>(componentActivity())
    // userInfo is a NetState that drives the header (loading dialog, error toast, fresh user) and
    // the check made when the Member banner is tapped.
    val userInfo by userViewModel.userInfo.collectAsState()
    //显示登录视图
    val isShowLogin = remember { mutableStateOf(false) }
    //显示清除缓存提示框
    val isShowClear = remember { mutableStateOf(false) }
    //显示主题提示框
    val isShowTheme = remember { mutableStateOf(false) }
    //显示编辑用户信息
    val isShowEditUser = remember { mutableStateOf(false) }
    //未读状态
    val unreadState = remember { mutableStateOf(false) }
    val historyViewModel = hiltViewModel<HistoryViewModel>()
    // Keying remember on the view model means getAllHistories() runs once per instance rather than
    // on every recomposition, which would hand collectAsState a new flow and restart collection.
    // The empty initial list keeps the history card hidden until the first emission.
    val list = remember(historyViewModel) { historyViewModel.getAllHistories() }.collectAsState(initial = emptyList())

    // Keyed on userViewModel, so this runs once per instance and not on recomposition. checkUnread
    // runs in a child coroutine of this effect and is cancelled with it when the screen leaves
    // composition.
    LaunchedEffect(userViewModel) {
        //登录信息更新
        userViewModel.updateUserInfo()
        // checkUnread receives unreadState directly; its value is passed into Function to mark
        // grid cells.
        launch { checkUnread(homeViewModel, unreadState) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 15.dp, vertical = paddingValues.calculateTopPadding())
            .padding(top = 20.dp)
    ) {
        // align(Alignment.End) is available because this runs inside the Column's scope, which
        // puts the icon at the right edge.
        SettingsBtn(modifier = Modifier.align(Alignment.End)) {
            navController.navigate("setting")
        }
        // UserInfo reports true when it shows a user (live or cached), which opens the edit
        // dialog, and false otherwise, which opens login.
        UserInfo(userInfo) {
            if (!it){
                isShowLogin.value = true
            } else {
                isShowEditUser.value = true
            }
        }
        Member {
            // Unlike UserInfo, this check does not consult MkvUtils.userInfo. While userInfo is
            // Loading or Error, a tap opens login even if the header shows a cached user.
            val userResponse = (userInfo as? NetState.Success<*>)?.data as? UserBean
            if (userResponse == null) {
                isShowLogin.value = true
            } else {
                navController.navigate("user_invitation")
            }
        }
        // Also false before the history flow first emits, because the initial value is an empty
        // list.
        if (list.value.isNotEmpty()) {
            PlayHistory(list.value)
        }
        Function(navController, unreadState.value) {
            // Items are matched by id. For example, a tap on id 4 sets isShowClear, and TipDialog
            // composes on the next recomposition. Ids other than 1, 2, 4 and 6 get no action in
            // this lambda.
            if (it.id == 1) { //分享
                // If either commonConfig level is null, the tap does nothing, with no message to
                // the user.
                MkvUtils.commonConfig?.commonConfig?.let { config ->
                    shareText(
                        context,
                        config.share
                    )
                }
            }
            if (it.id == 2) { //网站
                MkvUtils.commonConfig?.commonConfig?.let { config ->
                    openUrl(
                        context,
                        config.website
                    )
                }
            }
            if (it.id == 4) {  //清除缓存
                isShowClear.value = true
            }
            //切换主题
            if (it.id == 6) isShowTheme.value = true
        }
        // AppVersion takes weight(1f), so it fills whatever height is left and keeps the version
        // text at the bottom.
        AppVersion()
    }

    //编辑用户信息
    if (isShowEditUser.value) {
        // The first lambda is dismissal. The second gets the edited nickname and file, closes the
        // dialog, then asks the view model to save them.
        EditUserDialog({
            isShowEditUser.value = false
        }) { nickName, file ->
            isShowEditUser.value = false
            userViewModel.modifyUserInfo(nickName, file)
        }
    }

    //清除缓存
    if (isShowClear.value) {
        // Only onConfirm deletes files, through CustomDownloadManager.deleteAllVideoFiles, then
        // toasts and closes. Dismiss and cancel just close.
        TipDialog(
            content = "是否清理缓存文件",
            onConfirm = {
                CustomDownloadManager.deleteAllVideoFiles()
                toast(context, "清理完成")
                isShowClear.value = false
            },
            onDismiss = {
                isShowClear.value = false
            },
            onCancel = {
                isShowClear.value = false
            }
        )
    }

    //登录
    if (isShowLogin.value) {
        // The dialog is closed before either request starts; login ignores the nickname and
        // invitation code.
        LoginDialog({ isShowLogin.value = false }) { isLogin, name, pwd, nickName, invitationCode ->
            isShowLogin.value = false
            if (isLogin) {
                userViewModel.login(name, pwd)
            } else {
                userViewModel.register(name, pwd, nickName, invitationCode)
            }
        }

    }

    //切换主题
    if (isShowTheme.value) {
        // The chosen theme goes to the activity-scoped HomeViewModel, so anything observing that
        // same instance sees the change.
        ThemeDialog({ isShowTheme.value = false }) {
            isShowTheme.value = false
            homeViewModel.setTheme(it)
        }
    }
}

@Composable
private fun SettingsBtn(modifier: Modifier, onClick: () -> Unit) {
    // The tint follows onBackground, so the icon recolours with the theme. It has no content
    // description.
    Icon(
        painter = painterResource(id = R.mipmap.ic_mine_settings),
        contentDescription = null,
        modifier = modifier
            .size(20.dp)
            .clickable { onClick() },
        tint = MaterialTheme.colorScheme.onBackground
    )
}

/**
 * Declared on ColumnScope because weight() exists only there, so it can be called only directly
 * inside a Column.
 */
@Composable
private fun ColumnScope.AppVersion() {
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(bottom = 12.dp)
    ) {
        val context = LocalContext.current
        Text(
            text = "当前版本：${getAppVersion(context)}",
            modifier = Modifier.align(Alignment.BottomCenter),
            fontSize = 12.sp
        )
    }
}

/**
 * The whole row is one click target, so a tap on the trailing badge also goes to onClick.
 */
@Composable
fun Member(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(top = 34.dp)
            .fillMaxWidth()
            .height(74.dp)
            .background(Color(0xFFB6CBD5), RoundedCornerShape(5.dp))
            .clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.mipmap.ic_diamond),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 17.dp)
                .size(48.dp)
        )
        Column(modifier = Modifier.padding(start = 10.dp)) {
            Text(
                text = "邀请好友，升级会员",
                color = Color(0xFF304249),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "畅享超清资源免广告",
                color = Color(0xFF304249),
                fontSize = 11.sp
            )
        }
        // The badge's position comes from a fixed start padding rather than a weighted spacer, so
        // it moves with the width of the texts before it.
        Text(
            text = "升级会员",
            modifier = Modifier
                .padding(start = 36.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(Color(0xFF304249))
                .padding(horizontal = 9.dp, vertical = 4.dp),
            color = Color.White,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun PlayHistory(list: List<PlayerHistory>) {
    val context = LocalContext.current
    // Same activity-scoped HomeViewModel as in MineScreen; only the arrow uses it, calling
    // toHistoryPage.
    val homeViewModel = viewModel<HomeViewModel>(componentActivity())
    Column(
        modifier = Modifier
            .padding(top = 19.dp)
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondary, RoundedCornerShape(5.dp))
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 18.dp)
                .padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "观看历史", fontSize = 14.sp)
            Spacer(modifier = Modifier.weight(1f))
            Icon(
                painter = painterResource(id = R.mipmap.ic_arrow_right),
                contentDescription = null,
                modifier = Modifier
                    .clickable {
                        homeViewModel.toHistoryPage()
                    },
                tint = Color(0xFF777777)
            )
        }
        LazyRow(
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Items are index-based with no keys, so cells are identified by position. Each cell
            // gets the whole list plus its index.
            items(list.size) {
                playHistoryItem(list, context, it)
            }
        }
    }
}

@Composable
private fun Function(
    navController: NavHostController,
    isUnread: Boolean,
    onItemClick: (item: FunctionItem) -> Unit
) {
    Column(
        modifier = Modifier
            .padding(top = 19.dp)
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.secondary, RoundedCornerShape(5.dp))
    ) {
        Text(
            text = "常用功能",
            modifier = Modifier.padding(18.dp),
            fontSize = 14.sp
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The grid has a fixed four columns. SpaceBetween spreads each row's cells across the full
        // width.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            contentPadding = PaddingValues(0.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The item list comes from FunctionItem.functionItems, not from a parameter. Each cell
            // also gets the callback, navController and isUnread, so any other handling happens
            // inside functionItemCell.
            val functionItems = FunctionItem.functionItems
            items(functionItems.size) {
                functionItemCell(functionItems, it, onItemClick, navController, isUnread)
            }
        }
        Spacer(modifier = Modifier.height(25.dp))
    }
}

@Composable
private fun UserInfo(user: NetState, onLoginClick: (isLogin: Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.Top) {
        val context = LocalContext.current
        //查询本地是否有数据
        val effectiveUser = remember(user) {
            (user as? NetState.Success<*>)?.data as? UserBean ?: run {
                MkvUtils.userInfo
            }
        }
        //用户头像
        val userPortrait = effectiveUser?.user?.userPortrait ?: ""
        // UserImage always passes true; this lambda ignores that argument and reports whether a
        // user is shown.
        UserImage(userPortrait) { onLoginClick(effectiveUser != null) }
        if (effectiveUser == null) {
            Text(
                text = "请登录",
                modifier = Modifier
                    .padding(start = 12.dp, top = 3.dp)
                    .clickable {
                        onLoginClick(false)
                    },
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        } else {
            Column(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .height(56.dp)
                    .padding(start = 16.dp)
                    .padding(vertical = 3.dp)
                    .clickable {
                        onLoginClick(true)
                    }
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // When the nickname is empty, the label is built from the invitation code
                    // instead.
                    val nickname = effectiveUser.user.nickName
                    Text(
                        text = nickname.ifEmpty { "用户${effectiveUser.user.invitationCode}" },
                        fontSize = 16.sp
                    )
                    //会员等级标志
                    Row(
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .height(20.dp)
                            .clip(RoundedCornerShape(15.dp))
                            .background(colorResource(id = R.color.first_color))
                            .padding(horizontal = 6.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.ic_member),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 4.dp)
                                .size(12.dp)
                        )
                        // vipLevel is shown as-is, with no formatting.
                        Text(
                            modifier = Modifier.align(Alignment.CenterVertically),
                            text = effectiveUser.user.vipLevel,
                            color = Color.White,
                            fontSize = 11.sp,
                            style = TextStyle()
                        )
                    }
                }
                Spacer(modifier = Modifier.weight(1f)) //将剩余空间填充给这个Spacer
                Text(
                    text = "永久会员",
                    color = Color(0xFF777777),
                    fontSize = 12.sp
                )
            }
        }

        // LoadingDialog stays composed for as long as the state is Loading. LaunchedEffect(user)
        // shows each distinct error once instead of on every recomposition.
        when (user) {
            is NetState.Loading -> {
                LoadingDialog()
            }

            is NetState.Success<*> -> {}
            is NetState.Error -> {
                LaunchedEffect(user) { toast(context, user.exception.message) }
            }
        }
    }
}

@Composable
private fun UserImage(userPortrait: String, onClick: (Boolean) -> Unit) {
    val context = LocalContext.current
    // Requires NetworkModule.urls to be non-empty, since first() throws otherwise. The portrait is
    // cut after its first slash. For example, "/upload/a.png" becomes "upload/a.png" appended to
    // the first base URL. A portrait without a slash is appended whole.
    val path = NetworkModule.urls.first() + userPortrait.substringAfter("/")
    val imageLoader = ImageCache.cacheImageLoader(context)
    // Loads through ImageCache's loader. Placeholder and error share the default avatar, so an
    // empty or failed portrait looks the same as one still loading.
    AsyncImage(
        modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(28.dp))
            .clickable { onClick(true) },
        model = path,
        contentDescription = null,
        imageLoader = imageLoader,
        placeholder = painterResource(R.mipmap.ic_default_user),
        error = painterResource(R.mipmap.ic_default_user),
        contentScale = ContentScale.Crop,
    )
}

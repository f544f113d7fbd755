/*
 * Renders the settings page, with a header that has a back arrow and, only while a saved login
 * exists in MkvUtils, a card with the user's name and nickname, a change-password button and a
 * logout button. Name data comes from UserViewModel.userInfo, and the logout request comes from
 * SettingViewModel. Three remembered flags decide which overlays show: the password input dialog,
 * the logout confirmation and a loading overlay. Confirming logout raises the loading flag and
 * collects the logout flow, and a successful result pops this screen off the navigation stack.
 */
package com.quaranex.max.ui.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.quaranex.max.R
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.entity.response.UserBean
import com.quaranex.max.ui.common.LoadingDialog
import com.quaranex.max.ui.dialog.InputDialog
import com.quaranex.max.ui.dialog.TipDialog
import com.quaranex.max.ui.mine.UserViewModel
import com.quaranex.max.util.MkvUtils
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun SettingScreen(
    navController: NavHostController,
    viewModel: SettingViewModel = hiltViewModel(),
    userViewModel: UserViewModel = hiltViewModel()
) {
    // Only the top inset of innerPadding is used, and it is handed to Header so the header's
    // background reaches under the status area while its content sits below it.
    Scaffold { innerPadding ->
        val context = LocalContext.current
        // This scope is cancelled when the screen leaves composition, so an unfinished logout
        // collection stops with it and cannot pop the stack afterwards.
        val scope = rememberCoroutineScope()

        //修改密码弹窗标识
        val showPwdDialog = remember { mutableStateOf(false) }

        //等待效果浮窗标识
        val isLoading = remember { mutableStateOf(false) }

        //退出登录浮窗标识
        val showLogoutDialog = remember { mutableStateOf(false) }

        //用户信息
        val userState = userViewModel.userInfo.collectAsState()

        // Overlays are declared after the cards inside this Column, so they are laid out as
        // ordinary children in declaration order.
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.secondary)
        ) {
            //设置页头部
            Header(
                title = "设置",
                navController = navController,
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.background)
                    .padding(top = innerPadding.calculateTopPadding())
            )
            
            //用户信息
            if (MkvUtils.userInfo != null) {
                //用户信息
                UserInfo((userState.value as? NetState.Success<*>)?.data as? UserBean)

                //修改密码
                EditPwd { showPwdDialog.value = true }

                //退出登录
                Logout { showLogoutDialog.value = true }
            }

            //等待浮窗
            if (isLoading.value) LoadingDialog()

            //修改密码浮窗
            if (showPwdDialog.value) {
                // The dialog is closed before modifyPwd is called, and no loading overlay is shown
                // for this request.
                InputDialog(
                    onCancel = { showPwdDialog.value = false },
                    onSure = { password ->
                        showPwdDialog.value = false
                        userViewModel.modifyPwd(password)
                    })
            }

            //退出登录浮窗
            if (showLogoutDialog.value) {
                // Dismissing and cancelling do the same thing here, so only onSure starts any
                // work.
                TipDialog(
                    tip = "是否退出登录？",
                    onDismiss = { showLogoutDialog.value = false },
                    onCancel = { showLogoutDialog.value = false },
                    onSure = {
                        showLogoutDialog.value = false
                        isLoading.value = true
                        scope.launch {
                            // Every emitted state clears the loading flag, whatever its type, so
                            // the overlay disappears at the first emission.
                            viewModel.logout().collectLatest { state ->
                                isLoading.value = false
                                // Only a Success leaves the page, so for any other state the user
                                // stays on the settings screen with the overlay hidden.
                                if (state is NetState.Success<*>) {
                                    navController.popBackStack()
                                }
                            }
                        }
                    })
            }
        }
    }
}

/**
 * 用户信息
 */
@Composable
private fun UserInfo(bean: UserBean?) {
    // Padding placed before clip acts as an outer margin of 15dp. Padding placed after background
    // sits inside the rounded card, leaving 6dp above and below and 15dp at each side.
    Column(
        modifier = Modifier
            .padding(top = 15.dp)
            .padding(horizontal = 15.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.onSecondary)
            .padding(vertical = 6.dp)
            .padding(horizontal = 15.dp)
    ) {
        // The weighted Spacer takes the leftover width, which pushes the value to the left edge
        // and the label to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // If userState is not a Success, or its data is not a UserBean, bean is null and
            // orEmpty shows an empty string instead of failing.
            Text(text = bean?.user?.userName.orEmpty(), fontSize = 12.sp, color = Color(0xFF777777))
            Spacer(Modifier.weight(1f))
            Text(
                text = "用户名",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onBackground
            )
        }
        // The divider uses a thickness of 0.5dp and the default divider color at half alpha, with
        // 2dp of space above and below.
        HorizontalDivider(
            Modifier.padding(vertical = 2.dp),
            0.5.dp,
            DividerDefaults.color.copy(0.5f)
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = bean?.user?.nickName.orEmpty(), fontSize = 12.sp, color = Color(0xFF777777))
            Spacer(Modifier.weight(1f))
            Text(
                text = "用户昵称",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onBackground
            )
        }
    }
}

/**
 * 修改密码
 */
@Composable
private fun EditPwd(onClick: () -> Unit) {
    // The clickable comes after the vertical padding, so the top and bottom 6dp strips of the card
    // do not react to taps. Only the inner text-height area is tappable.
    Box(
        modifier = Modifier
            .padding(top = 15.dp)
            .padding(horizontal = 15.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.onSecondary)
            .padding(vertical = 6.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "修改密码",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onBackground
        )
    }
}

/**
 * 退出登录
 */
@Composable
private fun Logout(onClick: () -> Unit) {
    // This uses the same layout and click area as EditPwd, but the background comes from the
    // first_color resource with white text, which sets it apart from the neutral change-password
    // card.
    Box(
        modifier = Modifier
            .padding(top = 15.dp)
            .padding(horizontal = 15.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(R.color.first_color))
            .padding(vertical = 6.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = "退出登录", fontSize = 12.sp, color = Color.White)
    }
}

/**
 * 头部
 *
 * @param title 标题文字
 * @param modifier 修改器
 */
@Composable
private fun Header(title: String, navController: NavHostController, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so its background and top inset wrap the 15dp
    // padding added here.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(15.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // The back arrow pops the back stack directly. It does the same as a successful logout but
        // does not check any state.
        Icon(
            painter = painterResource(R.drawable.ic_arrow_left),
            contentDescription = "返回",
            modifier = Modifier
                .size(15.dp)
                .clickable { navController.popBackStack() },
            tint = MaterialTheme.colorScheme.onBackground
        )

        // Aligning the title to the Box center keeps it centered on the full width, not in the
        // space left beside the icon.
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

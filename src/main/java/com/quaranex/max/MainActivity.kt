/*
 * Hosts the app's Compose UI in one activity. onCreate applies the theme collected from the
 * activity-scoped HomeViewModel, registers every route in a NavHost that starts at "main", and
 * overlays the upgrade and announcement dialogs when MkvUtils supplies them. The "main" route
 * renders Main, which builds a pager of bottom-bar pages that the user cannot swipe, so only
 * BottomBarNav taps change the page. Main obtains the same HomeViewModel instance through
 * viewModel(componentActivity()) and asks it for unread state when the home or mine page is shown.
 * On the main route, the back key closes the activity only after two presses within one second.
 */
package com.quaranex.max

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.quaranex.max.entity.item.BottomBarItem
import com.quaranex.max.entity.response.AnnouncementBean
import com.quaranex.max.ext.findActivity
import com.quaranex.max.ext.installApkFromPrivateDir
import com.quaranex.max.ext.componentActivity
import com.quaranex.max.ext.openUrl
import com.quaranex.max.ext.toast
import com.quaranex.max.R
import com.quaranex.max.ui.dialog.UpgradeDialog
import com.quaranex.max.ui.download.DownloadScreen
import com.quaranex.max.ui.favorites.FavoriteScreen
import com.quaranex.max.ui.hot.HotVideoScreen
import com.quaranex.max.ui.live.LiveScreen
import com.quaranex.max.ui.mine.InvitationScreen
import com.quaranex.max.ui.mine.MineScreen
import com.quaranex.max.ui.msg.AddGBook
import com.quaranex.max.ui.msg.FBDetailsScreen
import com.quaranex.max.ui.msg.MessageScreen
import com.quaranex.max.ui.msg.MsgDetailsScreen
import com.quaranex.max.ui.screen.BottomBarNav
import com.quaranex.max.ui.screen.HomeScreen
import com.quaranex.max.ui.search.SearchScreen
import com.quaranex.max.ui.setting.SettingScreen
import com.quaranex.max.ui.theme.SeeVideoTheme
import com.quaranex.max.util.MkvUtils
import com.quaranex.max.viewmodel.HomeViewModel
import dagger.hilt.android.AndroidEntryPoint

import kotlinx.coroutines.launch

/**
 * 主页面：底部导航的各页和其他页面的路由，启动时的升级和公告弹窗
 */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    // The same instance the pages get through viewModel(componentActivity())
    private val homeViewModel: HomeViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // The theme is collected as state, so a new value from the view model recomposes
            // everything under SeeVideoTheme.
            val theme by homeViewModel.theme.collectAsState()
            SeeVideoTheme(theme) {
                val navController = rememberNavController()
                // Every route the pages navigate to is registered here.
                NavHost(navController, startDestination = "main") {
                    composable("main") { Main(navController) }
                    composable("search") { SearchScreen(navController, homeViewModel) }
                    composable("setting") { SettingScreen(navController) }
                    // An announcement id or an announcement's encoded JSON
                    composable("message_details/{json}") {
                        // A missing argument becomes an empty string rather than null.
                        MsgDetailsScreen(it.arguments?.getString("json").orEmpty(), navController)
                    }
                    composable("download") { DownloadScreen(navController) { navController.popBackStack() } }
                    composable("user_invitation") { InvitationScreen(navController) }
                    composable("message") { MessageScreen(navController) }
                    composable("add_gbook") { AddGBook(navController) }
                    composable("fb_details/{id}", listOf(navArgument("id") { type = NavType.IntType })) {
                        // The id argument is declared IntType so that getInt can read it, and 0 is
                        // used when no arguments bundle is present.
                        FBDetailsScreen(it.arguments?.getInt("id") ?: 0, navController)
                    }
                }
                // remember has no key, so the flag is read only on first composition. Dismissing
                // the dialog clears this local state and leaves MkvUtils.upgradeFlag unchanged.
                var showUpgrade by remember { mutableStateOf(MkvUtils.upgradeFlag) }
                if (showUpgrade) UpgradeApp { showUpgrade = false }
                // The announcement is read again on each recomposition. AnnouncementDialog keeps
                // its own visibility, so once closed it stays closed for the life of that
                // composition.
                MkvUtils.announcement?.let { AnnouncementDialog(it) }
            }
        }
    }
}

@Composable
fun UpgradeApp(onDismiss: () -> Unit) {
    val activity = componentActivity()
    // UpgradeDialog's callbacks are routed to the hosting activity, which installs the APK or
    // opens the link it receives.
    UpgradeDialog(onUpgrade = {
        activity.installApkFromPrivateDir(it)
    }, onOpenUrl = {
        activity.openUrl(it)
    }, onDismiss)
}


@Composable
fun AnnouncementDialog(announcement: AnnouncementBean) {
    Box(contentAlignment = Alignment.TopStart) {
        var isShow by remember { mutableStateOf(true) }
        // onDismissRequest does nothing, so back presses and outside taps do not close the dialog.
        // Only the button below sets isShow to false.
        if (isShow) Dialog(onDismissRequest = {}) {
            Column(
                modifier = Modifier
                    .heightIn(min = 100.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(colorResource(id = R.color.white))
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = announcement.title,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(20.dp))

                // The content is passed through trimIndent before it is parsed as HTML, and links
                // in it are drawn in blue.
                Text(
                    text = AnnotatedString.fromHtml(
                        htmlString = announcement.content.trimIndent(),
                        linkStyles = TextLinkStyles(
                            style = SpanStyle(
                                color = Color.Blue,
                            )
                        )
                    )
                )
                // clickable comes before clip in the chain, so the press ripple is not clipped to
                // the rounded shape.
                Box(
                    modifier = Modifier
                        .clickable {
                            isShow = false
                        }
                        .clip(RoundedCornerShape(20.dp))
                        .background(colorResource(id = R.color.first_color))
                        .padding(vertical = 6.dp, horizontal = 38.dp)
                        .align(Alignment.CenterHorizontally)
                ) {
                    Text(text = "我知道了", color = Color.White, fontSize = 14.sp)
                }
            }
        }
    }

}


@Composable
fun Main(mainNavController: NavHostController) {
    // The filter runs once, because remember has no key. The live page (id 1) is kept only when
    // livePage equals 1, and a null config drops it. When the live page is dropped, the later
    // items shift down by one index. For example, pager index 1 then holds the item with id 2,
    // which is why the pager switches on list[index].id rather than on the index.
    val list = remember {
        BottomBarItem.pageItems.filter {
            if (it.id == 1) {
                MkvUtils.commonConfig?.commonConfig?.livePage == 1
            } else true
        }
    }
    val homeViewModel: HomeViewModel = viewModel(componentActivity())
    // The page count comes from the filtered list, so it always matches the indices BottomBarNav
    // reports.
    val pagerState = rememberPagerState { list.size }
    val coroutineScope = rememberCoroutineScope()
    // Starting at 0 makes the elapsed time on the first back press far above 1000, so the first
    // press always shows the toast.
    val lastTime = remember { mutableLongStateOf(0L) }
    val context = LocalContext.current


    // The effect is keyed on the current page, so it reruns on each page change as well as once at
    // start.
    LaunchedEffect(pagerState.currentPage) {
        Log.w("TAG", "Main: " + pagerState.currentPage)
        // The home and mine pages show the unread mark. The check also runs on first composition.
        if (list[pagerState.currentPage].id.let { it == 0 || it == 4 }) {
            homeViewModel.unread()
        }
    }


    // Double press within one second closes the activity
    BackHandler(
        onBack = {
            if (System.currentTimeMillis() - lastTime.longValue > 1000) {
                // Example: a press at t=5000 stores 5000 and shows the toast. A press at t=5600
                // gives 600, which is not over 1000, so the activity finishes. A press at t=6200
                // instead gives 1200, which shows the toast again and restarts the window.
                lastTime.longValue = System.currentTimeMillis()
                context.toast("再按一次退出")
            } else {
                // If findActivity returns null, this press does nothing.
                context.findActivity()?.finish()
            }
        })

    Scaffold(modifier = Modifier.fillMaxSize(), bottomBar = {
        BottomBarNav(pageItems = list) {
            // The index from BottomBarNav refers to the filtered list. The scroll is animated in
            // the remembered scope, so it is cancelled if Main leaves composition.
            coroutineScope.launch {
                pagerState.animateScrollToPage(it)
            }
        }
    }) {
        // The fixed 58.dp plus the system-bar bottom inset keeps page content above the bottom
        // bar. With user scrolling disabled, only the bar can change pages.
        // beyondViewportPageCount keeps up to two pages on each side composed.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(id = R.color.main_bg))
                .padding(bottom = 58.dp)
                .padding(
                    bottom = WindowInsets.systemBars.asPaddingValues().calculateBottomPadding()
                ),
            beyondViewportPageCount = 2,
            userScrollEnabled = false
        ) { index ->
            when (list[index].id) {
                // it is the Scaffold's content padding, which is passed into each page. The else
                // branch covers id 4 and any other id.
                0 -> HomeScreen(mainNavController, it)
                1 -> LiveScreen(it)
                2 -> HotVideoScreen(it)
                3 -> FavoriteScreen(mainNavController,it)
                else->MineScreen(paddingValues =  it,  mainNavController)
            }
        }
    }

}

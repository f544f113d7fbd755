/*
 * Shows the invitation page: a back header, then content chosen by the view model's netState. On
 * success, the UserLevelBean fills a card with the user's invitation code, invited count, VIP
 * level and an ad-free time, followed by the rule text from the common config when there is any.
 * The ad-free value is either a remainder computed from a stored end time or the level's hours in
 * milliseconds, and runDurationTimer starts with that choice.
 */
package com.quaranex.max.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.quaranex.max.R
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.entity.response.UserLevelBean
import com.quaranex.max.ui.common.LoadError
import com.quaranex.max.ui.common.LoadingAnimation
import com.quaranex.max.util.MkvUtils

/**
 * 邀请好友：邀请码、已邀请人数、会员等级、免广告时长和等级规则
 */
@Composable
fun InvitationScreen(navController: NavHostController, model: InvitationModel = hiltViewModel()) {
    // Scaffold supplies innerPadding, and only its top part is applied below.
    Scaffold { innerPadding ->
        val state by model.netState.collectAsState()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.secondary)
                .padding(top = innerPadding.calculateTopPadding())
        ) {
            Header(navController)
            // Loading shows the animation only when isShow is set; otherwise nothing shows under
            // the header. Success data of any other type also shows nothing.
            when (val s = state) {
                is NetState.Loading -> if (s.isShow) LoadingAnimation(Modifier.fillMaxSize())
                is NetState.Error -> LoadError(Modifier.fillMaxSize(), s.exception.message) {
                    // Retry asks the model to run the invitation count request again.
                    model.countByInvitation()
                }
                is NetState.Success<*> -> (s.data as? UserLevelBean)?.let { LevelInfo(it) }
            }
        }
    }
}

/**
 * remaining is remembered without keys, so it is worked out once when the card first composes. An
 * end time 90,000 ms ahead gives 90,000; one already passed gives zero or less.
 */
@Composable
private fun LevelInfo(level: UserLevelBean) {
    // While a free period is running its rest counts down; otherwise the level's free time (in
    // hours) shows without counting.
    val remaining = remember { MkvUtils.freeDuration - System.currentTimeMillis() }
    // At exactly zero remaining, the level's own duration is shown instead.
    val isOnly = remaining <= 0
    // Converts level hours to milliseconds: 2 gives 7,200,000. rememberUpdatedState lets the
    // running effect read the current value through the state instead of the one captured at
    // launch.
    val freeDuration = rememberUpdatedState(if (isOnly) level.duration * 3600 * 1000L else remaining)
    // Seeded once from freeDuration; remember has no key, so a later freeDuration value doesn't
    // reseed it.
    val duration = remember { mutableLongStateOf(freeDuration.value) }
    // Restarts whenever a different level arrives, passing the mode, the updated source value and
    // the displayed state.
    LaunchedEffect(level) {
        runDurationTimer(isOnly, freeDuration, duration)
    }
    Column(
        modifier = Modifier
            .padding(15.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.background)
            .padding(15.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "我的邀请码", fontSize = 12.sp, color = Color(0xFF777777))
        // Taken from the stored user info; shows empty when there is no user or no code.
        Text(
            text = MkvUtils.userInfo?.user?.invitationCode.orEmpty(),
            modifier = Modifier.padding(vertical = 8.dp),
            color = colorResource(R.color.first_color),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
            Item("已邀请", "${level.count}人")
            Item("会员等级", level.vipLevel)
            // The label follows the mode; the value is the displayed state formatted as
            // hours:minutes:seconds.
            Item(if (isOnly) "免广告时长" else "免广告剩余", duration.longValue.toClock())
        }
    }
    // The rules block is composed only when the config holds rule text.
    MkvUtils.commonConfig?.commonConfig?.userLevelRules?.let { rules ->
        Column(modifier = Modifier.padding(horizontal = 15.dp)) {
            Text(text = "等级规则", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(text = rules, modifier = Modifier.padding(top = 6.dp), fontSize = 12.sp)
        }
    }
}

@Composable
private fun Item(title: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = value, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(text = title, fontSize = 11.sp, color = Color(0xFF777777))
    }
}

/** 毫秒 → "时:分:秒"，例如 3600000 → "01:00:00" */
private fun Long.toClock(): String {
    // Negative input clamps to 0. 3,725,000 ms is 3725 s, which formats as 01:02:05. Hours don't
    // wrap, so 100 hours shows as 100:00:00.
    val seconds = coerceAtLeast(0) / 1000
    return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}

@Composable
private fun Header(navController: NavHostController) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(15.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // Only the 15dp icon is clickable, and a tap pops the navigation back stack.
        Icon(
            painter = painterResource(R.drawable.ic_arrow_left),
            contentDescription = "返回",
            modifier = Modifier
                .size(15.dp)
                .clickable { navController.popBackStack() },
            tint = MaterialTheme.colorScheme.onBackground
        )
        // Centred in the box on its own, independent of the icon at the start.
        Text(
            text = "邀请好友",
            modifier = Modifier.align(Alignment.Center),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

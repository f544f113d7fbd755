/*
 * Builds an app-upgrade dialog from Compose pieces. UpgradeDialog reads the current UpgradeBean
 * from MkvUtils.upgrade and uses it to decide whether the back key may close the dialog. It then
 * hosts UpgradeDialogContent inside SeeVideoTheme, passing along the upgrade, dismiss and open-URL
 * callbacks. The internal composables draw the dialog's parts: the header image, the title block,
 * the scrollable release notes, the two action buttons, the download progress and the close icon.
 * Each part takes its data or callbacks as parameters and holds no shared state.
 */
package com.quaranex.max.ui.dialog

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaranex.max.R
import com.quaranex.max.entity.response.UpgradeBean
import com.quaranex.max.ui.theme.SeeVideoTheme
import com.quaranex.max.util.MkvUtils

private const val TAG = "UpgradeDialog"

/**
 * upgradeType 为 2 时必须升级，返回键不能关闭弹窗
 */
@Composable
fun UpgradeDialog(
	onUpgrade: (String) -> Unit,
	onOpenUrl: (String) -> Unit = {},
	onDismissRequest: () -> Unit = {}
) {
    // The upgrade is read once per composition, straight from MkvUtils rather than as a parameter.
    val upgrade = MkvUtils.upgrade
    // A null upgrade also counts as cancelable, so only a non-null bean with upgradeType 2 blocks
    // the back key; for example, upgradeType 1 gives true.
    val cancelable = !(upgrade != null && upgrade.upgradeType == 2)
    // Outside clicks never dismiss, whatever the upgrade type. usePlatformDefaultWidth = false
    // lets the content choose its own width instead of the platform dialog width.
    Dialog(
        onDismissRequest = {
            onDismissRequest()
        },
        properties = DialogProperties(
            dismissOnBackPress = cancelable,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        SeeVideoTheme() {
            UpgradeDialogContent(onUpgrade, onDismissRequest, onOpenUrl)
        }
    }
}

@Composable
internal fun UpgradeBtn(
	onUpdate: () -> Unit,
	onWebsiteUpdate: () -> Unit
) {
    val currentContext = LocalContext.current
    // This warning-level log runs on every composition of the buttons, not only on the first one.
    Log.w(TAG, "UpgradeBtn: $currentContext")
    Row(
        modifier = Modifier.padding(top = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both buttons share SubmitBtn styling. The first forwards to onUpdate and the second to
        // onWebsiteUpdate, with no check of download state in between.
        SubmitBtn("立即更新") {
            onUpdate()
        }
        SubmitBtn("官网更新") {
            onWebsiteUpdate()
        }
    }
}

@Composable
internal fun Progress(progress: Float, complete: () -> Unit) {
    Column(
        modifier = Modifier.padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) gives the bar whatever row width is left after the fixed 36dp percentage
            // label. The empty drawStopIndicator and zero gapSize draw the bar as one plain strip.
            LinearProgressIndicator(
                progress = {
                    progress
                },
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp)),
                color = colorResource(R.color.first_color),
                trackColor = Color(
                    0x77777777
                ),
                strokeCap = StrokeCap.Butt,
                gapSize = 0.dp,
                drawStopIndicator = {}
            )
            // toInt truncates rather than rounds, so 0.996f becomes 99.6 and shows "99%". Only
            // exactly 1f shows "100%". The fixed label width keeps the bar from resizing as the
            // digits change.
            Text(
                text = "${(progress * 100).toInt()}%",
                modifier = Modifier
                    .width(36.dp)
                    .padding(start = 6.dp),
                fontSize = 11.sp,
                textAlign = TextAlign.End
            )
        }
        // The completion text needs progress exactly equal to 1f. The click calls complete() at any
        // progress, and complete() installs only at 1f.
        Text(
            text = if (progress == 1f) "下载完成,点我继续安装" else "文件下载中,请稍候...",
            modifier = Modifier.clickable {
                complete()
            },
            color = Color.Gray,
            fontSize = 11.sp
        )
    }
}

@Composable
internal fun CloseBtn(onDismissRequest: () -> Unit) {
    // The click calls onDismissRequest directly, so it works even when dismissOnBackPress is
    // false.
    val painter: Painter = painterResource(R.drawable.ic_close_dialog)
    Image(
        painter = painter,
        contentDescription = null,
        modifier = Modifier
            .padding(top = 12.dp)
            .clickable {
                onDismissRequest()
            })
}

@Composable
internal fun HeaderBg() {
    // Logs on every composition, which makes recompositions of the header visible in logcat.
    Log.w(TAG, "UpgradeDialog HeaderBg: 重组")
    val painter = painterResource(R.drawable.ic_upgrade_header)
    Image(
        painter = painter,
        contentDescription = null,
        modifier = Modifier.height(100.dp),
        contentScale = ContentScale.Crop
    )
}

@Composable
internal fun Title(upgrade: UpgradeBean?) {
    Log.w(TAG, "UpgradeDialog Title: 重组")
    // The three Texts are emitted with no container of their own, so the caller's layout arranges
    // them.
    Text(
        text = "发现新版本啦！",
        fontSize = 14.sp,
        fontWeight = FontWeight.Black
    )
    // With a null upgrade, the string template renders the literal text "null" after the colon.
    Text(
        text = "新版本:${upgrade?.versionCode}",
        color = Color.Gray,
        fontSize = 12.sp
    )
    Text(
        text = "更新内容：",
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth(),
        fontSize = 13.sp,
    )
}

@Composable
fun SubmitBtn(text: String, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the click ripple keep the
    // 6dp rounded corners. The fixed 120x35dp size means long labels are not given extra room.
    Box(
        modifier = Modifier
            .size(120.dp, 35.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(colorResource(R.color.first_color))
            .clickable {
                onClick()
            },
        contentAlignment = Alignment.Center,

        ) {
        Text(
            modifier = Modifier,
            text = text,
            color = Color.White,
            fontSize = 12.sp,
        )
    }
}

@Composable
internal fun UpgradeContent(upgrade: UpgradeBean?) {
    // The remembered scroll state keeps the scroll position across recompositions. The fixed 95dp
    // height, together with verticalScroll, lets long release notes scroll. A null upgrade or a
    // null message shows an empty area of the same height.
    val scroll = rememberScrollState()
    Text(
        text = upgrade?.upgradeMessage ?: "",
        modifier = Modifier
            .fillMaxWidth()
            .height(95.dp)
            .verticalScroll(scroll),
        color = Color.Gray,
        fontSize = 12.sp,
        textAlign = TextAlign.Start,
        overflow = TextOverflow.Clip
    )
}

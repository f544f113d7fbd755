package com.quaranex.max.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.quaranex.max.R
import com.quaranex.max.ext.getThemeType
import com.quaranex.max.ui.theme.SeeVideoTheme
import com.quaranex.max.util.MkvUtils

private const val TAG = "SplashActivity"

/**
 * Both callbacks default to no-ops, so a call without arguments shows a dialog whose buttons do
 * nothing.
 */
@Composable
private fun OfflineDialog(
    onRefreshClick: () -> Unit = {},
    onConfirmClick: () -> Unit = {}
) {
    SeeVideoTheme(themeType = MkvUtils.globalTheme.getThemeType()) {
        // onDismissRequest is empty, so back press and taps outside never close this dialog. It
        // goes away only when the caller stops showing it, typically from one of the two button
        // callbacks.
        Dialog(
            onDismissRequest = {}
        ) {
            // clip must come before background so the white fill takes the 10dp rounded corners.
            // padding comes after background so the 15dp inset stays inside the white area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(300.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colorResource(id = R.color.white))
                    .padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = "网络错误", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = stringResource(id = R.string.offline_tip),
                    modifier = Modifier
                        .padding(top = 12.dp)
                        .padding(horizontal = 10.dp),
                    fontSize = 13.sp
                )
                Row(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both buttons use weight(1f), so they split the row width equally. Zero
                    // contentPadding keeps the labels from being squeezed in the narrow halves.
                    Button(
                        onClick = { onRefreshClick.invoke() },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFEEF0F4),
                            contentColor = Color(0xFF0F121E)
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(text = "立即刷新")
                    }
                    // Only containerColor is set here, so the label color comes from the
                    // ButtonDefaults theme.
                    Button(
                        onClick = { onConfirmClick.invoke() },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(5.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(id = R.color.first_color),
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(text = "确定")
                    }
                }
            }
        }
    }
}

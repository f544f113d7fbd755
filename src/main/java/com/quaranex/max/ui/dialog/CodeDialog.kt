/*
 * A captcha dialog. The base64 captcha text is decoded into an image once for each new captcha
 * string, the typed code is kept in state, and onConfirm gets the code only when it is not empty.
 * Refreshing is left to the caller, which is expected to pass in a new captcha string; that runs
 * the decode again.
 */
package com.quaranex.max.ui.dialog

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaranex.max.ext.toast

/**
 * 验证码：显示服务器给的验证码图片（base64 编码的 PNG），点图片或“换一张”调用 onRefresh，
 * 确定时把输入交给 onConfirm
 */
@Composable
fun CodeDialog(captcha: String, onConfirm: (code: String) -> Unit, onRefresh: () -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Not keyed on captcha, so the typed code survives a refresh.
    val code = remember { mutableStateOf("") }
    // Keyed on captcha so a new string is decoded again; bad base64 or bytes that are not an image
    // give null, and the image is left out while the refresh text still shows.
    val image = remember(captcha) {
        runCatching { Base64.decode(captcha, Base64.DEFAULT) }.getOrNull()
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
    }
    DialogFrame("安全验证", onDismiss) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            image?.let {
                Image(
                    bitmap = it,
                    contentDescription = "验证码",
                    modifier = Modifier
                        .size(120.dp, 40.dp)
                        .clickable { onRefresh() },
                    contentScale = ContentScale.Fit
                )
            }
            // A second way to ask for a new image, and the only one when decoding failed.
            Text(
                text = "看不清？换一张",
                modifier = Modifier.clickable { onRefresh() },
                color = Color(0xFF777777),
                fontSize = 12.sp
            )
        }
        // Trimmed on every change, so leading or trailing spaces never enter the field.
        DialogTextField(code.value, { code.value = it.trim() }, "请输入验证码")
        // An empty code gets a toast and the dialog stays; a valid code goes to onConfirm, which
        // must close the dialog itself.
        DialogButtons(onCancel = onDismiss, onSure = {
            if (code.value.isEmpty()) {
                context.toast("请输入验证码")
            } else {
                onConfirm(code.value)
            }
        })
    }
}

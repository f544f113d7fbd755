/*
 * Asks for a new password in a masked field. The value reaches onSure only when it is not blank;
 * blank input shows a toast and leaves the dialog open.
 */
package com.quaranex.max.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.quaranex.max.ext.toast

/**
 * 修改密码：输入新密码，确定时交给 onSure
 */
@Composable
fun InputDialog(onCancel: () -> Unit, onSure: (String) -> Unit) {
    val context = LocalContext.current
    val password = remember { mutableStateOf("") }
    DialogFrame("修改密码", onCancel) {
        DialogTextField(password.value, { password.value = it }, "请输入新密码", password = true)
        DialogButtons(onCancel = onCancel, onSure = {
            if (password.value.isBlank()) {
                context.toast("请输入新密码")
            } else {
                // The value goes out untrimmed, so spaces around the password are kept.
                onSure(password.value)
            }
        })
    }
}

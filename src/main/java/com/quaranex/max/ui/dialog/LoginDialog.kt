/*
 * One dialog toggles between login and registration. Every field lives in remembered state, so
 * switching modes doesn't clear what was typed. The confirm button either toasts the first missing
 * field or hands all five values to onSubmit.
 */
package com.quaranex.max.ui.dialog

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.quaranex.max.ext.toast

/**
 * 登录/注册：登录填用户名和密码，注册还要填昵称，邀请码选填。
 * onSubmit(isLogin, username, password, nickName, invitationCode)
 */
@Composable
fun LoginDialog(
    onClose: () -> Unit,
    onSubmit: (isLogin: Boolean, username: String, password: String, nickName: String, invitationCode: String) -> Unit
) {
    val context = LocalContext.current
    val isLogin = remember { mutableStateOf(true) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val nickName = remember { mutableStateOf("") }
    val invitationCode = remember { mutableStateOf("") }
    DialogFrame(if (isLogin.value) "账号登录" else "账号注册", onClose) {
        // The username is trimmed on every edit, so spaces at either end can never be entered; the
        // password keeps exactly what is typed.
        DialogTextField(username.value, { username.value = it.trim() }, "请输入用户名")
        DialogTextField(password.value, { password.value = it }, "请输入密码", password = true)
        // The nickname and invitation fields appear only in register mode, but their state
        // survives a switch back to login.
        if (!isLogin.value) {
            DialogTextField(nickName.value, { nickName.value = it }, "请输入昵称")
            DialogTextField(invitationCode.value, { invitationCode.value = it.trim() }, "邀请码（选填）")
        }
        Text(
            text = if (isLogin.value) "没有账号？去注册" else "已有账号？去登录",
            modifier = Modifier.clickable { isLogin.value = !isLogin.value },
            color = Color(0xFF777777),
            fontSize = 12.sp
        )
        DialogButtons(onCancel = onClose, sureText = if (isLogin.value) "登录" else "注册", onSure = {
            val tip = when {
                // The checks stop at the first miss: an empty username wins over an empty
                // password, and the nickname is checked only when registering.
                username.value.isEmpty() -> "请输入用户名"
                password.value.isEmpty() -> "请输入密码"
                !isLogin.value && nickName.value.isBlank() -> "请输入昵称"
                else -> null
            }
            if (tip != null) {
                context.toast(tip)
            } else {
                // In login mode the nickname and invitation code are still passed. They hold
                // whatever was left from register mode, or are empty if never filled.
                onSubmit(isLogin.value, username.value, password.value, nickName.value.trim(), invitationCode.value)
            }
        })
    }
}

/*
 * A comment input dialog; an empty replyUser gives the new-comment title, any other value a reply
 * title naming that user.
 */
package com.quaranex.max.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.quaranex.max.ext.toast

/**
 * 发表评论；replyUser 不为空时是回复这位用户
 */
@Composable
fun CommentsDialog(replyUser: String, onDismiss: () -> Unit, onSubmit: (String) -> Unit) {
    val context = LocalContext.current
    val text = remember { mutableStateOf("") }
    DialogFrame(if (replyUser.isEmpty()) "发表评论" else "回复 $replyUser", onDismiss) {
        DialogTextField(text.value, { text.value = it }, "说点什么吧...", singleLine = false)
        // Blank text is refused with a toast; otherwise the trimmed text goes to onSubmit, and
        // closing is left to the caller.
        DialogButtons(onCancel = onDismiss, sureText = "发送", onSure = {
            if (text.value.isBlank()) {
                context.toast("请输入评论内容")
            } else {
                onSubmit(text.value.trim())
            }
        })
    }
}

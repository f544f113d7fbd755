/*
 * Shows a titled message with cancel and confirm buttons. It accepts several alias parameters for
 * the same text and the same actions, so callers can use whichever names they already have.
 */
package com.quaranex.max.ui.dialog

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * 提示框，有取消和确定两个按钮。
 * 文字取 tip、content 或 message；确定依次调用 confirmAction、onConfirm、onSure 与 confirm；
 * 取消调用 onCancel（缺省为 cancel）；返回键或点外部调用 onDismiss（缺省为 cancel）。
 * show 为 false 时不显示。
 */
@Composable
fun TipDialog(
    show: Boolean = true,
    message: String = "",
    content: String = message,
    tip: String = content,
    cancel: () -> Unit = {},
    confirm: () -> Unit = {},
    confirmAction: () -> Unit = {},
    onConfirm: () -> Unit = {},
    onSure: () -> Unit = {},
    onCancel: () -> Unit = cancel,
    onDismiss: () -> Unit = cancel
) {
    // With show false nothing is composed, so DialogFrame never appears.
    if (!show) return
    DialogFrame("提示", onDismiss) {
        Text(text = tip, color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp)
        // All four confirm aliases default to empty lambdas, so passing any one of them is enough.
        DialogButtons(onCancel = onCancel, onSure = {
            confirmAction()
            onConfirm()
            onSure()
            confirm()
        })
    }
}

/*
 * Wraps UpgradeDialogBody so callers can use it as a plain composable.
 */
package com.quaranex.max.ui.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * 升级弹框的内容，见 [UpgradeDialogBody]
 */
@Composable
fun UpgradeDialogContent(
    onUpgrade: (String) -> Unit,
    onDismissRequest: () -> Unit,
    onOpenUrl: (String) -> Unit
) {
    // Keyed on the three callbacks, so a new body is built only when one of them changes.
    remember(onUpgrade, onDismissRequest, onOpenUrl) {
        UpgradeDialogBody(onUpgrade, onDismissRequest, onOpenUrl)
    }.Content()
}

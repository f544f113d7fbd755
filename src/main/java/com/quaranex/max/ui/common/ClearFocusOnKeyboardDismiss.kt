/*
 * A modifier that, only while its field is focused, watches the keyboard and clears focus once a
 * keyboard that had been shown is hidden.
 */
package com.quaranex.max.ui.common

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalFocusManager

/**
 * 输入框获得焦点后，键盘由显示变为收起时清除焦点（例如用返回键收起键盘）
 */
fun Modifier.clearFocusOnKeyboardDismiss(): Modifier = composed {
    var isFocused by remember { mutableStateOf(false) }
    // A field focused before the keyboard appears sees it as hidden at first; this flag makes
    // clearing wait for a shown-then-hidden change.
    var keyboardShown by remember { mutableStateOf(false) }
    if (isFocused) {
        val imeVisible = WindowInsets.isImeVisible
        val focusManager = LocalFocusManager.current
        LaunchedEffect(imeVisible) {
            if (imeVisible) {
                keyboardShown = true
            } else if (keyboardShown) {
                focusManager.clearFocus()
            }
        }
    }
    onFocusEvent {
        if (isFocused != it.isFocused) {
            isFocused = it.isFocused
            // Reset on each new focus, so a keyboard shown during an earlier focus does not count.
            if (isFocused) keyboardShown = false
        }
    }
}

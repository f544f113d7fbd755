/*
 * Shared building blocks for the Compose dialogs. DialogFrame gives the window, rounded panel and
 * title; DialogButtons the cancel and confirm row; DialogTextField a styled input with a hint. The
 * caller owns all state: the frame only calls onDismiss and the field only reports edits through
 * onValueChange, so a dialog closes, and its text changes, only when the caller acts on them.
 */
package com.quaranex.max.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.quaranex.max.R

/**
 * 弹框的外框：圆角底板、标题，返回键和点外部都调用 onDismiss
 */
@Composable
internal fun DialogFrame(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Back and outside taps both go to onDismiss; the dialog leaves the screen only when the
    // caller stops composing it.
    Dialog(onDismissRequest = onDismiss) {
        // The panel fills the width and is clipped before the background is drawn so the corners
        // are round, then padded inside; children sit 12dp apart and are centred.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.background)
                .padding(15.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            // Runs in this ColumnScope, so the caller's children stack under the title with the
            // same spacing and centring.
            content()
        }
    }
}

/**
 * 取消与确定按钮，各占一半宽度
 */
@Composable
internal fun DialogButtons(onCancel: () -> Unit, onSure: () -> Unit, sureText: String = "确定") {
    // Both buttons take weight 1f, so each gets half of the width left after the 10dp gap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Zero content padding keeps short labels from being cut off in the half-width button.
        Button(
            onClick = onCancel,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(5.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary,
                contentColor = MaterialTheme.colorScheme.onBackground
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            Text(text = "取消")
        }
        // The label defaults to the plain confirm text; CommentsDialog passes its own send label.
        Button(
            onClick = onSure,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(5.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colorResource(R.color.first_color),
                contentColor = Color.White
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            Text(text = sureText)
        }
    }
}

/**
 * 弹框里的输入框，空时显示 hint
 */
@Composable
internal fun DialogTextField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    password: Boolean = false,
    singleLine: Boolean = true
) {
    // Minimum height is 38dp on one line and 90dp for multi-line input, and the field grows past
    // it. The password flag switches both the keyboard type and the masking.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (singleLine) 38.dp else 90.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.secondary)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        textStyle = TextStyle(color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp),
        keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.Password)
        else KeyboardOptions.Default,
        singleLine = singleLine,
        visualTransformation = if (password) PasswordVisualTransformation()
        else VisualTransformation.None,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.onBackground),
        decorationBox = { innerTextField ->
            Box {
                // The hint sits in the same Box under the inner field, so the cursor still shows
                // while the field is empty.
                if (value.isEmpty()) {
                    Text(text = hint, color = Color(0xFF999999), fontSize = 13.sp)
                }
                innerTextField()
            }
        }
    )
}

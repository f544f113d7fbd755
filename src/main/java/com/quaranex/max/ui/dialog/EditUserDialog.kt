/*
 * A profile edit dialog with a nickname field filled from the stored user info and a round avatar
 * that opens the system picker for images. The picked image is decoded to a bitmap and shown in
 * the circle. Confirm passes the trimmed nickname and that bitmap, or null if none was picked, to
 * onConfirm.
 */
package com.quaranex.max.ui.dialog

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaranex.max.ext.toast
import com.quaranex.max.util.MkvUtils

/**
 * 编辑资料：昵称（先填当前昵称）和头像（点头像从系统图片选择器选一张），onConfirm(nickName, image)，没选图片时 image 为 null
 */
@Composable
fun EditUserDialog(onDismiss: () -> Unit, onConfirm: (nickName: String, image: Bitmap?) -> Unit) {
    val context = LocalContext.current
    // Filled once from the stored info, or empty when there is none; later changes to that info do
    // not update the field.
    val nickName = remember { mutableStateOf(MkvUtils.userInfo?.user?.nickName.orEmpty()) }
    val image = remember { mutableStateOf<Bitmap?>(null) }
    // The picker gives null when cancelled, and a stream that cannot be opened or decoded also
    // leaves any earlier image in place.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?.let { image.value = it }
    }
    DialogFrame("编辑资料", onDismiss) {
        // Clipped before the background and click handler, so both the drawing and the tap area
        // are round.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.secondary)
                .clickable { picker.launch("image/*") },
            contentAlignment = Alignment.Center
        ) {
            val bitmap = image.value
            // A picked image is cropped to fill the 64dp circle; until then a text placeholder
            // shows.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    contentScale = ContentScale.Crop
                )
            } else {
                Text(text = "选择头像", color = Color(0xFF777777), fontSize = 11.sp)
            }
        }
        DialogTextField(nickName.value, { nickName.value = it }, "请输入昵称")
        // A nickname of only spaces is refused with a toast; closing after a confirm is left to
        // the caller.
        DialogButtons(onCancel = onDismiss, onSure = {
            if (nickName.value.isBlank()) {
                context.toast("请输入昵称")
            } else {
                onConfirm(nickName.value.trim(), image.value)
            }
        })
    }
}

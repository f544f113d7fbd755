/*
 * Lists four fixed themes, each with a swatch drawn from that theme's own colour scheme, and marks
 * the one matching the stored global theme. A tap only calls onSelect with the item; saving the
 * choice and closing the dialog are up to the caller.
 */
package com.quaranex.max.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaranex.max.R
import com.quaranex.max.ext.getThemeType
import com.quaranex.max.ui.theme.ThemeType
import com.quaranex.max.ui.theme.colorScheme
import com.quaranex.max.util.MkvUtils

/**
 * 可选的主题：type 是要保存的主题，name 是显示的名字
 */
data class ThemeItem(val type: ThemeType, val name: String)

/**
 * List order is display order. A ThemeType missing from this list can't be picked here, and if the
 * stored theme is such a type, no row shows 当前.
 */
private val themeItems = listOf(
    ThemeItem(ThemeType.LIGHT, "浅色"),
    ThemeItem(ThemeType.DARK, "深色"),
    ThemeItem(ThemeType.BLUE, "蓝色"),
    ThemeItem(ThemeType.GREEN, "绿色")
)

/**
 * 切换主题：列出各主题并标出当前的，点一项交给 onSelect
 */
@Composable
fun ThemeDialog(onDismiss: () -> Unit, onSelect: (ThemeItem) -> Unit) {
    /**
     * Converted from MkvUtils.globalTheme by getThemeType, then compared by equality with each
     * item's type below.
     */
    val current = MkvUtils.globalTheme.getThemeType()
    DialogFrame("切换主题", onDismiss) {
        themeItems.forEach { item ->
            val scheme = item.type.colorScheme()
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(item) }
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .size(24.dp)
                        .background(scheme.background, CircleShape)
                        .border(4.dp, scheme.primary, CircleShape)
                )
                // weight(1f) takes up the leftover width, which pushes the 当前 label to the end of
                // the row.
                Text(
                    text = item.name,
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 13.sp
                )
                if (item.type == current) {
                    Text(text = "当前", color = colorResource(R.color.first_color), fontSize = 12.sp)
                }
            }
        }
    }
}

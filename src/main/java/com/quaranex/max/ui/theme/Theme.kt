/*
 * Maps each ThemeType to a Material 3 colour scheme and wraps content in it. Called without an
 * argument, SeeVideoTheme reads the stored global theme id again on each call, so a theme saved
 * through MkvUtils is picked up the next time the theme is composed.
 */
package com.quaranex.max.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.quaranex.max.ext.getThemeType
import com.quaranex.max.util.MkvUtils

// 主色，与 R.color.first_color 相同
private val FirstColor = Color(0xFFEA394D)

/**
 * 每个主题的配色。页面用到的角色：background 页面底色，onBackground 文字与图标，
 * secondary 灰色的页面/卡片底，onSecondary 放在 secondary 上的卡片底，primary 强调色。
 */
internal fun ThemeType.colorScheme(): ColorScheme = when (this) {
    // Roles not set here keep the light scheme's defaults; background and surface are the same
    // white.
    ThemeType.LIGHT -> lightColorScheme(
        primary = FirstColor,
        background = Color.White,
        onBackground = Color(0xFF0F121E),
        surface = Color.White,
        onSurface = Color(0xFF0F121E),
        secondary = Color(0xFFF5F6F8),
        onSecondary = Color.White
    )

    // DARK is the only scheme that sets onPrimary, and its secondary equals its surface colour.
    ThemeType.DARK -> darkColorScheme(
        primary = FirstColor,
        onPrimary = Color.White,
        background = Color(0xFF121318),
        onBackground = Color(0xFFE6E6EA),
        surface = Color(0xFF1E2028),
        onSurface = Color(0xFFE6E6EA),
        secondary = Color(0xFF1E2028),
        onSecondary = Color(0xFF2A2D36)
    )

    // BLUE and GREEN reuse the light scheme, with background and surface sharing one tint.
    ThemeType.BLUE -> lightColorScheme(
        primary = Color(0xFF2F7BF5),
        background = Color(0xFFEEF4FF),
        onBackground = Color(0xFF0F1A33),
        surface = Color(0xFFEEF4FF),
        onSurface = Color(0xFF0F1A33),
        secondary = Color(0xFFDDE8FB),
        onSecondary = Color.White
    )

    ThemeType.GREEN -> lightColorScheme(
        primary = Color(0xFF21A366),
        background = Color(0xFFEEF8F1),
        onBackground = Color(0xFF0F2418),
        surface = Color(0xFFEEF8F1),
        onSurface = Color(0xFF0F2418),
        secondary = Color(0xFFDCEFE3),
        onSecondary = Color.White
    )
}

@Composable
fun SeeVideoTheme(
    themeType: ThemeType = MkvUtils.globalTheme.getThemeType(),
    content: @Composable () -> Unit
) {
    // The when above is exhaustive over the enum, so a new ThemeType will not compile until it
    // gets a scheme.
    MaterialTheme(colorScheme = themeType.colorScheme(), content = content)
}

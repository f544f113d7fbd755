package com.quaranex.max.ui.theme

/**
 * The app's colour themes; id is what MkvUtils.globalTheme stores.
 */
enum class ThemeType(val id: Int) {
    LIGHT(0),
    DARK(1),
    BLUE(2),
    GREEN(3)
}

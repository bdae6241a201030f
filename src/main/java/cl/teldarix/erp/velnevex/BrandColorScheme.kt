package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color

/**
 * Plain class, not data: schemes with identical colors are never equal.
 */
class BrandColorScheme(
    val sidebarBg: Color,
    val sidebarText: Color,
    val sidebarAccent: Color,
    val sidebarMuted: Color,
    val brandGold: Color,
    val brandDark: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
)

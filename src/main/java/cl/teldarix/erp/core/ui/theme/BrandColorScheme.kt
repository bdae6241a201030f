/*
 * Holds nine fixed colors for the sidebar, brand accents and success, warning and error states.
 */
package cl.teldarix.erp.core.ui.theme

import androidx.compose.ui.graphics.Color

class BrandColorScheme(
    val sidebarBg: Color,
    val sidebarText: Color,
    val sidebarAccent: Color,
    val sidebarMuted: Color,
    val brandGold: Color,
    val brandDark: Color,
    val success: Color,
    val warning: Color,
    val error: Color
)

/*
 * Gives each UI color name a getter that reads UiThemeState.palette on every access, so callers
 * get whatever palette it holds at that moment rather than a value captured once. Several names
 * share one palette slot, and a few read the Material3 scheme inside the palette instead of its
 * custom fields.
 */
package cl.teldarix.erp.core.ui.theme

import androidx.compose.ui.graphics.Color

object AppColors {
    val background: Color get() = UiThemeState.palette.background
    val surface: Color get() = UiThemeState.palette.surface
    val surfaceAlt: Color get() = UiThemeState.palette.surfaceAlt
    val textPrimary: Color get() = UiThemeState.palette.textPrimary
    val textSecondary: Color get() = UiThemeState.palette.textSecondary
    val accent: Color get() = UiThemeState.palette.accent
    val accentDark: Color get() = UiThemeState.palette.accentDark
    val border: Color get() = UiThemeState.palette.border
    /**
     * primary, danger, textOnBrand, onPrimary and primaryContainer come from palette.scheme, not
     * from AppPalette's own fields.
     */
    val primary: Color get() = UiThemeState.palette.scheme.primary
    /**
     * muted, textMuted, gray and navyMuted all resolve to textSecondary.
     */
    val muted: Color get() = UiThemeState.palette.textSecondary
    val textMuted: Color get() = UiThemeState.palette.textSecondary
    val gray: Color get() = UiThemeState.palette.textSecondary
    val danger: Color get() = UiThemeState.palette.scheme.error
    /**
     * success is the only color read from brandColors rather than UiThemeState.palette.
     */
    val success: Color get() = brandColors.success
    val textOnBrand: Color get() = UiThemeState.palette.scheme.onPrimary
    val onPrimary: Color get() = UiThemeState.palette.scheme.onPrimary
    val primaryContainer: Color get() = UiThemeState.palette.scheme.primaryContainer
    val surfaceLow: Color get() = UiThemeState.palette.surfaceAlt
    /**
     * navy is textPrimary, so it follows the active palette instead of staying one fixed hue.
     */
    val navy: Color get() = UiThemeState.palette.textPrimary
    val navyMuted: Color get() = UiThemeState.palette.textSecondary
}

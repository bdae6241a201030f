/*
 * Supplies the shared colors for form sheets: a card background, a field fill that changes with
 * the dark theme, and a full text-field color set built from them.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

// ─── Shared form-sheet field styling ─────────────────────────────────────────

internal val formCardBg: Color get() = AppColors.surface
/**
 * This is a getter, so each read checks UiThemeState.themeId again. AppThemeId.DARK gets the
 * darker fill, and every other theme gets the light one.
 */
internal val formFill: Color   get() =
    if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFF5F6F7)

/**
 * Only an unfocused field uses formFill. On focus the container turns to AppColors.surface, and
 * the border, cursor and label take the accent color.
 */
@Composable
internal fun formFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor      = AppColors.accent,
    unfocusedBorderColor    = AppColors.border,
    focusedContainerColor   = AppColors.surface,
    unfocusedContainerColor = formFill,
    focusedTextColor        = AppColors.textPrimary,
    unfocusedTextColor      = AppColors.textPrimary,
    cursorColor             = AppColors.accent,
    focusedLabelColor       = AppColors.accent,
    unfocusedLabelColor     = AppColors.textSecondary,
)

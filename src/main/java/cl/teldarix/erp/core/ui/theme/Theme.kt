/*
 * Defines fixed colors for a light Material scheme and for table states, plus top-level getters
 * that forward to AppColors or build brand colors from it. ErpColors and TableColors do not depend
 * on the chosen AppThemeId palette.
 */
package cl.teldarix.erp.core.ui.theme

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

val ErpColors = lightColorScheme(
    primary = Color(0xFF285945),
    onPrimary = Color.White,
    secondary = Color(0xFFFF6A00),
    onSecondary = Color.White,
    background = Color(0xFFF5F1EA),
    onBackground = Color(0xFF17333B),
    surface = Color.White,
    onSurface = Color(0xFF16212B),
    surfaceVariant = Color(0xFFF1EADF),
    onSurfaceVariant = Color(0xFF52616C),
    error = Color(0xFFC62828),
)

val TableColors = TableColorScheme(
    available = Color(0xFF285945),
    availableBg = Color(0xFFE8F5E9),
    occupied = Color(0xFFD84315),
    occupiedBg = Color(0xFFFBE9E7),
    reserved = Color(0xFF1565C0),
    reservedBg = Color(0xFFE3F2FD),
    selected = Color(0xFF6D4C41),
    selectedBg = Color(0xFFEFEBE9)
)

/**
 * Each access reads AppColors again, so these aliases follow whatever AppColors returns at that
 * moment instead of keeping a cached value.
 */
val darkGray get()
= AppColors.textPrimary

val mediumGray get()
= AppColors.textSecondary

val lightGray get()
= AppColors.border

/**
 * Builds a new BrandColorScheme on every access. Only sidebarAccent and sidebarMuted come from
 * AppColors, and the other seven colors are fixed.
 */
val brandColors get()
= BrandColorScheme(
    sidebarBg = Color(0xFF17333B),
    sidebarText = Color(0xFFF1EADF),
    sidebarAccent = AppColors.accent,
    sidebarMuted = AppColors.textSecondary,
    brandGold = Color(0xFFEBBC63),
    brandDark = Color(0xFF17333B),
    success = Color(0xFF285945),
    warning = Color(0xFFE65100),
    error = Color(0xFFC62828)
)

val accentOrange get()
= AppColors.accent

package cl.teldarix.erp.core.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Paleta armada por tema: esquema Material3 + colores personalizados.
 */
data class AppPalette(
    val scheme: ColorScheme,
    val background: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,   // accent primario
    val accentDark: Color, // accent oscuro
    val border: Color,
)

/*
 * Maps each AppThemeId to a fixed color palette and passes the chosen palette, plus the icon and
 * text scale, to Compose content through static composition locals. ProvideAppUiTheme asks
 * UiThemeState to load, then reads its palette and size levels and installs them for everything
 * composed inside it. Code that reads LocalAppPalette with no provider above it gets the DEFAULT
 * palette. Text scaling works by wrapping the outer Density instead of changing font sizes, so
 * every sp value in the subtree scales together.
 */
package cl.teldarix.erp.core.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * This default applies only when no ancestor provides a value. Because the local is static, a new
 * provided value recomposes the whole subtree rather than only the readers.
 */
val LocalAppPalette = staticCompositionLocalOf { paletteFor(AppThemeId.DEFAULT) }

/** Multiplicador aplicado a los íconos según el tamaño elegido por el usuario. */
val LocalAppIconScale = staticCompositionLocalOf { 1f }

/**
 * Builds a new AppPalette on each call from a Material color scheme plus eight positional colors.
 * In every branch the first six extra colors repeat the scheme's background, surface,
 * surfaceVariant, onBackground, onSurfaceVariant and primary, so a change to one must be copied to
 * the other. The seventh equals secondary except in DARK and NATURAL, and the eighth has no match
 * in the scheme. The when has no else, so a new AppThemeId value needs its own branch here.
 */
internal fun paletteFor(theme: AppThemeId): AppPalette = when (theme) {
    AppThemeId.DEFAULT -> AppPalette(
        lightColorScheme(
            primary = Color(0xFFBB4D00),
            onPrimary = Color.White,
            secondary = Color(0xFF843800),
            onSecondary = Color.White,
            tertiary = Color(0xFF1F7A8C),
            background = Color(0xFFF7F1E4),
            onBackground = Color(0xFF1B1915),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF1B1915),
            surfaceVariant = Color(0xFFECE2CF),
            onSurfaceVariant = Color(0xFF6F6355),
            outline = Color(0xFFBDBDBD),
        ),
        Color(0xFFF7F1E4),
        Color(0xFFFFFFFF),
        Color(0xFFECE2CF),
        Color(0xFF1B1915),
        Color(0xFF6F6355),
        Color(0xFFBB4D00),
        Color(0xFF843800),
        Color(0xFFD8D2C4),
    )
    // Only this branch uses darkColorScheme, so roles not listed take dark defaults, while the
    // other themes fall back to light ones.
    AppThemeId.DARK -> AppPalette(
        darkColorScheme(
            primary = Color(0xFFFF8A3D),
            onPrimary = Color(0xFF201204),
            secondary = Color(0xFFFFB38A),
            onSecondary = Color(0xFF201204),
            tertiary = Color(0xFF6EC6DD),
            background = Color(0xFF12161C),
            onBackground = Color(0xFFE7EDF3),
            surface = Color(0xFF1B2129),
            onSurface = Color(0xFFE7EDF3),
            surfaceVariant = Color(0xFF273140),
            onSurfaceVariant = Color(0xFF9FB0BF),
            outline = Color(0xFF3A4653),
        ),
        Color(0xFF12161C),
        Color(0xFF1B2129),
        Color(0xFF273140),
        Color(0xFFE7EDF3),
        Color(0xFF9FB0BF),
        Color(0xFFFF8A3D),
        Color(0xFFE06F22),
        Color(0xFF323D4A),
    )
    AppThemeId.SKY -> AppPalette(
        lightColorScheme(
            primary = Color(0xFF0F86B8),
            onPrimary = Color.White,
            secondary = Color(0xFF0E6A91),
            onSecondary = Color.White,
            tertiary = Color(0xFF3AA76D),
            background = Color(0xFFEFF7FC),
            onBackground = Color(0xFF103044),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF103044),
            surfaceVariant = Color(0xFFDCECF6),
            onSurfaceVariant = Color(0xFF4C6B7D),
            outline = Color(0xFFB9D2E0),
        ),
        Color(0xFFEFF7FC),
        Color(0xFFFFFFFF),
        Color(0xFFDCECF6),
        Color(0xFF103044),
        Color(0xFF4C6B7D),
        Color(0xFF0F86B8),
        Color(0xFF0E6A91),
        Color(0xFFC6DCEA),
    )
    AppThemeId.NATURAL -> AppPalette(
        lightColorScheme(
            primary = Color(0xFF3F7D2C),
            onPrimary = Color.White,
            secondary = Color(0xFF5B9147),
            onSecondary = Color.White,
            tertiary = Color(0xFF8A6D3B),
            background = Color(0xFFF1F6ED),
            onBackground = Color(0xFF23301E),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF23301E),
            surfaceVariant = Color(0xFFDFE9D8),
            onSurfaceVariant = Color(0xFF567050),
            outline = Color(0xFFC3D4BA),
        ),
        Color(0xFFF1F6ED),
        Color(0xFFFFFFFF),
        Color(0xFFDFE9D8),
        Color(0xFF23301E),
        Color(0xFF567050),
        Color(0xFF3F7D2C),
        Color(0xFF2F6220),
        Color(0xFFCFDCC6),
    )
    AppThemeId.SILVER -> AppPalette(
        lightColorScheme(
            primary = Color(0xFF5C6670),
            onPrimary = Color.White,
            secondary = Color(0xFF454E57),
            onSecondary = Color.White,
            tertiary = Color(0xFF7C8894),
            background = Color(0xFFF4F5F7),
            onBackground = Color(0xFF2E3237),
            surface = Color(0xFFFFFFFF),
            onSurface = Color(0xFF2E3237),
            surfaceVariant = Color(0xFFE7E9EC),
            onSurfaceVariant = Color(0xFF667079),
            outline = Color(0xFFCCD0D5),
        ),
        Color(0xFFF4F5F7),
        Color(0xFFFFFFFF),
        Color(0xFFE7E9EC),
        Color(0xFF2E3237),
        Color(0xFF667079),
        Color(0xFF5C6670),
        Color(0xFF454E57),
        Color(0xFFD7DADE),
    )
}

/**
 * Provee la paleta del tema elegido por el usuario (vía local composition), el escalado de íconos y
 * un escalado de texto real: envuelve el contenido con una densidad cuyo fontScale se multiplica por
 * el factor elegido, de modo que el sp crece/decrece al igual que el resto.
 */
@Composable
fun ProvideAppUiTheme(content: @Composable () -> Unit) {
    // Called before the palette and size levels are read, so those reads come after loading.
    UiThemeState.ensureLoaded()
    val palette = UiThemeState.palette
    // The enclosing composition's density and fontScale are the base that the chosen text factor
    // is applied to.
    val outer = LocalDensity.current
    // Keeps the outer pixel density and multiplies only fontScale. With an outer fontScale of 1.0
    // and a text factor of 1.15, 16.sp renders like 18.4.dp while dp sizes stay the same. Icons
    // change size only where code reads LocalAppIconScale.
    CompositionLocalProvider(
        LocalDensity provides Density(outer.density, outer.fontScale * UiThemeState.textSize.factor),
        LocalAppPalette provides palette,
        LocalAppIconScale provides UiThemeState.iconSize.factor,
    ) { content() }
}

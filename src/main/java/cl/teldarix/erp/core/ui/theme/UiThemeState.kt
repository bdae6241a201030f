package cl.teldarix.erp.core.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cl.teldarix.erp.velnevex.SessionManager

/**
 * Estado global de Compose para la apariencia de la app.
 *
 * La persistencia usa el slot `uiPreferences` de [SessionManager]: tema,
 * tamaño de texto y tamaño de iconos se serializan a una cadena separada por `|`.
 */
object UiThemeState {

    private var loaded = false

    var themeId by mutableStateOf(AppThemeId.DEFAULT)

    /** Escalado de texto global. */
    var textSize by mutableStateOf(UiScaleLevel.NORMAL)

    /** Escalado de iconos / tamaño de control global. */
    var iconSize by mutableStateOf(UiScaleLevel.NORMAL)

    val palette: AppPalette get() = paletteFor(themeId)

    /** Carga la preferencia persistida una sola vez. */
    fun ensureLoaded() {
        if (loaded) return
        // Set before reading, so a blank or unparsable value is not re-read on later calls.
        loaded = true
        val raw = SessionManager.getUiPreferences()
        if (raw.isBlank()) return
        val parts = raw.split('|')
        // Any missing or unknown part falls back to its default, so a one-part string leaves both
        // sizes NORMAL.
        themeId = AppThemeId.entries.firstOrNull { it.name == parts.getOrNull(0) } ?: AppThemeId.DEFAULT
        textSize = UiScaleLevel.entries.firstOrNull { it.name == parts.getOrNull(1) } ?: UiScaleLevel.NORMAL
        iconSize = UiScaleLevel.entries.firstOrNull { it.name == parts.getOrNull(2) } ?: UiScaleLevel.NORMAL
    }

    fun persist() {
        // Field order must match the indexes 0, 1, 2 read in ensureLoaded.
        SessionManager.saveUiPreferences("${themeId.name}|${textSize.name}|${iconSize.name}")
    }
}

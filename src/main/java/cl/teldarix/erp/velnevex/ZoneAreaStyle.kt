package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color

/**
 * Visual style of a zone area: fill, border, optional hatching and label color.
 */
private data class ZoneAreaStyle(
    val fill: Color,
    val border: Color,
    val hatch: Boolean,
    val labelColor: Color
)

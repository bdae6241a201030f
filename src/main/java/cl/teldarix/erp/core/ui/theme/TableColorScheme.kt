/*
 * Holds foreground and background color pairs for the available, occupied, reserved and selected
 * table states.
 */
package cl.teldarix.erp.core.ui.theme

import androidx.compose.ui.graphics.Color

class TableColorScheme(
    val available: Color,
    val availableBg: Color,
    val occupied: Color,
    val occupiedBg: Color,
    val reserved: Color,
    val reservedBg: Color,
    val selected: Color,
    val selectedBg: Color
)

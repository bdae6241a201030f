/*
 * Groups a color and a background color for each table state: available, occupied, reserved and
 * selected.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color

private class TableColorScheme(
    val available: Color,
    val availableBg: Color,
    val occupied: Color,
    val occupiedBg: Color,
    val reserved: Color,
    val reservedBg: Color,
    val selected: Color,
    val selectedBg: Color,
)

/*
 * Bundles a shape's Dp width and height with seat row and column counts.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.unit.Dp

data class ShapeDimensions(val width: Dp, val height: Dp, val seatRows: Int, val seatCols: Int)

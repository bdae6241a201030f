/*
 * Stacks children top to bottom, reading the gap from a Compose State at each arrange pass so the
 * current value is used.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

private class SpacingArrangement(private val gapState: State<Dp>) : Arrangement.Vertical {
    override fun Density.arrange(
        totalSize: Int,
        sizes: IntArray,
        outPositions: IntArray
    ) {
        val gap = gapState.value.roundToPx()
        var currentPos = 0
        sizes.forEachIndexed { index, size ->
            outPositions[index] = currentPos
            // A gap follows every child, and totalSize is ignored: sizes 10 and 20 with gap 4 give
            // positions 0 and 14.
            currentPos += size + gap
        }
    }
}

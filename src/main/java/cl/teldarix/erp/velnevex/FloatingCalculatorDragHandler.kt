/*
 * Moves an element by dragging: each drag delta is added to two shared MutableState offsets, which
 * callers read to place it.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

private class FloatingCalculatorDragHandler(
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
) {
    suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, dragAmount ->
            change.consume()
            offsetX.value += dragAmount.x
            offsetY.value += dragAmount.y
        }
    }
}

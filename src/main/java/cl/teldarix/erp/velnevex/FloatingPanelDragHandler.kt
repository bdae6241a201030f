/*
 * Lets a floating panel be dragged inside its parent. Each drag step adds the movement to the drag
 * offset and clamps the result. When the drag ends, the offset is saved as "x|y" through
 * SessionManager under positionKey, but nothing is saved for a blank key.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

private class FloatingPanelDragHandler(
  private val positionKey: String,
  private val drag: MutableState<Offset>,
  private val parentSize: MutableState<IntSize>,
  private val selfSize: MutableState<IntSize>,
  private val basePos: MutableState<Offset>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectDragGestures(
      onDragEnd = {
        if (positionKey.isNotBlank()) {
          SessionManager.saveMapViewState(
            positionKey,
            "${drag.value.x}|${drag.value.y}",
          )
        }
      },
      onDrag = { change, dragAmount ->
        change.consume()
        drag.value = clampDrag(parentSize, selfSize, basePos, drag.value + dragAmount)
      },
    )
  }
}

/** The drag offset that keeps the panel, placed at [basePos] plus the offset, inside its parent. */
private fun clampDrag(
  parentSize: MutableState<IntSize>,
  selfSize: MutableState<IntSize>,
  basePos: MutableState<Offset>,
  drag: Offset,
): Offset {
  // The clamp applies to basePos plus drag, from 0 to the parent size minus the panel size. Parent
  // 1000, panel 300, base 100 and drag 800 give 900, which is cut to 700, so the offset becomes
  // 600. A panel larger than its parent is pinned at 0.
  val maxX = (parentSize.value.width - selfSize.value.width).toFloat()
  val maxY = (parentSize.value.height - selfSize.value.height).toFloat()
  return Offset(
    (basePos.value.x + drag.x).coerceAtMost(maxX).coerceAtLeast(0f) - basePos.value.x,
    (basePos.value.y + drag.y).coerceAtMost(maxY).coerceAtLeast(0f) - basePos.value.y,
  )
}

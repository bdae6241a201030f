/*
 * Turns one press on a table card into either a click or a drag. The first pressed pointer is
 * followed until it lifts or leaves the event, and how far it travels decides which. During a drag
 * rawX and rawY follow the pointer in dp, while offsetX and offsetY get the snapped position only
 * on release.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.Density
import kotlin.math.sqrt

internal suspend fun AwaitPointerEventScope.draggableTableCardGesture(
  density: Density,
  touchSlop: Float,
  onDragSelect: (() -> Unit)?,
  minOffsetX: Float,
  minOffsetY: Float,
  snapPx: Float,
  rawX: MutableFloatState,
  rawY: MutableFloatState,
  offsetX: MutableState<Float>,
  offsetY: MutableState<Float>,
  dragging: MutableState<Boolean>,
  onMoved: (Float, Float) -> Unit,
  bodyCenterX: Float,
  cellWidth: Float,
  bodyCenterY: Float,
  cellHeight: Float,
  onClick: () -> Unit,
) {
  // Esperar hasta que haya un puntero presionado.
  var pressed: PointerInputChange?
  do {
    pressed = awaitPointerEvent(PointerEventPass.Main)
      .changes.firstOrNull { it.pressed }
  } while (pressed == null)
  val down: PointerInputChange = pressed
  down.consume()
  var totalMoved = 0f
  var didStartDrag = false
  // Inicializar posición actual para evitar salto al primer movimiento.
  rawX.floatValue = offsetX.value
  rawY.floatValue = offsetY.value
  val grabX = down.position.x / density.density
  val grabY = down.position.y / density.density
  while (true) {
    val event = awaitPointerEvent(PointerEventPass.Main)
    // Losing the pointer ends the gesture just as a lift does, so a press that vanishes before
    // passing the slop still counts as a click.
    val change = event.changes.firstOrNull { it.id == down.id } ?: break
    if (!change.pressed) { change.consume(); break }
    change.consume()
    val dx = change.position.x - change.previousPosition.x
    val dy = change.position.y - change.previousPosition.y
    // This sums path length in pixels, not net displacement, so a jiggle back and forth can still
    // start a drag; with touchSlop 8, the drag starts after more than 12 px.
    totalMoved += sqrt(dx * dx + dy * dy)
    if (!didStartDrag && totalMoved > touchSlop * 1.5f) {
      didStartDrag = true
      dragging.value = true
      onDragSelect?.invoke()
    }
    if (didStartDrag) {
      // Adds how far the pointer, in dp, now sits from the point first grabbed, and keeps the
      // result at or above the minimum.
      rawX.floatValue = (rawX.floatValue + change.position.x / density.density - grabX).coerceAtLeast(minOffsetX)
      rawY.floatValue = (rawY.floatValue + change.position.y / density.density - grabY).coerceAtLeast(minOffsetY)
    }
  }
  when {
    didStartDrag -> {
      // This snaps before clamping again: with snapPx 20, a raw 37 becomes 40, and a raw 9 becomes
      // 0 and is then raised to minOffsetX if that is higher.
      offsetX.value = snapToGrid(rawX.floatValue, snapPx).coerceAtLeast(minOffsetX)
      offsetY.value = snapToGrid(rawY.floatValue, snapPx).coerceAtLeast(minOffsetY)
      dragging.value = false
      onMoved(offsetX.value + bodyCenterX - cellWidth / 2f, offsetY.value + bodyCenterY - cellHeight / 2f)
    }
    else -> onClick()
  }
}

/** [value] moved to the nearest multiple of [snap]; a snap of 0 or less leaves it. */
fun snapToGrid(value: Float, snap: Float): Float = if (snap <= 0f) value else Math.round(value / snap) * snap

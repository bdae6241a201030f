package cl.teldarix.erp.velnevex

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Handler de pointerInput para arrastrar un elemento del sticker.
 *
 * Al iniciar el drag selecciona el elemento y guarda un snapshot para undo.
 * Mueve libremente en ambos ejes (con snap a la grilla si está activo),
 * limita la posición al área del label y aplica snap magnético al centro
 * horizontal y vertical (1.2mm de tolerancia), mostrando las líneas guía
 * correspondientes. Las guías se ocultan al terminar o cancelar el drag.
 */
internal class StickerDragHandler(
    private val element: StickerElement,
    private val selectedId: androidx.compose.runtime.MutableState<Int>,
    private val undoStack: SnapshotStateList<List<ElementSnapshot>>,
    private val elements: SnapshotStateList<StickerElement>,
    private val activeGuides: androidx.compose.runtime.MutableState<GuideLines?>,
    private val scale: Float,
    private val snapStepMm: Float,
    private val snapEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val labelWidthMm: androidx.compose.runtime.MutableState<Int>,
    private val labelHeightMm: androidx.compose.runtime.MutableState<Int>,
) : PointerInputEventHandler {
    // Where the drag has taken the element before any snap, so small moves add up across events.
    private var rawX = 0f
    private var rawY = 0f

    override suspend fun PointerInputScope.invoke() {
        // The undo snapshot is pushed once in onDragStart, not per move event, so one undo reverts
        // the whole drag.
        detectDragGestures(
            onDragStart = {
                selectedId.value = element.id
                undoStack.pushUndoSnapshot(elements)
                rawX = element.x
                rawY = element.y
            },
            onDragEnd = { activeGuides.value = null },
            onDragCancel = { activeGuides.value = null },
            onDrag = { change, dragAmount ->
                change.consume()
                rawX = (rawX + dragAmount.x / scale).coerceIn(0f, (labelWidthMm.value - element.width).coerceAtLeast(0f))
                rawY = (rawY + dragAmount.y / scale).coerceIn(0f, (labelHeightMm.value - element.height).coerceAtLeast(0f))
                var newX = rawX
                var newY = rawY
                if (snapEnabled.value) {
                    // dragAmount is in pixels and scale is pixels per mm. With scale 4, a 10 px
                    // move shifts the element by 2.5 mm.
                    val step = snapStepMm
                    // Math.rint rounds halves to even. With step 0.5, newX 1.3 gives 2.6, which
                    // rounds to 3.0, so newX becomes 1.5.
                    newX = (newX / step).let { Math.rint(it.toDouble()) }.toFloat() * step
                    newY = (newY / step).let { Math.rint(it.toDouble()) }.toFloat() * step
                }
                // Clamp dentro del área imprimible.
                newX = newX.coerceIn(0f, (labelWidthMm.value - element.width).coerceAtLeast(0f))
                newY = newY.coerceIn(0f, (labelHeightMm.value - element.height).coerceAtLeast(0f))

                // Snap magnético al centro del label en cada eje.
                val centerX = (labelWidthMm.value - element.width) / 2f
                val centerY = (labelHeightMm.value - element.height) / 2f
                val snapTolerance = 1.2f // mm
                var showGuideVertical = false
                var showGuideHorizontal = false
                if (Math.abs(newX - centerX) < snapTolerance) {
                    // The center snap runs after the grid snap and the clamp, so a centered
                    // element may sit off the grid.
                    newX = centerX
                    showGuideVertical = true
                }
                if (Math.abs(newY - centerY) < snapTolerance) {
                    newY = centerY
                    showGuideHorizontal = true
                }
                val newGuides = if (showGuideVertical || showGuideHorizontal) {
                    // Guides are recomputed on every move event. Null means no guide is drawn.
                    GuideLines(showGuideVertical, showGuideHorizontal)
                } else null
                activeGuides.value = newGuides
                element.x = newX
                element.y = newY
            }
        )
    }
}

package cl.teldarix.erp.velnevex

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * As a data class, two snapshots are equal only when all fields match.
 */
internal data class ElementSnapshot(
    val id: Int,
    val type: StickerElementType,
    val text: String,
    val x: Float,
    val y: Float,
    val fontSize: Int,
    val width: Float,
    val height: Float,
    val showText: Boolean
)

/** Guarda una copia de los elementos para poder deshacer el cambio que viene. */
internal fun SnapshotStateList<List<ElementSnapshot>>.pushUndoSnapshot(elements: List<StickerElement>) {
    add(elements.map { ElementSnapshot(it.id, it.type, it.text, it.x, it.y, it.fontSize, it.width, it.height, it.showText) })
}

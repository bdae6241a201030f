package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

// ─── Canvas models ────────────────────────────────────────────────────────────

data class CanvasTable(
    val id: String,
    val name: String,
    val shape: TableShape = TableShape.MEDIUM,
    val rotation: Int = 0,
    val status: TableStatus = TableStatus.AVAILABLE,
    val x: Float = 0f,
    val y: Float = 0f,
    val capacity: Int = 4,
    val zone: String = "",
    val mergedIntoId: String? = null,
    val hasWarning: Boolean = false,
    val width: Int? = null,
    val height: Int? = null,
    val chairs: TableChairLayout? = null,
)

/** The fields ErpApi.updateTable sends for a table edited on the map. */
fun CanvasTable.toSummaryUpdates(): Map<String, Any?> = mapOf(
    "name" to name,
    "shape" to shape.name.lowercase(),
    "rotation" to rotation,
    "status" to status.name,
    "floorX" to x,
    "floorY" to y,
    "capacity" to capacity,
    "zone" to zone,
    "mergedIntoId" to mergedIntoId.orEmpty(),
    "width" to width,
    "height" to height,
    "chairs" to chairs?.let { mapOf("top" to it.top, "bottom" to it.bottom, "left" to it.left, "right" to it.right) },
)

/** The ids of the group [tid] belongs to: its root table and every table merged into that root. */
fun groupIdsFor(tables: MutableState<List<CanvasTable>>, tid: String): Set<String> {
    val root = tables.value.firstOrNull { it.id == tid }?.mergedIntoId ?: tid
    return setOf(root) + tables.value.filter { it.mergedIntoId == root }.map { it.id }
}

/*
 * Holds one table's stored fields as a serializable record and maps it to the CanvasTable the
 * floor map draws, where an unmatched shape becomes MEDIUM and an unmatched status becomes
 * AVAILABLE.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a key is absent; toCanvas drops
 * currentOrderId, the linked-site fields and statusOverrides, and turns a blank mergedIntoId into
 * null.
 */
@Serializable
data class TableSummary(
    val id: String = "",
    val name: String = "",
    val capacity: Int = 0,
    val status: String = "AVAILABLE",
    val currentOrderId: String? = null,
    val linkedSiteId: String? = null,
    val linkedSiteName: String? = null,
    val shape: String = "small",
    val rotation: Int = 0,
    val width: Int? = null,
    val height: Int? = null,
    val chairs: TableChairLayout? = null,
    val floorX: Float = 24f,
    val floorY: Float = 32f,
    val zone: String = "B-1",
    val mergedIntoId: String? = null,
    val statusOverrides: List<StatusOverrideDto> = emptyList()
)

/** The table as the floor map draws it: its status and shape read from their API names. */
fun TableSummary.toCanvas(): CanvasTable = CanvasTable(
    id = id,
    name = name,
    shape = TableShape.entries.firstOrNull { it.name.equals(shape, ignoreCase = true) } ?: TableShape.MEDIUM,
    rotation = rotation,
    status = TableStatus.entries.firstOrNull { it.name == status } ?: TableStatus.AVAILABLE,
    x = floorX,
    y = floorY,
    capacity = capacity,
    zone = zone,
    mergedIntoId = mergedIntoId?.ifBlank { null },
    width = width,
    height = height,
    chairs = chairs,
)

package cl.teldarix.erp.velnevex

/**
 * recommendedCapacity is a String, kept apart from the numeric capacity.
 */
data class TableModelPreset(
    val label: String,
    val group: String,
    val shape: TableShape,
    val width: Int,
    val height: Int,
    val capacity: Int,
    val recommendedCapacity: String,
    val chairs: TableChairLayout,
)

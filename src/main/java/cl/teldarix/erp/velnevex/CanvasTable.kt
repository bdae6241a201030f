package cl.teldarix.erp.velnevex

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

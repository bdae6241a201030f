package cl.teldarix.erp.velnevex

/**
 * File-private; as a data class, two snapshots are equal only when all fields match.
 */
private data class ElementSnapshot(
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

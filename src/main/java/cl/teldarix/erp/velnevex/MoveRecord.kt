/*
 * Immutable value pairing an id with x and y coordinates.
 */
package cl.teldarix.erp.velnevex

private data class MoveRecord(
    val id: String,
    val x: Float,
    val y: Float
)

/*
 * Holds one serializable line segment from (x1, y1) to (x2, y2); every field has a default, so
 * style falls back to COUNTER.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ReceptionSegmentDto(
    val id: String = "",
    val x1: Float = 0f,
    val y1: Float = 0f,
    val x2: Float = 0f,
    val y2: Float = 0f,
    val style: String = "COUNTER",
    val zone: String = "",
)

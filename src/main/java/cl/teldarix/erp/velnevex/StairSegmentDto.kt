package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Wire form of [StairSegment]: a stair between (x1, y1) and (x2, y2) in a zone. Every field has a
 * default, so decoding accepts objects missing any key.
 */
@Serializable
data class StairSegmentDto(
    val id: String = "",
    val x1: Float = 0f,
    val y1: Float = 0f,
    val x2: Float = 0f,
    val y2: Float = 0f,
    val zone: String = "",
)

/*
 * Serializable wall segment from (x1,y1) to (x2,y2); every field has a default, so absent keys
 * decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class WallSegmentDto(
    val id: String = "",
    val x1: Float = 0f,
    val y1: Float = 0f,
    val x2: Float = 0f,
    val y2: Float = 0f,
    val thickness: Float = 6f,
    val material: String = "BRICK",
    val zone: String = "",
)

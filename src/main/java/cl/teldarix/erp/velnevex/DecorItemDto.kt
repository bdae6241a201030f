/*
 * Serializable decor item placement with position, size, rotation, label and zone; every field has
 * a default, so absent keys still decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class DecorItemDto(
    val id: String = "",
    val type: String = "SOFA",
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val rotation: Int = 0,
    val label: String = "",
    val zone: String = "",
)

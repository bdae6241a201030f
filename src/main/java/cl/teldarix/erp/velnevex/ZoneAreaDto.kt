/*
 * Holds one zone area's name, kind text, position, size and rotation as a serializable record.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding accepts input that omits fields.
 */
@Serializable
data class ZoneAreaDto(
    val id: String = "",
    val name: String = "",
    val kind: String = "CUSTOM",
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val rotation: Int = 0,
    val zone: String = ""
)

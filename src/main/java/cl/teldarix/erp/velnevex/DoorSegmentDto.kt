package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Segmento de puerta entre (x1, y1) y (x2, y2), con su estilo, sentido de
 * apertura y zona.
 */
@Serializable
data class DoorSegmentDto(
    val id: String = "",
    val x1: Float = 0f,
    val y1: Float = 0f,
    val x2: Float = 0f,
    val y2: Float = 0f,
    val style: String = "HINGED",
    /** Sentido de apertura; por defecto 1. */
    val swing: Int = 1,
    val zone: String = "",
)

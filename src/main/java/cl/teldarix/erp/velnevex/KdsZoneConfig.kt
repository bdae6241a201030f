/*
 * Serializable zone settings whose fields all have defaults, so missing keys still decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class KdsZoneConfig(
    val id: String = "",
    val name: String = "",
    val stationFilter: String = "COCINA",
    val isActive: Boolean = true,
    val sortOrder: Int = 0
)

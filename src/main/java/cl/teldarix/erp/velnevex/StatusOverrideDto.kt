/*
 * Serializable record keyed by table id; every field has a default, so absent keys still decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class StatusOverrideDto(
    val tableId: String = "",
    val customStatus: String = "",
    val label: String? = null,
    val color: String? = null,
    val accentColor: String? = null
)

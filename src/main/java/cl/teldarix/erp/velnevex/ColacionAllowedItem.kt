/*
 * Serializable allowed-item entry; every field has a default, so absent keys still decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ColacionAllowedItem(
    val source: String = "inventory", val itemId: String = "",
    val unit: String = "unidad", val quantity: Double = 1.0, val notes: String = "",
)

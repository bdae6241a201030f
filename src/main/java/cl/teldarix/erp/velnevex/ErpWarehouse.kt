/*
 * Serializable warehouse record; every property has a default, so decoding and construction work
 * with any subset of fields.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ErpWarehouse(
    val id: String = "",
    val name: String = "",
    val code: String = "",
    val address: String = "",
    val isDefault: Boolean = false,
    val status: String = "ACTIVE",
    val createdAt: String? = null
)

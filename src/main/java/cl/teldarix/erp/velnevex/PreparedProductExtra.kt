/*
 * Describes one serializable extra for a prepared product, optionally linked to an inventory item,
 * priced in cents.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input where any field is missing.
 */
@Serializable
data class PreparedProductExtra(
    val name: String = "",
    val linkedInventoryItemId: String = "",
    val linkedProductName: String = "",
    val quantity: Double = 1.0,
    val unit: String = "unidad",
    val priceCents: Long = 0,
    val notes: String = "",
)

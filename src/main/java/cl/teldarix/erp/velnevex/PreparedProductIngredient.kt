/*
 * Holds one ingredient entry as a serializable value: item identity and units, quantity, waste
 * percent, optional price, stock figures and estimated cost in cents.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts missing fields and fills in blanks, zeros or
 * false.
 */
@Serializable
data class PreparedProductIngredient(
    val inventoryItemId: String = "",
    val inventoryItemName: String = "",
    val inventoryItemUnit: String = "",
    val usageUnit: String = "",
    val quantity: Double = 0.0,
    val wastePercent: Double = 0.0,
    val optional: Boolean = false,
    val optionalPriceCents: Long = 0L,
    val notes: String = "",
    val currentStock: Double = 0.0,
    val availableBatches: Int = 0,
    val baseRequiredQuantity: Double = 0.0,
    val estimatedCostCents: Long = 0L,
)

/*
 * Holds one order line item as a kotlinx-serializable value, with prices in cents and defaults for
 * every field, so missing keys still decode.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * The total is a field of its own and is not worked out from the quantity and unit price.
 */
@Serializable
data class OrderItemRequest(
    val productName: String = "", val quantity: Int = 1,
    val unitPriceCents: Long = 0, val totalPriceCents: Long = 0,
    val source: String? = null, val refId: String? = null,
    val optionalIngredientIndexes: List<Int> = emptyList(),
    val extraIndexes: List<Int> = emptyList(), val optionSummary: String = ""
)

package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys; money is kept as whole cents in
 * Long.
 */
@Serializable
data class SaleLine(
    val source: String = "inventory",
    val refId: String = "",
    val name: String = "",
    val quantity: Double = 1.0,
    val unitPriceCents: Long = 0L,
    val unitLabel: String? = null,
    val sku: String? = null,
    val category: String? = null,
    val optionalIngredientIndexes: List<Int> = emptyList(),
    val extraIndexes: List<Int> = emptyList(),
    val optionSummary: String = "",
    val lineTotalCents: Long? = null,
)

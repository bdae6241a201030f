/*
 * Holds a serializable prepared-product record with cent-based prices, yield, status, ingredient
 * and extra lists, and selected-option indexes. Every field has a default, so kotlinx decoding of
 * input that omits fields still builds an object.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Timestamps stay nullable strings, so null means unset and nothing parses dates. Missing saleUnit
 * and status decode as "porcion" and "ACTIVE".
 */
@Serializable
data class PreparedProductSummary(
    val id: String = "",
    val linkedBusinessId: String = "",
    val name: String = "",
    val category: String = "",
    val subcategory: String = "",
    val description: String = "",
    val saleUnit: String = "porcion",
    val yieldAmount: Int = 1,
    val salePriceCents: Long = 0,
    val wholesalePriceCents: Long = 0,
    val wholesaleMinQty: Int = 0,
    val prepTimeMinutes: Int = 0,
    val status: String = "ACTIVE",
    val imageUrl: String = "",
    val tags: List<String> = emptyList(),
    val lastProducedAt: String? = null,
    val estimatedCostCents: Long = 0,
    val estimatedMarginCents: Long = 0,
    val availableBatches: Int = 0,
    val ingredients: List<PreparedProductIngredient> = emptyList(),
    val extras: List<PreparedProductExtra> = emptyList(),
    val selectedOptionalIngredientIndexes: List<Int> = emptyList(),
    val selectedExtraIndexes: List<Int> = emptyList(),
    val selectedOptionsSummary: String = "",
    val createdAt: String? = null,
    val updatedAt: String? = null
)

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

/**
 * Unit price charged for [qty] of [item]: the wholesale price once a unit item reaches its
 * wholesale quantity, else the list price (per weight unit for granel items).
 */
fun effectiveUnitPrice(item: InventoryItemSummary, qty: Int): Long =
    if (!item.isGranel && item.wholesalePriceCents > 0 && item.wholesaleMinQty > 0 && qty >= item.wholesaleMinQty) {
        item.wholesalePriceCents
    } else item.priceCents

/** Line total in cents; for granel items [qty] is in grams of a price per kilo. */
fun lineTotalCents(item: InventoryItemSummary, qty: Int): Long =
    if (item.isGranel) Math.round(item.priceCents * qty / 1000.0) else effectiveUnitPrice(item, qty) * qty

/** The sale line of [qty] of an inventory item, as ErpApi.createSale takes it. */
fun inventorySaleLineMap(item: InventoryItemSummary, qty: Int): Map<String, Any?> = mapOf(
    "source" to "inventory",
    "refId" to item.id,
    "name" to item.name,
    "quantity" to if (item.isGranel) qty / 1000.0 else qty.toDouble(),
    "unitPriceCents" to effectiveUnitPrice(item, qty),
    "unitLabel" to if (item.isGranel) item.weightUnit else item.unit,
    "sku" to item.sku,
    "category" to item.category,
    "lineTotalCents" to lineTotalCents(item, qty),
)

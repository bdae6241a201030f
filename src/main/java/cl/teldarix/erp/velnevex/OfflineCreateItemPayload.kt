/*
 * Describes an inventory item to be created as one kotlinx.serialization data class, with every
 * field defaulted so it can be encoded and decoded as a single value.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding fills in any missing key instead of failing.
 * Prices are whole cents held in Long, stock amounts are Double so they can be fractional, and
 * packagesJson is itself a JSON array string.
 */
@Serializable
data class OfflineCreateItemPayload(
    val businessId: String = "",
    val name: String = "",
    val barcode: String = "",
    val sku: String = "",
    val category: String = "",
    val subcategory: String = "",
    val brand: String = "",
    val description: String = "",
    val priceCents: Long = 0,
    val costCents: Long = 0,
    val wholesalePriceCents: Long = 0,
    val wholesaleMinQty: Int = 0,
    val stock: Double = 0.0,
    val minimumStock: Double = 0.0,
    val unit: String = "unidad",
    val inventoryKind: String = "UNIT",
    val contentUnit: String = "unidad",
    val contentPerUnit: Double = 0.0,
    val unitsPerPack: Int = 1,
    val packsPerCase: Int = 1,
    val allowsLooseFraction: Boolean = false,
    val isWeighted: Boolean = false,
    val weightUnit: String = "kg",
    val linkedInventoryItemId: String = "",
    val linkedItemQuantity: Double = 1.0,
    val packagesJson: String = "[]",
    val imageFile: String = "",
    val clientOpId: String = ""
)

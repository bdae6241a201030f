/*
 * Holds one scanned product row as an immutable serializable record; every field has a default, so
 * a row can be built from a barcode alone and later changed with copy.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization fills any key missing from decoded
 * input with that default. Money fields are whole cents in Long, so no floating-point rounding
 * enters prices. Quantity starts at 1.0 rather than zero.
 */
@Serializable
data class BulkScanItem(
    val barcode: String = "",
    val inventoryItemId: String = "",
    val name: String = "",
    val brand: String = "",
    val category: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val sku: String = "",
    val unit: String = "unidad",
    val costCents: Long = 0L,
    val priceCents: Long = 0L,
    val minimumStock: Double = 0.0,
    val quantity: Double = 1.0,
    val detailsEdited: Boolean = false,
    val wholesalePriceCents: Long = 0L,
    val wholesaleMinQty: Int = 0,
    val inventoryKind: String = "UNIT",
    val contentUnit: String = "unidad",
    val contentPerUnit: Double = 0.0,
    val unitsPerPack: Int = 1,
    val packsPerCase: Int = 1,
    val allowsLooseFraction: Boolean = false,
    val isWeighted: Boolean = false,
    val weightUnit: String = "kg",
    val packages: List<PackagePresentation> = emptyList(),
    val linkedInventoryItemId: String = "",
    val linkedItemQuantity: Double = 1.0,
    val status: String = "found",
    val expanded: Boolean = false,
    val localImagePath: String = ""
)

/*
 * Holds one inventory row as a serializable value: identity, site link, catalog labels, stock
 * levels, cent-named price amounts, and packaging or weight settings. Every property has a
 * default, so decoding input that leaves fields out still yields an object.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Only constructor properties are serialized; isGranel has no backing field and is left out.
 */
@Serializable
data class InventoryItemSummary(
    val id: String = "",
    val linkedSiteId: String? = null,
    val siteName: String = "Sin vinculo",
    val name: String = "",
    val productName: String = "",
    val productId: String = "",
    val brand: String = "",
    val category: String = "",
    val categoryName: String = "",
    val subcategory: String = "",
    val sku: String = "",
    val barcode: String = "",
    val stock: Double = 0.0,
    val minimumStock: Double = 0.0,
    val minStock: Double = 0.0,
    val unit: String = "unidad",
    val costCents: Long = 0L,
    val priceCents: Long = 0L,
    val wholesalePriceCents: Long = 0L,
    val wholesaleMinQty: Int = 0,
    val status: String = "ACTIVE",
    val imageUrl: String = "",
    val localImagePath: String = "",
    val optionSummary: String = "",
    val trackInventory: Boolean = true,
    val isWeighted: Boolean = false,
    val inventoryKind: String = "UNIT",
    val weightUnit: String = "kg",
    val unitsPerPack: Int = 1,
    val packsPerCase: Int = 1,
    val contentUnit: String = "unidad",
    val contentPerUnit: Double = 0.0,
    val allowsLooseFraction: Boolean = false,
    val packages: List<PackagePresentation> = emptyList(),
    val linkedInventoryItemId: String? = null,
    val linkedItemQuantity: Double = 1.0,
    val packageQuantity: Double = 0.0
) {
    /**
     * The kind check is case-sensitive, so "weight" with isWeighted false gives false; the
     * defaults also give false.
     */
    val isGranel: Boolean get() = isWeighted || inventoryKind == "WEIGHT"
}

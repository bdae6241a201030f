/*
 * Describes one serializable sale line with prices in cents; defaults fill any field a payload
 * omits.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class SaleDetailItem(
    val productName: String = "",
    val quantity: Double = 1.0,
    val unitPriceCents: Long = 0,
    val totalPriceCents: Long = 0,
    val optionSummary: String = "",
    val isWeighted: Boolean = false,
    val inventoryKind: String = "UNIT",
    val unit: String = "unidad",
    val weightUnit: String = "kg"
) {
    /**
     * True if isWeighted is set or inventoryKind is exactly "WEIGHT" (case-sensitive), so the
     * defaults give false.
     */
    val isGranel: Boolean
        get() = isWeighted || inventoryKind == "WEIGHT"
}

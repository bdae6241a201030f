/*
 * Carries one item's count: recorded and counted stock, delta, unit, note, and optional pack and
 * case counts.
 */
package cl.teldarix.erp.velnevex

data class InventoryCountAdjustment(
    val itemId: String,
    val itemName: String,
    val currentStock: Double,
    val countedStock: Double,
    val delta: Double,
    val note: String,
    val unit: String,
    val countedPacks: Int = 0,
    val countedCases: Int = 0
)

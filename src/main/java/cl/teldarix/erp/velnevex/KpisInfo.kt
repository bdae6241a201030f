/*
 * Holds one snapshot of dashboard figures, with money amounts in cents as Long. Every field has a
 * default, so an absent field decodes to zero or false.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class KpisInfo(
    val totalSalesCents: Long = 0,
    val pendingOrders: Int = 0,
    val inventoryProducts: Int = 0,
    val lowStockCount: Int = 0,
    val walletBalanceCents: Long = 0,
    val totalExpensesCents: Long = 0,
    val totalBudgetCents: Long = 0,
    val operatingMarginCents: Long = 0,
    val workdayOpen: Boolean = false,
)

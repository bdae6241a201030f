/*
 * Holds one dated record of sales, earnings and order count for kotlinx.serialization.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys.
 */
@Serializable
data class DailySalesItem(
    val date: String = "",
    val sales: Long = 0,
    val salesCents: Long = 0,
    val earnings: Long = 0,
    val earningsCents: Long = 0,
    val orders: Int = 0,
)

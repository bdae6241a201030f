/*
 * Describes one workday's opening and closing cash and its sales totals as a kotlinx-serializable
 * value.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field except id has a default, so missing values can still be decoded; money is kept as
 * whole cents in Long.
 */
@Serializable
data class WorkdaySummary(
    val id: String,
    val linkedSiteId: String? = null,
    val linkedSiteName: String = "Operacion general",
    val status: String = "CLOSED",
    val openingCashCents: Long = 0,
    val closingCashCents: Long = 0,
    val openedAt: String? = null,
    val closedAt: String? = null,
    val note: String? = null,
    val totalSalesCents: Long = 0,
    val salesCount: Int = 0
)

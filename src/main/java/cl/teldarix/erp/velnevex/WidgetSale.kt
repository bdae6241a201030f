/*
 * Describes one sale, and every field defaults to empty or zero rather than null.
 */
package cl.teldarix.erp.velnevex

data class WidgetSale(
    val customerName: String = "",
    val totalCents: Long = 0L,
    val createdAt: String = "",
)
